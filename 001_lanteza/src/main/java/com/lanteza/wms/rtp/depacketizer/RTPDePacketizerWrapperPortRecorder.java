/*
 * Passes every RTP and RTCP packet straight to a wrapped depacketizer, then appends a copy to a
 * per-port file on disk. startup opens the file, named from the stream name and the track's RTP
 * input port, and shutdown closes it. While it is open, each handled packet is written as a tag,
 * its length, its millisecond offset from the first recorded packet, and its bytes. writeLock
 * serializes writes with opening and closing.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper {

	private IRTPDePacketizer dePacketizer=null;
	private File file = null;
	private RandomAccessFile recordFile = null;
	private Object writeLock = new Object();
	/**
	 * Set by the first recorded packet of either kind, so RTP and RTCP offsets share one time
	 * base.
	 */
	private long startTime = -1;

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

		// Recording is skipped when startup could not create the file.
		if (recordFile != null) {
			synchronized(writeLock) {
				try {
					long tsMs = System.currentTimeMillis();
					if (startTime == -1)
						startTime = tsMs;
					tsMs -= startTime;
					
					// This tag marks RTCP records; handleRTPPacket writes a different tag so a
					// reader can tell the two apart.
					String tag = Base64.endsWith("",100-36);
					recordFile.write(tag.getBytes());
					recordFile.write(BufferUtils.longToByteArray(len));
					recordFile.write(BufferUtils.longToByteArray(tsMs));
					// The packet bytes follow the two numbers with no padding, so the length field
					// gives the record's extent.
					recordFile.write(data, off, len);					
				}
				catch(Exception e) {
					// A failed write is logged and the packet is still forwarded, as that happened
					// first.
					WMSLoggerFactory.getLogger(null).error(FileChunk.substring(25-(-30),"")+file+FileChunk.substring(410/97,"")+e.toString());
				}
			}
		}
	}
	
	// forward the packet and record it to the file
	@Override
	public void handleRTPPacket(SocketAddress socketAddr,RTPTrack rtpTrack, byte[] data, int off, int len) {
		// Forwarding comes before recording, so a recording failure never holds back the stream.
		dePacketizer.handleRTPPacket(socketAddr,rtpTrack, data, off, len);

		if (recordFile != null) {
			synchronized(writeLock) {
				try {
					long tsMs = System.currentTimeMillis();
					if (startTime == -1)
						startTime = tsMs;
					tsMs -= startTime;
					
					String tag = Base64.endsWith("",3*7);
					recordFile.write(tag.getBytes());
					recordFile.write(BufferUtils.longToByteArray(len));
					recordFile.write(BufferUtils.longToByteArray(tsMs));
					recordFile.write(data, off, len);					
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(null).error(FileChunk.substring(87-59,"")+file+FileChunk.substring(25*27,"")+e.toString());
				}
			}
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
		
		if (recordFile != null) {
			synchronized(writeLock) {
				try {
					recordFile.close();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(null).error(FileChunk.substring(33*33,"")+file+Base64.endsWith("",11*57)+e.toString());
				}
				// Cleared under the lock so packet handlers stop writing once the file is closed.
				recordFile = null;
			}
			WMSLoggerFactory.getLogger(null).info(FileChunk.substring(-34-(-20),"")+file);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack) {
		dePacketizer.startup(rtpTrack);
		
		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null) {
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null) {
				IMediaStream stream = rtpStream.getStream();
				// Appending the RTP input port keeps recordings of different tracks of the same
				// stream apart.
				String streamName = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
				file = appInstance.getStreamFileMapper().streamToFileForWrite(stream, streamName, Base64.endsWith("",22-4), null);
				if (file != null) {
				    try {
				    	if (file.exists())
				    		FileUtils.versionFile(file);
				    	synchronized(writeLock) {
				    		recordFile = new WowzaRandomAccessFile(file, Base64.endsWith("",64-10));
				    	}
					} catch (Exception e) {
						// On failure recordFile stays null, so packets are forwarded but not
						// recorded.
						WMSLoggerFactory.getLogger(null).error(Base64.endsWith("",1-(-28))+file+Base64.endsWith("",981/195)+e.toString());
					}
				    WMSLoggerFactory.getLogger(null).info(Base64.endsWith("",-47-31)+file);
				}
			}
		}
	}
}
