/*
 * Plain decoder settings sit beside two request queues guarded by overlayLock: overlays keyed by
 * layer, and pending frame grabs. Producers add with addOverlay or grabFrame. A consumer checks
 * isOverlayAvailable or isFrameGrabAvailable and takes everything at once through the getAndClear
 * methods, which move the pending items out under the lock into a new collection. The plain
 * settings are not synchronized.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The video of a transcoder template's source: the decoder's pixel format, GPU and settings, and the
 * overlays and frame grabs taken on the decoded frames.
 */
public class TranscoderStreamSourceVideo implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	private int fourcc = TranscoderStream.FOURCC_YV12;
	private int gpuid = -1;
	private boolean deinterlace = false;
	private boolean logDecodingParameters = false;
	private boolean logStop = false;
	/**
	 * Handed out by reference through getEncodingParameters, so callers edit the map in place, and
	 * no lock guards it.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();

	/**
	 * This monitor guards only the overlays and frame grabs; the settings fields use none.
	 */
	private Object overlayLock = new Object();
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuid;
	}

	public void setGPUID(int gpuid)
	{
		this.gpuid = gpuid;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public void addOverlay(int layerId, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(overlayLock)
		{
			// Keyed by layer id: a second overlay on the same layer before the next take replaces
			// the first, so only the newest one per layer is handed out.
			overlays.put(new Integer(layerId), overlayFrame);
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
		// The returned map is new and belongs to the caller, so overlays added later do not appear
		// in it.
		Map<Integer, TranscoderVideoOverlayFrame> currentOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(overlayLock)
		{
			currentOverlays.putAll(overlays);
			// Clearing in the same lock hold as the copy means each overlay is handed out exactly
			// once.
			overlays.clear();
		}
		return currentOverlays;
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabReciever)
	{
		synchronized(overlayLock)
		{
			// Requests are kept in arrival order and several may wait; unlike overlays, none
			// replaces another.
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabReciever));
		}
	}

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
		synchronized(overlayLock)
		{
			// Copied and cleared in one lock hold, so each request is returned once, in a list the
			// caller owns.
			currentFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return currentFrameGrabs;
	}
}
