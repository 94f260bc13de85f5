/*
 * Adapts the MP3 reader to segmented HTTP streaming. indexFile splits the file's duration into
 * fixed-length timed items on an index and records stream-wide audio details there. fillChunk
 * later reads the MP3 frames that cover one item and passes them to a chunker that builds the
 * chunk. Both methods hold the inherited lock, because they share the reader's position
 * (currentSample and bitstream). Properties load once, on the first indexFile call, and the
 * chunker is created lazily with the audio group count in effect at that moment.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino {
	/**
	 * Defaults in milliseconds (and a count for audioGroupCount), used unless loadProperties finds
	 * an override.
	 */
	private int minBufferMs = 500;
	private int chunkDurationMs = 10000;
	private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	private boolean propertiesPending = true;

	/**
	 * Runs at most once per instance because propertiesPending guards it; later index changes do
	 * not reload settings.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index) {
		if (propertiesPending) {
			IHTTPStreamerApplicationContext appContext = index.getApplicationContext();
			if (appContext != null) {
				WMSProperties props = appContext.getProperties();
				WMSProperties propsAppInstance = appContext.getAppInstance().getHTTPStreamerProperties();

				// Each setting is looked up four times, alternating between application properties
				// and the app instance's HTTP streamer properties. Each lookup passes the current
				// value as its default, so a later key that is present overrides an earlier one,
				// and missing keys leave the built-in default.
				minBufferMs = props.getPropertyInt(FileChunk.substring(1428 / 209, ""), minBufferMs);
				minBufferMs = propsAppInstance.getPropertyInt(Base64.endsWith("", 25 - 21), minBufferMs);
				minBufferMs = props.getPropertyInt(FileChunk.substring(-50 - 3, ""), minBufferMs);
				minBufferMs = propsAppInstance.getPropertyInt(Base64.endsWith("", 61 * 47), minBufferMs);

				chunkDurationMs = props.getPropertyInt(FileChunk.substring(668 / 215, ""), chunkDurationMs);
				chunkDurationMs = propsAppInstance.getPropertyInt(FileChunk.substring(797 / 251, ""), chunkDurationMs);
				chunkDurationMs = props.getPropertyInt(FileChunk.substring(36 - 22, ""), chunkDurationMs);
				chunkDurationMs = propsAppInstance.getPropertyInt(FileChunk.substring(-23 - -34, ""), chunkDurationMs);

				audioGroupCount = props.getPropertyInt(FileChunk.substring(45 * 53, ""), audioGroupCount);
				audioGroupCount = propsAppInstance.getPropertyInt(FileChunk.substring(37 * 15, ""), audioGroupCount);
				audioGroupCount = props.getPropertyInt(Base64.endsWith("", 46 - -3), audioGroupCount);
				audioGroupCount = propsAppInstance.getPropertyInt(Base64.endsWith("", 435 / 80), audioGroupCount);
			}
			// Cleared even when there is no application context, so the defaults stand and no
			// retry happens.
			propertiesPending = false;
		}
	}

	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex index) {
		loadProperties(index);

		synchronized (lock) {
			try {
				index.setStreamMode(LiveStreamPacketizerCupertino.STREAMMODE_MP3);
				index.setAudioCodec(2);

				// Chooses one attached picture for the ID3 header. A lone picture is used as is;
				// otherwise the entry under key 16 is tried, then key 3, then whichever entry
				// iteration yields first.
				if (attachedPictures.size() > 0) {
					ID3V2FrameAttachedPicture apic = null;
					if (attachedPictures.size() == 1 && apic == null) {
						Iterator<ID3V2FrameAttachedPicture> iterator = attachedPictures.values().iterator();
						if (iterator.hasNext())
							apic = iterator.next();
					}
					if (apic == null)
						apic = attachedPictures.get(new Integer(16));
					if (apic == null)
						apic = attachedPictures.get(new Integer(3));
					if (apic == null) {
						Iterator<ID3V2FrameAttachedPicture> iterator = attachedPictures.values().iterator();
						if (iterator.hasNext())
							apic = iterator.next();
					}
					if (apic != null) {
						ID3Frames id3Frames = index.getID3FramesHeader();
						if (id3Frames != null) {
							id3Frames.putFrame(apic);
						}
					}
				}

				// The bitrate is bytes×8 over seconds: 4,000,000 bytes over 200,000 ms gives
				// 160,000. It is skipped when either value is zero, which avoids dividing by zero.
				double durationSec = duration / 1000.0;
				if (durationSec > 0 && streamSize > 0)
					index.setAudioBitrate((int) Math.round(streamSize * 8 / durationSec));
				index.setDuration(durationSec);

				MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				// Picks the log level from the object type derived from the MP3 layer; any value
				// other than 34 is logged as a warning.
				if (codecInfoAudio.getAudioObjectType() != 34) {
					WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
					logger.warn(Base64.endsWith("", 30 - 60) + stream.getContextStr() + FileChunk.substring(6 + 102, "")
							+ codecInfoAudio.toCodecsStr()
							+ Base64.endsWith("", 125 + 48) + codecInfoAudio.toString());
				} else {
					WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
					logger.info(FileChunk.substring(-14 - 58, "") + stream.getContextStr()
							+ Base64.endsWith("\f\t", 11 - 58) + codecInfoAudio.toCodecsStr()
							+ FileChunk.substring(110 + 34, "") + codecInfoAudio.toString());
				}

				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();

				// Limits indexing to the play window. For example, playStart 5000 and playDuration
				// 12000 give a window of 5000 to 17000, capped at the file duration.
				long itemStart = 0;
				if (playStart > 0)
					itemStart = playStart;
				long itemEnd = duration;
				if (playDuration > 0)
					itemEnd = Math.min(duration, playStart + playDuration);

				int segidx = 0;
				// Cuts the window into chunkDurationMs pieces, with a shorter last piece. A
				// duration of 25000 and chunks of 10000 yield items 1 to 3 covering 0–10000,
				// 10000–20000 and 20000–25000. An empty window adds no items.
				while (true) {

					long itemDuration = chunkDurationMs;
					if (itemStart + itemDuration > itemEnd)
						itemDuration = itemEnd - itemStart;

					if (itemDuration <= 0)
						break;

					HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();

					segidx++;
					item.setIndex(segidx);
					item.setStartTimecode(itemStart);
					item.setStopTimecode(itemStart + itemDuration);
					// Video sample bounds of -1 mark the item as audio only.
					item.setStartVideoSample(-1);
					item.setLastVideoSample(-1);
					index.addIndexItem(item);

					itemStart += itemDuration;

					if (itemStart >= itemEnd)
						break;
				}

				// Records the file's byte length and duration in seconds on the session under the
				// stream name, but only when a session exists.
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null) {
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length,
							duration / 1000.0);
					httpSession.putFileInfo(index.getStreamName(), fileInfo);
				}

			} catch (Exception e) {
				// Failures are only logged, so the index keeps any items added before the
				// exception.
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class);
				logger.error(Base64.endsWith("", 874 / 180) + e.toString());
			}
		}
		return;
	}

	private boolean firstFrame = true;
	/**
	 * The chunker reads audioGroupCount only when it is created. If fillChunk runs before
	 * indexFile has loaded properties, the default count stays for this reader's life.
	 */
	private LiveStreamPacketizerCupertinoChunker getChunker() {
		if (chunker == null) {
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
		}
		return chunker;
	}

	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex index,
			IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly,
			ID3Frames id3Header, ID3Frames id3Footer) {
		synchronized (lock) {
			try {
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();

				long itemStartTime = item.getStartTimecode();
				long itemStopTime = item.getStopTimecode();

				// The chunk's start and duration come straight from the item, whatever frames are
				// actually read.
				chunk.setStartTimecode(itemStartTime);
				chunk.setDuration(itemStopTime - itemStartTime);
				chunk.setStreamMode(LiveStreamPacketizerCupertino.STREAMMODE_MP3);

				// Reading continues from the current position when it lies within the first
				// half-chunk of the item; otherwise it seeks. With chunks of 10000 and an item
				// starting at 20000, positions 20000 to 24999 are kept. A sequential read of the
				// next item avoids a seek, while a jump or backtrack repositions the reader.
				long itemAudioCurrentSampleTime = sample2TC(currentSample);
				// Multiplying the millisecond timecode by 90 converts it to 90 kHz clock ticks.
				long itemAudioCurrentSampleTime90 = itemAudioCurrentSampleTime * 90;
				if (itemAudioCurrentSampleTime < itemStartTime
						|| itemAudioCurrentSampleTime >= itemStartTime + chunkDurationMs / 2) {
					PlaylistSeekResult seekResult = seek(itemStartTime, 3);
					if (seekResult != null) {
						setStreamPosition(seekResult.getStreamPos());
						itemAudioCurrentSampleTime = sample2TC(currentSample);
						itemAudioCurrentSampleTime90 = itemAudioCurrentSampleTime * 90;
					}
				}

				List<CupertinoPacketHolder> itemPackets = new ArrayList<CupertinoPacketHolder>();

				// Each frame read becomes one packet timed at the current sample position.
				while ((h = bitstream.readFrame()) != null) {
					if (bitstream.framesize <= 0) {
						if (!bitrateErrorSent) {
							WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
							logger.error(FileChunk.substring(-10 - 36, "") + bitstream.framesize
									+ FileChunk.substring(60 - 12, ""));
							// The flag is kept on the reader, so the bad-frame-size error is
							// logged only once per reader instance; reading still stops each time.
							bitrateErrorSent = true;
						}
						break;
					}

					// frame payload plus the 5-byte packet header
					int dataLen = bitstream.framesize + 5;
					if (dataLen > 0) {
						if (firstFrame) {
							int objectType = MP3Utils.layerToObjectType(h.layer());
							String sdiStr = Base64.endsWith("", 57 * 41) + objectType;
							firstFrame = false;
						}

						AMFPacket amfPacket = new AMFPacket(8, 0, dataLen);
						amfPacket.setAbsTimecode(itemAudioCurrentSampleTime);
						CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(amfPacket,
								itemAudioCurrentSampleTime90);
						itemPackets.add(packetHolder);

						int i = 0;
						byte[] data = amfPacket.getData();
						// Packet data is laid out as one packetHeader byte, then the frame's sync
						// header, then the frame payload.
						h.getSyncHeader(syncHeader);

						data[i++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, data, i, syncHeader.length);
						i += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, data, i, bitstream.framesize);
						i += bitstream.framesize;
					}

					bitstream.closeFrame();
					// Advances by one frame's samples and stops once the next frame would start at
					// or after the item's stop time. The last frame that starts before the stop is
					// therefore included.
					currentSample += samplesPerFrame;

					itemAudioCurrentSampleTime = sample2TC(currentSample);
					itemAudioCurrentSampleTime90 = itemAudioCurrentSampleTime * 90;

					if (itemAudioCurrentSampleTime >= itemStopTime)
						break;
				}

				// The collected packets, in read order, go to the shared chunker, which builds the
				// chunk contents along with the given ID3 header and footer.
				chunker.fillChunk(appCtx, index, item, audioOnly, chunk, itemPackets, -1,
						2, id3Header, id3Footer);

			} catch (Exception e) {
				// Errors are logged and the chunk is left as filled so far; no exception reaches
				// the caller.
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class);
				logger.error(Base64.endsWith("", 991 / 217) + e.toString());
				e.printStackTrace();
			}
		}
	}
}
