/*
 * Realigns incoming bytes to MPEG-TS packet boundaries, which are 188 bytes each and begin with
 * the sync byte 0x47, before passing them to a wrapped depacketizer. Bytes that do not yet form a
 * verified whole packet are kept in leftover and put in front of the next RTP payload. Only
 * whole-packet runs are forwarded.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerWrapperReChunkMPEGTS implements IRTPDePacketizerWrapper {
	
	private IRTPDePacketizer dePacketizer=null;
	/**
	 * Unforwarded bytes from the previous call, or null when there are none.
	 */
	private byte[] leftover = null;

	@Override
	public WMSProperties getProperties() {
		return dePacketizer.getProperties();
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer) {
		this.dePacketizer=dePacketizer;
	}
	
    @Override
    public boolean canHandle(RTPTrack rtpTrack) {
    	return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr,RTPTrack rtpTrack, byte[] data, int off, int len) {
		dePacketizer.handleRTCPPacket(socketAddr,rtpTrack, data, off, len);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddr,RTPTrack rtpTrack, byte[] data, int off, int len) {
		boolean doLeftover = false;
		// Prepends the carried bytes; e.g. 400 leftover plus 376 new gives a 776-byte buffer
		// starting at offset 0.
		if (leftover != null) {
			int size = leftover.length+len;
			byte[] tempBuf = new byte[size];
			System.arraycopy(leftover, 0, tempBuf, 0, leftover.length);
			System.arraycopy(data, off, tempBuf, leftover.length, len);
			data = tempBuf;
			off = 0;
			len = data.length;
			leftover = null;
			doLeftover = true;
		}
		
		int startOffset = 0;
		boolean startOffsetDone = false;
		for(int i=0;i<len;i++) {
			if (data[off+i] == 0x47) {
				int tsCount = (len-i)/188;
				// A sync byte is accepted as a boundary when the buffer is exactly aligned at
				// offset 0, or when at least three whole packets follow it for checking.
				if ((i == 0 && (len%188) == 0) || tsCount >= 3) {
					boolean tsVerified = true;
					startOffset = i;
					int ts =0;
					// Requires 0x47 at each 188-byte step; e.g. 776 bytes give four checks at 0,
					// 188, 376 and 564.
					for(int j=0;j<tsCount;j++) {
						if (data[off+ts+i] != 0x47) {
							tsVerified = false;
							break;
						}
						ts+=188;
					}

					if (tsVerified) {
						startOffsetDone = true;
						off += startOffset;
						len -= startOffset;
						break;
					}
				}
				else {
					// Too few bytes remain to verify, e.g. a lone 400-byte payload gives two
					// packets and a 24-byte remainder. The bytes from the last tried boundary, or
					// from 0, are kept for the next call and nothing is forwarded.
					leftover = new byte[len-startOffset];
					System.arraycopy(data, off+startOffset, leftover, 0, leftover.length);
					startOffsetDone = true;
					len = 0;
					break;
				}
			}
		}
		// With no sync byte at all the whole buffer, including any carried bytes, is discarded.
		if (startOffsetDone == false) {
			len = 0;
		}

		if (len >= 188) {
			// A trailing partial packet is carried over; e.g. 776 bytes forward 752 and keep 24.
			int spare = len%188;
			if (spare > 0) {
				leftover = new byte[spare];
				System.arraycopy(data, off+(len-leftover.length), leftover, 0, leftover.length);
				len -= leftover.length;
			}
			
			dePacketizer.handleRTPPacket(socketAddr,rtpTrack, data, off, len);
		}
		else if (len > 0){
			leftover = new byte[len];
			System.arraycopy(data, off, leftover, 0, leftover.length);
		}
		
		if (doLeftover) {
		}
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem) {
		dePacketizer.init(rtpContext, dePacketizerItem);		
	}

	@Override
	public void setProperties(WMSProperties properties) {
		dePacketizer.setProperties(properties);
	}
	
	@Override
	public void shutdown(RTPTrack rtpTrack) {
		dePacketizer.shutdown(rtpTrack);
	}

	@Override
	public void startup(RTPTrack rtpTrack) {
		dePacketizer.startup(rtpTrack);
	}
}
