package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile = Base64.endsWith("", 1271 / 204);
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	private int fourcc = 842094169;				// fourcc 'YV12'
	private int skipFrameCount = 0;
	private int[] crop = null;
	//[inLeft, inTop, inRight, inBottom]
	private int[] srcRect = null;
	//encoding parameters
	private Map<String,String> encodingParameters = new HashMap<String,String>();
	//raw log parameters
	private boolean logEncodingParameters = false;
	
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object overlayLock = new Object();

	//frame grabbing
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>(); 

	/**
	 * Adds an encoding parameter.
	 * 
	 * @param key encoder parameter key
	 * @param value encoder parameter value 
	 */
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}
	
	/**
	 * Returns the encoding parameters
	 * 
	 * @return encoder parameters
	 */
	public Map<String,String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public static int encoderToFourcc(int codec, int implementation)
	{
		int fourcc = 842094169; // fourcc 'YV12'
		
		switch (codec)
		{
		case 8:
			fourcc = 808596553; // fourcc 'I420'
			break;
		}

		return fourcc;		
	}
	
	@Override
	public void init(TranscoderStreamDestination destination)
	{	
		super.init(destination);

		logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.endsWith("", 120 - 69), logEncodingParameters);
		fourcc = encoderToFourcc(codec, implementation);
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append(Base64.endsWith("", 37 * 31));
		buf.append(FileChunk.substring(528 / 147, "") + (codec == -1 ? FileChunk.substring(53 - 19, "") : FLVUtils.videoCodecToString(codec)) + Base64.endsWith("", -3 - -45));
		buf.append(Base64.endsWith("", 39 - -12) + implementation + FileChunk.substring(-46 + 121, ""));
		buf.append(Base64.endsWith("", 731 / 198) + TranscoderStreamUtils.fourccToString(fourcc) + FileChunk.substring(50 - -27, ""));
		buf.append(FileChunk.substring(78 + 23, "") + bitrate + Base64.endsWith("", -21 + 111));
		buf.append(Base64.endsWith("", 5 + 81) + profile + FileChunk.substring(-10 - 44, ""));
		buf.append(FileChunk.substring(80 - 26, "") + keyFrameIntervalFollowSource + Base64.endsWith("", 936 / 244));
		buf.append(Base64.endsWith("", 56 - -26) + keyFrameIntervalMaxInterval + Base64.endsWith("", 84 + 65));
		buf.append(FileChunk.substring(76 + 30, "") + keyFrameIntervalMinInterval + FileChunk.substring(7 - -13, ""));
		buf.append(Base64.endsWith("", 51 * 23) + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + Base64.endsWith("", 81 + 74));
		buf.append(FileChunk.substring(27 - 14, "") + frameSizeWidth + "" + frameSizeHeight + FileChunk.substring(39 + 108, ""));
		buf.append(FileChunk.substring(57 + 60, "") + displayWidth + "" + displayHeight + FileChunk.substring(-4 - 56, ""));
		buf.append(Base64.endsWith("", -62 - 2) + frameWidth + "" + frameHeight + "");
		
		if (crop != null)
		{
			buf.append(Base64.endsWith("", 23 * 55) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		}

		if (srcRect != null)
		{
			buf.append(FileChunk.substring(47 * 43, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		}

		buf.append("");

		return buf.toString();
	}

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	/**
	 * Fit frame size mode (see TranscoderStreamUtils.frameSizeFitModeToString)
	 * 
	 * @param frameSizeFitMode the frameSizeFitMode to set
	 */
	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	/**
	 * @param frameSizeWidth the frameSizeWidth to set
	 */
	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	/**
	 * @param frameSizeHeight the frameSizeHeight to set
	 */
	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	/**
	 * @param displayWidth the displayWidth to set
	 */
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	/**
	 * @param displayHeight the displayHeight to set
	 */
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	/**
	 * Output frame width 
	 * @param frameWidth the frameWidth to set
	 */
	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	/**
	 * Output frame height 
	 * @param frameHeight the frameHeight to set
	 */
	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	/**
	 * The encoding profile
	 * @param profile the profile to set
	 */
	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	/**
	 * Defines if transcoder should follow interval in the input stream or generate keyframes on its own
	 * @param keyFrameIntervalFollowSource the keyFrameIntervalFollowSource to set
	 */
	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	/**
	 * The maximum keyframe interval
	 * @param keyFrameIntervalMaxInterval the keyFrameIntervalMaxInterval to set
	 */
	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	/**
	 * The minimum keyframe interval
	 * @param keyFrameIntervalMinInterval the keyFrameIntervalMinInterval to set
	 */
	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	/**
	 * The fourcc that defines expected pixel type that transcoder engine need to deliver to the encoder.
	 * 
	 * @param fourcc the fourcc to set
	 */
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	/**
	 * @param skipFrameCount the skipFrameCount to set
	 */
	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop()
	{
		return crop != null;
	}

	public int[] getCrop()
	{
		return crop;
	}

	/**
	 * Sets the source image cropping window. Expects an array of four values 
	 * @param crop the crop to set
	 */
	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public boolean isSrcRect()
	{
		return srcRect != null;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	/**
	 * Cropping settings expressed as rectangle coordinates <code>int[] {left, top, right, bottom}</code>.
	 * @param srcRect the srcRec to set
	 */
	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	/**
	 * Enables raw logging parameters
	 * @param logEncodingParameters
	 */
	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	//
	// Video overlays
	//
	
	/**
	 * Adds a video overlay frame to be drawn over video stream at a specific layer. Several images can be overlayed by adding images at different layers.
	 * @param layerId the layer of the overlay frame being used.  
	 * @param overlayFrame 
	 */
	public void addOverlay(int layerId, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(overlayLock)
		{
			overlays.put(new Integer(layerId), overlayFrame);
		}
	}

	/**
	 * Clear the layer at layerId
	 * @param layerId layer id to be cleared
	 */
	public void clearOverlay(int layerId)
	{
		synchronized(overlayLock)
		{
			overlays.put(new Integer(layerId), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized(overlayLock)
		{
			return overlays.size() > 0;
		}
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> currentOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		// return current overlays
		synchronized(overlayLock)
		{
			currentOverlays.putAll(overlays);
			overlays.clear();
		}
		return currentOverlays;
	}
	
	/**
	 * Queues a request for the current video image to be sent to the callback. 
	 * @param frameGrabReciever callback to recieve video frame
	 */
	public void grabFrame(ITranscoderFrameGrabResult frameGrabReciever) 
	{
		synchronized(overlayLock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabReciever));
		}
	}

	/**
	 * Queues a request for the current video image to be sent to the callback
	 * with the requested width and height.
	 * 
	 * @param frameGrabReciever callback to recieve video frame
	 * @param width Desired image width
	 * @param height Desired image height
	 */
	public void grabFrame(ITranscoderFrameGrabResult frameGrabReciever, int width, int height)
	{
		synchronized(overlayLock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabReciever, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized(overlayLock)
		{
			return frameGrabs.size() > 0;
		}
	}
	
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> currentFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		// return current frame grabs
		synchronized(overlayLock)
		{
			currentFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return currentFrameGrabs;
	}
}
