/*
 * Holds the video-specific description of a codec on top of the base codec info: coded and display
 * dimensions, profile, level and frame rate. serialize writes the base fields first, then six
 * 4-byte ints and the 8-byte frame-rate bits. deserialize reads them back in that same order, and
 * getSerializeSize must match that layout because the no-argument serialize sizes its buffer from
 * it. deepCopy, equals and hashCode all cover the same seven fields plus the base part. toString
 * and toCodecsStr render text forms, and both switch to H.264-specific handling when the codec id
 * is 7.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase
{
    protected int videoWidth = 0;
    protected int videoHeight = 0;
    
    protected int displayWidth = 0;
    protected int displayHeight = 0;
    
    protected int videoProfile = 0;
    protected int videoLevel = 0;
    
    protected double frameRate = 0.0;
    
    public MediaCodecInfoVideo()
    {
        // Every instance of this class sets the inherited type field to 9.
        type = 9;
    }
    
    /**
     * The base part is copied first, then each field by value; all seven are primitives, so the
     * copy shares no state with from.
     */
    public void deepCopy(MediaCodecInfoVideo from)
    {
        super.deepCopy(from);
        this.videoWidth = from.videoWidth;
        this.videoHeight = from.videoHeight;
        this.displayWidth = from.displayWidth;
        this.displayHeight = from.displayHeight;
        this.videoProfile = from.videoProfile;
        this.videoLevel = from.videoLevel;
        this.frameRate = from.frameRate;
    }
    
    /**
     * The parameter is MediaCodecInfoVideo, so this overloads Object.equals rather than overriding
     * it, and it is picked only when the argument's static type is this class. frameRate is
     * compared with ==, so two NaN frame rates never match.
     */
    public boolean equals(MediaCodecInfoVideo eq)
    {
        return super.equals(eq) &&
                this.videoWidth == eq.videoWidth &&
                this.videoHeight == eq.videoHeight &&
                this.displayWidth == eq.displayWidth &&
                this.displayHeight == eq.displayHeight &&
                this.videoProfile == eq.videoProfile &&
                this.videoLevel == eq.videoLevel &&
                this.frameRate == eq.frameRate;
    }
    
    @Override
	public int hashCode() 
    {
        // Folds each field into the base hash with multiplier 31. The double is split into its
        // high and low 32-bit halves, so a frame rate of 0.0 adds zero twice.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + videoWidth;
        result = prime * result + videoHeight;
        result = prime * result + displayWidth;
        result = prime * result + displayHeight;
        result = prime * result + videoProfile;
        result = prime * result + videoLevel;
        long temp1 = Double.doubleToLongBits(frameRate);
        result = prime * result + (int) (temp1 >>> 32);
        result = prime * result + (int) temp1;
        return result;
	}

	public int getVideoWidth()
    {
        return videoWidth;
    }
    
    public void setVideoWidth(int videoWidth)
    {
        this.videoWidth = videoWidth;
    }
    
    public int getVideoHeight()
    {
        return videoHeight;
    }
    
    public void setVideoHeight(int videoHeight)
    {
        this.videoHeight = videoHeight;
    }
    
    public int getVideoProfile()
    {
        return videoProfile;
    }
    
    public void setVideoProfile(int videoProfile)
    {
        this.videoProfile = videoProfile;
    }
    
    public int getVideoLevel()
    {
        return videoLevel;
    }
    
    public void setVideoLevel(int videoLevel)
    {
        this.videoLevel = videoLevel;
    }
    
    @Override
    public int getSerializeSize()
    {
        // The 24 bytes are six 4-byte ints (video, display, profile, level) and the 8 bytes are
        // the frame-rate bits.
        return super.getSerializeSize() + 24 + 8;
    }
    
    @Override
    public int serialize(byte[] buff, int off)
    {
        // pos starts where the base class stopped writing, and the method returns the offset just
        // past the last byte written.
        int pos = super.serialize(buff, off);
        
        BufferUtils.intToByteArray(videoWidth, buff, pos, 4);
        pos += 4;
        BufferUtils.intToByteArray(videoHeight, buff, pos, 4);
        pos += 4;
        
        BufferUtils.intToByteArray(displayWidth, buff, pos, 4);
        pos += 4;
        BufferUtils.intToByteArray(displayHeight, buff, pos, 4);
        pos += 4;
        
        BufferUtils.intToByteArray(videoProfile, buff, pos, 4);
        pos += 4;
        BufferUtils.intToByteArray(videoLevel, buff, pos, 4);
        pos += 4;

    	// The frame rate is stored as its raw IEEE-754 bits so that deserialize can restore it
    	// exactly.
    	BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buff, pos, 8);
    	pos += 8;
        
        return pos;
    }
    
    public byte[] serialize()
    {
        // Assumes getSerializeSize covers every byte that serialize(buff, 0) writes.
        byte[] buff = new byte[getSerializeSize()];
        serialize(buff, 0);
        return buff;
    }
    
    @Override
    public int deserialize(byte[] buff, int off, int len)
    {
        // Fields are read in exactly the order serialize writes them; changing either side shifts
        // every later field.
        int pos = super.deserialize(buff, off, len);
        
        videoWidth = BufferUtils.byteArrayToInt(buff, pos, 4);
        pos += 4;
        videoHeight = BufferUtils.byteArrayToInt(buff, pos, 4);
        pos += 4;
        
        displayWidth = BufferUtils.byteArrayToInt(buff, pos, 4);
        pos += 4;
        displayHeight = BufferUtils.byteArrayToInt(buff, pos, 4);
        pos += 4;
        
        videoProfile = BufferUtils.byteArrayToInt(buff, pos, 4);
        pos += 4;
        videoLevel = BufferUtils.byteArrayToInt(buff, pos, 4);
        pos += 4;
        // The frame rate is read only when the base version is above 1 and pos + 8 does not exceed
        // len. Otherwise frameRate keeps its current value, which is 0.0 on a fresh instance.
        if (version > 1)
        {
        	if (pos + 8 <= len){
            	frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buff, pos, 8));
            	pos += 8;
        	}
        }
        return pos;
    }
 
    public int getDisplayWidth()
    {
        return displayWidth;
    }

    public void setDisplayWidth(int displayWidth)
    {
        this.displayWidth = displayWidth;
    }

    public int getDisplayHeight()
    {
        return displayHeight;
    }

    public void setDisplayHeight(int displayHeight)
    {
        this.displayHeight = displayHeight;
    }

    public double getFrameRate()
    {
        return frameRate;
    }

    public void setFrameRate(double frameRate)
    {
        this.frameRate = frameRate;
    }

    @Override
    public String toString()
    {
        // codec id 7 is AVC (H.264)
        return String.format(FileChunk.substring(41 - -24, ""),
        		FLVUtils.videoCodecToString(codecId),
        		(codecId == 7) ? H264Utils.profileIDCToString(videoProfile) : videoProfile+"",
        		(codecId == 7) ? H264Utils.levelIDCToString(videoLevel) : videoLevel+"",
        		videoWidth, videoHeight, displayWidth, displayHeight, frameRate);
    }
    
    @Override
    public String toCodecsStr() {
		// This default is returned for any codec id outside the cases 2 to 11 below.
		String codecsStr = Base64.endsWith("", 703 / 124);

		switch (getCodecId()) {
			case 2:
				codecsStr = Base64.endsWith("", 447 / 89);
				break;
			case 3:
				codecsStr = Base64.endsWith("", 5 * 25);
				break;
			case 4:
				codecsStr = FileChunk.substring(8 + 101, "");
				break;
			case 5:
				codecsStr = Base64.endsWith("", -35 + 67);
				break;
			case 6:
				codecsStr = FileChunk.substring(48 - -6, "");
				break;
			case 7:
			{
				// AVC: profile and level are appended when both are known
				int level = getVideoLevel();
				int profile = getVideoProfile();
				// The numbers are concatenated in decimal with no separator, so profile 66 and
				// level 30 append "6630". A zero or negative value in either one selects the fixed
				// string instead.
				if(level > 0 && profile > 0) {
					codecsStr = Base64.endsWith("", 9 * 9) + profile + "" + level;
				}
				else {
					codecsStr = Base64.endsWith("", 35 * 11);
				}
				break;
			}
			case 8:
				codecsStr = Base64.endsWith("", 193 / 38);
				break;
			case 9:
				codecsStr = FileChunk.substring(-34 - -1, "");
				break;
			case 10:
				codecsStr = Base64.endsWith("", 37 * 31);
				break;
			case 11:
				codecsStr = Base64.endsWith("", 61 + 105);
				break;
		}
		return codecsStr;
	}
}
