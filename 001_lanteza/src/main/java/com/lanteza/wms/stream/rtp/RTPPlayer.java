/*
 * All player state is guarded by one lock, which setLock can swap for a shared one, and play holds
 * it for the whole pass. Each pass first serves any reset request from the RTPStream and stops if
 * paused. It then sends live or VOD packets and flushes every packetizer once. reset,
 * resetVODThrottling and setPaused decide where the next pass starts.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP play engine. Each idle pass hands the packets that are due to the packetizers of the
 * RTP stream's tracks: for a live stream the packets of the source stream that follow the last
 * one sent (from the packets that RTP-Info announced, or the last key frame); for a file the
 * packets of the media reader up to the wall-clock time since play started plus VOD_LEADTIME.
 */
public class RTPPlayer
{
	/**
	 * Added to the elapsed wall time, so packets are sent up to this many milliseconds ahead of
	 * real time.
	 */
	public static final long VOD_LEADTIME = 1000;

	private MediaStreamRTPPlay parent = null;
	private Object lock = new Object();

	private boolean paused = false;
	private boolean ended = false;

	// live
	private long lastSeq = -1;
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;

	// VOD
	private PlaylistCursor cursor = new PlaylistCursor();
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	private long[] readerFlags = new long[8];
	private List<AMFPacket> pendingPackets = new ArrayList<AMFPacket>();
	/**
	 * vodStartTC is the media time and vodStartTime the wall time that pacing counts from. A
	 * vodStartTime of -1 makes the next VOD pass start the clock.
	 */
	private long vodStartTC = -1;
	private long vodStartTime = -1;

	public RTPPlayer(MediaStreamRTPPlay parent)
	{
		this.parent = parent;
	}

