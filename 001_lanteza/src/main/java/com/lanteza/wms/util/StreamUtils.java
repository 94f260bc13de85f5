/*
 * Loads stream type definitions from XML into a StreamList, and encodes one message as RTMP chunks
 * on an OutputStream. directOutput and packetOutput both call writeMessage, which compares the
 * message with the last header stored in the channel's AMFObj to pick the smallest header format,
 * updates that state, then writes the header and the payload in chunkSize pieces, each later piece
 * behind a format 3 header. The AMFObj is per-channel state and must see every message on its
 * channel, in order.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The stream types of a vhost, and the writing of one media message as RTMP chunks.
 */
public class StreamUtils
{
	public static void loadConfigFile(StreamList streamList, String xmlFilename)
	{
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(xmlFilename);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String elementQuery = Base64.endsWith("", 37 * 7);
			// Both expressions are compiled once and then evaluated against each stream element.
			XPathExpression elementExpr = xpath.compile(elementQuery);
			XPathExpression propertyExpr = xpath.compile(FileChunk.substring(23 * 11, ""));

			if (doc != null)
			{
				NodeList streamElementList = (NodeList)elementExpr.evaluate(doc.getDocumentElement(), XPathConstants.NODESET);
				if (streamElementList == null)
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.substring(19 * 17, "") + xmlFilename + Base64.endsWith("", 3 * 97) + elementQuery);
					return;
				}
				for (int i = 0; i < streamElementList.getLength(); i++)
				{
					Element element = (Element)streamElementList.item(i);
					Node nameNode = XMLUtils.getNodeByTagName(element, FileChunk.substring(13 * 23, ""));
					Node classNode = XMLUtils.getNodeByTagName(element, Base64.endsWith("", 7 * 41));
					Node playClassNode = XMLUtils.getNodeByTagName(element, FileChunk.substring(29 * 9, ""));
					Node descriptionNode = XMLUtils.getNodeByTagName(element, Base64.endsWith("", 11 * 23));
					// Elements missing a name or class are skipped without a log entry.
					if (nameNode == null || classNode == null)
						continue;

					String name = XMLUtils.getNodeValue(nameNode);
					// The play class is optional and is stored as null when its element is absent.
					StreamItem streamItem = new StreamItem(name, XMLUtils.getNodeValue(classNode), (playClassNode == null) ? null : XMLUtils.getNodeValue(playClassNode));
					if (descriptionNode != null)
						streamItem.setDescription(XMLUtils.getNodeValue(descriptionNode));

					NodeList propertyList = (NodeList)propertyExpr.evaluate(element, XPathConstants.NODESET);
					if (propertyList != null)
						XMLUtils.loadConfigProperies(propertyList, streamItem.getProperties());

					// Stored under the text of the name element.
					streamList.put(name, streamItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.endsWith("", 41 * 17) + xmlFilename + FileChunk.substring(7 * 37, "") + e.toString());
		}
	}

	/**
	 * Writes a message from a raw buffer; packetHeader holds the message type, its size and its
	 * timecode, which is absolute where absTimecode is set and else relative to the channel's last one.
	 */
	public static int directOutput(byte[] data, int[] packetHeader, boolean absTimecode, int src, OutputStream out, AMFObj amfObj, byte[] workBuffer, int chunkSize)
	{
		int type = packetHeader[0];
		// Size is capped at the array length: a header claiming 500 bytes over a 300-byte array
		// sends 300, and null data sends a header with size 0.
		int size = (data == null) ? 0 : Math.min(packetHeader[1], data.length);
		// Masking reads the 32-bit field as unsigned, so -1 becomes 4294967295 rather than a
		// negative time.
		long timecode = packetHeader[2] & 0xFFFFFFFFL;
		if (!absTimecode)
			timecode = amfObj.getAbsTimecode() + packetHeader[2];
		// With absTimecode set, forceAbsolute makes writeMessage send a full type 0 header.
		return writeMessage(out, amfObj, src, type, timecode, absTimecode, data, 0, size, workBuffer, chunkSize, false);
	}

	/**
	 * Writes a media packet to a player's stream at the given (absolute) timecode.
	 */
	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long sendTimecode, AMFObj amfObj, byte[] workBuffer, int chunkSize, boolean referenceWrite)
	{
		byte[] data = packet.getData();
		// Same cap as in directOutput: no more bytes than the packet's array holds are sent.
		int size = (data == null) ? 0 : Math.min(packet.getSize(), data.length);
		// stream.getSrc() is the message stream id; the time is not forced absolute, so
		// writeMessage may still pick a compact header.
		return writeMessage(out, amfObj, stream.getSrc(), packet.getType(), sendTimecode, false, data, 0, size, workBuffer, chunkSize, referenceWrite);
	}

	private static void write(OutputStream out, byte[] buf, int offset, int len, boolean byReference) throws IOException
	{
		// Zero-length writes are skipped, which also covers the empty payload of a size-0 message.
		if (len <= 0)
			return;
		// A stream implementing IFasterByteArrayWriteReference is told whether it may keep buf by
		// reference.
		if (out instanceof IFasterByteArrayWriteReference)
			((IFasterByteArrayWriteReference)out).write(buf, offset, len, byReference);
		else
			out.write(buf, offset, len);
	}

	// the basic header: two bits of header type and the chunk stream id in one, two or three bytes
	private static int putBasicHeader(byte[] buf, int pos, int fmt, int channel)
	{
		// Examples: fmt 0 on channel 3 is the single byte 0x03; channel 100 is two bytes, 0x00
		// then 36; channel 400 is three bytes, the marker 1 then 336 as low byte 0x50 and high
		// byte 0x01.
		if (channel < 64)
		{
			buf[pos++] = (byte)((fmt << 6) | channel);
		}
		else if (channel < 320)
		{
			buf[pos++] = (byte)(fmt << 6);
			buf[pos++] = (byte)(channel - 64);
		}
		else
		{
			buf[pos++] = (byte)((fmt << 6) | 1);
			buf[pos++] = (byte)((channel - 64) & 0xFF);
			buf[pos++] = (byte)(((channel - 64) >> 8) & 0xFF);
		}
		return pos;
	}

	private static int putExtendedTimecode(byte[] buf, int pos, long timecode)
	{
		// Writes the low 32 bits big-endian and returns the position after them.
		buf[pos++] = (byte)((timecode >> 24) & 0xFF);
		buf[pos++] = (byte)((timecode >> 16) & 0xFF);
		buf[pos++] = (byte)((timecode >> 8) & 0xFF);
		buf[pos++] = (byte)(timecode & 0xFF);
		return pos;
	}

	private static int writeMessage(OutputStream out, AMFObj amfObj, int src, int type, long timecode, boolean forceAbsolute, byte[] data, int offset, int size, byte[] workBuffer, int chunkSize, boolean byReference)
	{
		int bytesSent = 0;
		try
		{
			// 18 bytes fits the largest header: up to 3 basic header bytes, 11 message header
			// bytes and 4 extended time bytes. A caller's workBuffer is reused when it is large
			// enough.
			byte[] header = (workBuffer != null && workBuffer.length >= 18) ? workBuffer : new byte[18];
			int channel = amfObj.getId();
			// A non-positive chunk size falls back to 128, so the payload loop always advances.
			if (chunkSize <= 0)
				chunkSize = 128;

			// a new channel or a timecode going back gets a full header with the absolute timecode
			boolean absolute = forceAbsolute || amfObj.isNew() || timecode < amfObj.getAbsTimecode();
			// If the last absolute time was 1000, 1040 gives a delta of 40; 960 is earlier, so 960
			// itself is sent in a type 0 header.
			long headerTimecode = absolute ? timecode : timecode - amfObj.getAbsTimecode();

			// Format 3 repeats everything; 2 sends only the delta; 1 adds size and type; 0 adds
			// the stream id and an absolute time. With the same src, size and type, a delta of 40
			// after a stored delta of 40 gives 3; after 33 it gives 2.
			int fmt = 3;
			if (absolute || amfObj.getSrc() != src)
				fmt = 0;
			else if (amfObj.getSize() != size || amfObj.getType() != type)
				fmt = 1;
			else if (amfObj.getTimecode() != headerTimecode || amfObj.isLastSentAbsTimecode())
				fmt = 2;

			// These values are what the next call compares against, so they are saved for every
			// message whatever fmt was chosen.
			amfObj.setNew(false);
			amfObj.setAbsTimecodeLong(timecode);
			amfObj.setSrc(src);
			amfObj.setSize(size);
			amfObj.setType(type);
			amfObj.setTimecode(absolute ? 0 : headerTimecode);
			amfObj.setLastSentAbsTimecode(absolute);

			// Times of 0xFFFFFF or more put 0xFFFFFF in the 3-byte field and the full value in
			// four extra bytes; a type 3 header alone never starts an extended time.
			boolean extended = (fmt < 3) && headerTimecode >= 0xFFFFFF;
			long fieldTimecode = extended ? 0xFFFFFF : headerTimecode;

			int pos = putBasicHeader(header, 0, fmt, channel);
			if (fmt <= 2)
			{
				header[pos++] = (byte)((fieldTimecode >> 16) & 0xFF);
				header[pos++] = (byte)((fieldTimecode >> 8) & 0xFF);
				header[pos++] = (byte)(fieldTimecode & 0xFF);
			}
			if (fmt <= 1)
			{
				// Written as 24 bits, so only the low 24 bits of size reach the header.
				header[pos++] = (byte)((size >> 16) & 0xFF);
				header[pos++] = (byte)((size >> 8) & 0xFF);
				header[pos++] = (byte)(size & 0xFF);
				header[pos++] = (byte)type;
			}
			if (fmt == 0)
			{
				// the message stream id is little endian
				header[pos++] = (byte)(src & 0xFF);
				header[pos++] = (byte)((src >> 8) & 0xFF);
				header[pos++] = (byte)((src >> 16) & 0xFF);
				header[pos++] = (byte)((src >> 24) & 0xFF);
			}
			if (extended)
				pos = putExtendedTimecode(header, pos, headerTimecode);
			// Passed with false because this header buffer is rewritten for each following chunk.
			write(out, header, 0, pos, false);
			bytesSent += pos;

			int sent = 0;
			// With chunkSize 128 and size 300, the payload goes out as 128, 128 and 44 bytes, with
			// a one-byte basic header before the second and third on a channel below 64.
			while (sent < size)
			{
				if (sent > 0)
				{
					pos = putBasicHeader(header, 0, 3, channel);
					// Continuation chunks repeat the four extended time bytes whenever the first
					// header carried them.
					if (extended)
						pos = putExtendedTimecode(header, pos, headerTimecode);
					write(out, header, 0, pos, false);
					bytesSent += pos;
				}
				int len = Math.min(chunkSize, size - sent);
				write(out, data, offset + sent, len, byReference);
				sent += len;
				bytesSent += len;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.substring(3 * 59, "") + e.toString());
		}
		// Counts the header and payload bytes written before any exception; on failure the error
		// is logged and the partial count returned.
		return bytesSent;
	}
}
