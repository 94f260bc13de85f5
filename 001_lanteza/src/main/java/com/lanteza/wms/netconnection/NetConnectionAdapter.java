/*
 * Turns bytes read from the session into RTMP messages for one NetConnection. service marks the
 * connection as in service, so everything sent while data is processed is queued and written after
 * the bytes written directly, in the single flush at the end. readData joins the previous read's
 * leftover bytes with the new body. processData finishes the handshake, then cuts complete chunks
 * and assembles each chunk stream's message in its AMFObj, keeping any incomplete tail for the
 * next read. Calls, data and shared-object messages are collected and handed to
 * NetConnectionProcessFunctions in one batch.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;

/**
 * The reading side of a NetConnection: the client handshake (C0 and C1 when the session opens, C2 once the
 * server's S0, S1 and S2 are in), then the chunk stream. Protocol control messages are answered here, media
 * goes to the connection's target stream (or the stream of its id), calls and data go to
 * NetConnectionProcessFunctions.
 */
public class NetConnectionAdapter
{
	/**
	 * Size of C1, S1 and S2 in the RTMP handshake.
	 */
	private static final int HANDSHAKE_SIZE = 1536;
	private static final Random random = new Random();

	public static void service(INetConnection connection, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		NetConnection nc = (NetConnection)connection;
		// Reset in finally, so an exception cannot leave the connection holding its sends in the
		// queue.
		nc.setInService(true);
		try
		{
			OutputStream out = response.getOutputStream();
			// A null request starts the handshake: it writes 1 + 1536 bytes and moves handshake to
			// 1.
			if (request == null)
			{
				// C0: version 3, C1: time, zero and random bytes
				byte[] c0c1 = new byte[1 + HANDSHAKE_SIZE];
				random.nextBytes(c0c1);
				c0c1[0] = 3;
				for (int i = 1; i < 9; i++)
					c0c1[i] = 0;
				out.write(c0c1);
				nc.handshake = 1;
			}
			else if (request.getType() == 2)
			{
				// Only type 2 requests carry read data; other types only flush queued messages.
				ByteBuffer body = request.getBody();
				if (body != null)
				{
					byte[] data = readData(nc, body, request.getHeaderLength(), request.getContentLength());
					processData(nc, data, out);
				}
			}
			// Skipped when an exception is thrown; queued messages then wait for the next send or
			// flush.
			nc.flush(out);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error("NetConnectionAdapter.service[" + nc.getNetConnectionId() + "]: " + e.toString());
			e.printStackTrace();
		}
		finally
		{
			nc.setInService(false);
		}
	}

	private static byte[] readData(NetConnection nc, ByteBuffer body, int offset, int len)
	{
		// The leftover is cleared first, so bytes are never used twice. Only the new len bytes are
		// counted: 100 leftover plus 400 new gives a 500-byte array and adds 400 to bytesReceived.
		// body is released after the copy and must not be read again.
		byte[] leftOver = nc.leftOverData;
		nc.leftOverData = null;
		int leftLen = leftOver == null ? 0 : leftOver.length;
		byte[] data = new byte[leftLen + len];
		if (leftOver != null)
			System.arraycopy(leftOver, 0, data, 0, leftLen);
		body.position(offset);
		body.get(data, leftLen, len);
		body.release();
		nc.incrementBytesIn(len);
		nc.bytesReceived += len;
		return data;
	}

