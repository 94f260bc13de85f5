/*
 * Holds one media packet or a group of them for DVR storage, tracking timecodes, size, duration,
 * codec flags and encryption info. A holder becomes a group once addHolder is called: the first
 * child sets the group's packet, timecodes and metadata packet, and later children extend its
 * duration and add to its packet count and byte total. Codec-config packets are kept in the group
 * but left out of those counts. getLastPacket walks nested groups down to a leaf.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder {
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null; 
	private List<DvrPacketHolder> holders = null;
	/**
	 * Timecodes stay at -1 until set by the constructor, a setter or the first added child.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long realTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
	
	public DvrPacketHolder() {	
	}
	
	/**
	 * For a non-config packet the size is counted at once and duration is set from the packet's
	 * own timecode; config packets leave both at 0.
	 */
	public DvrPacketHolder(AMFPacket packet,int type,int codec,boolean codecConfig,long packetTimecode,
			long packetTimecode90) {
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		if (packet != null) {
			if (!codecConfig) {
				this.dataLen += computeSize(packet);
				int ts = (int) packet.getTimecode();
				this.duration = ts;
			}
		}		
	}
	
	/**
	 * Type 8 is the FLV audio tag type and audio codec id 10 is AAC in FLV, so only that pair is
	 * adjusted.
	 */
	private final int computeSize(AMFPacket packet) {
		int sz = packet.getSize();
		// AAC audio packets count 5 extra bytes.
		if (packet.getType() == 8) {
			int audioCodec =  FLVUtils.getAudioCodec(packet);
			if (audioCodec == 10) {
				sz += 5;
			}
		}
		return sz; 
	}
	
	public AMFPacket getPacket() {
		return packet;
	}

	public void setPacketTimecode(long packetTimecode) {
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode() {
		return packetTimecode;
	}
	
	public void setPacketTimecode90(long packetTimecode90) {
		this.packetTimecode90 = packetTimecode90;
	}

	public long getPacketTimecode90() {
		return packetTimecode90;
	}


	public void setRealTimecode(long realTimecode) {
		this.realTimecode = realTimecode;
	}

	public long getRealTimecode() {
		return realTimecode;
	}

	public void addHolder(DvrPacketHolder holder) {
		if (holders == null) {
			holders = new ArrayList<DvrPacketHolder>();
		}
		holders.add(holder);
		// Size is recomputed from the child's packet through computeSize rather than read from the
		// child's dataLen.
		if (!holder.isCodecConfig()) {
			this.packetCount++;
			this.dataLen += computeSize(holder.getPacket());
		}
		// Only the first child sets the group's start fields; each later child sets duration to
		// its timecode minus that start, so a first child at 1000 and a later one at 1400 give
		// 400.
		if (holders.size() == 1) {
			this.packet = holder.packet;
			this.packetTimecode = holder.packetTimecode;
			this.packetTimecode90 = holder.packetTimecode90;
			this.metaDataPacket = holder.metaDataPacket;
		}
		else if (holders.size() > 1)
			this.duration =  (int)(holder.packetTimecode - this.packetTimecode);
	}
	
	public boolean isGroup() {
		return holders != null;
	}
	
	public List<DvrPacketHolder> getHolders() {
		return holders;
	}
	
	public int getPacketCount() {
		return packetCount;
	}

	public int getCodec() {
		return codec;
	}

	public void setCodec(int codec) {
		this.codec = codec;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the codecConfig
	 */
	public boolean isCodecConfig() {
		return codecConfig;
	}

	/**
	 * @param codecConfig the codecConfig to set
	 */
	public void setCodecConfig(boolean codecConfig) {
		this.codecConfig = codecConfig;
	}

	/**
	 * @return the key
	 */
	public boolean isKey() {
		return key;
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(boolean key) {
		this.key = key;
	}

	public int getDuration() {
		return duration;
	}

	public int getDataLen() {
		return dataLen;
	}
	
	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}
	
	
	public IMediaCodecInfo getCodecInfo() {
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo) {
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket() {
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket) {
		this.metaDataPacket = metaDataPacket;
	}

	/**
	 * Recurses through the last child of each nested group until it reaches a holder that has no
	 * children.
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder ph) {
		if (ph.isGroup()) {
			List<DvrPacketHolder> holders = ph.getHolders();
			return getLastPacket(holders.get(holders.size()-1));
		}
		return ph.getPacket();
	}
	
	public static AMFPacket getFirstPacket(DvrPacketHolder ph) {
		if (ph.isGroup()) {
			return getLastPacket(ph.getHolders().get(0));
		}
		return ph.getPacket();
	}
	
	
	public void addEncryption(IDvrEncryptionInfo encInfo) {
		if (this.encryptions == null)
			this.encryptions = new DvrEncryptionInfoHolder();
		this.encryptions.addEncryption(encInfo);
	}
	
	/**
	 * Delegates to DvrEncryptionInfoHolder, recreating it first if the field is null.
	 */
	public void addEncryptions(List<IDvrEncryptionInfo> encryptions) {
		if (this.encryptions == null)
			this.encryptions = new DvrEncryptionInfoHolder();
		this.encryptions.addEncryptions(encryptions);
	}

	public DvrEncryptionInfoHolder getEncryptions() {
		return encryptions;
	}

	@Override
	public String toString() {
		String keyStr = key ? FileChunk.substring(30 - 56, "") : "";
		String codecConfigStr = codecConfig ? FileChunk.substring(-59 - 17, "")  : ""; 
		String flags = String.format(FileChunk.substring(20 - -8, ""), keyStr, codecConfigStr);
		String mediaType = type == 8 ? "" : type == 9 ? "" : "";
		String fmt = FileChunk.substring(-34 - -53,"");
		return String.format(fmt, mediaType,realTimecode,packetTimecode,packetTimecode90,duration,flags,codec,packetCount,dataLen,encryptions.size(),packet);
	}
}
