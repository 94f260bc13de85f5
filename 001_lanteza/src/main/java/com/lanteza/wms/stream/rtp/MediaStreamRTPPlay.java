/*
 * Adapts the stream play calls to an RTPPlayer. Play, pause, seek and reset are passed to the
 * player, while length and size are read from the parent's RTPStream. The AMF and name calls of
 * the base player do nothing here.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * The player of a stream that an RTSP client plays. Its source is the stream's RTPStream (a live
 * stream of the application or a file); the RTPPlayer sends it through the tracks' packetizers
 * when the RTSP connection goes idle.
 */
public class MediaStreamRTPPlay extends MediaStreamPlay
{
	/**
	 * Built with this object, so the player reaches the RTPStream through this play object's
	 * parent.
	 */
	private RTPPlayer player = new RTPPlayer(this);

	public MediaStreamRTPPlay()
	{
	}

	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);
	}

	public RTPPlayer getInternalPlayer()
	{
		return player;
	}

	/**
	 * Sets where live play starts. The player clears lastSeq, so its next live pass picks the
	 * start from these targets.
	 */
	public void setRTPTargetAudioPacketSeq(long seq)
	{
		player.setTargetAudioSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		player.setTargetVideoSeq(seq);
	}

	private final RTPStream getRTPStream()
	{
		return parent == null ? null : parent.getRTPStream();
	}

	public boolean play()
	{
		// Play can proceed only when the parent stream has an RTPStream.
		return getRTPStream() != null;
	}

	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		// The AMF objects and counters are ignored. The return value is the number of bytes the
		// player sent in this pass.
		return player.play(outStream);
	}

	public void startPlay()
	{
		player.setPaused(false);
	}

	public void interruptPlay()
	{
	}

	public void reset(boolean flush)
	{
		player.reset();
	}

	public void resetNoLookup()
	{
		player.reset();
	}

	public void seek(int timecode)
	{
		// The reset drops queued packets and the read position, then the pacing clock restarts at
		// the seek timecode.
		player.reset();
		player.resetVODThrottling(timecode);
	}

	public void pause(int enable, long timecode)
	{
		// Any nonzero enable pauses. Resuming also makes the player restart its VOD clock.
		player.setPaused(enable != 0);
	}

	public void pauseRaw(int enable, long timecode)
	{
		player.setPaused(enable != 0);
	}

	// the RTPStream names the source; the stream's name calls need nothing more here
	public void setName(String name, String altFileName, String extension, String queryStr, double start, double length, int reset)
	{
	}

	public void switchName(String name, String altFileName, String extension, String queryStr, double start, double length, int reset)
	{
	}

	public void stopName(String name, String altFileName, String extension, String queryStr, double start, double length, int reset)
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		RTPStream rtpStream = getRTPStream();
		// Returns -1.0 when there is no RTPStream.
		return rtpStream == null ? -1.0 : rtpStream.getDuration();
	}

	public long size()
	{
		RTPStream rtpStream = getRTPStream();
		IMediaReader mediaReader = rtpStream == null ? null : rtpStream.getMediaReader();
		return mediaReader == null ? 0 : mediaReader.getLength();
	}

	public void close()
	{
		player.close();
	}

	public void shutdown()
	{
		player.close();
	}
}
