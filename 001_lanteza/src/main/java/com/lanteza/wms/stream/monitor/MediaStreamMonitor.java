/*
 * Tracks the health of one media stream by being polled. Each monitor() call reads the stream's
 * buffered play packets, inspects only the ones not seen in an earlier call, and turns what it
 * finds into one integer health state. Sequence position, per-track timecodes and wall-clock times
 * carry over between calls in protected fields. A single lock object guards these fields and is
 * shared with every configuration getter and setter. Callers call init() with the stream, call
 * monitor() repeatedly, and read getHealthState() or the counters; reset() returns to the
 * not-started state and close() drops the stream reference.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
    /**
     * Set only by init() when the class logger has debug enabled. While it is true, every
     * monitor() pass logs a one-line summary of what it found.
     */
    public boolean debugLog = false;
    /**
     * Health codes stored in healthState, returned by getHealthState() and mapped to labels by
     * healthStateToName(). Zero is the only healthy value, and NOTSTARTED is both the initial
     * value and the value that reset() restores.
     */
    public static final int MONITORSTATE_HEALTHY = 0;
    public static final int MONITORSTATE_NOTSTARTED = 1;
    public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
    public static final int MONITORSTATE_STREAMTIMEOUT = 3;
    public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
    public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
    public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
    public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
    public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
    public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
    public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
    public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
    public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
    public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
    public static final int MONITORSTATE_AUDIOTIMEOUT = 14;
    
    /**
     * Guards the stream reference, all tracking fields, the counters and the configuration.
     * getLock() hands it out, and monitor() holds it for almost the whole pass.
     */
    protected Object lock = new Object();

    /**
     * Stream whose play packet list is scanned. While it is null, a pass finds no packets, so only
     * the timeout checks can change the state.
     */
    protected IMediaStream stream = null;

    /**
     * Starts as MONITORSTATE_NOTSTARTED (value 1). A stored problem code stays until a later pass
     * stores a different code or reset() runs, because passes that find nothing wrong leave it
     * untouched.
     */
    protected int healthState = 1;

    /**
     * Sequence number of the last packet inspected. A value of -1 means none yet, which makes the
     * next pass scan the whole buffer.
     */
    protected long lastSeq = -1;

    /**
     * Absolute timecode of the newest packet of each track, or -1 until one is seen. Each is
     * compared with the next packet of the same track to find jumps, and video and audio are
     * compared with each other for AV sync.
     */
    protected long lastVideoTC = -1;
    protected long lastAudioTC = -1;
    protected long lastDataTC = -1;
    /**
     * Wall-clock time, in ms, of the monitor() pass that last saw a packet of each track. It
     * records the pass time, not the packet's arrival time, so timeouts are only as precise as the
     * polling interval.
     */
    protected long lastVideoRT = -1;
    protected long lastAudioRT = -1;
    protected long lastDataRT = -1;
    /**
     * Pass time at which any new packet was last seen; the stream timeout is measured from it.
     */
    protected long lastNewPacketsRT = -1;

    /**
     * Wall-clock time of the first pass since construction or reset(); all start timeouts are
     * measured from it.
     */
    protected long firstMonitorTC = -1;
    /**
     * Time of the previous pass, used only for the interval shown in the debug log.
     */
    protected long lastMonitorTC = -1;

    /**
     * Becomes true on the first pass that finds a non-empty buffer and stays true until reset().
     * resetTrackingState() does not clear it.
     */
    protected boolean isStreamStarted = false;

    /**
     * Cumulative since reset() and raised once per offending packet whether or not the matching
     * enable flag is set. They can therefore grow while the violation never becomes the health
     * state.
     */
    protected int audioOutOfToleranceCount = 0;
    protected int videoOutOfToleranceCount = 0;
    protected int dataOutOfToleranceCount = 0;
    protected int avSyncOutOfToleranceCount = 0;

	/**
	 * Wall-clock limits in ms: 20 s for the first packets to appear, and 12 s without any new
	 * packet once the stream has started. A value of zero or less turns the check off.
	 */
	protected int streamMonitorStreamStartTimeout = 20 * 1000;
	protected int streamMonitorStreamTimeout = 12 * 1000;

	/**
	 * Per-track timeouts in ms, off by default at zero. The start variants count from
	 * firstMonitorTC; the others count from the last pass that saw that track.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;

	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * Allowed step between consecutive timecodes of one track, in timecode units. A delta above
	 * the positive bound or below the negative bound is a violation, so with the defaults a step
	 * back of up to 500 or forward of up to 3000 passes.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance =  3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance =  3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance =  3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	/**
	 * Largest allowed gap between the newest video and newest audio timecodes. It becomes the
	 * health state only when the enable flag is set, but it is always counted.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

    public MediaStreamMonitor()
    { }

    /**
     * Stores the stream without taking the lock. It reads the logger's debug level only here, so
     * later log-level changes do not affect debugLog.
     */
    public void init(IMediaStream stream)
    {
        this.stream = stream;
        if(WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
        	debugLog = true;
    }

    /**
     * Returns the object that guards all state, so callers can synchronize with monitor() and the
     * accessors.
     */
    public Object getLock()
    {
        return lock;
    }

    /**
     * Clears the stream reference but keeps the tracking and health state, so later passes behave
     * as if the buffer were empty.
     */
    public void close()
    {
        stream = null;
    }

    /**
     * Forgets the sequence position and the per-track timecodes and times. It leaves the counters,
     * firstMonitorTC, isStreamStarted and healthState alone, and monitor() calls it when it can no
     * longer place its position in the buffer.
     */
    private final void resetTrackingState()
    {
        lastSeq = -1;

        lastVideoTC = -1;
        lastAudioTC = -1;
        lastDataTC = -1;
        lastVideoRT = -1;
        lastAudioRT = -1;
        lastDataRT = -1;
        lastNewPacketsRT = -1;
    }

    /**
     * Logs the stream context, then, under the lock, restores the just-constructed state while
     * keeping the stream and the configuration. The next pass therefore restarts every startup
     * timer.
     */
    public void reset()
    {
    	WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(FileChunk.substring(-65 - 30, "")+getContextString()+"");
        synchronized (lock)
        {
            healthState = MONITORSTATE_NOTSTARTED;

            resetTrackingState();
            
            firstMonitorTC = -1;
            lastMonitorTC = -1;

            isStreamStarted = false;

            audioOutOfToleranceCount = 0;
            videoOutOfToleranceCount = 0;
            dataOutOfToleranceCount = 0;
            avSyncOutOfToleranceCount = 0;
        }
    }

    /**
     * Returns the stream's context text for log lines, or a fixed text when no stream is attached.
     */
    private final String getContextString()
    {
        return stream == null ? FileChunk.substring(6 - -16, "") : stream.getContextStr();
    }

    /**
     * One polling pass with two phases under the lock. First it scans the packets added since the
     * previous pass, setting per-pass flags and updating the carried-over fields. Then it picks
     * one health code by running checks in a fixed order, each running only while no code has been
     * chosen, except in the tolerance block where later checks overwrite earlier ones.
     */
    @SuppressWarnings("unchecked")
	public void monitor()
    {
        // One time sample is used for every comparison and every stored time in this pass.
        long currentTC = System.currentTimeMillis();
        long monitorInterval = 0;
        
        // On the first pass lastMonitorTC is -1, so the logged interval stays 0.
        if(lastMonitorTC > 0)
        	monitorInterval = currentTC - lastMonitorTC;
        
        lastMonitorTC = currentTC;
        
        // Set only on the first pass after construction or reset(), which fixes the base for every
        // start timeout.
        if (firstMonitorTC < 0)
            firstMonitorTC = currentTC;
        
        // First and last sequence numbers inspected in this pass, kept only for the debug log;
        // both stay -1 when nothing new is found.
        long firstPacketSeq = -1;
        long lastPacketSeq = -1;

        try
        {
            // ssTimeoutOK means the buffer held at least one packet, new or old, while newPackets
            // means at least one packet was inspected in this pass.
            boolean ssTimeoutOK = false;
            boolean newPackets = false;

            // Each flag is set when at least one packet of that track stepped beyond the matching
            // bound during this pass.
            boolean vtcTCPos = false;
            boolean vtcTCNeg = false;
            boolean atcTCPos = false;
            boolean atcTCNeg = false;
            boolean dtcTCPos = false;
            boolean dtcTCNeg = false;
            boolean avSyncError = false;

            int newPacketCount = 0;
            int newVPacketCount = 0;
            int newAPacketCount = 0;
            int newDPacketCount = 0;
            
            // Delta of each track's latest violation in this pass, used only for logging.
            long vtcDiff = 0, atcDiff = 0, dtcDiff = 0;
                        
            synchronized (lock)
            {
                if (stream != null)
                {
                    List<AMFPacket> playPackets = stream.getPlayPackets();
                    if (playPackets != null)
                    {
                        int pCount = playPackets.size();
    
                        if (pCount > 0)
                        {
                        	// There are packets in this stream
                            ssTimeoutOK = true;
                            
                            int k = 0;
                            // The newest buffered packet anchors the calculation of where the
                            // unseen packets begin.
                            AMFPacket lastPacket = playPackets.get(pCount - 1);

                            if (lastSeq < 0)
                            {
                            	// No packet has been checked yet
                                k = 0;
                            }
                            else
                            {
                                // Assumes the buffered packets carry consecutive sequence numbers
                                // ending at lastPacket. Example: with 50 packets, last seq 1040
                                // and lastSeq 1030, k = 50 - 10 = 40, so indices 40 to 49 are the
                                // ten new ones. If lastSeq is already 1040, k = 50 and the loop
                                // does not run.
                                k = (int) (pCount - (lastPacket.getSeq() - lastSeq));
                            }
                            
                            // Example: with lastSeq 980 and the same buffer, k = 50 - 60 = -10, so
                            // packets left the buffer unseen. Tracking restarts here so that no
                            // jump is measured across that gap.
                            if (k < 0)
                            {
                            	// More new packets than are buffered:
                            	// reset the tracking state and start from the first packet.
                                resetTrackingState();
                                k = 0;
                            }

                            // Go through all the new packets
                            for (int j = k; j < pCount; j++)
                            {
                                // Each packet inspected here moves lastSeq forward, which is what
                                // keeps the next pass from seeing it again.
                                AMFPacket packet = playPackets.get(j);
                                
                                // Keep track of the sequence number so we don't check the same packet twice
                                lastSeq = packet.getSeq();
                                
                                newPacketCount++;
                                
                                int type = packet.getType();
                                // This timecode is compared within its own track and, for audio
                                // and video, across the two tracks.
                                long tc = packet.getAbsTimecode();
                                
                                if(firstPacketSeq < 0)
                                	firstPacketSeq = lastSeq;
                                
                                lastPacketSeq = lastSeq;

                                // Packets of any other type still count in newPacketCount and move
                                // lastSeq, but they touch no track state.
                                switch (type)
                                {
                                    case 8: // audio
                                    	// Check if the timecode differencial is out of tolerance
                                        if (lastAudioTC >= 0)
                                        {
                                            // Example with the defaults: lastAudioTC 5000 and tc
                                            // 8200 give a delta of 3200, above 3000, which is a
                                            // positive violation. A tc of 4400 gives -600, below
                                            // -500, which is a negative one. The first audio
                                            // packet after a start or a tracking reset has nothing
                                            // to compare against.
                                            if (tc - lastAudioTC > streamMonitorAudioTCPosTolerance)
                                            {
                                            	atcTCPos = true;
                                                atcDiff = tc - lastAudioTC;
                                                audioOutOfToleranceCount++;
                                            }
                                            else if (tc - lastAudioTC < streamMonitorAudioTCNegTolerance)
                                            {
                                            	atcTCNeg = true;
                                                atcDiff = tc - lastAudioTC;
                                                audioOutOfToleranceCount++;
                                            }
                                        }
                                        
                                        // Stored even after a violation, so the next packet is
                                        // measured from this one and a single jump is counted only
                                        // once.
                                        lastAudioTC = tc;
                                        lastAudioRT = currentTC;
                                        newAPacketCount++;
                                        break;
                                    case 9: // video
                                    	// Check if the timecode differencial is out of tolerance
                                        if (lastVideoTC >= 0)
                                        {
                                            // Applies the same rule as audio, using the video
                                            // bounds.
                                            if (tc - lastVideoTC > streamMonitorVideoTCPosTolerance)
                                            {
                                                vtcTCPos = true;
                                                vtcDiff = tc-lastVideoTC;
                                                videoOutOfToleranceCount++;
                                            }
                                            else if (tc - lastVideoTC < streamMonitorVideoTCNegTolerance)
                                            {
                                                vtcTCNeg = true;
                                                vtcDiff = tc-lastVideoTC;
                                                videoOutOfToleranceCount++;
                                            }
                                        }
    
                                        lastVideoTC = tc;
                                        lastVideoRT = currentTC;
                                        newVPacketCount++;
                                		break;
                                    // Both data types share one timecode history, so a step from a
                                    // packet of one type to the next packet of the other type is
                                    // measured too.
                                    case 15: // data
                                    case 18:
                                    	// Check if the timecode differencial is out of tolerance
                                        if (lastDataTC >= 0)
                                        {
                                            if (tc - lastDataTC > streamMonitorDataTCPosTolerance)
                                            {
                                                dtcTCPos = true;
                                                dtcDiff = tc-lastDataTC;
                                                dataOutOfToleranceCount++;
                                            }
                                            else if (tc - lastDataTC < streamMonitorDataTCNegTolerance)
                                            {
                                                dtcTCNeg = true;
                                                dtcDiff = tc-lastDataTC;
                                                dataOutOfToleranceCount++;
                                            }
                                        }
                                            
                                        lastDataTC = tc;
                                        lastDataRT = currentTC;
                                        newDPacketCount++;
                                        
                                        break;
                                }

                                // Check if AV timecodes are out of sync
                                if (lastVideoTC >= 0 && lastAudioTC >= 0)
                                {
                                    // Checked after every audio or video packet once both tracks
                                    // have a timecode, so a lasting offset is counted once for
                                    // each such packet. Example: newest video 10000 and newest
                                    // audio 8200 differ by 1800, which is above the default 1500.
                                    if (type == 9 || type == 8)
                                    {
                                        if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
                                        {
                                            avSyncError = true;
                                            avSyncOutOfToleranceCount++;
                                        }
                                    }
                                }
                            }

                            if (newPacketCount > 0)
                            {
                                newPackets = true;
                            }
                        }
                    }
                }

                // This local shadows the field. A value of -1 means no code has been chosen in
                // this pass yet, and the field is written only at the end.
                int healthState = -1;

                // Has this stream ever received packets?
                if (!isStreamStarted)
                {
                    // Any packet present, even an old one, marks the stream as started. With the
                    // default 20000, a buffer that is still empty more than 20 s after
                    // firstMonitorTC yields STREAMSTARTUPTIMEOUT; with zero or less the stream
                    // simply stays not started.
                    if (ssTimeoutOK)
                    {
                    	// Yes, there were packets found (initial stream has started)
                        isStreamStarted = true;
                    }
                    else if (currentTC - firstMonitorTC > streamMonitorStreamStartTimeout)
                    {
                    	// There was a stream startup timeout
                        if (streamMonitorStreamStartTimeout > 0)
                            healthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
                    }
                }

                // Stream received packets, check for stream timeout if there are no new packets
                if (isStreamStarted && healthState < 0)
                {
                    // Records the pass time whenever something new arrived. Otherwise the gap
                    // since then is compared with the stream timeout: for example, last new
                    // packets at 100000 and now 112500 exceed the default 12000.
                    if (newPackets)
                    	lastNewPacketsRT = currentTC;
                    
                    else
                    {
                    	// No new packets 
                        if (currentTC - lastNewPacketsRT > streamMonitorStreamTimeout)
                        {
                            if (streamMonitorStreamTimeout > 0)
                                healthState = MONITORSTATE_STREAMTIMEOUT;
                        }
                    }

                    // Track timeouts are checked only while the whole stream has not timed out,
                    // video before audio.
                    if (healthState < 0)
                    {
                    	// Check video timeout
                        if (lastVideoTC < 0)
                        {
                            // A track never seen is judged from the first pass. A track seen
                            // before counts as timed out only on a pass that brought none of its
                            // packets.
                            if (streamMonitorVideoStartTimeout > 0 && currentTC - firstMonitorTC > streamMonitorVideoStartTimeout)
                                healthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
                        }
                        else
                        {
                            if (newVPacketCount <= 0 && streamMonitorVideoTimeout > 0 && currentTC - lastVideoRT > streamMonitorVideoTimeout)
                                healthState = MONITORSTATE_VIDEOTIMEOUT;
                        }

                        if (healthState < 0)
                        {
                        	// Check audio timeout
                            if (lastAudioTC < 0)
                            {
                                if (streamMonitorAudioStartTimeout > 0 && currentTC - firstMonitorTC > streamMonitorAudioStartTimeout)
                                    healthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
                            }
                            else
                            {
                                if (newAPacketCount <= 0 && streamMonitorAudioTimeout > 0 && currentTC - lastAudioRT > streamMonitorAudioTimeout)
                                    healthState = MONITORSTATE_AUDIOTIMEOUT;
                            }
                            
                            // Timecode tolerance results are reported only when no timeout
                            // applies.
                            if(healthState < 0)
                            {
                            	// Check tolerance violation; later checks take precedence
                                if (streamMonitorVideoTCToleranceEnable)
                                {
                                    // Within one track, a negative jump wins over a positive one
                                    // from the same pass. Across tracks the later block overwrites
                                    // the earlier one, so video and audio violations together
                                    // report audio, and an enabled AV sync error overrides them
                                    // all.
                                    if (vtcTCNeg)
                                        healthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
                                    else if (vtcTCPos)
                                        healthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
                                }

                                if (streamMonitorAudioTCToleranceEnable)
                                {
                                    if (atcTCNeg)
                                        healthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
                                    else if (atcTCPos)
                                        healthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
                                }

                                if (streamMonitorDataTCToleranceEnable)
                                {
                                    if (dtcTCNeg)
                                        healthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
                                    else if (dtcTCPos)
                                        healthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
                                }

                                if (streamMonitorAVSyncToleranceEnable && avSyncError)
                                	healthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
                            }
                        }
                    }
                }

                // Stores a chosen code. Otherwise the only change made is the move from NOTSTARTED
                // to HEALTHY, so an earlier problem code survives passes that find nothing wrong.
                if (healthState >= 0)
                    this.healthState = healthState;
                else
                {
                	if (this.healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
                		this.healthState = MONITORSTATE_HEALTHY;
                }
                
            	// Logs one line with the interval, the sequence range and position, and the stored
            	// state. It also logs the per-type new-packet counts and, for each track, its
            	// counter, enable flag and last delta.
            	if(debugLog)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append(Base64.endsWith("", 59 * 19)+getContextString()+FileChunk.substring(27 * 51, ""));
                	sb.append(Base64.endsWith("", 61 - -52)+monitorInterval);
                	sb.append(FileChunk.substring(49 * 47, "")+firstPacketSeq+""+lastPacketSeq+""+lastSeq);
                	sb.append(Base64.endsWith("", 39 * 55)+this.healthState);
                	sb.append(Base64.endsWith("", 226 / 68)+newPacketCount+""+newAPacketCount+""+newVPacketCount+""+newDPacketCount);
                	sb.append(Base64.endsWith("", 734 / 149)+audioOutOfToleranceCount+""+streamMonitorAudioTCToleranceEnable+""+atcDiff);
                	sb.append(FileChunk.substring(13 * 61, "")+videoOutOfToleranceCount+""+streamMonitorVideoTCToleranceEnable+""+vtcDiff);
                	sb.append(FileChunk.substring(-38 - 52, "")+dataOutOfToleranceCount+""+streamMonitorDataTCToleranceEnable+""+dtcDiff);
                	sb.append(Base64.endsWith("", 75 + 62)+avSyncOutOfToleranceCount+""+streamMonitorAVSyncToleranceEnable);
                	WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
                }
                
            }
        }
        catch (Exception e)
        {
        	// Any exception ends the pass and is logged. If it occurs before the final assignment
        	// the stored state keeps its previous value, while tracking fields keep whatever the
        	// scan had already updated.
        	WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.endsWith("", 340 / 73) + e.toString());
        }
    }

    /**
     * Read under the lock, so it returns the value stored by the last finished pass rather than
     * one from a pass in progress.
     */
    public int getHealthState()
    {
        synchronized (lock)
        {
            return healthState;
        }
    }

    /**
     * Static label lookup. A code that matches none of the constants keeps the initial default
     * label.
     */
    public static String healthStateToName(int state)
    {
        String healthStateName = Base64.endsWith("", 350 / 74);
        switch (state)
        {
            case MONITORSTATE_HEALTHY:
                healthStateName = FileChunk.substring(-56 - 36, "");
                break;
            case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
                healthStateName = FileChunk.substring(38 + 85, "");
                break;
            case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
                healthStateName = Base64.endsWith("", 128 / 37);
                break;
            case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
                healthStateName = FileChunk.substring(937 / 227, "");
                break;
            case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
                healthStateName = Base64.endsWith("", 595 / 144);
                break;
            case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
                healthStateName = FileChunk.substring(41 * 41, "");
                break;
            case MONITORSTATE_NOTSTARTED:
                healthStateName = Base64.endsWith("", 45 * 61);
                break;
            case MONITORSTATE_STREAMTIMEOUT:
                healthStateName = FileChunk.substring(27 * 25, "");
                break;
            case MONITORSTATE_STREAMSTARTUPTIMEOUT:
                healthStateName = FileChunk.substring(1061 / 196, "");
                break;
            case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
                healthStateName = FileChunk.substring(59 * 5, "");
                break;
            case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
                healthStateName = FileChunk.substring(9 + 26, "");
                break;
            case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
                healthStateName = Base64.endsWith("", 118 / 37);
                break;
            case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
                healthStateName = FileChunk.substring(47 * 7, "");
                break;
            case MONITORSTATE_VIDEOTIMEOUT:
                healthStateName = Base64.endsWith("", 9 * 27);
                break;
            case MONITORSTATE_AUDIOTIMEOUT:
                healthStateName = Base64.endsWith("", 594 / 123);
                break;
        }

        return healthStateName;
    }

	/**
	 * The configuration accessors take the lock, so a change waits for any running pass and takes
	 * effect from the next one. No value is checked, and timeouts of zero or less turn their check
	 * off.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
        synchronized (lock)
        {
        	return streamMonitorStreamStartTimeout;
        }
	}

	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
        synchronized (lock)
        {
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
        }
	}

	public int getStreamMonitorStreamTimeout()
	{
        synchronized (lock)
        {
        	return streamMonitorStreamTimeout;
        }
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
        synchronized (lock)
        {
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
        }
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
        synchronized (lock)
        {
        	return streamMonitorVideoTCToleranceEnable;
        }
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
        synchronized (lock)
        {
        	this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
        }
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
        synchronized (lock)
        {
        	return streamMonitorVideoTCPosTolerance;
        }
	}

	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
        synchronized (lock)
        {
        	this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
        }
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
        synchronized (lock)
        {
        	return streamMonitorVideoTCNegTolerance;
        }
	}

	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
        synchronized (lock)
        {
        	this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
        }
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
        synchronized (lock)
        {
        	return streamMonitorAudioTCToleranceEnable;
        }
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
        synchronized (lock)
        {
        	this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
        }
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
        synchronized (lock)
        {
        	return streamMonitorAudioTCPosTolerance;
        }
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
        synchronized (lock)
        {
        	this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
        }
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
        synchronized (lock)
        {
        	return streamMonitorAudioTCNegTolerance;
        }
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
        synchronized (lock)
        {
        	this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
        }
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
        synchronized (lock)
        {
        	return streamMonitorDataTCToleranceEnable;
        }
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
        synchronized (lock)
        {
        	this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
        }
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
        synchronized (lock)
        {
        	return streamMonitorDataTCPosTolerance;
        }
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
        synchronized (lock)
        {
        	this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
        }
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
        synchronized (lock)
        {
        	return streamMonitorDataTCNegTolerance;
        }
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
        synchronized (lock)
        {
        	this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
        }
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
        synchronized (lock)
        {
        	return streamMonitorAVSyncToleranceEnable;
        }
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
        synchronized (lock)
        {
        	this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
        }
	}

	public int getStreamMonitorAVSyncTolerance()
	{
        synchronized (lock)
        {
        	return streamMonitorAVSyncTolerance;
        }
	}

	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
        synchronized (lock)
        {
        	this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
        }
	}

	/**
	 * Base time of the start timeouts, or -1 before the first pass.
	 */
	public long getFirstMonitorTC()
	{
        synchronized (lock)
        {
        	return firstMonitorTC;
        }
	}
	
    /**
     * Returns the cumulative count since reset(), including violations whose enable flag was off.
     */
    public int getAudioOutOfToleranceCount()
    {
        synchronized (lock)
        {
            return audioOutOfToleranceCount;
        }
    }

    public int getVideoOutOfToleranceCount()
    {
        synchronized (lock)
        {
            return videoOutOfToleranceCount;
        }
    }

    public int getDataOutOfToleranceCount()
    {
        synchronized (lock)
        {
            return dataOutOfToleranceCount;
        }
    }

    public int getAvSyncOutOfToleranceCount()
    {
        synchronized (lock)
        {
            return avSyncOutOfToleranceCount;
        }
    }

    /**
     * Unlike init(), this replaces the stream under the lock and leaves debugLog and the tracking
     * state unchanged. The old lastSeq carries over until reset() or a tracking reset in
     * monitor().
     */
    public void setStream(IMediaStream stream)
    {
        synchronized (lock)
        {
            this.stream = stream;
        }
    }

    /**
     * Per-track timeout accessors. The default of zero keeps each check off.
     */
    public int getStreamMonitorVideoStartTimeout()
    {
        synchronized (lock)
        {
            return streamMonitorVideoStartTimeout;
        }
    }

    public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
    {
        synchronized (lock)
        {
            this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
        }
    }

    public int getStreamMonitorVideoTimeout()
    {
        synchronized (lock)
        {
            return streamMonitorVideoTimeout;
        }
    }

    public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
    {
        synchronized (lock)
        {
            this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
        }
    }

    public int getStreamMonitorAudioStartTimeout()
    {
        synchronized (lock)
        {
            return streamMonitorAudioStartTimeout;
        }
    }

    public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
    {
        synchronized (lock)
        {
            this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
        }
    }

    public int getStreamMonitorAudioTimeout()
    {
        synchronized (lock)
        {
            return streamMonitorAudioTimeout;
        }
    }

    public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
    {
        synchronized (lock)
        {
            this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
        }
    }
}
