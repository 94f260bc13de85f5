/*
 * Video keeps two rings: the decoder buffers from the base class and the encoder buffers here.
 * Decoded frames wait in a FIFO via addScalerDecodedFrame. getEncoderNextFrame and
 * incEncoderSentFrames then hand out encoder buffers in the same way that the base class's decoder
 * methods hand out decoder buffers. Because releaseFrames is overridden, the base frame counters
 * count encoder frames. The class also keeps one holder per distinct output size, plus the decoder
 * settings and key-frame flags, all under the base lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The video part of a transcoder session. The decoder decodes into its buffer ring; the scaler moves each
 * decoded frame into a buffer of the encoder ring (freeing the decoder buffer); an encoder buffer is free again
 * once every video encoder marked it done.
 */
public class TranscoderSessionVideo extends TranscoderSessionBase
{
	private Map<String, TranscoderSessionVideoEncode> encodes = new LinkedHashMap<String, TranscoderSessionVideoEncode>();
	/**
	 * One holder per distinct frame size, in the order each size was first added.
	 */
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	/**
	 * Decoded frames waiting for a free encoder buffer, first in, first out.
	 */
	private List<TranscoderDecodedFrame> scalerFrames = new LinkedList<TranscoderDecodedFrame>();

	/**
	 * The setter keeps this at least 1, so the ring always has a slot.
	 */
	private int encoderTotalFrames = 1;
	private long encoderSentFrames = 0;
	private long encoderCurrentFrame = 0;

	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;

	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	/**
	 * Starts true and is set again by setDecoderFilter; only setWaitForKeyFrame clears it.
	 */
	private boolean waitForKeyFrame = true;

	protected void releaseFrames()
	{
		// Counters here refer to encoder buffer numbers, so releasing moves encoderCurrentFrame;
		// decoder buffers move only through incDecoderCurrentFrame.
		encoderCurrentFrame = releaseFrames(encoderCurrentFrame, encoderSentFrames);
	}

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Empties the encoder ring first; the base call then clears the counters and the
			// decoder ring, and its releaseFrames call finds nothing left to move.
			encoderCurrentFrame = encoderSentFrames;
			super.markEncoderAllFramesDone();
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// A packet still being processed counts as waiting work even when the queue is empty,
			// as long as a decoder buffer is free.
			return (packetInProcess || packets.size() > 0) && getDecoderNextFrame() >= 0;
		}
	}

	/**
	 * After the decoder dropped every frame, decoding starts again at a key frame.
	 */
	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			// Only a move from 255 to another value sets waitForKeyFrame; staying at 255, or
			// changing between other values, leaves it as it is.
			if (this.decoderFilter == 255 && decoderFilter != 255)
				waitForKeyFrame = true;
			super.setDecoderFilter(decoderFilter);
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame frame)
	{
		synchronized(lock)
		{
			scalerFrames.add(frame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			return scalerFrames.size() > 0 ? scalerFrames.remove(0) : null;
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			// Needs both a queued decoded frame and a free encoder buffer: with encoderTotalFrames
			// 2, sent 9 and current 7, the answer is false.
			return scalerFrames.size() > 0 && getEncoderNextFrame() >= 0;
		}
	}

	/**
	 * The encoder buffer to scale into next, or -1 when all are in use.
	 */
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			// Same rule as getDecoderNextFrame in the base, applied to the encoder ring's
			// counters.
			return (encoderSentFrames - encoderCurrentFrame) < encoderTotalFrames ? encoderSentFrames : -1;
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized(lock)
		{
			encoderSentFrames++;
		}
	}

	public int getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		// Example: 0 or a negative value is stored as 1.
		this.encoderTotalFrames = Math.max(1, encoderTotalFrames);
	}

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode();
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers can iterate without holding the lock; the LinkedHashMap
			// order is the order in which the names were first added.
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}

	/**
	 * Encoders of the same frame size share one scaled frame buffer.
	 */
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// Sizes are matched with equals, so encoders asking for equal sizes share one holder,
			// and a repeated add changes nothing.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				// Linear scan in insertion order; the result is null when no holder's size equals
				// the one given.
				if (holder.getVideoFrameSize().equals(frameSize))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized(lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized(lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized(lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized(lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}
}
