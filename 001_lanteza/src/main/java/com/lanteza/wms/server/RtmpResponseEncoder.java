/*
 * Turns RtmpResponseMessage objects into bytes for a MINA demultiplexing codec. outputHeader
 * writes a status line, every header held by the message, an optional Content-Length line and a
 * closing blank line. encode reads the session's RtmpSessionInfo; for SSL sessions it hands off to
 * encodeExpand, which puts header and body into one auto-expanding buffer and writes it once.
 * Other sessions get the header buffer and each body buffer written separately. getMessageTypes
 * registers this encoder for RtmpResponseMessage alone.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

/**
 * A RtmpResponseEncoder that encodes  {@link com.lanteza.wms.server.RtmpResponseMessage}
instances into  {@link org.apache.mina.common.ByteBuffer} instances.
 */
public class RtmpResponseEncoder implements MessageEncoder
{
	private static final Set TYPES;

	static
	{
		Set types = new HashSet();

		types.add(RtmpResponseMessage.class);

		TYPES = (Set) Collections.unmodifiableSet(types);
	}

	/**
	 * CR LF bytes that end each header line; written once more after the headers, they form the
	 * blank line ending the block.
	 */
	private static final byte[] crlf = { 13, 10 };

	public RtmpResponseEncoder()
	{
	}

	/**
	 * Returns buf.position() after writing, which equals the header length when buf starts at
	 * position 0, and returns 0 with nothing written when sendHeader is false. Both callers here
	 * pass a fresh buffer, so the null branch is not reached from them.
	 */
	public static int outputHeader(RtmpResponseMessage rtmpResp, ByteBuffer buf)
	{
		if (buf == null)
		{
			buf = ByteBuffer.allocate(1024);
			buf.setAutoExpand(true);
		}

		if (!rtmpResp.isSendHeader())
			return 0;

		try
		{
			// All header text is encoded with MINA's default-charset encoder.
			CharsetEncoder encoder = CharsetUtil.getDefaultCharset().newEncoder();

			//HTTP Response, Response string, CRLF
			buf.putString(rtmpResp.getProtocolStr() + " ", encoder);
			buf.putString(String.valueOf(rtmpResp.getResponseCode()), encoder);
			String statusCodeStr = HTTPUtils.statusCodeToStr(rtmpResp.getResponseCode());
			buf.putString(" " + statusCodeStr, encoder);
			buf.put(crlf);

			//additional Headers
			for (Map.Entry<String, String> entry : rtmpResp.getHeaders().entrySet())
			{
				buf.putString(entry.getKey(), encoder);
				buf.putString(FileChunk.substring(695 / 125, ""), encoder);
				buf.putString(entry.getValue(), encoder);
				buf.put(crlf);
			}

			// Content-Length
			long cl = 0;

			if (rtmpResp.isSendBody())
				cl = rtmpResp.getBodyLength();

			long forcedContentLength = rtmpResp.getForcedContentLength();
			boolean forceContentLength = false;

			if (forcedContentLength >= 0)
			{
				cl = forcedContentLength;
				forceContentLength = true;
			}

			// Without a forced length the line is written for any body length, including 0, and
			// shows 0 when sendBody is false. A forced length of 0 or more replaces the body
			// length, but the line then appears only when that value is above 0. Example: forced 0
			// writes no line, while an unforced empty body writes a length of 0.
			if ((!forceContentLength && cl >= 0) || (forceContentLength && cl > 0))
			{
				buf.putString(Base64.endsWith("", 35 * 59), encoder);
				buf.putString(String.valueOf(cl), encoder);
				buf.put(crlf);
			}

			// Mark the end of the response headers
			buf.put(crlf);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return buf.position();
	}

	/**
	 * Starts with room for the content length plus 1024 bytes and expands as needed. The buffer is
	 * flipped and written even after an exception, so whatever was put before the failure is sent.
	 */
	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage rtmpResp = (RtmpResponseMessage) message;
		ByteBuffer buf = ByteBuffer.allocate(rtmpResp.getContentLength() + 1024);
		buf.setAutoExpand(true);
		try
		{
			outputHeader(rtmpResp, buf);

			// Body data
			int totalBytes = 0;

			if (rtmpResp.isSendBody())
			{
				for (ByteBuffer bb : rtmpResp.getBodyList())
				{
					int remain = buf.limit() - buf.position();

					buf.put(bb);

					totalBytes += remain;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		buf.flip();
		out.write(buf);
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		// The session must carry an RtmpSessionInfo under this attribute key; the lookup sits
		// outside the try, so a failure here reaches the caller.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith("", 15 * 47));

		if (rtmpSessionInfo.isSSL())
		{
			encodeExpand(session, message, out);
			return;
		}

		try
		{
			RtmpResponseMessage rtmpResp = (RtmpResponseMessage) message;
			ByteBuffer buf = ByteBuffer.allocate(1024);
			buf.setAutoExpand(true);

			outputHeader(rtmpResp, buf);

			buf.flip();

			// The message's own body list is edited in place: it is cleared when sendBody is
			// false, and the flipped header buffer is inserted first when sendHeader is true. The
			// buffers are then written one by one in that order.
			List<ByteBuffer> bufferList = rtmpResp.getBodyList();

			if (!rtmpResp.isSendBody())
				bufferList.clear();

			if (rtmpResp.isSendHeader())
				bufferList.add(0, buf);

			for (ByteBuffer bb : bufferList)
				out.write(bb);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public Set getMessageTypes()
	{
		return TYPES;
	}
}