	public void setLock(Object lock)
	{
		if (lock != null)
			this.lock = lock;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setPaused(boolean paused)
	{
		synchronized (lock)
		{
			this.paused = paused;
			// Resuming clears the wall clock, so playVOD restarts pacing from the last timecode
			// sent and does not count the paused time.
			if (!paused)
				vodStartTime = -1;
		}
	}

	public void setTargetAudioSeq(long seq)
	{
		synchronized (lock)
		{
			targetAudioSeq = seq;
			lastSeq = -1;
		}
	}

	public void setTargetVideoSeq(long seq)
	{
		synchronized (lock)
		{
			targetVideoSeq = seq;
			lastSeq = -1;
		}
	}

	public void reset()
	{
		synchronized (lock)
		{
			lastSeq = -1;
			pendingPackets.clear();
			// A fresh cursor replaces the read position, and ended is cleared so playVOD reads
			// again.
			cursor = new PlaylistCursor();
			writeResults.reset();
			vodStartTC = -1;
			vodStartTime = -1;
			ended = false;
		}
	}

	/**
	 * Starts the wall clock of the VOD pacing at the given media time.
	 */
	public void resetVODThrottling(long startTC)
	{
		synchronized (lock)
		{
			vodStartTC = startTC;
			vodStartTime = System.currentTimeMillis();
			ended = false;
		}
	}

	public int getNextVideoSequence()
	{
		return getNextSequence(getRTPStream() == null ? null : getRTPStream().getVideoTrack());
	}

	public int getNextAudioSequence()
	{
		return getNextSequence(getRTPStream() == null ? null : getRTPStream().getAudioTrack());
	}

	private final int getNextSequence(RTPTrack track)
	{
		RTPStream rtpStream = getRTPStream();
		// A stream track, when present, overrides the audio or video track passed in. When there
		// is no packetizer, the next sequence is 1.
		if (rtpStream != null && rtpStream.getStreamTrack() != null)
			track = rtpStream.getStreamTrack();
		if (track == null || track.getRTPPacketizer() == null)
			return 1;
		return track.getRTPPacketizer().getNextSequence();
	}

	/**
	 * Reads the file up to seekTime without sending; the packets read are sent first when play
	 * goes on. Returns all packets read so far and not yet sent.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long seekTime)
	{
		synchronized (lock)
		{
			IMediaReader mediaReader = rtpStream.getMediaReader();
			if (mediaReader != null)
				readVODPackets(mediaReader, seekTime, pendingPackets);
			// A copy is returned, so the caller cannot change the packets still waiting to be
			// sent.
			return new ArrayList<AMFPacket>(pendingPackets);
		}
	}

	private final void readVODPackets(IMediaReader mediaReader, long maxTC, List<AMFPacket> packets)
	{
		writeControl.setMaxTC(maxTC);
		writeResults.reset();
		mediaReader.writePackets(packets, cursor, writeControl, writeResults, readerFlags, null);
		// Once the reader reports the end, playVOD stops reading until reset or resetVODThrottling
		// clears ended.
		if (writeResults.isHitEnd())
			ended = true;
	}

	private final RTPStream getRTPStream()
	{
		IMediaStream stream = parent.getParent();
		return stream == null ? null : stream.getRTPStream();
	}

	public int play(OutputStream out)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null)
			return 0;

		synchronized (lock)
		{
			// A reset request from the RTPStream restarts both the read position and pacing at its
			// VOD start timecode. The flag is cleared first so the request is served only once.
			if (rtpStream.isResetPlayStream())
			{
				rtpStream.setResetPlayStream(false);
				long startTC = rtpStream.getVODStartTimeTC();
				reset();
				resetVODThrottling(startTC);
			}

			if (paused || rtpStream.isPaused())
				return 0;

			int bytes = rtpStream.isLive() ? playLive(out, rtpStream) : playVOD(out, rtpStream);
			bytes += flush(out, rtpStream);
			return bytes;
		}
	}

	private final int playLive(OutputStream out, RTPStream rtpStream)
	{
		IApplicationInstance appInstance = rtpStream.getAppInstance();
		if (appInstance == null)
			return 0;
		IMediaStream source = appInstance.getStreams().getStream(rtpStream.getStreamName());
		if (source == null)
			return 0;
		List<AMFPacket> livePackets = source.getPlayPackets();
		if (livePackets == null || livePackets.size() == 0)
			return 0;
		List<AMFPacket> packets = new ArrayList<AMFPacket>(livePackets);

		if (lastSeq < 0)
		{
			if (targetAudioSeq >= 0 || targetVideoSeq >= 0)
			{
				// The earlier of the two targets wins and sending starts there. For example, audio
				// 120 and video 118 give lastSeq 117, so packet 118 is the first one sent.
				long start = targetAudioSeq < 0 ? targetVideoSeq : (targetVideoSeq < 0 ? targetAudioSeq : Math.min(targetAudioSeq, targetVideoSeq));
				lastSeq = start - 1;
			}
			else
			{
				// start at the last video key frame, or at the newest packet
				lastSeq = packets.get(packets.size() - 1).getSeq() - 1;
				for (int i = packets.size() - 1; i >= 0; i--)
				{
					AMFPacket packet = packets.get(i);
					// A type 9 packet, which sendPacket routes to the video track, whose first
					// byte has a high nibble of 1 sets the start. If there is none, only the
					// newest packet is sent.
					if (packet.getType() == 9 && packet.getSize() > 0 && ((packet.getFirstByte() >> 4) & 0x0f) == 1)
					{
						lastSeq = packet.getSeq() - 1;
						break;
					}
				}
			}
		}

		int bytes = 0;
		for (AMFPacket packet : packets)
		{
			// Packets up to lastSeq were already sent. This skip relies on sequences growing, and
			// lastSeq follows each packet as it is sent.
			if (packet.getSeq() <= lastSeq)
				continue;
			bytes += sendPacket(out, rtpStream, source, packet);
			lastSeq = packet.getSeq();
		}
		return bytes;
	}

	private final int playVOD(OutputStream out, RTPStream rtpStream)
	{
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null)
			return 0;

		long now = System.currentTimeMillis();
		if (vodStartTime < 0)
		{
			// On the first pass the clock starts at the stream's VOD start. After a resume it
			// continues from the later of the old start and the last timecode sent.
			vodStartTC = vodStartTC < 0 ? rtpStream.getVODStartTimeTC() : Math.max(vodStartTC, rtpStream.getVODLastTimeTC());
			vodStartTime = now;
		}

		// For example, with a start of 5000 and 2000 ms elapsed, playTC is 5000 + 2000 + 1000 =
		// 8000. With a play length of 2500 from a VOD start of 5000, it is capped at 7500.
		long playTC = vodStartTC + (now - vodStartTime) + VOD_LEADTIME;
		long playLen = rtpStream.getVODPlayLen();
		if (playLen > 0)
			playTC = Math.min(playTC, rtpStream.getVODStartTimeTC() + playLen);

		if (!ended)
			readVODPackets(mediaReader, playTC, pendingPackets);

		int bytes = 0;
		IMediaStream stream = rtpStream.getStream();
		while (pendingPackets.size() > 0)
		{
			AMFPacket packet = pendingPackets.get(0);
			// Packets read ahead of playTC stay queued for a later pass. Each sent timecode is
			// stored on the RTPStream so a resume can continue from it.
			if (packet.getAbsTimecode() > playTC)
				break;
			pendingPackets.remove(0);
			bytes += sendPacket(out, rtpStream, stream, packet);
			rtpStream.setVODLastTimeTC(packet.getAbsTimecode());
		}
		return bytes;
	}

	private final int sendPacket(OutputStream out, RTPStream rtpStream, IMediaStream stream, AMFPacket packet)
	{
		int type = packet.getType();
		// With a stream track, types 8, 9 and 18 all go to it and other types are dropped. Without
		// one, type 8 goes to the audio track, type 9 to the video track, and the rest are
		// dropped.
		RTPTrack track = rtpStream.getStreamTrack();
		if (track == null)
		{
			if (type == 8)
				track = rtpStream.getAudioTrack();
			else if (type == 9)
				track = rtpStream.getVideoTrack();
		}
		else if (type != 8 && type != 9 && type != 18)
		{
			track = null;
		}
		if (track == null)
			return 0;

		IRTPPacketizer packetizer = track.getRTPPacketizer();
		if (packetizer == null)
			return 0;

		try
		{
			return packetizer.handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode());
		}
		catch (Exception e)
		{
			// A failing packet is logged and counts as 0 bytes, and the pass continues with the
			// next packet.
			WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.sendPacket: " + e.toString());
		}
		return 0;
	}

	private final int flush(OutputStream out, RTPStream rtpStream)
	{
		int bytes = 0;
		IMediaStream stream = rtpStream.getStream();
		// Tracks can share a packetizer, so each packetizer is flushed only once per pass.
		List<IRTPPacketizer> flushed = new ArrayList<IRTPPacketizer>();
		for (String name : rtpStream.getTrackNames())
		{
			RTPTrack track = rtpStream.getTrack(name);
			if (track == null || track.getRTPPacketizer() == null || flushed.contains(track.getRTPPacketizer()))
				continue;
			flushed.add(track.getRTPPacketizer());
			bytes += track.getRTPPacketizer().flushPackets(out, stream, track);
		}
		return bytes;
	}

	public void close()
	{
		synchronized (lock)
		{
			pendingPackets.clear();
			ended = true;
		}
	}
}
