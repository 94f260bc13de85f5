/*
 * Holds one DVR chunk (start times, duration, bitrate, optional audio and video codec info, an
 * encryption holder and the raw chunk bytes) and converts it to and from a binary record.
 * serialize writes a version byte and the five timing fields, then four sections, each prefixed by
 * an int length: audio info, video info, encryption and payload. An absent section is written as
 * length 0. deserialize reads the same order back from a ByteBuffer, so the two methods must
 * change together. deepCopy, equals and hashCode cover every field.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk
{
	private static final Class<DvrChunk> logClass = DvrChunk.class;

	/**
	 * Each start value stays -1 until a setter, deserialize or deepCopy assigns it.
	 */
	private long	dvrStart = -1;
	private long	realStart = -1;
	private long	packetStart = -1;
	private long	packetStart90 = -1;
	
	private int		duration = 0;
	private int		bitrate = 0;
	
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	/**
	 * Starts as a fresh holder rather than null, but setEncrypts can still store null, and
	 * serialize, equals and hashCode allow for that.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();
	
	/**
	 * Raw chunk data that DvrChunkToAMFPacketParser parses as an atom tree. The setter and getter
	 * pass the array reference itself, so callers share it.
	 */
	private byte[] bytes = null;

	public long getDvrStart()
	{
		return dvrStart;
	}
	
	public void setDvrStart(long dvrStart)
	{
		this.dvrStart=dvrStart;
	}

	public long getRealStart()
	{
		return realStart;
	}
	
	public void setRealStart(long realStart)
	{
		this.realStart=realStart;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration=duration;
	}
	
	public long getPacketStart()
	{
		return packetStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart=packetStart;
	}
	
	public long getPacketStart90()
	{
		return packetStart90;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90=packetStart90;
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes=bytes;
	}
	
	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfo)
	{
		this.mediaInfoVideo = mediaInfo;
	}
	
	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfo)
	{
		this.mediaInfoAudio = mediaInfo;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate=bitrate;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	public void setEncrypts(DvrEncryptionInfoHolder encryptionHolder)
	{
		this.encryptionHolder = encryptionHolder;
	}
	
	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return this.encryptionHolder;
	}

    /**
     * Writes the record to dos. When serializeEncryption is false, the encryption section is
     * written as length 0 even if the holder has entries. For example, a chunk with no codec info,
     * no encryption and 100 payload bytes gives 37 bytes of fixed fields, four 4-byte lengths and
     * the payload: 153 bytes.
     */
    public void serialize(DataOutputStream dos, boolean serializeEncryption)
    {
		try
		{
			dos.writeByte(1); // version
			dos.writeLong(dvrStart);
			dos.writeInt(duration);
			dos.writeLong(realStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);
			
        	byte[] mediaBytes = null;
        	if (mediaInfoAudio != null)
        		mediaBytes = mediaInfoAudio.serialize();
        	if (mediaBytes != null)
        	{
	        	dos.writeInt(mediaBytes.length);
	        	dos.write(mediaBytes);
        	}
        	else
        	{
	        	dos.writeInt(0);
        	}

        	mediaBytes = null;
        	if (mediaInfoVideo != null)
        		mediaBytes = mediaInfoVideo.serialize();
        	if (mediaBytes != null)
        	{
	        	dos.writeInt(mediaBytes.length);
	        	dos.write(mediaBytes);
        	}
        	else
        	{
	        	dos.writeInt(0);
        	}
        	
        	byte[] bytes = null;
        	// Encryption bytes are written only when requested, when the holder is non-null and
        	// when it serializes to at least one byte.
        	if (serializeEncryption && encryptionHolder != null)
        		bytes = encryptionHolder.serialize();
        	if (bytes != null && bytes.length > 0)
        	{
        		dos.writeInt(bytes.length);
        		dos.write(bytes);
        	}
        	else
        	{
	        	dos.writeInt(0);
        	}
        	
    		if (this.bytes != null)
    		{
	        	dos.writeInt(this.bytes.length);
	        	dos.write(this.bytes);
    		}
        	else
        	{
	        	dos.writeInt(0);
        	}
		}
		catch (Exception e)
		{
			// Any failure is logged and swallowed, so dos may be left holding a partial record.
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 11) + e.toString());
			e.printStackTrace();
		}
    }
    
    /**
     * Serializes into an in-memory buffer and returns its contents. After a failure, the array
     * holds whatever was written before the error.
     */
    public byte[] serialize(boolean serializeEncryption)
    {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
    	serialize(dos, serializeEncryption);
    	return bos.toByteArray();
    }
    
    public void deserialize(byte[] bytes)
    {
		deserialize(ByteBuffer.wrap(bytes));
    }
    
	/**
	 * Reads fields in the order serialize writes them and only skips the version byte. A section
	 * with length 0 leaves the matching field unchanged, so a reused object keeps its earlier
	 * codec info, encryption holder or bytes.
	 */
	public void deserialize(ByteBuffer bb)
	{
		try
		{
			bb.get(); // version
			dvrStart = bb.getLong();
			duration = bb.getInt();
			
			realStart = bb.getLong();
			packetStart = bb.getLong();
			packetStart90 = bb.getLong();

			int mediaLen = bb.getInt();
			if (mediaLen>0)
			{
				byte[] bytes = new byte[mediaLen];
				bb.get(bytes,0,mediaLen);
	        	mediaInfoAudio = new MediaCodecInfoAudio();
	        	mediaInfoAudio.deserialize(bytes, 0, bytes.length);
	        }

	        mediaLen = bb.getInt();
			if (mediaLen>0)
			{
				byte[] bytes = new byte[mediaLen];
				bb.get(bytes,0,mediaLen);
	        	mediaInfoVideo = new MediaCodecInfoVideo();
	        	mediaInfoVideo.deserialize(bytes, 0, bytes.length);
	        }
	        
	        int encryptionLen = bb.getInt();
			if (encryptionLen > 0)
			{
				byte[] bytes = new byte[encryptionLen];
				bb.get(bytes,0,encryptionLen);
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(bytes);
			}
	        
	        int packetLen = bb.getInt();
			if (packetLen>0)
			{
				byte[] bytes = new byte[packetLen];
				bb.get(bytes,0,packetLen);
				this.bytes = bytes;
	        }
		}
		catch (Exception e)
		{
			// Truncated or malformed input throws here. The log line carries the buffer capacity
			// and position, and fields read before the failure keep their new values.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(4, "") + bb.capacity()+""+ bb.position()+ Base64.endsWith("", 5) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * A null source does nothing. Codec infos are rebuilt through their own deepCopy, each
	 * encryption entry is cloned into a new holder, and the payload gets a new array. A null codec
	 * info, holder or payload in source leaves this object's current value in place.
	 */
	public void deepCopy(DvrChunk source)
	{
		if (source == null)
			return;
		
		this.dvrStart = source.dvrStart;
		this.realStart = source.realStart;
		this.packetStart = source.packetStart;
		this.packetStart90 = source.packetStart90;
		this.duration = source.duration;
		this.bitrate = source.bitrate;
		
		if (source.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(source.mediaInfoVideo);
		}
		
		if (source.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(source.mediaInfoAudio);
		}
		
		DvrEncryptionInfoHolder holderSet = source.getEncryptionHolder();
		if (holderSet != null)
		{
			this.encryptionHolder = new DvrEncryptionInfoHolder();
			
			List<IDvrEncryptionInfo> encList = holderSet.getEncrypts();
			if (!CollectionUtils.isEmpty(encList))
			{
				for (IDvrEncryptionInfo param : encList)
				{
					try
					{
						// An entry whose clone fails is skipped after its stack trace is printed.
						this.encryptionHolder.addEncryption((IDvrEncryptionInfo)param.clone());
					}
					catch (CloneNotSupportedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		if (source.bytes != null)
		{
			bytes = new byte[source.bytes.length];
			System.arraycopy(source.bytes, 0, this.bytes, 0, this.bytes.length);
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof DvrChunk))
			return false;
		
		DvrChunk o = (DvrChunk) obj;
		return this.dvrStart == o.dvrStart && this.duration == o.duration && this.packetStart == o.packetStart && this.packetStart90 == o.packetStart90 
				&& this.realStart == o.realStart && this.bitrate == o.bitrate 
				&&	(this.mediaInfoAudio == null ? o.mediaInfoAudio == null : this.mediaInfoAudio.equals(o.mediaInfoAudio))
				&&	(this.mediaInfoVideo == null ? o.mediaInfoVideo == null : this.mediaInfoVideo.equals(o.mediaInfoVideo))
				&&	(this.encryptionHolder == null ? o.encryptionHolder == null : this.encryptionHolder.equals(o.encryptionHolder))
				&& Arrays.equals(this.bytes, o.bytes);
	}
	
	@Override
	public int hashCode()
	{
		int hash_result = 17;
		// The long fields are cast to int, which keeps their low 32 bits. Equal chunks still hash
		// alike because equals compares the same fields.
		hash_result = 31*hash_result + (int) dvrStart;
		hash_result = 31*hash_result + duration;
		hash_result = 31*hash_result + (int) packetStart;
		hash_result = 31*hash_result + (int) packetStart90;
		hash_result = 31*hash_result + (int) realStart;
		hash_result = 31*hash_result + bitrate;
		hash_result = 31*hash_result + (mediaInfoAudio == null ? 0 : mediaInfoAudio.hashCode());
		hash_result = 31*hash_result + (mediaInfoVideo == null ? 0 : mediaInfoVideo.hashCode());
		hash_result = 31*hash_result + (encryptionHolder == null ? 0 : encryptionHolder.hashCode());
		hash_result = 31*hash_result + Arrays.hashCode(bytes);
		return hash_result;
	}
	
	@Override
	public String toString()
	{
		// The payload is passed as its length, or 0 when null, rather than as its contents.
		return String.format(Base64.endsWith("",-2),
			dvrStart, duration, packetStart, packetStart90, realStart, bitrate, (bytes == null)? 0 : bytes.length, mediaInfoAudio, mediaInfoVideo, encryptionHolder);
	}

}
