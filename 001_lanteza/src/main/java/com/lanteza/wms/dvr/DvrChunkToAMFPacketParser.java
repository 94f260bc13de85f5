/*
 * Turns a stored DVR chunk back into AMF packets. It parses the chunk bytes into an atom tree and
 * reads the codec info, start time, per-sample flags, sample records and sample data from it.
 * createAMFPacketsFromAVChunk emits a codec configuration packet when one can be built, then one
 * media packet per sample record, each prefixed by header bytes chosen by codec type and codec.
 * extractHeaderInfo parses the bytes again to read the DVR header atom that DvrChunkCreator
 * writes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	/**
	 * Sample data is taken from mdatAtom in record order, with each record's bytes following the
	 * previous record's. Times are divided by 10000, so a start time of 10000000 gives
	 * startTimecode 1000. With record durations of 400000, the packets get absolute times 1000
	 * then 1040 and timecodes 0 then 40.
	 */
	public List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk dvrChunk)
	{
		List<AMFPacket> AMFPacketsList = new ArrayList<AMFPacket>();
		
		IAtom root = null;
		IAtom moofAtom = null;
		IAtom trafAtom = null;
		IAtom codecAtom = null;
		UUIDCodecInfoData atomCodecData = null;
		IAtom trunAtom = null;
		
		byte[] bytesData = dvrChunk.getBytes();
		
		AtomBytesToTree parser = new AtomBytesToTree();
		root = parser.bytesToAtoms(bytesData);
		moofAtom = root.getAtom(FileChunk.substring(3,""));
		trafAtom = moofAtom.getAtom(Base64.endsWith("(/?9", -36));
		codecAtom = moofAtom.getAtom(FileChunk.substring(117," #><"), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		atomCodecData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
		//codec type: 9 video, 8 audio
		int codecType = atomCodecData.type;
		//extract start packet time value
		IAtom uuidAtom = trafAtom.getAtom(FileChunk.substring(3,""), SmoothStreamingFragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData atomUUIDDurationData = AtomDetailParser.parseUUIDDurationAtom(uuidAtom);
		byte[]sdtpFlags = AtomDetailParser.parseSdtpAtom(trafAtom.getAtom(Base64.endsWith("", 81))).data;
		trunAtom = trafAtom.getAtom(FileChunk.substring(4,"")); 
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;
		long startTimecode = atomUUIDDurationData.startTime/10000;
		long ctsOffset = 0;
		AMFPacket codecInfoPacket = createCodecInfoPacket(atomCodecData);
		
		if(codecInfoPacket != null)
		{
			codecInfoPacket.setAbsTimecode(startTimecode);
			codecInfoPacket.setTimecode(ctsOffset);
			AMFPacketsList.add(codecInfoPacket);
		}
		
		int cshift = 0;
		int recordsCount = trunRecords.size(); 
		IAtom mdatAtom = root.getAtom(Base64.endsWith("", 21)); 
		byte[] bytesDataIn = mdatAtom.getData();
		
		for (int i = 0; i < recordsCount; i++)
		{
			TrunDataRecord trunRecord = trunRecords.get(i);
			AMFPacket packet = null;
			int packetSize= trunRecord.size; 
			byte[] packetData = null;
			int prefix = 0;
			// The first byte is 0x17 when the sample's flag byte equals 36 and 0x27 otherwise. It
			// is followed by 0x01 and a three-byte ctts/10000. sdtpFlags needs one byte per trun
			// record.
			if (codecType == 9)
			{
				prefix = 5;
				packetData = new byte[packetSize + prefix];
				boolean isKeyFrame = sdtpFlags[i] == 36;
				packetData[0] = (byte) (isKeyFrame?0x17:0x27);
				packetData[1] = (byte) (0x01);
				BufferUtils.longToByteArray(trunRecord.ctts/10000, packetData, 2, 3);
			}
			else if (codecType == 8)
			{				
				// The audio prefix is two bytes for codec 10, a single 0x2F for codec 2 and a
				// single zero byte for any other codec.
				if(atomCodecData.codec == 10)
				{
					prefix = 2;
					packetData = new byte[packetSize + prefix];
					packetData[0] = (byte) (0xAF);
					packetData[1] = (byte) (0x01);
				}
				else if(atomCodecData.codec == 2)
				{
					prefix = 1;
					packetData = new byte[packetSize + prefix];
					packetData[0] = (byte) (0x2F);
				}
				else
				{
					prefix = 1;
					packetData = new byte[packetSize + prefix];
					packetData[0] = (byte) (0x00);
				}	
			}
			
			System.arraycopy(bytesDataIn, cshift, packetData, prefix, packetSize);
			cshift += packetSize;
			
			packet = new AMFPacket();
			packet.setDataBuffer(packetData);
			long cts = ctsOffset;
			packet.setAbsTimecode(startTimecode);
			packet.setTimecode(cts);
			packet.setType(codecType);
			
			AMFPacketsList.add(packet);

			//shift start time
			ctsOffset = trunRecord.duration/10000;
			startTimecode += ctsOffset;
		}
		
		return AMFPacketsList;
	}
	
	/**
	 * Rebuilds the atom tree from the chunk bytes and parses only the atom under moofAtom that
	 * matches DVR_HEADER_INFO_GUID_BYTES.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk dvrChunk)
	{
		UUIDDvrHeaderData dvrHeaderData = null;
		IAtom root = null;
		IAtom moofAtom = null;
		IAtom uuidAtom = null;
		byte[] bytesData = dvrChunk.getBytes();
		
		AtomBytesToTree parser = new AtomBytesToTree();
		root = parser.bytesToAtoms(bytesData);
		moofAtom = root.getAtom(FileChunk.substring(87,":76<"));
		uuidAtom = moofAtom.getAtom(FileChunk.substring(57,"lorx"), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		
		dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(uuidAtom);
		
		return dvrHeaderData;
	}

	/**
	 *  Create a codec info packet based on the given codec
	 * 
	 *  @return codec info packet
	 *  
	 */

	private final AMFPacket createCodecInfoPacket(UUIDCodecInfoData codecInfoData)
	{
		AMFPacket pkt = null;

		// Returns null when the data, its codecInfo or its codec config is missing. It also
		// returns null for any pair other than video, audio codec 10 or audio codec 2, and then no
		// config packet is emitted.
		if (codecInfoData == null)
			return null;
		IMediaCodecInfo codecInfo = codecInfoData.codecInfo;
		if(codecInfo == null)
			return null;

		byte[] codecSetup = codecInfo.getCodecConfig();

		if(codecSetup == null)
			return null;

		int codecSetupSize = codecSetup.length;
		pkt = new AMFPacket();
		pkt.setType(codecInfoData.type);

		int offset = 0;
		byte[] buf = null;
		if(codecInfoData.type == 9)
		{
			buf = new byte[5+codecSetupSize];
			// ORs 0x10 into the codec value, so codec 7 gives 0x17. Four zero bytes follow.
			buf[0] = (byte) (0x10|codecInfoData.codec);
			buf[1] = 0;
			buf[2] = 0;
			buf[3] = 0;
			buf[4] = 0;
			offset = 5;
		}
		else if(codecInfoData.type == 8)
		{
			if(codecInfoData.codec == 10)
			{
				buf = new byte[2+codecSetupSize];
				buf[0] = (byte) 0xAF;
				// The second byte is 0 here, whereas media packets for codec 10 use 1.
				buf[1] = 0x00;
				offset = 2;
			}				
			else if(codecInfoData.codec == 2)
			{
				buf = new byte[1+codecSetupSize];
				buf[0] = (byte) 0x2F;
				offset = 1;
			}
		}
		if(buf == null)
			return null;
		if(codecSetupSize > 0)
			System.arraycopy(codecSetup, 0, buf, offset, codecSetupSize);
		pkt.setDataBuffer(buf);
		return pkt;
	}

}
