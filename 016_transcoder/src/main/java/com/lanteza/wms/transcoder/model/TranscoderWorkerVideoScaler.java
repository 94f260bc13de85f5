/*
 * Moves decoded video frames from the native decoder buffer into free encoder frame slots. Along
 * the way it applies pending overlays, serves pending frame grabs, and queues each frame to every
 * encoder worker that is not pass-through. addDecodedFrame and markEncoderFrameDone update the
 * shared session video state under its lock and wake the worker. run proceeds only when both a
 * free encoder slot and a decoded frame exist.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSource = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;

	public TranscoderWorkerVideoScaler()
	{
	}
	
	/**
	 * Captures the session's decoder worker and encoder worker list by reference, so both must be
	 * available from transcodingSession by the time init runs.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.streamSource = streamSource;
		
		this.videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		this.videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
	}

	public void addDecodedFrame(TranscoderDecodedFrame frame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(frame);
			runIfNeeded();
		}
	}
	
	/**
	 * Freeing an encoder slot can unblock run, which stops when getEncoderNextFrame has no free
	 * slot, so the worker is woken here.
	 */
	public void markEncoderFrameDone(long encoderFrame)
	{
		synchronized(lock)
		{
			sessionVideo.markEncoderFrameDone(encoderFrame);
			runIfNeeded();
		}
	}
	
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;

			return sessionVideo.isScalerWorkWaiting();
		}
	}

	/**
	 * Uses the same per-call cap as the other workers. A frame is popped only after a free encoder
	 * slot has been found, so no decoded frame is taken without somewhere to put it.
	 */
	public void run()
	{
		int cycleDataCnt = 0;

		while(true)
		{
			TranscoderDecodedFrame frame = null;
			try
			{
				
				long encoderFrame = -1;
				boolean isExit = false;

				synchronized(lock)
				{
					if (!active || cycleDataCnt > maxCycleCount)
						isExit = true;
					else
					{
						encoderFrame = sessionVideo.getEncoderNextFrame(); // next free output frame index, negative if none
						if (encoderFrame < 0)
							isExit = true;
						else
						{
							frame = sessionVideo.popScalerDecodedFrame();
							if (frame == null)
								isExit = true;
							else
								cycleDataCnt++;
						}
					}

					if (isExit)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}

				// A null overlay entry clears the overlay at that index. Disabled entries are
				// skipped, which leaves that index untouched. Enabled entries load their image
				// before being set.
				if (this.streamSource.isOverlayAvailable())
				{
					Map<Integer, TranscoderVideoOverlayFrame> overlays = this.streamSource.getAndClearPendingOverlays();
					for(int index : overlays.keySet())
					{
						TranscoderVideoOverlayFrame overlayFrame = overlays.get(index);
						if (overlayFrame == null)
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, index, null);
						else if (!overlayFrame.isEnabled())
							continue;
						else
						{
							overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
							TranscoderNativeVideoFrame vFrame = overlayFrame.getVideoFrame();
							if (!vFrame.a())
								continue;
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, index, vFrame);
						}
					}
				}

				// transfer the decoded frame into the encoder frame buffer
				try
				{
					// Counters are wrapped onto ring slots. For example, decoderNextFrame 17 with
					// 8 decoder frames gives slot 1, and encoderFrame 9 with 4 encoder frames
					// gives slot 1. A failed transfer is logged, and the frame is still dispatched
					// below.
					nativeSession.videoDecoderTransferFrame(nativeObj, frame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderFrame % sessionVideo.getEncoderTotalFrames());
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.substring(123, "")+e.toString());
				}
				
				// Each grab reads the same decoder slot at the requested width and height. An
				// empty result is skipped. Conversion runs on the vhost handler thread pool, so
				// this loop does not wait for it.
				if (this.streamSource.isFrameGrabAvailable())
				{
					List<TranscoderFrameGrabHolder> frameGrabList = this.streamSource.getAndClearPendingFrameGrabs();
					for(int i=0;i<frameGrabList.size();i++)
					{
						TranscoderFrameGrabHolder holder = frameGrabList.get(i);
						{
							TranscoderNativeVideoFrame vFrame = new TranscoderNativeVideoFrame();
							vFrame.setWidth(holder.width);
							vFrame.setHeight(holder.height);
							nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, frame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), vFrame);
							if (vFrame.bytes == null)
								continue;
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(holder, vFrame);
							this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					}
				}

				// drop into encoder queues
				synchronized(lock)
				{
					// Advances the decoder frame counter and the count of frames sent to encoders,
					// both under the shared video lock.
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();

					int encoderCnt = 0;
					for(TranscoderWorkerVideoEncoder encoder : videoEncoderWorkers)
					{
						if (encoder.isPassThrough())
							continue;
						encoderCnt++;
						// All non-pass-through encoders receive the same frame object, each tagged
						// with the same encoder slot.
						frame.encoderNextFrame = encoderFrame;
						encoder.addEncoderFrame(frame);
					}

					// Records how many encoders were handed this slot; when every encoder is
					// pass-through, no count is recorded.
					if (encoderCnt > 0)
						sessionVideo.addEncoderFrameCounter(encoderFrame, encoderCnt);

				}

			}
			catch (Exception e)
			{
		    	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.substring(-6, "")+e.toString());
				e.printStackTrace();
				if (frame != null)
					videoDecoderWorker.incDecoderCurrentFrame(); // the popped frame is dropped: free its decoder buffer
			}
		}
	}

}