	private static void processData(NetConnection nc, byte[] data, OutputStream out) throws Exception
	{
		int index = 0;
		// Needs 1 + 2 × 1536 = 3073 bytes, S0, S1 and S2, before going on; a shorter read is kept
		// whole. Bytes past 3073 are chunk data and are parsed in the same call.
		if (nc.handshake == 1)
		{
			// S0, S1 and S2
			if (data.length < 1 + 2 * HANDSHAKE_SIZE)
			{
				nc.leftOverData = data;
				return;
			}
			// C2 echoes S1
			out.write(data, 1, HANDSHAKE_SIZE);
			index = 1 + 2 * HANDSHAKE_SIZE;
			nc.handshake = 2;
			// Called right after C2 is written and before any chunk is parsed, with a null
			// function and params.
			INetConnectionCallResult handshakeResult = nc.getHandshakeResult();
			if (handshakeResult != null)
				handshakeResult.onResult(nc, null, null);
		}
		// In state 0 (C0 and C1 not yet sent) nothing is parsed.
		if (nc.handshake != 2)
			return;

		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		int len = data.length;
		while (index < len)
		{
			int start = index;
			// Basic header: fmt is the top two bits and csid the low six. csid 0 means one more
			// byte plus 64; csid 1 means two more bytes, low byte first, plus 64. Bytes 05 01 give
			// 64 + 5 + 256 = 325.
			int fmt = (data[index] >> 6) & 0x03;
			int csid = data[index] & 0x3F;
			index++;
			if (csid == 0)
			{
				if (index + 1 > len)
				{
					// Every break resets index to the chunk's start, so a partial chunk is kept
					// whole as leftover.
					index = start;
					break;
				}
				csid = 64 + (data[index] & 0xFF);
				index++;
			}
			else if (csid == 1)
			{
				if (index + 2 > len)
				{
					index = start;
					break;
				}
				csid = 64 + (data[index] & 0xFF) + ((data[index + 1] & 0xFF) << 8);
				index += 2;
			}
			// Message header length by fmt: 11 for type 0, 7 for type 1, 3 for type 2 and 0 for
			// type 3.
			int headerLen = fmt == 0 ? 11 : (fmt == 1 ? 7 : (fmt == 2 ? 3 : 0));
			if (index + headerLen > len)
			{
				index = start;
				break;
			}

			// One AMFObj per chunk stream id, created on first sight and kept for the connection's
			// life, because headers of fmt 1 to 3 reuse its size, type and stream id.
			AMFObj amfObj = nc.reqAMFObjs.get(Integer.valueOf(csid));
			if (amfObj == null)
			{
				amfObj = new AMFObj(csid, 0);
				nc.reqAMFObjs.put(Integer.valueOf(csid), amfObj);
			}

			long timecode = -1;
			// fmt 3 has no timestamp field, so the extended flag comes from the previous header on
			// this chunk stream.
			if (fmt <= 2)
				timecode = BufferUtils.byteArrayToLong(data, index, 3, false);
			// A three-byte value of 0xFFFFFF means a four-byte extended timestamp follows the
			// message header.
			boolean extended = fmt <= 2 ? timecode == 0xFFFFFF : amfObj.isLongTimecode();
			int extendedLen = extended ? 4 : 0;
			if (index + headerLen + extendedLen > len)
			{
				index = start;
				break;
			}
			if (fmt <= 1)
			{
				// fmt 0 and 1 carry the message length (3 bytes) and type; fmt 0 also carries the
				// message stream id (4 bytes).
				amfObj.setSize(BufferUtils.byteArrayToInt(data, index + 3, 3, false));
				amfObj.setType(data[index + 6] & 0xFF);
			}
			if (fmt == 0)
				amfObj.setSrc(BufferUtils.byteArrayToInt(data, index + 7, 4, true));
			amfObj.setLongTimecode(extended);
			index += headerLen;
			if (extended)
			{
				timecode = BufferUtils.byteArrayToLong(data, index, 4, false);
				index += 4;
			}

			// The payload is the smaller of the chunk size and the bytes still missing: a 300-byte
			// message with 256 already gathered and chunk size 128 takes 44. A negative result
			// stops parsing here.
			int chunkLen = Math.min(nc.receiveChunkSize, amfObj.getSize() - amfObj.getByteContainerLevel());
			if (chunkLen < 0 || index + chunkLen > len)
			{
				index = start;
				break;
			}

			// Timecodes apply only on a message's first chunk. fmt 0 sets the absolute time, fmt 1
			// and 2 add their delta, and fmt 3 adds the previous delta again.
			if (amfObj.isByteContainerEmpty())
			{
				if (fmt == 0)
				{
					amfObj.setAbsTimecodeLong(timecode);
					amfObj.setTimecode(timecode);
				}
				else if (fmt <= 2)
				{
					amfObj.setTimecode(timecode);
					amfObj.incAbsTimecode(timecode);
				}
				else
				{
					amfObj.incAbsTimecode(amfObj.getTimecode());
				}
			}

			amfObj.addChunk(data, index, chunkLen);
			amfObj.incByteContainerLevel(chunkLen);
			index += chunkLen;

			if (amfObj.isByteContainerFull())
			{
				List<AMFObjChunk> chunks = amfObj.getChunks();
				// handleMessage gets the first entry of the chunk list, or an empty chunk when
				// there is none. The container is then cleared for the next message on this chunk
				// stream.
				AMFObjChunk chunk = chunks.size() > 0 ? chunks.get(0) : new AMFObjChunk(new byte[0], 0, 0);
				// The header size passed counts a one-byte basic header plus the message header,
				// for example 12 for fmt 0.
				handleMessage(nc, amfObj, chunk, headerLen + 1, functions);
				amfObj.clearByteContainer();
			}
		}

		if (index < len)
		{
			nc.leftOverData = new byte[len - index];
			System.arraycopy(data, index, nc.leftOverData, 0, len - index);
		}

		// acknowledge what came in once a window is full
		if (nc.ackWindowSize > 0 && nc.bytesReceived - nc.lastAckBytes >= nc.ackWindowSize)
		{
			// With a window of 2500000, the first acknowledgement goes out once 2500000 bytes are
			// in. It carries the running total as 4 bytes, and the next one is due at 5000000.
			nc.lastAckBytes = nc.bytesReceived;
			nc.sendControl(3, BufferUtils.intToByteArray((int)nc.bytesReceived, 4));
		}

		// Runs while the connection is still in service, so replies sent by the functions are
		// queued and written by the final flush.
		if (functions.size() > 0)
			NetConnectionProcessFunctions.processFunctions(nc, functions);
	}

