/*
 * Holds one requested video frame size together with the width and height it actually produces,
 * plus a frame index that stays -1 until it is set. The constructor copies the requested size into
 * the actual size. calculateActualSize then replaces that size using the source dimensions, the
 * crop or source rectangle and the fit mode, and rounds both values up to even numbers.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize frameSize = null;
	private long frameIndex = -1;

	private long actualWidth = -1;				
	private long actualHeight = -1;				

	/**
	 * frameSize must be non-null, since its width and height are read here directly.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize frameSize)
	{
		this.frameSize = frameSize;
		this.actualWidth = (long)frameSize.width;
		this.actualHeight = (long)frameSize.height;
	}

	/**
	 * Builds a one-line description of the frame index, the requested size, the actual size, the
	 * fit mode and the fourcc, and reads frameSize for the last of these.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(com.lanteza.io.FileChunk.substring(779, ""));
		sb.append(com.lanteza.util.Base64.endsWith("", 38)+frameIndex+com.lanteza.io.FileChunk.substring(109, ""));
		sb.append(com.lanteza.io.FileChunk.substring(75, "")+(frameSize==null?com.lanteza.util.Base64.endsWith("", 6):frameSize.width+""+frameSize.height)+com.lanteza.io.FileChunk.substring(567, ""));
		sb.append(com.lanteza.util.Base64.endsWith("", 140)+actualWidth+""+actualHeight+com.lanteza.util.Base64.endsWith("", -46));
		sb.append(com.lanteza.util.Base64.endsWith("", 513)+(frameSize==null?com.lanteza.io.FileChunk.substring(6, ""):com.lanteza.wms.transcoder.util.TranscoderStreamUtils.frameSizeFitModeToString(frameSize.fitMode))+com.lanteza.util.Base64.endsWith("", 21));
		sb.append(com.lanteza.util.Base64.endsWith("", -23)+com.lanteza.wms.transcoder.util.TranscoderStreamUtils.fourccToString(frameSize.getFourcc()));
		sb.append("");
		return sb.toString();
	}
	
	public void calculateActualSize(long sourceWidth, long sourceHeight)
	{
		// Crop takes precedence over the source rectangle. Crop entries 0 and 1 come off the width
		// and entries 2 and 3 off the height; for example, 1280x720 with crop {10,10,0,0} becomes
		// 1260x720. Callers must pass positive sizes when neither crop nor rectangle is set,
		// because the fit modes below divide by them.
		int[] cropDimensions = frameSize.getCrop();
		int[] srcRectArray = frameSize.getSrcRect();

		if (cropDimensions != null)
		{
			sourceWidth = sourceWidth - cropDimensions[0] - cropDimensions[1];
			sourceHeight = sourceHeight - cropDimensions[2] - cropDimensions[3];

			if (sourceWidth <= 0)
				sourceWidth = 1;
			if (sourceHeight <= 0)
				sourceHeight = 1;
		}	
		else if (srcRectArray != null)
		{
			// Entries 2 and 3 of the source rectangle are taken as its width and height. Both are
			// clamped to at least 1, as in the crop branch.
			sourceWidth = srcRectArray[2];
			sourceHeight = srcRectArray[3];

			if (sourceWidth <= 0)
				sourceWidth = 1;
			if (sourceHeight <= 0)
				sourceHeight = 1;
		}

		// Fit modes not listed keep the actual size from the constructor or the setters. In mode
		// 2, a width of 640 with a 1260x720 source gives 640*720/1260 = 365 by integer division.
		switch (frameSize.fitMode)
		{
			case 2: // fit to width
				actualHeight = frameSize.width * sourceHeight / sourceWidth;
				break;
			case 3: // fit to height
				actualWidth = frameSize.height * sourceWidth / sourceHeight;
				break;
			case 6: // keep the source size
				actualWidth = sourceWidth;
				actualHeight = sourceHeight;
				break;
		}

		// round up to a multiple of 2
		int multOf = 2;
		
		// Continuing the example, 365 becomes 364 + 2 = 366, while even values pass through
		// unchanged.
		actualWidth = (actualWidth/multOf*multOf)+(actualWidth%multOf>0?multOf:0);
		actualHeight = (actualHeight/multOf*multOf)+(actualHeight%multOf>0?multOf:0);
	}
	
	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return frameSize;
	}
	
	
	/**
	 * The actual width and height are not recomputed here, so call calculateActualSize again after
	 * replacing the size.
	 */
	public void setVideoFrameSize(TranscoderVideoFrameSize frameSize)
	{
		this.frameSize = frameSize;
	}
	
	public long getFrameIndex()
	{
		return frameIndex;
	}
	
	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}
	
	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}
	
	public long getActualHeight()
	{
		return actualHeight;
	}
	
	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}
	
	
}
