/*
 * Callers fill a message in one of three ways (raw chunk bytes through addBytes, an AMF list
 * through the create methods with addBody or setBody, or ready body bytes) and then call write.
 * Raw bytes win over the others and bypass the chunk stream; otherwise write picks the chunk
 * stream, serializes the list for the client's object encoding and hands the bytes to
 * writeMessage. The header state in the AMFObj links consecutive messages on one chunk stream, so
 * they must be written in the order they go out.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One message sent on an RTMP connection: a call or status (an AMF list), a data or shared object message
 * (body bytes), or bytes that already hold their chunk headers. It is written in chunks on its chunk stream
 * (its AMFObj), whose header state it keeps up to date so that the headers can be compressed.
 */
public class ResponseFunction
{
	/**
	 * Read by ResponseFunctions.output, which ends its round after writing this message.
	 */
	public boolean doBreak = false;

	private IClient client = null;
	private AMFObj amfObj = null;
	/**
	 * The client's chunk stream number used when no AMFObj was given.
	 */
	private int retAMFNumber = 3;
	private int src = 0;
	/**
	 * Stays 0x14 unless createSOMessage or setType changes it.
	 */
	private int type = 0x14;
	private long timecode = 0;
	private boolean forceAMF0 = false;

	private AMFDataList body = null;
	private byte[] bodyBytes = null;
	private ByteArrayOutputStream rawBytes = null;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.client = stream.getClient();
		this.amfObj = amfObj;
	}

	/**
	 * A call: the name, the call id and a null command object; addBody adds the arguments.
	 */
	public void createDefaultMessage(String name, double callId)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(callId));
		body.add(new AMFDataItem());
		type = 0x14;
	}

	/**
	 * A status sent as data: the handler name; addBody adds the values.
	 */
	public void createPlayStatusMessage(String name)
	{
		// The type is left as it is, so a caller wanting another one sets it with setType.
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	public void createSeekMessage(String name)
	{
		createPlayStatusMessage(name);
	}

	/**
	 * A data message whose body is already serialized.
	 */
	public void createBroadcastMessage(ByteBuffer buf)
	{
		// A duplicate is read so the caller's buffer keeps its position; the remaining bytes are
		// copied.
		ByteBuffer dup = buf.duplicate();
		bodyBytes = new byte[dup.remaining()];
		dup.get(bodyBytes);
	}

	/**
	 * A shared object message (0x13, or 0x10 for AMF3 clients) whose body is already serialized.
	 */
	public void createSOMessage(byte[] data, int objectEncoding)
	{
		// The array is kept as given, not copied.
		bodyBytes = data;
		type = objectEncoding > 0 ? 0x10 : 0x13;
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		// Missing slots are filled with empty items; e.g. setBody(2, x) on an empty body adds
		// three items and replaces the third.
		while (body.size() <= index)
			body.add(new AMFDataItem());
		body.set(index, data);
	}

	/**
	 * Bytes written as they are: complete chunks, headers included.
	 */
	public void addBytes(byte[] bytes)
	{
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		rawBytes.write(bytes, 0, bytes.length);
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	/**
	 * Writes the message and returns the bytes written. absoluteTimecode sends a full header with the
	 * timecode as it is.
	 */
	public int write(OutputStream out, boolean absoluteTimecode, int chunkSize)
	{
		try
		{
			// Raw bytes are written alone and leave the chunk stream's header state untouched.
			if (rawBytes != null)
			{
				byte[] bytes = rawBytes.toByteArray();
				out.write(bytes, 0, bytes.length);
				return bytes.length;
			}

			AMFObj chunkStream = amfObj;
			if (chunkStream == null && client != null)
				chunkStream = client.getResponseAMFObj(retAMFNumber);
			// With no chunk stream nothing is written and 0 is returned.
			if (chunkStream == null)
				return 0;

			int objectEncoding = client != null ? client.getObjectEncoding() : chunkStream.getObjectEncoding();
			int wireType = type;
			byte[] data = bodyBytes;
			if (body != null)
			{
				// A call to a client with object encoding above zero goes out as type 0x11, and
				// serialize also gets a single zero byte, matching the format byte getMessage
				// skips on received 0x11 messages; forceAMF0 keeps type 0x14 and AMF0.
				if (type == 0x14 && objectEncoding > 0 && !forceAMF0)
				{
					wireType = 0x11;
					data = body.serialize(AMFData.createContextSerialize(objectEncoding), new byte[] {0});
				}
				else
				{
					AMFDataContextSerialize context = AMFData.createContextSerialize(0);
					data = body.serialize(context);
				}
			}
			if (data == null)
				data = new byte[0];

			return writeMessage(out, chunkStream, src, wireType, timecode, absoluteTimecode, data, chunkSize);
		}
		catch (Exception e)
		{
			// A failure counts as zero bytes written.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
		}
		return 0;
	}

	/**
	 * Writes one message in chunks of chunkSize on a chunk stream, with a header of type 0 (full), 1 (no stream
	 * id), 2 (timestamp delta only) or 3 (none), as the chunk stream's last header allows.
	 */
	public static int writeMessage(OutputStream out, AMFObj amfObj, int src, int type, long timecode, boolean absoluteTimecode, byte[] data, int chunkSize) throws Exception
	{
		int size = data.length;
		if (chunkSize <= 0)
			chunkSize = 128;

		// A full header is needed for a new chunk stream, a changed stream id, an absolute
		// timecode, or a timecode earlier than the last, since a delta cannot be negative.
		boolean full = absoluteTimecode || amfObj.isNew() || amfObj.getSrc() != src || timecode < amfObj.getAbsTimecode();
		long tsField = full ? timecode : timecode - amfObj.getAbsTimecode();
		int fmt;
		// fmt 2 also follows a full header because the stored timecode is then absolute, not a
		// delta. Example: a full header at 1000, then same-size messages at 1040 and 1080 send fmt
		// 2 with delta 40, then fmt 3 with no fields.
		if (full)
			fmt = 0;
		else if (amfObj.getSize() != size || amfObj.getType() != type)
			fmt = 1;
		else if (amfObj.getTimecode() != tsField || amfObj.isLastSentAbsTimecode())
			fmt = 2;
		else
			fmt = 3;

		// The state is updated before anything is written, so the next message on this chunk
		// stream compares against this one.
		amfObj.setNew(false);
		amfObj.setSrc(src);
		amfObj.setSize(size);
		amfObj.setType(type);
		amfObj.setTimecode(tsField);
		amfObj.setAbsTimecodeLong(timecode);
		amfObj.setLastSentAbsTimecode(full);

		// A value of 0xFFFFFF or more moves into a four-byte big-endian extended timestamp, which
		// every continuation chunk repeats after its basic header.
		boolean extended = tsField >= 0xFFFFFF;
		ByteArrayOutputStream header = new ByteArrayOutputStream(18);
		writeBasicHeader(header, fmt, amfObj.getId());
		if (fmt <= 2)
		{
			long ts = extended ? 0xFFFFFF : tsField;
			header.write((int)(ts >> 16) & 0xFF);
			header.write((int)(ts >> 8) & 0xFF);
			header.write((int)ts & 0xFF);
		}
		if (fmt <= 1)
		{
			header.write((size >> 16) & 0xFF);
			header.write((size >> 8) & 0xFF);
			header.write(size & 0xFF);
			header.write(type & 0xFF);
		}
		if (fmt == 0)
		{
			// the message stream id is little endian
			header.write(src & 0xFF);
			header.write((src >> 8) & 0xFF);
			header.write((src >> 16) & 0xFF);
			header.write((src >> 24) & 0xFF);
		}
		byte[] extendedBytes = null;
		if (extended)
			extendedBytes = new byte[] {(byte)(tsField >> 24), (byte)(tsField >> 16), (byte)(tsField >> 8), (byte)tsField};
		if (extendedBytes != null)
			header.write(extendedBytes, 0, 4);

		byte[] headerBytes = header.toByteArray();
		out.write(headerBytes, 0, headerBytes.length);
		int total = headerBytes.length;

		ByteArrayOutputStream next = new ByteArrayOutputStream(8);
		writeBasicHeader(next, 3, amfObj.getId());
		if (extendedBytes != null)
			next.write(extendedBytes, 0, 4);
		byte[] nextHeader = next.toByteArray();

		// Example: 300 bytes with chunk size 128 go out as 128, 128 and 44 with a continuation
		// header between each; an empty body writes only its header.
		int pos = 0;
		while (true)
		{
			int len = Math.min(chunkSize, size - pos);
			out.write(data, pos, len);
			total += len;
			pos += len;
			if (pos >= size)
				break;
			out.write(nextHeader, 0, nextHeader.length);
			total += nextHeader.length;
		}
		return total;
	}

	private static void writeBasicHeader(ByteArrayOutputStream out, int fmt, int chunkStreamId)
	{
		// Ids below 64 fit in the first byte; 64 to 319 take a second byte holding id minus 64;
		// larger ids use marker 1 and two bytes, low first, so id 400 with fmt 0 gives 0x01, 0x50,
		// 0x01.
		if (chunkStreamId < 64)
		{
			out.write((fmt << 6) | chunkStreamId);
		}
		else if (chunkStreamId < 320)
		{
			out.write(fmt << 6);
			out.write(chunkStreamId - 64);
		}
		else
		{
			out.write((fmt << 6) | 1);
			out.write((chunkStreamId - 64) & 0xFF);
			out.write(((chunkStreamId - 64) >> 8) & 0xFF);
		}
	}
}