	private static void handleMessage(NetConnection nc, AMFObj amfObj, AMFObjChunk chunk, int headerSize, List<RequestFunction> functions)
	{
		// Protocol control messages are handled here and dropped. Audio (8) and video (9) go only
		// to a stream. RTMP data messages (0x12, 0x0F) go to a stream and also become functions.
		// Commands and shared-object messages (0x14, 0x11, 0x13, 0x10) only become functions, and
		// other types are ignored.
		int type = amfObj.getType();
		int src = amfObj.getSrc();
		int size = chunk.len;
		byte[] buf = chunk.buffer;
		int offset = chunk.offset;

		switch (type)
		{
			case 0x01:
				// set chunk size
				if (size >= 4)
					nc.receiveChunkSize = BufferUtils.byteArrayToInt(buf, offset, 4) & 0x7FFFFFFF;
				return;
			case 0x05:
				// window acknowledgement size
				if (size >= 4)
					nc.ackWindowSize = BufferUtils.byteArrayToLong(buf, offset, 4);
				return;
			case 0x04:
			{
				// user control: answer a ping request (6), take a ping response (7)
				if (size < 6)
					return;
				// The event type is the first two bytes. A ping request (6) is sent back with its
				// 4-byte value and the type changed to 7. A response (7) is matched by its value
				// against NetConnection's pings.
				int event = BufferUtils.byteArrayToInt(buf, offset, 2);
				if (event == 6)
				{
					byte[] pong = new byte[6];
					System.arraycopy(buf, offset, pong, 0, 6);
					pong[1] = 7;
					nc.sendControl(4, pong);
				}
				else if (event == 7)
				{
					nc.handlePingResponse(BufferUtils.byteArrayToInt(buf, offset + 2, 4));
				}
				return;
			}
			case 0x08:
			case 0x09:
			case 0x12:
			case 0x0F:
			{
				// Stream id 0 is the connection itself and gets no media. A set target stream
				// takes media of every stream id; otherwise the stream is looked up by id.
				if (src > 0)
				{
					IMediaStream stream = nc.getTargetStream();
					if (stream == null)
						stream = nc.getStreams().getStream(nc, src);
					if (stream != null)
						addMediaData(stream, type, amfObj.getAbsTimecode(), headerSize, buf, offset, size);
				}
				if (type == 0x08 || type == 0x09)
					return;
				break;
			}
			case 0x14:
			case 0x11:
			case 0x13:
			case 0x10:
				break;
			default:
				return;
		}

		// Every function gets its own copy of the message bytes, stream id, type, absolute
		// timecode and header size.
		RequestFunction function = new RequestFunction();
		function.setSize(size);
		function.setSrc(src);
		function.setType(type);
		function.setTimecode(amfObj.getAbsTimecode());
		function.setWmsNumber(amfObj.getId());
		function.setHeaderSize(headerSize);
		function.addData(buf, offset, size);
		functions.add(function);
	}

	private static void addMediaData(IMediaStream stream, int type, long timecode, int headerSize, byte[] buf, int offset, int size)
	{
		if (type == 0x08)
		{
			stream.setAudioSize(size);
			stream.setAudioTC(timecode);
			stream.setHeaderSize(headerSize);
			stream.startAudioPacket();
			stream.addAudioData(buf, offset, size);
		}
		else if (type == 0x09)
		{
			stream.setVideoSize(size);
			stream.setVideoTC(timecode);
			stream.setHeaderSize(headerSize);
			stream.startVideoPacket();
			stream.addVideoData(buf, offset, size);
		}
		else
		{
			stream.setDataType(type);
			stream.setDataSize(size);
			stream.setDataTC(timecode);
			stream.setHeaderSize(headerSize);
			stream.startDataPacket();
			stream.addDataData(buf, offset, size);
		}
		// Counts the body plus the header size: a 200-byte audio message with a 12-byte header
		// adds 212.
		stream.incrementMediaInBytes(size + headerSize);
	}
}
