/*
 * Builds the Smooth Streaming index and media fragments for an MP4/H.264 file on top of the base
 * H.264 reader. indexEntry runs first: it collects track metadata and lists of fragment start
 * points (video keyframes and roughly two-second audio runs) into the index entry.
 * getAudioFragment and getVideoFragment then take one index position, seek the shared cursor,
 * gather the samples up to the next boundary and encrypt them if a key is configured. They pass
 * the samples to createAudioFragment or createVideoFragment, which serialise them into one
 * moof+mdat buffer. Cursor work happens under the inherited lock; fragment serialisation happens
 * after the lock is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Reader that turns a file's audio and video tracks into indexed Smooth Streaming fragments;
 * setSmoothVideo and setSmoothAudio must be set before open, and indexEntry must fill an entry
 * before fragments can be fetched for it.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264 implements IMediaReaderSmoothStreamer
{
	public static final int MINCHUNKDURATION = 10000; 
	public static final int SORTBUFFERDURATION = 500; 
	
	public static final int MAXCHUNKCOUNT = 10; 
	public static final int PLAYLISTCHUNKCOUNT = 3; 
	public static final int TARGETDURATION = 10000;
	public static final int ENCODINGSLOP = 100;
	public static final int PLAYREADY_BUFFERSIZE = 2048;
	
	private int minChunkDuration = MINCHUNKDURATION;
	private int sortBufferDuration = SORTBUFFERDURATION;
	private int encodingSlop = ENCODINGSLOP;				
	private int maxChunkCount = MAXCHUNKCOUNT; 
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;  
	private int targetDuration = TARGETDURATION;
	private int playlistWindowChunks = PLAYLISTCHUNKCOUNT; 
	
	/**
	 * Major version 2 or higher makes getVideoFragment copy each sample as a single payload; lower
	 * versions split samples into delimited NAL units that carry the codec config.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;
	/**
	 * Copied into the base class's track-open flags by open, so changing them after open has no
	 * effect on which tracks are read.
	 */
	protected boolean isSmoothVideo = false;
	protected boolean isSmoothAudio = false;
	
	/**
	 * When set, indexEntry records the file's length and duration in this session under the stream
	 * name.
	 */
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Allowed gap in milliseconds between the requested play start and the first keyframe at or
	 * after it before an earlier keyframe is also indexed.
	 */
	protected int playStartTolerance = 500;
	
	public static final int AUDIODURATIONTARGET = 2000;
	/**
	 * Target spacing in milliseconds between audio fragment boundaries built by indexEntry.
	 */
	private int audioDurationTarget = AUDIODURATIONTARGET;
	
	public MediaReaderH264SmoothStreamer()
	{
		super();
	}
	
	@Override
    public void open(String defaultDir, String streamName) 
    {
    	// The base class reads these flags inside open, so they have to be assigned before
    	// delegating.
    	super.openVideoTrack = isSmoothVideo;
    	super.openAudioTrack = isSmoothAudio;
    	
		super.open(defaultDir, streamName);

    }

	/**
	 * Fills the index entry with track metadata and fragment start lists. Audio is handled first,
	 * then video, then the file info is published; an exception is logged and leaves the entry
	 * partly filled.
	 */
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		synchronized(lock)
		{
			try
			{
				// Play start and duration are in milliseconds; a value of zero or less means no
				// offset or no end limit.
				long playStart = indexEntry.getPlayStart();
				long playDuration = indexEntry.getPlayDuration();

				QTAtommoov moovAtom = container.getMoovAtom();
				
				indexEntry.setPlayReadyMediaInfo(moovAtom.getPlayReadyInfo());
				
				//
				// Save Audio info
				//
				
				QTAtomtrak trakAtomAudio = moovAtom.getAudioTrack(trackIndexAudio);
				// The audio pass runs only when the file has an audio track and the entry asks for
				// audio; otherwise the entry is marked as having no audio.
				if (trakAtomAudio != null && indexEntry.isAudio())
				{
					SmoothStreamingMediaInfoAudio mediaInfoAudio = indexEntry.getMediaInfoAudio();
					
					long audioTimescale = trakAtomAudio.getMdiaAtom().getTimescale();
					long audioDuration = trakAtomAudio.getMdiaAtom().getDuration();
					double audioDurationSec = (double)audioDuration/(double)audioTimescale;
					
					double audioTrackBitrate = 0;
					long audioTrackSize = cursor.audioGetTotalTrackSize();
	    			// Bitrate is track bytes times 8 over seconds, for example 1,250,000 bytes
	    			// over 10 s gives 1,000,000 bits per second.
	    			if (audioDurationSec >= 0)
	    		    {
	    				audioTrackBitrate = audioTrackSize*8/audioDurationSec;
	    				mediaInfoAudio.setAudioBitrate((int)Math.round(audioTrackBitrate));
	    		    }
					
					// Track duration is stored in timeSL units, the unit used by all fragment
					// timecodes here.
					long audioTrackDuration = cursor.audioTimecodeToTimeSL(audioDuration);
					mediaInfoAudio.setAudioTrackDuration(audioTrackDuration);
					
					// Each element records a fragment's start timecode in timeSL units and its
					// first audio sample number.
					List audioFrags = new ArrayList();
					indexEntry.setAudioFrags(audioFrags);
					
					long samples = cursor.getAudioSampleCount();
					if (samples >= 0)
					{
						long lastTimeMS = 0;
						long videoStartTimeMS = 0;
						
						// Reads the video start time that the video pass of indexEntry stores in
						// the shared streamer index; because that pass runs later in this method,
						// the value seen here is the one stored by an earlier call. Without an
						// offset, the first fragment starts at time 0, sample 0.
						if (playStart > 0)
							videoStartTimeMS = indexEntry.getStreamerIndex().getIndexVideoStartTimecode();
						else
							audioFrags.add(new SmoothStreamerIndexAudioFrag(0, 0));

						// skipFrame makes the start-point search run only once; prev* hold the
						// last sample before the video start so the nearer of the two can be
						// chosen.
						boolean skipFrame = false;
						long prevSampleNo = 0;
						long prevTimecode = 0;
						long prevTimeMS = 0;
						// The bound is samples-1, so the loop visits sample numbers 0 to
						// samples-2.
						for(long sampleNo = 0; sampleNo < samples-1; sampleNo++)
						{
							long timecode = cursor.audioSampleToTimecode(sampleNo);
							long timeMS = cursor.audioTimecodeToTimeMillis(timecode);
							
							if (!skipFrame && playStart > 0)
							{
								// start with the sample closest to the video start time
								if (timeMS < videoStartTimeMS)
								{
									prevSampleNo = sampleNo;
									prevTimecode = timecode;
									prevTimeMS = timeMS;
									continue;
								}
								
								// Picks whichever sample is nearer the video start, for example
								// with a start of 1000 ms, prev at 980 and current at 1003, the
								// diffs are 20 and 3 so 1003 is kept; with prev at 998 the loop
								// index is set back to prev.
								long absPlayStartDiff = Math.abs(timeMS - videoStartTimeMS);
								if (Math.abs(prevTimeMS - videoStartTimeMS) < absPlayStartDiff)
								{
									sampleNo = prevSampleNo;
									timecode = prevTimecode;
									timeMS = prevTimeMS;
								}
								
								long timeSL = cursor.audioTimecodeToTimeSL(timecode);
								audioFrags.add(new SmoothStreamerIndexAudioFrag(timeSL, sampleNo));
								// Setting lastTimeMS here keeps the two-second check below from
								// adding a second fragment at the same sample.
								lastTimeMS = timeMS;
							}
							skipFrame = true;

						    // Once a sample reaches the end of the play window, the last fragment
						    // gets an explicit end and indexing stops.
						    if (playDuration > 0 && timeMS >= playStart + playDuration)
						    {
						    	if (audioFrags.size() > 0)
						    	{
						    		SmoothStreamerIndexBaseFrag indexFrag = (SmoothStreamerIndexBaseFrag)audioFrags.get(audioFrags.size()-1);
						    		// Converts milliseconds to timeSL units at 10,000 per
						    		// millisecond, for example 5000 ms becomes 50,000,000,
						    		// matching the timeSL values it is compared with in
						    		// getAudioFragment.
						    		indexFrag.endTimecode = (playStart + playDuration) * 10 * 1000;
						    	}
						    	break;
						    }
							
						    // A new fragment opens at the first sample at least
						    // audioDurationTarget past the last boundary, for example with a 2000
						    // ms target and frames every 23 ms, boundaries fall near 2001, 4002
						    // and so on.
						    if (timeMS - lastTimeMS >= audioDurationTarget)
						    {
						    	long timeSL = cursor.audioTimecodeToTimeSL(timecode);
								audioFrags.add(new SmoothStreamerIndexAudioFrag(timeSL, sampleNo));
								lastTimeMS = timeMS;
						    }
						}
					}

					byte[] waveFormatEx = null;
					
					// Codec id 10 takes the AAC branch: the format block and channel layout come
					// from the AAC codec config.
					if (audioCodec==10)
					{
						byte[] codecData = getAudioCodecConfig(0);
						if (codecData != null)
						{
							waveFormatEx = AACUtils.codecConfigToWaveFormatEX(codecData, 0, codecData.length);
							
				    		AACFrame frame = AACUtils.decodeAACCodecConfig(codecData, 0);
				    		if (frame != null)
				    		{
				    			mediaInfoAudio.setAudioSamplingRate(frame.getSampleRate());
				    			mediaInfoAudio.setAudioChannels(frame.getChannels());
				    			mediaInfoAudio.setAudioBitsPerSample(16); 
				    			// Packet size is channels times two bytes for 16-bit samples, for
				    			// example 2 channels give 4.
				    			mediaInfoAudio.setAudioPacketSize(frame.getChannels()*16/8);
				    		}
							
							mediaInfoAudio.setAudioFourCC(FileChunk.substring(33 * 41, ""));
							mediaInfoAudio.setAudioTag(Base64.endsWith("", 25 * 63));
						}
					}
					else if (audioCodec==2)
					{
						// The MP3 branch has no stored codec config, so it walks samples from the
						// current cursor until the first audio sample (type 8) with at least a
						// 4-byte frame header.
						boolean found = false;
						while(true)
						{
							int type = cursor.getCurrentType();
							long sample = cursor.getSample();

							if (type==8)
							{
								byte[] data = null;
								int size = 0;
								int boffset = 0;
								
								H264ReadAheadPacket raPacket = getReadAheadPacket(type, sample);
								if (raPacket != null) 
								{
									size = (int)raPacket.getSize();
								}
									
								// Only the first 4 bytes, the MP3 frame header, are needed for the
								// format block and header decode.
								if (size >= 4)
								{
									data = raPacket.getBuffer();
									boffset = raPacket.boffset;
									
									byte[] frameData = new byte[4];
									System.arraycopy(data, boffset, frameData, 0, frameData.length);
									
									waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(frameData);
									
					    		    MP3HeaderData headerData = new MP3HeaderData();
					                int sync = MP3BufferedDecoder.syncHeader((byte)0, frameData, headerData);
					            	if (sync != 0)
					            	{
					            		MP3BufferedDecoder.decodeHeader(sync, 0, headerData);
					                    
					            		int samplerate = MP3BufferedDecoder.frequency(headerData);
					            		int channels = 2;
					                    // Mode 3 is single channel; every other mode yields 2
					                    // channels.
					                    switch (headerData.h_mode)
					                    {
					                    case 0:
					                    	channels = 2;
					                    	break;

					                    case 1:
					                    	channels = 2;
					                    	break;
					                    	
					                    case 2:
					                    	channels = 2;
					                    	break;
					                    	
					                    case 3:
					                    	channels = 1;
					                    	break;
					                    	
					                    default:
					                    }
					                    
						    			mediaInfoAudio.setAudioSamplingRate(samplerate);
						    			mediaInfoAudio.setAudioChannels(channels);
						    			mediaInfoAudio.setAudioBitsPerSample(16); 
						    			mediaInfoAudio.setAudioPacketSize(channels*16/8);
					                    
					            	}
									
									mediaInfoAudio.setAudioFourCC(FileChunk.substring(516 / 102, ""));
									mediaInfoAudio.setAudioTag((headerData.h_layer < 3 ? FileChunk.substring(633 / 139, "") : Base64.endsWith("", 48 + 46)));
									
									// Setting found ends the scan after the first usable header.
									found = true;
								}

							}

							cursor.moveNextSample();
							if (found || cursor.isAtEnd())
								break;
						}
						
						// The scan moved the shared cursor, so it is reset before the video pass
						// and later fragment reads use it.
						rewind();					
					}
					
					// Stays null when the codec is neither branch or no usable config or header
					// was found.
					mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
				}
				else
				{
					indexEntry.setAudio(false);
				}

				
				//
				// Save Video info
				//
				
				QTAtomtrak trakAtomVideo = moovAtom.getVideoTrack(trackIndexVideo);
				// The video pass runs only when the file has a video track and the entry asks for
				// video; otherwise the entry is marked as having no video.
				if (trakAtomVideo != null && indexEntry.isVideo())
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideo = indexEntry.getMediaInfoVideo();
					
					QTAtomstbl stblAtomVideo = trakAtomVideo == null ? null : trakAtomVideo.getMdiaAtom().getMinfAtom().getStblAtom();
			    	
					List frags = new ArrayList();
					indexEntry.setVideoFrags(frags);
					
					// Remembers the last keyframe before the play start so it can become the first
					// fragment when no keyframe is close enough.
					long lastKeySampleNo = 0;
					long lastTimecodeSL = 0;
					long lastTimeMS = 0;
					int keyFrameCount = cursor.getVideoKeyFrameCount();
					if (keyFrameCount > 0)
					{
						boolean skipFrame = false;
						boolean saveStartTimecode = true;
						// Every fragment starts at a keyframe, in keyframe-table order; negative
						// sample numbers are skipped.
						for(int i=0; i<keyFrameCount; i++)
						{
							long keySampleNo = cursor.getVideoKeyFrameSample(i);
							if (keySampleNo >= 0)
							{
								long timecodeMS = cursor.videoSampleToTimecode(keySampleNo);
								long timeMS = cursor.videoTimecodeToTimeMillis(timecodeMS);
								long timecodeSL = cursor.videoTimecodeToTimeSL(timecodeMS);
								
								if (!skipFrame && playStart > 0)
								{
									// Keyframes before the play start are recorded as candidates
									// but not indexed.
									if (timeMS < playStart)
									{
										lastKeySampleNo = keySampleNo;
										lastTimecodeSL = timecodeSL;
										lastTimeMS = timeMS;
										continue;
									}
									
									// With a 10000 ms start and keyframes at 8000 and 12000, the
									// gap of 2000 exceeds the tolerance so a fragment at 8000 is
									// added before 12000; at 10300 only 10300 is used. If no
									// keyframe preceded, the saved values are still 0, so the
									// fragment starts at sample 0.
									if (Math.abs(timeMS - playStart) > playStartTolerance)
									{
										if (saveStartTimecode)
										{
											// The start time stored here in milliseconds is what
											// the audio pass reads to align its first fragment.
											indexEntry.getStreamerIndex().setIndexVideoStartTimecode(lastTimeMS);
											saveStartTimecode = false;
										}
										
										frags.add(new SmoothStreamerIndexVideoFrag(lastTimecodeSL, lastKeySampleNo));
									}
								}
								skipFrame = true;
								
							    // The video end test is strict (greater than), while the audio
							    // pass stops at greater or equal.
							    if (playDuration > 0 && timeMS > playStart + playDuration)
							    {
							    	if (frags.size() > 0)
							    	{
							    		SmoothStreamerIndexBaseFrag indexFrag = (SmoothStreamerIndexBaseFrag)frags.get(frags.size()-1);
							    		indexFrag.endTimecode = (playStart + playDuration) * 10 * 1000;
							    	}
							    	break;
							    }
					    	    
							    // Without an earlier keyframe being indexed, the first indexed
							    // keyframe's time becomes the stored video start.
							    if (saveStartTimecode)
							    {
							    	indexEntry.getStreamerIndex().setIndexVideoStartTimecode(timeMS);
							    	saveStartTimecode = false;
							    }
								
								frags.add(new SmoothStreamerIndexVideoFrag(timecodeSL, keySampleNo));
							}
						}
					}
					
					// Video bitrate and duration follow the same rules as audio: bytes times 8
					// over seconds, duration in timeSL units.
					long videoTimescale = trakAtomVideo.getMdiaAtom().getTimescale();
					long videoDuration = trakAtomVideo.getMdiaAtom().getDuration();
					
					double videoDurationSec = (double)videoDuration/(double)videoTimescale;

	    			double videoTrackBitrate = 0;
					long videoTrackSize = cursor.videoGetTotalTrackSize();

	    			if (videoDurationSec >= 0)
	    		    {
	    				videoTrackBitrate = videoTrackSize*8/videoDurationSec;
		   				mediaInfoVideo.setVideoBitrate((int)Math.round(videoTrackBitrate));
	    		    }
	    			
	    			long videoTrackDuration = cursor.videoTimecodeToTimeSL(videoDuration);
	    			mediaInfoVideo.setVideoTrackDuration(videoTrackDuration);
	    			
	    			mediaInfoVideo.setVideoFourCC(FileChunk.substring(83 + 124, ""));

	    			// Frame and display dimensions are only set when the sample table atom is
	    			// present.
	    			if (stblAtomVideo != null)
	    			{
	    				mediaInfoVideo.setVideoWidth(stblAtomVideo.getFrameWidth());
	    				mediaInfoVideo.setVideoHeight(stblAtomVideo.getFrameHeight());
		    			
	    				mediaInfoVideo.setDisplayWidth(stblAtomVideo.getDisplayWidth());
	    				mediaInfoVideo.setDisplayHeight(stblAtomVideo.getDisplayHeight());
	    			}
	    			
	    			// Codec private data is built from the config of sample description 0 by
	    			// splitting the stored AVC configuration into its parts.
	    			byte[] codecData = getVideoCodecConfig(0);
	    			if (codecData != null)
	    			{
		    			H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecData, 0, codecData.length);
		    			if (codecConfigParts != null)
		    			{
							byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(codecConfigParts);
				    		mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
		    			}
	    			}
				}
				else
				{
					indexEntry.setVideo(false);
				}
				
				if (httpStreamerSession != null)
				{
					// Records the inherited length and duration, the latter divided by 1000.0.
					HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(indexEntry.getStreamName(), length, duration/1000.0);
					httpStreamerSession.putFileInfo(indexEntry.getStreamName(), httpStreamerFileInfo);
				}
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.endsWith("", 22 - -64)+e.toString());
			}
		}
		
	}	
	/**
	 * Builds one audio fragment for the given index position, or returns null when the position is
	 * out of range, no audio samples were gathered, or building fails. Its duration is the next
	 * boundary's timecode minus this one's.
	 */
	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long fragmentIndex)
	{
		RTPPacketFragmentList fragment = null;
		
		long startTime = System.currentTimeMillis();
		
		long frameNo = -1;
		long timecodeMS = -1;
		long nextFrameNo = -1;
		long nextTimecodeMS = -1;
		SmoothStreamingPendingFragment fraggant = null;

		PlayReadySampleData playReadySampleData = null;

		synchronized(lock)
		{
			try
			{
				List indexFrags = indexEntry.getAudioFrags();
				// An index past the end leaves fraggant null, so the method returns null.
				if (indexFrags != null && fragmentIndex < indexFrags.size())
				{
					SmoothStreamerIndexBaseFrag indexFrag = (SmoothStreamerIndexBaseFrag)indexFrags.get((int)fragmentIndex);
					
					frameNo = indexFrag.sample;
					timecodeMS = indexFrag.timecode;
					
					// The fragment ends where the next one starts; the last fragment ends at its
					// explicit end timecode, or else at the audio track duration.
					if (fragmentIndex < indexFrags.size()-1)
					{
						SmoothStreamerIndexBaseFrag indexFragNext = (SmoothStreamerIndexBaseFrag)indexFrags.get((int)(fragmentIndex+1));
						nextFrameNo = indexFragNext.sample;
						nextTimecodeMS = indexFragNext.timecode;
					}
					else
					{
						SmoothStreamerIndexBaseFrag indexLastFrag = (SmoothStreamerIndexBaseFrag)indexFrags.get((int)(fragmentIndex));
						if (indexLastFrag.endTimecode > 0)
							nextTimecodeMS = indexLastFrag.endTimecode;
						else
							nextTimecodeMS = indexEntry.getMediaInfoAudio().getAudioTrackDuration();
					}
					
					// Seeks the audio track to the fragment's first sample; the video sample is
					// set below so the interleaved cursor starts at the same time.
					H264StreamPosition streamPosition = (H264StreamPosition)getStreamPosition();
					streamPosition.setAudioSample(frameNo);

					QTAtomtrak trackAtom = getTrackAudioAtom(trackIndexAudio);
										
					PlayReadyEncryptor playReadyEncryptor = null;
					PlayReadyKeyInfo playReadyKeyInfo = null;

					// When the track already carries encryption sample info, its stored data is
					// used and nothing is encrypted here; otherwise a configured key from the
					// streamer index triggers encryption of each frame.
					boolean isPlayReadySampleInfoPresent = trackAtom.isPlayReadySampleInfo();
					if (!isPlayReadySampleInfoPresent)
					{
						playReadyKeyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
						playReadyEncryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorAudio();
						
						if (playReadyEncryptor != null)
						{
							// Begins a new segment on the shared encryptor before any frame of
							// this fragment is encrypted.
							playReadyEncryptor.startSegment();
						}
					}
					
					// Sample data is collected in both encrypted cases so the fragment can carry
					// the track encryption box.
					if (isPlayReadySampleInfoPresent || playReadyKeyInfo != null)
					{
						playReadySampleData = new PlayReadySampleData();
					}
					
					// position the video track at the audio fragment's start time
					long timeVideoMS = cursor.audioSampleToTimecode(frameNo);
					timeVideoMS = cursor.audioTimecodeToTimeMillis(timeVideoMS);
					// Converts the audio start sample to milliseconds and then to a video
					// timecode, so both tracks begin at the same moment.
					long timecodeVideoMS = cursor.videoTimeMillisToTimecode(timeVideoMS);
					
					long videoSampleNo = cursor.videoTimecodeToSample(timecodeVideoMS);
					streamPosition.setVideoSample(videoSampleNo);
					
					setStreamPosition(streamPosition);
					
					while(true)
		    		{
		    			int type = cursor.getCurrentType();
		    			// Reaching the audio end is treated as a negative sample number and ends
		    			// the loop.
		    			long sampleNo = cursor.isAtAudioEnd() ? -1 : cursor.getSample();
		    			
		    			if (sampleNo < 0)
		    				break;
		    			else if (type==8 && nextFrameNo != -1 && sampleNo >= nextFrameNo)
		    				break;
		    			
		    			if (type==8)
		    			{
		    				long timecodeSL = cursor.audioSampleToTimecode(sampleNo);
		    				timecodeSL = cursor.audioTimecodeToTimeSL(timecodeSL);
		    				
		    				// Also stops past an explicit end timecode set by indexEntry for the
		    				// last fragment of a limited play window.
		    				if (indexFrag.endTimecode > 0 && timecodeSL > indexFrag.endTimecode)
		    					break;
		    				    				
				    		byte[] data = null;
				    		int size = 0;
				    		int boffset = 0;
		    				
		    				H264ReadAheadPacket raPacket = getReadAheadPacket(type, sampleNo);
    						if (raPacket != null) 
				    		{
					    		size = (int)raPacket.getSize();
				    		}

		    				// Samples with no read-ahead data or zero size are skipped without
		    				// being added.
		    				if (size > 0)
		    				{
		    					data = raPacket.getBuffer();
		    					boffset = raPacket.boffset;
		    					
			    				SmoothStreamingMediaPacket frame = new SmoothStreamingMediaPacket();
			    				frame.setType(8);
			    				frame.setTimecode(timecodeSL);
			    				frame.setFrameType(0);
			    				
								PlayReadyEncryptionResult playReadyEncryptionResult = null;

								if (playReadyKeyInfo != null)
								{
									// With a key, the encrypted output fragments replace the raw
									// bytes; without one, the frame references the read-ahead
									// buffer directly.
									playReadyEncryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, data, boffset, size);
									frame.setFragmentList(playReadyEncryptionResult.getFragments());
								}
								else
								{
									frame.getFragmentList().addPacketFragment(new RTPPacketFragment(data, boffset, size));
								}
			    				
			    				if (fraggant == null)
			    					fraggant = new SmoothStreamingPendingFragment();

				    			fraggant.frames.add(frame);
			    				fraggant.size += frame.getSize();
			    				
			    				// The first added frame's timecode becomes the fragment start
			    				// written into its headers.
			    				if (fraggant.startTime == -1)
			    					fraggant.startTime = timecodeSL;
			    				
								if (playReadySampleData != null)
								{
									if (playReadyEncryptionResult != null)
									{
										playReadySampleData.add(playReadyEncryptionResult);
									}
									else
									{
										// With stored sample info, the per-sample data is read
										// from the metadata stream for this track and sample.
										playReadySampleData.add(metaFileStream, trackAtom, sampleNo);
									}
								}

		    				}
		    			}

		    			// The cursor advances across both tracks; the loop also ends when the
		    			// whole file is exhausted.
		    			cursor.moveNextSample();
		    			if (cursor.isAtEnd())
		    				break;
		    		}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.endsWith("", 43 * 55)+fragmentIndex+FileChunk.substring(-21 - 20, "")+e.toString());
			}
		
		}
		
		// Serialisation runs outside the lock because it only uses the gathered frames, not the
		// cursor.
		try
		{
			
			if (playReadySampleData != null)
			{
				// Sample data is flushed before the fragment is written so its box can be sized
				// and written.
				playReadySampleData.flush();
			}

			if (fraggant != null)
			{
				fragment = createAudioFragment(indexEntry, fraggant, playReadySampleData, nextTimecodeMS, fragmentIndex);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.endsWith("", 80 - 16)+e.toString());
		}

		
		if (fragment != null)
		{
			fragment.setStartTime(timecodeMS);
			// Start and duration are in timeSL units, for example boundaries at 0 and 20,000,000
			// give a duration of 20,000,000, two seconds at 10,000 per millisecond.
			fragment.setDuration(nextTimecodeMS - timecodeMS);
		}
		
		return fragment;
	}

	/**
	 * Builds one video fragment between two keyframe boundaries. It works like getAudioFragment,
	 * but also sets keyframe flags and composition offsets and, for versions below 2, inserts
	 * codec config when splitting NAL units. Returns null when the position is out of range, no
	 * video samples were gathered, or building fails.
	 */
	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long fragmentIndex)
	{
		RTPPacketFragmentList fragment = null;
		
		long startTime = System.currentTimeMillis();
		
		long frameNo = -1;
		long timecodeMS = -1;
		long nextFrameNo = -1;
		long nextTimecodeMS = -1;
		SmoothStreamingPendingFragment fraggant = null;
		PlayReadySampleData playReadySampleData = null;

		synchronized(lock)
		{
			try
			{
				List indexFrags = indexEntry.getVideoFrags();
				if (indexFrags != null && fragmentIndex < indexFrags.size())
				{
					SmoothStreamerIndexBaseFrag indexFrag = (SmoothStreamerIndexBaseFrag)indexFrags.get((int)fragmentIndex);
					
					frameNo = indexFrag.sample;
					timecodeMS = indexFrag.timecode;
					
					if (fragmentIndex < indexFrags.size()-1)
					{
						SmoothStreamerIndexBaseFrag indexFragNext = (SmoothStreamerIndexBaseFrag)indexFrags.get((int)(fragmentIndex+1));
						nextFrameNo = indexFragNext.sample;
						nextTimecodeMS = indexFragNext.timecode;
					}
					else
					{
						SmoothStreamerIndexBaseFrag indexLastFrag = (SmoothStreamerIndexBaseFrag)indexFrags.get((int)(fragmentIndex));
						// The last fragment ends at its explicit end timecode, or else at the
						// video track duration.
						if (indexLastFrag.endTimecode > 0)
							nextTimecodeMS = indexLastFrag.endTimecode;
						else
							nextTimecodeMS = indexEntry.getMediaInfoVideo().getVideoTrackDuration();
					}
					
					H264StreamPosition streamPosition = (H264StreamPosition)getStreamPosition();
					streamPosition.setVideoSample(frameNo);

					QTAtomtrak trackAtom = getTrackVideoAtom(trackIndexVideo);

					PlayReadyEncryptor playReadyEncryptor = null;
					PlayReadyKeyInfo playReadyKeyInfo = null;

					// Encryption setup matches the audio path but uses the video encryptor from
					// the streamer index.
					boolean isPlayReadySampleInfoPresent = trackAtom.isPlayReadySampleInfo();
					if (!isPlayReadySampleInfoPresent)
					{
						playReadyKeyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
						playReadyEncryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorVideo();
						
						if (playReadyEncryptor != null)
						{
							playReadyEncryptor.startSegment();
						}
					}
					
					if (isPlayReadySampleInfoPresent || playReadyKeyInfo != null)
					{
						playReadySampleData = new PlayReadySampleData();
					}
					
					// position the audio track at the video fragment's start time
					long timeVideoMS = cursor.videoSampleToTimecode(frameNo);
					timeVideoMS = cursor.videoTimecodeToTimeMillis(timeVideoMS);
					// Aligns the audio track to the video fragment's start time so the interleaved
					// cursor begins at the keyframe's moment.
					long timecodeAudioMS = cursor.videoTimeMillisToTimecode(timeVideoMS);
					long audioSampleNo = cursor.audioTimecodeToSample(timecodeAudioMS);
					streamPosition.setAudioSample(audioSampleNo);
					
					setStreamPosition(streamPosition);
					
					// Tracks the sample description in use so the codec config is parsed again
					// only when it changes between samples.
					long lastSampleDesc = -1;
					H264CodecConfigParts codecConfigParts = null;
					while(true)
		    		{
		    			int type = cursor.getCurrentType();
		    			long sampleNo = cursor.isAtVideoEnd() ? -1 : cursor.getSample();
		    			
		    			if (sampleNo < 0)
		    				break;

		    			long currentSampleDesc = getSampleDesc(cursor, sampleNo, type);
		    			
		    			// Stops at the first video sample of the next fragment; audio samples in
		    			// between are passed over.
		    			if (type==9 && nextFrameNo != -1 && sampleNo >= nextFrameNo)
		    				break;
					    				
		    			if (type==9)
		    			{
		    				// The parsed config is only consumed by the NAL-splitting path used
		    				// below version 2.
		    				if (lastSampleDesc != currentSampleDesc)
		    				{
								byte[] codecData = getVideoCodecConfig(currentSampleDesc);
								if (codecData != null)
								{
									codecConfigParts = H264Utils.breakApartAVCC(codecData, 0, codecData.length);
								}
								else
								{
									codecConfigParts = null;
								}
		    					lastSampleDesc = currentSampleDesc;
		    				}
		    				
				    		byte[] data = null;
				    		int size = 0;
				    		int boffset = 0;
				    		
		    				long timeSL = cursor.videoSampleToTimecode(sampleNo);
		    				timeVideoMS = cursor.videoTimecodeToTimeMillis(timeSL);
		    				
		    				timeSL = cursor.videoTimecodeToTimeSL(timeSL);
		    				
				    		// Keyframe status and composition offset are read at the cursor's
				    		// current sample before it advances.
				    		boolean nalUnitType5 = cursor.isKeyFrame();
				    		long cttsTimecodeMS = cursor.getCTTSMillis();
				    		
		    				if (indexFrag.endTimecode > 0 && timeSL > indexFrag.endTimecode)
		    					break;
		    				
		    				// Frame type 1 marks a keyframe and 2 any other frame; it is passed to
		    				// the NAL splitter and stored on the packet.
		    				int frameType;
		    				if (nalUnitType5)
		    					frameType = 0x01; // keyframe
		    				else					
		    					frameType = 0x02; // P/B frame
			    																
    						H264ReadAheadPacket raPacket = getReadAheadPacket(type, sampleNo);
		    				if (raPacket != null) 
				    		{
					    		size = (int)raPacket.getSize();
							}
		    				
		    				if (size > 0)
		    				{
		    					data = raPacket.getBuffer();
		    					boffset = raPacket.boffset;
		    					
			    				RTPPacketFragmentList fragmentList = null;
								PlayReadyEncryptionResult playReadyEncryptionResult = null;
			    				
			    				// From version 2 the sample is copied as one payload, encrypted
			    				// when a key is set; below 2 it is split into delimited NAL units
			    				// with the codec config.
			    				if (smoothStreamingMediaMajorVersion >= 2)
			    				{
			    					if (playReadyKeyInfo != null)
			    					{
			    						playReadyEncryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, data, boffset, size, 5);
			    						fragmentList = playReadyEncryptionResult.getFragments();
			    					}
			    					else
			    					{
			    						fragmentList = new RTPPacketFragmentList();
			    						fragmentList.addPacketFragment(new RTPPacketFragment(data, boffset, size));
			    					}
			    				}
			    				else
			    				{
			    					fragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, boffset, size, frameType, codecConfigParts);
			    				}
			    				
								if (playReadySampleData != null)
								{
									if (playReadyEncryptionResult != null)
									{
										playReadySampleData.add(playReadyEncryptionResult);
									}
									else
									{
										playReadySampleData.add(metaFileStream, trackAtom, sampleNo);
									}
								}
			    				
			    				SmoothStreamingMediaPacket frame = new SmoothStreamingMediaPacket();
			    				frame.setType(9);
			    				frame.getFragmentList().addPacketFragments(fragmentList);
	
			    				frame.setTimecode(timeSL);
			    				// The composition offset is converted from milliseconds to timeSL
			    				// units at 10,000 per millisecond.
			    				frame.setCTTS((int)cttsTimecodeMS*10000);
			    				frame.setFrameType(frameType);
	
			    				if (fraggant == null)
			    					fraggant = new SmoothStreamingPendingFragment();
	
				    			fraggant.frames.add(frame);
			    				// Unlike the audio path, this adds the number of payload fragments
			    				// rather than a byte size.
			    				fraggant.size += fragmentList.size();
			    				
			    				if (fraggant.startTime == -1)
			    					fraggant.startTime = timeSL;
		    				}
		    			}

		    			// The cursor advances across both tracks; the loop also ends when the
		    			// whole file is exhausted.
		    			cursor.moveNextSample();
		    			if (cursor.isAtEnd())
		    				break;
		    		}					
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.endsWith("", 107 - 70)+fragmentIndex+FileChunk.substring(108 + 29, "")+e.toString());
			}
		
		}
		
		try
		{
			
			if (playReadySampleData != null)
			{
				playReadySampleData.flush();
			}

			if (fraggant != null)
			{
				fragment = createVideoFragment(indexEntry, fraggant, playReadySampleData, nextTimecodeMS, fragmentIndex);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.endsWith("", -55 - 19)+e.toString());
		}
		
		// Start and duration are in timeSL units, computed like the audio fragment's.
		if (fragment != null)
		{
			fragment.setStartTime(timecodeMS);
			fragment.setDuration(nextTimecodeMS - timecodeMS);
		}

		return fragment;
	}		    	
	
	/**
	 * Serialises gathered video frames into one buffer: a moof box holding mfhd and traf, then an
	 * mdat box holding the sample payloads in frame order. The buffer is sized up front, so each
	 * write must match getFragmentSize. Returns a one-element fragment list, or null after logging
	 * an exception.
	 */
	public RTPPacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry chunk, SmoothStreamingPendingFragment fraggant, PlayReadySampleData playReadySampleData, long nextTimecodeMS, long fragmentIndex) 
	{
		RTPPacketFragmentList fragmentList = null;
		
		try 
		{
			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
			SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
			
			media.packets = fraggant.frames;
			// The next boundary's timecode is passed so the writer can derive the last frame's
			// duration.
			media.lastTimecode = nextTimecodeMS;
			media.writeUUID = false;
			media.timescale = 1;
			
			// Fragment sequence numbers are the entry's index plus one, so they start at 1.
			media.sequenceNumber = chunk.getIndex()+1;

			media.playReadySampleData = playReadySampleData;
			media.startTimecode = fraggant.startTime;
			media.duration = fraggant.duration;
			
			int fragmentBufferPos = 0;
	    	// Sizes the whole buffer from the same media description before writing; every write
	    	// below returns the next offset into it.
	    	int fragmentSize = SmoothStreamingFragmentWriter.getFragmentSize(media);
	    	
			byte[] fragmentBuffer = new byte[fragmentSize];
			
			// Box order is fixed: moof start, mfhd, traf start, tfhd, trun, sdtp, optional boxes,
			// traf end, moof end, then the mdat payload.
			fragmentBufferPos = SmoothStreamingFragmentWriter.writeStartMOOF(fragmentBuffer, fragmentBufferPos, context);
			fragmentBufferPos = SmoothStreamingFragmentWriter.writeAtomMFHD(fragmentBuffer, fragmentBufferPos, context, media);
			fragmentBufferPos = SmoothStreamingFragmentWriter.writeStartTRAF(fragmentBuffer, fragmentBufferPos, context);
			fragmentBufferPos = SmoothStreamingFragmentWriter.writeAtomTFHD(fragmentBuffer, fragmentBufferPos, context, media);
			fragmentBufferPos = SmoothStreamingFragmentWriter.writeAtomTRUN(fragmentBuffer, fragmentBufferPos, context, media);
			fragmentBufferPos = SmoothStreamingFragmentWriter.writeAtomSDTP(fragmentBuffer, fragmentBufferPos, context, media);

			// writeUUID is set false above, so this box is not written here.
			if (media.writeUUID)
			{
				fragmentBufferPos = SmoothStreamingFragmentWriter.writeAtomUUID(fragmentBuffer, fragmentBufferPos, context, media);
			}
			
			// The track encryption box is written only when sample data was collected, so the
			// sizing above must see the same sample data.
			if (media.playReadySampleData != null)
			{
				fragmentBufferPos = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(fragmentBuffer, fragmentBufferPos, context, media);
			}

			fragmentBufferPos = SmoothStreamingFragmentWriter.writeStopTRAF(fragmentBuffer, fragmentBufferPos, context);
			fragmentBufferPos = SmoothStreamingFragmentWriter.writeStopMOOF(fragmentBuffer, fragmentBufferPos, context);
			
			// The mdat body is the frames' fragment bytes copied back to back; a size mismatch
			// with getFragmentSize would throw inside arraycopy.
			fragmentBufferPos = SmoothStreamingFragmentWriter.writeStartMDAT(fragmentBuffer, fragmentBufferPos, context);
        	int packCount = media.packets.size();
        	for(int i=0; i<packCount; i++)
        	{
        		SmoothStreamingMediaPacket packet = media.packets.get(i);
        		Iterator<RTPPacketFragment> fragments = packet.getFragmentList().getFragments().iterator();
        		while(fragments.hasNext())
        		{
        			RTPPacketFragment fragment = fragments.next();
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), fragmentBuffer, fragmentBufferPos, fragment.getLen());
		            fragmentBufferPos += fragment.getLen();
        		}
        		
        	}
        	fragmentBufferPos = SmoothStreamingFragmentWriter.writeStopMDAT(fragmentBuffer, fragmentBufferPos, context);
            
        	// The finished buffer is handed back as a single fragment spanning its full length.
        	fragmentList = new RTPPacketFragmentList();
    		fragmentList.addPacketFragment(new RTPPacketFragment(fragmentBuffer, 0, fragmentBuffer.length));
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.endsWith("", -19 - -28) + e.toString());
		}
		
		return fragmentList;
	}
	/**
	 * Serialises gathered audio frames with the same box layout, sizing and return rules as
	 * createVideoFragment.
	 */
	public RTPPacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry chunk, SmoothStreamingPendingFragment fraggant, PlayReadySampleData playReadySampleData, long nextTimecodeMS, long fragmentIndex) 
	{
		RTPPacketFragmentList fragmentList = null;
		
		try 
		{
			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
			SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
			
			// Settings match the video path: timescale 1, sequence number index plus one, and no
			// extra UUID box.
			media.packets = fraggant.frames;
			media.lastTimecode = nextTimecodeMS;
			media.writeUUID = false;
			media.timescale = 1;

			media.sequenceNumber = chunk.getIndex()+1;
			media.playReadySampleData = playReadySampleData;
			media.startTimecode = fraggant.startTime;
			media.duration = fraggant.duration;
			
			int fragmentBufferPos = 0;
	    	int fragmentSize = SmoothStreamingFragmentWriter.getFragmentSize(media);
	    	
			byte[] fragmentBuffer = new byte[fragmentSize];
			
			fragmentBufferPos = SmoothStreamingFragmentWriter.writeStartMOOF(fragmentBuffer, fragmentBufferPos, context);
			fragmentBufferPos = SmoothStreamingFragmentWriter.writeAtomMFHD(fragmentBuffer, fragmentBufferPos, context, media);
			fragmentBufferPos = SmoothStreamingFragmentWriter.writeStartTRAF(fragmentBuffer, fragmentBufferPos, context);
			fragmentBufferPos = SmoothStreamingFragmentWriter.writeAtomTFHD(fragmentBuffer, fragmentBufferPos, context, media);
			fragmentBufferPos = SmoothStreamingFragmentWriter.writeAtomTRUN(fragmentBuffer, fragmentBufferPos, context, media);
			fragmentBufferPos = SmoothStreamingFragmentWriter.writeAtomSDTP(fragmentBuffer, fragmentBufferPos, context, media);
			
			if (media.writeUUID)
			{
				fragmentBufferPos = SmoothStreamingFragmentWriter.writeAtomUUID(fragmentBuffer, fragmentBufferPos, context, media);
			}

			if (media.playReadySampleData != null)
			{
				fragmentBufferPos = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(fragmentBuffer, fragmentBufferPos, context, media);
			}

			fragmentBufferPos = SmoothStreamingFragmentWriter.writeStopTRAF(fragmentBuffer, fragmentBufferPos, context);
			fragmentBufferPos = SmoothStreamingFragmentWriter.writeStopMOOF(fragmentBuffer, fragmentBufferPos, context);
			
			fragmentBufferPos = SmoothStreamingFragmentWriter.writeStartMDAT(fragmentBuffer, fragmentBufferPos, context);
        	int packCount = media.packets.size();
        	for(int i=0; i<packCount; i++)
        	{
        		SmoothStreamingMediaPacket packet = media.packets.get(i);
        		Iterator<RTPPacketFragment> fragments = packet.getFragmentList().getFragments().iterator();
        		while(fragments.hasNext())
        		{
        			RTPPacketFragment fragment = fragments.next();
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), fragmentBuffer, fragmentBufferPos, fragment.getLen());
		            fragmentBufferPos += fragment.getLen();
        		}
        		
        	}
        	fragmentBufferPos = SmoothStreamingFragmentWriter.writeStopMDAT(fragmentBuffer, fragmentBufferPos, context);
            
        	fragmentList = new RTPPacketFragmentList();
    		fragmentList.addPacketFragment(new RTPPacketFragment(fragmentBuffer, 0, fragmentBuffer.length));
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.substring(19 * 39, "") + e.toString());
		}
		
		return fragmentList;
	}
		
    
	public int getSmoothStreamingMediaMajorVersion() 
	{
		return smoothStreamingMediaMajorVersion;
	}
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion) 
	{
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}
	public int getSmoothStreamingMediaMinorVersion() 
	{
		return smoothStreamingMediaMinorVersion;
	}
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion) 
	{
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}
	public boolean isSmoothVideo() 
	{
		return isSmoothVideo;
	}
	/**
	 * Must be set before open, because open copies it into the base class's video track flag.
	 */
	public void setSmoothVideo(boolean isSmoothVideo) 
	{
		this.isSmoothVideo = isSmoothVideo;
	}
	public boolean isSmoothAudio() 
	{
		return isSmoothAudio;
	}
	/**
	 * Must be set before open, because open copies it into the base class's audio track flag.
	 */
	public void setSmoothAudio(boolean isSmoothAudio) 
	{
		this.isSmoothAudio = isSmoothAudio;
	}
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	/**
	 * A null session skips publishing file info in indexEntry.
	 */
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
}
