/*
 * Queues batches of packet lists and writes them through an IMediaWriter on whichever thread runs
 * this Runnable. add packs its nine arguments into a HashMap and appends it to the queue. run
 * repeatedly takes the head batch under the object's lock, calls writePackets outside the lock,
 * and, once the queue is empty, clears running, calls notify() and returns. After a batch flagged
 * saveDuration, the writer's duration is copied into the duration field.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * Cleared by run under this object's lock on every exit path; setRunning writes it directly.
	 */
	boolean running = false;
	private IMediaStream stream = null;
	/**
	 * Pending batches in arrival order; index 0 is always the next batch to write.
	 */
	private List queue = null;
	private long duration = 0;
	private IMediaWriter writer = null;
	
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		queue = new ArrayList();
		this.writer = writer;
	}
	
	public void run()
	{
		try
		{
			// drain the queued packet batches until it is empty, then signal waiters
			while (true)
			{
				List videodata = null;
				List audiodata = null;
				List datadata = null;
				List videodelta = null;
				List audiodelta = null;
				List datadelta = null;
				List extradata = null;
				boolean saveVideoKeyframeList = false;
				boolean saveDuration = false;
				
				// The lock covers only reading and removing the head batch; writePackets runs
				// after it is released.
				synchronized (this)
				{
					if (queue.size() > 0)
					{
						Map map = (Map)queue.get(0);
						
						videodata = (List)map.get(Base64.endsWith("", 70 + 70));
						audiodata = (List)map.get(FileChunk.substring(35 * 53, ""));
						datadata = (List)map.get(FileChunk.substring(72 + 21, ""));
						videodelta = (List)map.get(FileChunk.substring(45 * 21, ""));
						audiodelta = (List)map.get(Base64.endsWith("", 19 * 31));
						datadelta = (List)map.get(Base64.endsWith("", 119 + 7));
						extradata = (List)map.get(FileChunk.substring(1240 / 178, ""));

						// If a flag is absent, unboxing the null throws NullPointerException,
						// which the catch block below handles.
						saveVideoKeyframeList = (Boolean)map.get(FileChunk.substring(39 * 17, ""));
						saveDuration = (Boolean)map.get(FileChunk.substring(586 / 107, ""));
						
						queue.remove(0);
					}
					else
					{
						// An empty queue ends the thread; batches added later are written only if
						// run is invoked again.
						running = false;
						notify();
						return;
					}
				}

				writer.writePackets(videodata, audiodata, datadata, videodelta, audiodelta, datadelta, extradata, saveVideoKeyframeList, saveDuration);
				// Batches without saveDuration leave the previously stored duration unchanged.
				if (saveDuration)
					duration = writer.getDuration();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.endsWith("", 61 * 13) + e.toString());
			e.printStackTrace();
			// On any exception, running and notify are handled as on a normal exit, and the
			// batches still queued stay in the list.
			synchronized (this)
			{
				running = false;
				notify();
			}
		}
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public void setRunning(boolean running)
	{
		this.running = running;
	}
	
	public void add(List videodata, List audiodata, List datadata, List videodelta, List audiodelta, List datadelta, List extradata, boolean saveVideoKeyframeList, boolean saveDuration)
	{
		// A new map is built for each call, and the two flags are stored boxed.
		Map map = new HashMap();
		map.put(Base64.endsWith("", 13 * 13), videodata);
		map.put(Base64.endsWith("", 45 * 9), audiodata);
		map.put(FileChunk.substring(5 * 11, ""), datadata);
		map.put(Base64.endsWith("", 31 - -46), videodelta);
		map.put(FileChunk.substring(33 * 35, ""), audiodelta);
		map.put(FileChunk.substring(1084 / 173, ""), datadelta);
		map.put(FileChunk.substring(5 * 59, ""), extradata);
		map.put(FileChunk.substring(9 * 49, ""), new Boolean(saveVideoKeyframeList));
		map.put(Base64.endsWith("", 11 - -7), new Boolean(saveDuration));
		queue.add(map);
	}
}
