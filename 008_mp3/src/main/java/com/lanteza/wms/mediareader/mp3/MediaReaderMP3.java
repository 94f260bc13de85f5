/*
 * Streams an MP3 file as audio packets for a media stream. `init` builds a random-access reader
 * and a read-ahead wrapper around it. `open` attaches a decoder `Bitstream` to the wrapper and
 * calls `readMetadata`, which records rates, stream bounds and an estimated duration, picks the
 * codec byte and builds metadata buffers from ID3 tags. `seek` turns a time into a frame-aligned
 * byte offset, which `setStreamPosition` applies before playback. Both `writePackets` overloads
 * then pull frames from the shared bitstream, advancing `currentSample` and the cursor's audio
 * timecode: one writes chunked headers and frame bytes straight to an output stream, the other
 * collects `AMFPacket` objects. Most state changes happen while holding `lock`, which becomes the
 * stream once `init` has run.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader {
	/**
	 * Number of bytes read at the estimated offset in `seek` to find the next frame. It shrinks
	 * when the window would run past the end of the file.
	 */
	public static final int SYNCBLOCKSIZE = 10240; // size of the window scanned for a frame when seeking

	/**
	 * Main reader for the media file. It is created in `init` and opened in `open`, and
	 * `getStreamPosition` reports its file pointer.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Read-ahead wrapper that the `Bitstream` decodes from; `setStreamPosition` seeks it directly.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	/**
	 * Null until `open` succeeds and again after `close`; every write path treats null as end of
	 * stream.
	 */
	protected Bitstream bitstream = null;
	/**
	 * Makes `open` and `readMetadata` log only the first error, until the next `open` clears the
	 * flag.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for reader state; `init` replaces it with the stream so the stream and this reader
	 * share one lock.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = FileChunk.substring(25 * 17, "");
	protected String mediaReaderExt = FileChunk.substring(40 + 7, "");
	/**
	 * Filled from each frame's header by `getSyncHeader` and sent right after the codec byte.
	 */
	protected byte[] syncHeader;
	/**
	 * Single codec byte placed before every audio payload. The constructor's value is replaced in
	 * `readMetadata` once channels and frequency are known.
	 */
	protected byte[] packetHeader;
	/**
	 * Scratch space for one chunk header, 12 bytes at most: one basic byte, three timestamp bytes,
	 * three length bytes, one type byte and four stream-id bytes, laid out in that order so any
	 * prefix is a valid shorter header.
	 */
	protected byte[] workBuffer;
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;

	// file specs
	protected int frequency = 0;
	/**
	 * Bitrate of the first frame, passed to `MP3Utils.decodeFirstChunkMP3` as a hint when `seek`
	 * resyncs.
	 */
	protected int bitrate = 0;
	/**
	 * Each written frame advances `currentSample` by this many samples.
	 */
	protected int samplesPerFrame = 0;
	/**
	 * File length minus the leading header and trailing tail, so it covers only the frames; `seek`
	 * interpolates across it.
	 */
	protected long streamSize = 0; // size of stream within file
	/**
	 * Byte where the first frame starts; a seek to time zero and the fallback seek both land here.
	 */
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	/**
	 * Estimated frame count: a constant-bitrate estimate from the header, optionally replaced by
	 * the averaged estimate.
	 */
	protected long maxFrames = 0;
	/**
	 * Milliseconds. Set to -1 while unknown, in which case `getDuration` probes the file itself; a
	 * value of 0 or less makes both `writePackets` overloads report end at once.
	 */
	protected long duration = -1; // computed
	protected long length = 0; // total size of file
	/**
	 * Values other than 1 or 2 occur only when no header was read; `readMetadata` then adds
	 * `channels - 1` to the codec byte.
	 */
	protected int channels = 0; // mono = 1, stereo = 2, joint stereo = 2
	protected int layers = 3;
	/**
	 * List of `ByteBuffer`s, each holding one serialized AMF list; null when there are no tags and
	 * no positive duration.
	 */
	protected List metaData = null;
	/**
	 * When true, both `writePackets` overloads end the stream without sending audio, so only
	 * metadata is delivered.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.endsWith("", 31 + 24);

	/**
	 * Sample index of the next frame to send; `sample2TC` turns it into milliseconds for
	 * timecodes.
	 */
	protected long currentSample = 0;

	/**
	 * Makes the zero-size frame error log once per reader, not once per call.
	 */
	protected boolean bitrateErrorSent = false;
	/**
	 * With the defaults, read-ahead fetches 16384 bytes and refills once 8192 remain, unless
	 * properties override either value.
	 */
	protected int readAheadSize = 16384;
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = Base64.endsWith("", 1 + 107);
	protected IApplicationInstance appInstance = null;

	// calculate a more accurate playlist duration/seeking by scanning number of bytes/duration for n frames
	protected boolean calculateMoreAccurateFrameSize = false;
	/**
	 * Number of frame gaps averaged when the more accurate frame-size estimate is on.
	 */
	protected int calculateMoreAccurateFrameWindow = 100;

	// if isVBR is true then the more accurate frame size calculation is skipped
	protected boolean isVBR = false;

	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header h = null;
	
	/**
	 * Keyed by picture type, so a later ID3v2 picture of the same type replaces an earlier one.
	 */
	protected Map<Integer,ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer,ID3V2FrameAttachedPicture>();

	/**
	 * Allocates the fixed buffers once per reader; they are reused for every frame, so
	 * `writePackets` must not run on two threads at once for the same reader.
	 */
	public MediaReaderMP3() {
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];

		// pre-calc our packet header
		packetHeader[0] = 47;
	}

	/**
	 * Each property falls back to the field's current value, except `justID3Tags`, which falls
	 * back to false. The trigger is reset to half the new read-ahead size before its own override
	 * is read, so a configured size of 32768 with no trigger gives 16384. Call this before `init`,
	 * because `init` passes both values to the wrapper.
	 */
	public void setProperties(WMSProperties props) {
		justID3Tags = props.getPropertyBoolean(FileChunk.substring(890 / 223, ""), false);
		readID3Tags = props.getPropertyBoolean(Base64.endsWith("", 37 * 59), readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(FileChunk.substring(143 / 45, ""), readAttachedPictures);
		readAheadSize = props.getPropertyInt(FileChunk.substring(41 * 57, ""), readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(Base64.endsWith("", 51 - 45), readAheadTrigger);
		randomAccessReaderClass = props.getPropertyStr(FileChunk.substring(1104 / 223, ""), randomAccessReaderClass);
		calculateMoreAccurateFrameSize = props.getPropertyBoolean(FileChunk.substring(114 + 85, ""), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt(Base64.endsWith("",-24-63), calculateMoreAccurateFrameWindow);

		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled()) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith("",378/109) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.substring(73 + 42, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.substring(98 + 100, "") + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.substring(38 + 100, "") + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.substring(444 / 64, "") + readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.substring(54 - -13, "") + randomAccessReaderClass);
		}
	}

	/**
	 * Must be called before `init`, which reads the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem mrItem) {
		this.mediaReaderItem = mrItem;
	}

	/**
	 * The order of steps matters: the file stream must exist before the wrapper that reads from
	 * it, and other modules are told only after both exist. The file is not opened here; that
	 * happens in `open`.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName) {
		this.appInstance = appInstance;
		this.stream = stream;

		// set up sync locks
		lock = stream != null ? stream : lock;

		// The lower-cased type is also used as the extension string.
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;

		this.basePath = basePath;
		this.mediaName = mediaName;

		// Throws if `setMediaReaderItem` was not called first.
		mediaExtension = mediaReaderItem.getFileExtension();

		// allocate a new fileStream
		fileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, stream);

		// create a our fileReader with our fileStream
		fileReader = new ScheduledRandomAccessReaderWrapper(stream, fileStream, readAheadSize, readAheadTrigger);

		// to let other modules know that we have been created
		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Never throws. Any failure, including the exception `readMetadata` raises for a zero
	 * duration, is caught and logged once. Because duration then stays at 0 or less, later
	 * `writePackets` calls report end right away.
	 */
	public void open(String path, String type) {
		synchronized (lock) {
			// Reopening through `close` first resets the file-spec fields and notifies close
			// before the new open.
			if (fileStream.isOpen()) { // if open, then close and reopen
				close();
			}

			try {
				fileStream.open();
				fileReader.open();

				// attach to our bitstream
				bitstream = new Bitstream(fileReader);
				// A fresh open gets its own first-error log.
				errorReported = false;

				// Modules are notified of the open before metadata is parsed, and of the
				// extraction after, so the second listener can read `getMetadata` and
				// `getDuration`.
				appInstance.notifyMediaReaderOpen(this, stream);
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			} catch (Exception e) {
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 11 - 41) + e.toString());
				errorReported = true;
			}
		}
	}

	/**
	 * Closes the bitstream, then the wrapper, then the file stream. Each step is logged on its
	 * own, so a failure in one does not skip the rest. The file-spec fields go back to their
	 * declared defaults, and duration returns to -1 so `getDuration` would probe the file again.
	 */
	public void close() {
		try {
			synchronized (lock) {
				if (bitstream != null)
					bitstream.close();
				bitstream = null;

				try {
					if (fileReader != null) {
						WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(-62 - -24, ""));
						fileReader.close();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", -44-50) + e.toString());
				}

				try {
					if (fileStream != null) {
						WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(-20 - -18, ""));
						fileStream.close();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(-42 - -64, "") + e.toString());
				}

				// reset our instance data
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1; // computed
				length = 0;
				bitrate = 0;
			}
			// Sent outside the lock, after the state reset.
			appInstance.notifyMediaReaderClose(this, stream);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 1211 / 243) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * False before `init` has created the file stream.
	 */
	public boolean isOpen() {
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Reads the first frame header for rate, size and layout, then estimates duration under a
	 * constant-bitrate assumption. Example: 1000 frames of 1152 samples at 44100 Hz give 1000 ×
	 * 1152 × 1000 / 44100 = 26122.4, rounded to 26122 ms. A missing header leaves duration at -1.
	 * Either way the method ends by throwing when duration is not positive.
	 */
	protected void readMetadata() throws Exception {
		try {
			length = fileStream.length();
			// This local variable hides the field of the same name; the field is not touched here.
			Header h = bitstream.readFrame();

			if (h != null) {
				// save the data about the file
				frequency = h.frequency();
				bitrate = h.bitrate();
				samplesPerFrame = h.samples_per_frame();
				headerOffset = bitstream.header_pos(); // where header
														// ends, music begins
				tailOffset = bitstream.tail_size(); // how big the tail
													// located at the end of
													// the file is
				streamSize = length - headerOffset - tailOffset;
				isVBR = h.vbr();

				// legacy math that calculates seeking and duration based on CBR assumption
				maxFrames = h.max_number_of_frames((int) streamSize);

				if (frequency > 0)
					duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / (frequency));
				else
					duration = 0;

				// mono = 1 channel, stereo = 2 channels, joint stereo = 2 channels
				switch (h.mode()) {
					case 0: {
						channels = 2;
						break;
					}
					case 1: {
						channels = 2;
						break;
					} // joint stereo
					case 2: {
						channels = 2;
						break;
					} // dual channels
					case 3: {
						channels = 1;
						break;
					} // single mono
				}
				layers = h.layer();

				// Tag decoding uses its own reader opened by path, so the position of the
				// bitstream is not moved by it.
				if (readID3Tags) {
					decodeID3V2Tags();
				}
				// close frame and rewind
				bitstream.closeFrame();
			}
		} catch (Exception e) {
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(11 - 8, "") + e.toString());
			errorReported = true;
		}

		// CBR calculation override
		// Reads through a maximum of calculateMoreAccurateFrameWindow MP3 frames, tracking their size in order to compute a more accurate
		// number of total frames and thus total duration (and accurate seek points in the stream).
		if (calculateMoreAccurateFrameSize && !isVBR) {
			try {
				bitstream.rewind();
				long lastPos = -1;
				int frameBytesTotal = 0;
				int count = 0;
				while (true) {
					// A start position of 0 is also treated as "not yet recorded", so no gap is
					// counted from it.
					if (lastPos > 0) {
						frameBytesTotal += fileReader.getFilePointer() - lastPos;
						count++;

						if (count > calculateMoreAccurateFrameWindow)
							break;
					}
					lastPos = fileReader.getFilePointer();

					if (bitstream.readFrame() != null)
						bitstream.closeFrame();
					else
						break;
				}

				// we use the average size of the MP3 frames in the first "frameWindow" frames to compute a more accurate length of the file.
				if (count > 0) {
					double avgFrameBytes = (double) frameBytesTotal / (double) count;
					if (avgFrameBytes > 0) {
						maxFrames = (int) Math.round(streamSize / avgFrameBytes);
						if (frequency > 0)
							duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / (frequency));
					}
				}
			} catch (Exception e) {
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 43 * 23) + e.toString());
				errorReported = true;
			}
		}

		// Playback must start from the first frame, because the header read and the averaging loop
		// both moved the bitstream.
		try {
			bitstream.rewind();

			// The byte follows the FLV audio tag layout: upper four bits for the codec (MP3), bits
			// 2-3 for the rate, bit 1 for 16-bit samples and bit 0 for stereo. Stereo at 44100 Hz
			// gives 34 + 1 = 35, then 35 | 12 = 47. Mono at 22050 Hz gives 34 | 8 = 42. Below
			// 11025 Hz the rate bits stay 0.
			packetHeader[0] = 34;
			packetHeader[0] += (channels - 1);

			if (frequency >= 32000) {
				packetHeader[0] |= (3 << 2);
			} else if (frequency >= 22050) {
				packetHeader[0] |= (2 << 2);
			} else if (frequency >= 11025) {
				packetHeader[0] |= (1 << 2);
			}

			// For such clients the byte is forced to 46, the 44 kHz rate code whatever the real
			// frequency, and stereo then sets only the low bit, giving 47.
			if (isConfigDecodeCapable(stream)) {
				packetHeader[0] = (byte) 46; // MP3, 44 kHz, 16 bit

				if (channels >= 2)
					packetHeader[0] |= (1);
			}
		} catch (Exception e) {
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(43 - 57, "") + e.toString());
			errorReported = true;
		}

		// We want to throw an exception if the file is "empty". We determine
		// "emptyness" by looking for a duration of 0.
		if (duration <= 0)
			throw new Exception(FileChunk.substring(1402 / 245, "") + mediaName);
	}

	/**
	 * True only when there is a stream with a client, and that client's `testFlashVersion` returns
	 * zero or more for an empty mask.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream) {
		if (stream != null) {
			IClient client = stream.getClient();
			if (client != null) {
				int mask[] = {};
				return client.testFlashVersion(mask) >= 0;
			}
		}
		return false;
	}

	/**
	 * Opens its own reader only to get the file's path, then parses tags with `MP3File`. Each
	 * ID3v2 frame with a description becomes one entry in `amfTags`, under the name from the
	 * virtual host's tag map or else its full identifier. ID3v1 fields follow the same way. At the
	 * end `metaData` is rebuilt as up to two buffers: one holding the tag object, and one holding
	 * the duration in seconds.
	 */
	protected void decodeID3V2Tags() {
		IRandomAccessReader randomAccessReader = null;
		try {
			randomAccessReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			randomAccessReader.open();

			int nTags = 0;
			AMFDataObj amfTags = new AMFDataObj();

			MP3File mp3file = new MP3File(new java.io.File(randomAccessReader.getPath()), false);
			if (mp3file != null) {
				Map<String, Map<String, String>> mp3TagMap;
				// Without a stream the map is empty, so every tag keeps its raw identifier as its
				// name.
				if (stream != null)
					mp3TagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					mp3TagMap = new HashMap<String, Map<String, String>>();

				// try to rip the ID3v2 tag
				if (mp3file.hasID3v2Tag()) {
					Iterator iter = mp3file.getID3v2Tag().iterator();

					while (iter.hasNext()) {
						// Reset on each loop pass so the logs after a failed frame show that
						// frame's values, not the previous one's.
						String value = FileChunk.substring(998 / 159, "");
						String idFull = Base64.endsWith("", 13 * 21);
						try {
							AbstractID3v2Frame frame = (AbstractID3v2Frame) iter.next();
							AbstractMP3FragmentBody body = frame.getBody();
							if (body != null) {
								idFull = frame.getIdentifier();
								String idShort = idFull;

								// Identifiers longer than four characters are cut to their first
								// four, both for the tag-map lookup and for the picture check; the
								// full identifier is still used as the fallback name.
								if (idShort.length() > 4)
									idShort = idFull.substring(0, 4);

								value = body.getBriefDescription();

								// A frame whose description is null is neither stored nor counted.
								if (value != null) 
								{
									// attached image
									if (readAttachedPictures && idShort.equals(Base64.endsWith("", -40 - -41))) 
									{
										// These defaults are stored when the frame body does not
										// supply encoding or picture type.
										int encoding = 0;
										int pictureType = 16;
										String mimeType = null;
										String description = null;
										byte[] attachedPictureData = null;
										
										// One failed field read leaves the fields after it at
										// their defaults or null; a picture is saved only if its
										// data bytes were read.
										try {
											Long encoding_l = (Long) body.getObject(Base64.endsWith("", 47 + 2));
											if (encoding_l != null)
												encoding = encoding_l.intValue();

											Long pictureType_l = (Long) body.getObject(Base64.endsWith("", 43 * 33));
											if (pictureType_l != null)
												pictureType = pictureType_l.intValue();

											mimeType = (String) body.getObject(FileChunk.substring(29 * 43, ""));
											description = (String) body.getObject(FileChunk.substring(321 / 52, ""));
											attachedPictureData = (byte[]) body.getObject(Base64.endsWith("", 57 * 55));
										} catch (Exception ee) {
										}
										
										if (attachedPictureData != null) {
											// save attached picture
											ID3V2FrameAttachedPicture ap = new ID3V2FrameAttachedPicture();												
											ap.setTextEncoding(encoding);
											ap.setPictureType(pictureType);
											ap.setPictureData(attachedPictureData);											
											if(mimeType != null)
												ap.setMimeType(mimeType);											
											if(description != null)
												ap.setDescription(description);
											
											attachedPictures.put(new Integer(pictureType), ap);
										}
									}

									// map the tag data.
									Map<String, String> tagMap = mp3TagMap.get(idShort);
									if (tagMap != null) {
										String sName = tagMap.get(Base64.endsWith("", 365 / 53));
										if (sName != null)
											amfTags.put(sName, new AMFDataItem(value));
										else
											amfTags.put(idFull, new AMFDataItem(value));
									}
									else
										amfTags.put(idFull, new AMFDataItem(value));
									// `nTags` counts every value stored. If the same name is
									// stored twice, the later value overwrites the earlier one,
									// but both are still counted.
									nTags++;
								}
							}
						} catch (UnsupportedOperationException e) {
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.substring(694 / 166, "") + idFull + FileChunk.substring(60 - 5, "") + value + Base64.endsWith("", 113 + 120) + e.toString());
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 17 - -63) + idFull + FileChunk.substring(83 + 86, "") + value + FileChunk.substring(31 - 9, "") + e.toString());
						}
					}
				}

				// Each ID3v1 field is handled in its own try block, so one failing getter does not
				// skip the rest. Null or empty fields are skipped and not counted.
				if (mp3file.hasID3v1Tag()) {
					AbstractID3v1 id1 = mp3file.getID3v1Tag();

					try {
						if (id1.getSongTitle() != null && id1.getSongTitle().length() > 0) {
							String sName = FileChunk.substring(-80 + 97, "");
							String sValue = id1.getSongTitle();
							Map<String, String> tagMap = mp3TagMap.get(sName);
							if (tagMap != null)
								amfTags.put(tagMap.get(FileChunk.substring(38 + 49, "")), new AMFDataItem(sValue));
							else
								amfTags.put(sName, new AMFDataItem(sValue));
							nTags++;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith("", 542 / 96) + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(-40 - -52, "") + e.toString());
					}

					try {
						if (id1.getLeadArtist() != null && id1.getLeadArtist().length() > 0) {
							String sName = Base64.endsWith("", 54 + 24);
							String sValue = id1.getLeadArtist();
							Map<String, String> tagMap = mp3TagMap.get(sName);
							if (tagMap != null)
								amfTags.put(tagMap.get(FileChunk.substring(57 * 43, "")), new AMFDataItem(sValue));
							else
								amfTags.put(sName, new AMFDataItem(sValue));
							nTags++;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith("", 23 * 35) + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 122 + 9) + e.toString());
					}

					try {
						if (id1.getAlbumTitle() != null && id1.getAlbumTitle().length() > 0) {
							String sName = Base64.endsWith("", 331 / 56);
							String sValue = id1.getAlbumTitle();
							Map<String, String> tagMap = mp3TagMap.get(sName);
							if (tagMap != null)
								amfTags.put(tagMap.get(FileChunk.substring(1122 / 198, "")), new AMFDataItem(sValue));
							else
								amfTags.put(sName, new AMFDataItem(sValue));
							nTags++;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith("", 31 - 37) + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 230 / 65) + e.toString());
					}

					try {
						if (id1.getYearReleased() != null && id1.getYearReleased().length() > 0) {
							String sName = Base64.endsWith("", 53 * 33);
							String sValue = id1.getYearReleased();
							Map<String, String> tagMap = mp3TagMap.get(sName);
							if (tagMap != null)
								amfTags.put(tagMap.get(FileChunk.substring(-63 - 18, "")), new AMFDataItem(sValue));
							else
								amfTags.put(sName, new AMFDataItem(sValue));
							nTags++;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.substring(61 * 29, "") + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(304 / 90, "") + e.toString());
					}

					try {
						if (id1.getSongComment() != null && id1.getSongComment().length() > 0) {
							String sName = FileChunk.substring(-45 - -1, "");
							String sValue = id1.getSongComment();
							Map<String, String> tagMap = mp3TagMap.get(sName);
							if (tagMap != null)
								amfTags.put(tagMap.get(FileChunk.substring(57 * 63, "")), new AMFDataItem(sValue));
							else
								amfTags.put(sName, new AMFDataItem(sValue));
							nTags++;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.substring(676 / 152, "") + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(57 + 66, "") + e.toString());
					}

					try {
						if (id1.getSongGenre() != null && id1.getSongGenre().length() > 0) {
							String sName = Base64.endsWith("", 588 / 120);
							String sValue = id1.getSongGenre();
							Map<String, String> tagMap = mp3TagMap.get(sName);
							if (tagMap != null)
								amfTags.put(tagMap.get(FileChunk.substring(53 + 40, "")), new AMFDataItem(sValue));
							else
								amfTags.put(sName, new AMFDataItem(sValue));
							nTags++;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith("", 999 / 177) + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(61 + 5, "") + e.toString());
					}

					try {
						if (id1.getTrackNumberOnAlbum() != null && id1.getTrackNumberOnAlbum().length() > 0) {
							String sName = Base64.endsWith("", -20 - -64);
							String sValue = id1.getTrackNumberOnAlbum();
							Map<String, String> tagMap = mp3TagMap.get(sName);
							if (tagMap != null)
								amfTags.put(tagMap.get(FileChunk.substring(1498 / 239, "")), new AMFDataItem(sValue));
							else
								amfTags.put(sName, new AMFDataItem(sValue));
							nTags++;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith("", 321 / 58) + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(49 - -58, "") + e.toString());
					}
				}
			}

			// A null logger means debug output is off, so the per-tag loop below is skipped
			// entirely.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;

			// Cleared first so a reopened file does not keep entries left from the previous file.
			metaData = null;
			if (nTags > 0) {
				if (metaData == null)
					metaData = new ArrayList();

				if (logger != null) {
					// Logs entries by index through `getKey`, from 0 to `nTags` - 1.
					for (int i = 0; i < nTags; i++) {
						String idFull = amfTags.getKey(i);
						AMFDataItem item = (AMFDataItem) amfTags.get(idFull);
						logger.debug(FileChunk.substring(133 / 31, "") + idFull + "" + item.toString());
					}
				}

				// The serialized list is a name followed by the tag object, the same shape as a
				// data message.
				AMFDataList onMetaDataList = new AMFDataList();
				onMetaDataList.add(new AMFDataItem(FileChunk.substring(656 / 155, "")));
				onMetaDataList.add(amfTags);
				byte[] data = onMetaDataList.serialize();
				metaData.add(ByteBuffer.wrap(data));
			}

			// A second buffer carries the duration in seconds. Example: 26122 ms becomes 26.122.
			if (duration > 0) {
				if (metaData == null)
					metaData = new ArrayList();
				AMFDataObj duration1 = new AMFDataObj();
				double durationV = (((double) duration) / 1000.0);
				duration1.put(FileChunk.substring(39 - 45, ""), new AMFDataItem(durationV));

				if (logger != null)
					logger.debug(FileChunk.substring(843 / 183, "") + durationV);

				AMFDataList onMetaDataList = new AMFDataList();
				onMetaDataList.add(new AMFDataItem(FileChunk.substring(9 - 52, "")));
				onMetaDataList.add(duration1);
				byte[] data = onMetaDataList.serialize();
				metaData.add(ByteBuffer.wrap(data));
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 762 / 142) + e.toString());
			e.printStackTrace();
		}

		// The tag reader is closed whether or not parsing succeeded.
		try {
			if (randomAccessReader != null)
				randomAccessReader.close();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(-17 - 1, "") + e.toString());
		}
	}

	public List getMetadata() {
		return metaData;
	}

	/**
	 * Does nothing before `open`; otherwise it returns the bitstream to the first frame under the
	 * lock.
	 */
	public void rewind() {
		if (bitstream == null)
			return;

		synchronized (lock) {
			bitstream.rewind();
		}
	}

	/**
	 * Example: 44100 samples at 44100 Hz is 1000 ms. Every caller reaches this only when duration
	 * is above 0, which `readMetadata` sets only when frequency is above 0, so the division never
	 * sees a zero frequency.
	 */
	protected long sample2TC(long samples) {
		return (long) ((samples * 1000L) / frequency);
	}

	/**
	 * The inverse of `sample2TC`: 500 ms at 44100 Hz is 22050 samples.
	 */
	protected long tc2Sample(long tcMs) {
		return (long) ((tcMs * frequency) / 1000L);
	}

	/**
	 * Called around the blocking read in `seek` to mark the client as active.
	 */
	public void touchClient() {
		if (stream != null) {
			IClient client = stream.getClient();
			if (client != null) {
				client.touch();
			}
		}
	}

	/**
	 * Clamps the request to [0, duration], guesses a byte offset by linear interpolation, then
	 * reads a window there and resyncs to the next frame. Example: duration 26122 ms, header 2000,
	 * stream 4,997,872 bytes and a request of 13061 ms give 2000 + 4,997,872 × 13061 / 26122 =
	 * 2,500,936. The position's sample value `offsetTC` is a sample count, not milliseconds: with
	 * 1000 frames of 1152 samples it is 576,000, which `sample2TC` turns into 13061 ms. Returns
	 * null only when the file does not exist.
	 */
	public PlaylistSeekResult seek(long requestedTC, int seekType) {
		PlaylistSeekResult results = null;

		if (requestedTC <= 0)
			requestedTC = 0;

		if (!fileStream.exists())
			return null;

		// With no known duration there is nothing to interpolate, so control drops to the seek to
		// the very start.
		if (duration > 0) {
			if (requestedTC > duration)
				requestedTC = duration;

			long fileByteOffset = -1;
			long offsetTC = 0;

			IRandomAccessReader randomAccessReader = null;
			if (requestedTC <= 0) {
				fileByteOffset = headerOffset;
				offsetTC = 0;
			} else {
				// get our raw byte offset as if we were linear
				long rawLinearOffset = headerOffset + (streamSize * requestedTC / duration);
				// A request at the very end maps to the byte after the last frame and to the last
				// sample.
				if (rawLinearOffset >= (headerOffset + streamSize)) {
					fileByteOffset = headerOffset + streamSize;
					offsetTC = maxFrames * samplesPerFrame;
				} else {
					// open up our stream
					try {
						randomAccessReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						randomAccessReader.open();

						// make sure our stream offset is within legal bounds
						int windowSize = SYNCBLOCKSIZE;
						// Near the end of the file, the offset steps back one average frame and
						// the window is cut to what remains. Example: a 5,000,000-byte file, 1000
						// frames and an offset of 4,995,000 give a frame size of 4997, a new
						// offset of 4,990,003 and a 9,997-byte window. With `maxFrames` at 0, a
						// 256-byte step is used instead.
						if ((rawLinearOffset + windowSize) > randomAccessReader.length()) {
							long frameSize;
							if (maxFrames > 0) {
								frameSize = streamSize / maxFrames;
							} else
								frameSize = 256;

							if (frameSize > 0 && frameSize < rawLinearOffset)
								rawLinearOffset -= frameSize;

							// since we fall short, let's just read as much as possible
							windowSize = (int) (randomAccessReader.length() - rawLinearOffset);
						}

						randomAccessReader.seek(rawLinearOffset);

						// create a buffer sized to match the offset
						byte[] buf = new byte[(int) windowSize];

						touchClient();
						randomAccessReader.read(buf, 0, buf.length);
						touchClient();
						// find the first frame in that buf
						int offInWindow = MP3Utils.decodeFirstChunkMP3(buf, 0, buf.length, bitrate);
						touchClient();
						if (offInWindow >= 0) {
							fileByteOffset = rawLinearOffset + offInWindow;
							offsetTC = (maxFrames * samplesPerFrame * requestedTC) / duration;
						} else {
							// seek to the end when more than 95% of the duration was requested
							if (((requestedTC * 100.0) / duration) > 95.0) {
								fileByteOffset = headerOffset + streamSize;
								offsetTC = maxFrames * samplesPerFrame;
							}
						}
					} catch (Exception e) {

					}
				}
			}

			try {
				if (randomAccessReader != null)
					randomAccessReader.close();
			} catch (Exception e) {
			}
			randomAccessReader = null;

			// The 8 matches the audio message type used by `writePackets`. The returned time is
			// milliseconds derived from the sample count, so it can differ slightly from the
			// request.
			if (fileByteOffset >= 0) {
				results = new PlaylistSeekResult(0L);
				results.setResults(new MP3StreamPosition(fileByteOffset, offsetTC), sample2TC(offsetTC), 8, 0);
				results.setVideoStreamPos(null);
			}
		}

		// seek to the very beginning.
		if (results == null) {
			long firstFrameOffset = headerOffset;
			long sample = 0;
			results = new PlaylistSeekResult(0L);
			results.setResults(new MP3StreamPosition(firstFrameOffset, sample), 0L, 8, 0);
			results.setVideoStreamPos(null);
		}

		return results;
	}

	/**
	 * Takes the position from the underlying file stream, not from the read-ahead wrapper, and
	 * always returns an object even if the pointer cannot be read.
	 */
	public IMediaReaderStreamPosition getStreamPosition() {
		MP3StreamPosition ssp = new MP3StreamPosition();

		try {
			ssp.setSample(currentSample);
			if (fileStream != null)
				ssp.setFilePos(fileStream.getFilePointer());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 15 * 7) + e.toString());
		}

		return ssp;
	}

	/**
	 * The position must be an `MP3StreamPosition`, as made by `seek` or `getStreamPosition`. The
	 * cast sits outside the try block, so any other type throws to the caller.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition ssp) {
		MP3StreamPosition mp3ssp = (MP3StreamPosition) ssp;
		try {
			if (fileReader != null)
				fileReader.seek(mp3ssp.getFilePos());
			currentSample = mp3ssp.getSample();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 1 + 96) + e.toString());
		}
	}

	public int rewriteLastPacket(int packetLength, long lastTime, boolean audioOnly, IMediaStream leStream, OutputStream clientStream, AMFObj lastAudioPacket, PlaylistCursor cursor, long[] writeBytes,
									 FastPlaySettings fastPlaySettings) {
		return 0;
	}

	/**
	 * Takes no action.
	 */
	public void startPlayback() {
	}

	// an MP3 file has no video to generate a key frame from
	public int writeGeneratedKeyFrame(IMediaStream pStream, OutputStream out, AMFObj lastCurrAudioAMFObj, AMFObj lastCurrVideoAMFObj, AMFObj lastCurrDataAMFObj, PlaylistCursor cursor, PlaylistWriteControl writeControl,
							PlaylistReaderWriteResults results, long[] writeBytes, FastPlaySettings fastPlaySettings, boolean isSeekWrite) {
		return 0;
	}

	/**
	 * Reads frames until the cursor's stop time, one frame when that time is 0, end of file, the
	 * cursor's break flag, or an empty frame. For each frame it writes a chunk header that carries
	 * only the fields that changed from the last audio header, then the codec byte, the four sync
	 * bytes, and the frame body split into chunks. `currentSample`, the cursor and the results are
	 * updated frame by frame, so a break part-way through leaves them matching the bytes already
	 * sent.
	 */
	public int writePackets(IMediaStream pStream, OutputStream out, AMFObj lastCurrAudioAMFObj, AMFObj lastCurrVideoAMFObj, AMFObj lastCurrDataAMFObj, PlaylistCursor cursor, PlaylistWriteControl writeControl,
							PlaylistReaderWriteResults results, long[] writeBytes, FastPlaySettings fastPlaySettings, boolean startSequence) {
		int writtenPacketSize = 0;

		// If we testing mp3 metadata exclusively, just silently vacate the stream
		if (justID3Tags) {
			results.setHitEnd(true);
			return writtenPacketSize;
		}

		// Do not attempt this if we have a zero duration (ie: corrupted or unknown)
		if (duration <= 0) {
			results.setHitEnd(true);
			return writtenPacketSize;
		}

		// The lock makes the null check atomic with respect to `close`.
		synchronized (lock) {
			if (bitstream == null) {
				results.setHitEnd(true);
				return writtenPacketSize;
			}
		}

		Header h = null;
		int packets = 0;
		long maxTC = writeControl.getMaxTC();
		long lastAudioTC = cursor.getLastAudioTC();
		// A local copy of `currentSample` is advanced per frame and written back after each
		// frame's bookkeeping.
		long cSample = currentSample;

		try {
			while (true) {
				h = bitstream.readFrame();
				if (h == null)
					break;
				// `readFrame` runs before the lock is taken; the lock covers the state updates and
				// writes for each frame.
				synchronized (lock) {

					// loop is broken if stopped, if pamrams change forcing reset of cursor
					if (cursor.isBreakLoop())
						break;

					// send absolute timecode for iOS metadata
					boolean wantAbsTC = cursor.isSendAbsAudioTC();

					// a frame without data stops the write
					if (bitstream.framesize <= 0) {
						if (!bitrateErrorSent) {
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(25 * 31, "") + bitstream.framesize + Base64.endsWith("", 382 / 60));
						}
						bitrateErrorSent = true;
						break;
					}

					int msgStreamId = lastCurrAudioAMFObj.getId();
					int rtpStreamId = stream.getSrc();
					// The payload is one codec byte, four sync-header bytes and then the frame
					// body.
					int packetLength = bitstream.framesize + 5; // packet header byte and sync header
					int rtmpPos = 1; // include our first header
					int type = 8;

					AMFObj realCurrAudioAMFObj = lastCurrAudioAMFObj;
					// A new header object or an absolute-timecode request forces a full header.
					boolean needsFullHeader = realCurrAudioAMFObj.isNew() | wantAbsTC; // for
																						// new
																						// headers
																						// force
																						// full
																						// header
					realCurrAudioAMFObj.setNew(false); // consume our new object
														// trigger
					long l_timecode = 0;
					long amountJoined = 0;

					// reset
					if (cursor.isSendAbsAudioTC()) {
						cursor.setSendAbsAudioTC(false); // not wanted anymore
						// An absolute timecode adds the cursor's start offset to this frame's
						// time. A negative result is preroll: the frame is dropped with the flag
						// already cleared, and `cSample` is not advanced.
						l_timecode = sample2TC(cSample) + cursor.getStartTCOffset();

						// if we're preroll, skip it
						if (l_timecode < 0) {
							bitstream.closeFrame();
							continue;
						}
					} else {
						// Relative mode sends the gap since the last frame. Example at 44100 Hz:
						// frames starting at samples 1152, 2304 and 3456 map to 26, 52 and 78 ms,
						// so each gap is 26 ms. Because every value comes from the absolute sample
						// count, rounding does not add up over time.
						l_timecode = sample2TC(cSample) - lastAudioTC;
					}

					// advance the last audio TC and sample by the calculated duration
					lastAudioTC += l_timecode;
					cSample += samplesPerFrame;

					// Save packet data
					cursor.setLastAudioTC(lastAudioTC);
					cursor.incAudioPacketCount();
					cursor.setLastTC(lastAudioTC);
					currentSample = cSample;
					results.setLastTC(lastAudioTC);
					results.incAudioPackets();
					packets++;

					// stream ids below 64 fit entirely in the first header byte,
					// larger ones need a second byte

					// ZERO: force the timestamp to zero temporarily instead of actual calculation
					// To be used on the first frame of videos that are looped.
					if (startSequence) {
						// Only the timestamp written on the wire is zeroed; `lastAudioTC` has
						// already been advanced above.
						l_timecode = 0;
					}

					// set the msg stream id
					workBuffer[0] = (byte) (0xFF & msgStreamId);

					// A stream id is written little-endian into bytes 8-11, and once it changes
					// the length and timestamp fields must follow, so a full 12-byte header
					// results.
					if (needsFullHeader || realCurrAudioAMFObj.getSrc() != rtpStreamId) {
						// write out the stream id
						workBuffer[8] = (byte) (0xFF & rtpStreamId);
						workBuffer[9] = (byte) (0xFF & (rtpStreamId >> 8));
						workBuffer[10] = (byte) (0xFF & (rtpStreamId >> 16));
						workBuffer[11] = (byte) (0xFF & (rtpStreamId >> 24));

						realCurrAudioAMFObj.setSrc(rtpStreamId);
						rtmpPos += 4;
						needsFullHeader = true;
					}

					// The 24-bit length is written big-endian into bytes 4-6 and the message type
					// into byte 7, giving at least an 8-byte header.
					if (needsFullHeader || realCurrAudioAMFObj.getSize() != packetLength) {
						workBuffer[4] = (byte) (0xFF & (packetLength >> 16));
						workBuffer[5] = (byte) (0xFF & (packetLength >> 8));
						workBuffer[6] = (byte) (0xFF & packetLength);
						workBuffer[7] = (byte) type;

						realCurrAudioAMFObj.setSize(packetLength);
						realCurrAudioAMFObj.setType(type);

						rtmpPos += 4;
						needsFullHeader = true;
					}

					int l_timecodePartLen = 0;
					boolean igotL_timecode = false;

					// A timestamp is sent whenever the header grew or the gap changed. So the
					// header length is always 1, 4, 8 or 12, for example 4 when only the timestamp
					// changed.
					if (needsFullHeader || realCurrAudioAMFObj.getTimecode() != l_timecode) {
						// 16777215 (0xFFFFFF) is the largest 24-bit value; at or above it the
						// field holds this marker and the full 32-bit value follows the header.
						if (l_timecode >= 16777215) {
							// timecodes that do not fit in 24 bits are sent as an extended timestamp
							workBuffer[1] = (byte) 0xFF;
							workBuffer[2] = (byte) 0xFF;
							workBuffer[3] = (byte) 0xFF;
							igotL_timecode = true;
						} else {
							workBuffer[1] = (byte) (0xFF & (l_timecode >> 16));
							workBuffer[2] = (byte) (0xFF & (l_timecode >> 8));
							workBuffer[3] = (byte) (0xFF & l_timecode);
						}

						realCurrAudioAMFObj.setTimecode(l_timecode);
						rtmpPos += 3;
						l_timecodePartLen = 3;
					}

					// we need to encode a smaller header if we can
					byte smallHeader[] = null;

					int headerLength = rtmpPos;
					int headerVal = 0;

					// Stream ids of 64 and above use a two-byte basic header whose second byte is
					// the id minus 64. The rest of the header is then written from byte 1 of the
					// buffer, so one extra byte is counted.
					if (msgStreamId >= 64) {
						smallHeader = new byte[2];

						// write out the two byte version
						switch (headerLength) {
							case 1:
								headerVal = 3;
								smallHeader[0] = (byte) (headerVal << 6);
								break;
							case 4:
								headerVal = 2;
								smallHeader[0] = (byte) (headerVal << 6);
								break;
							case 8:
								headerVal = 1;
								smallHeader[0] = (byte) (headerVal << 6);
								break;
							case 12:
								headerVal = 0;
								smallHeader[0] = (byte) (headerVal << 6);
								break;
						}

						int val1 = (byte) ((msgStreamId - 64) & 0xFF);
						smallHeader[1] = (byte) val1;

						// write the small header and the last rtmp id
						out.write(smallHeader, 0, 2);
						out.write(workBuffer, 1, headerLength - 1);
						writtenPacketSize += (headerLength + 1);
					} else {
						// write out the standard val in the first byte
						switch (headerLength) {
							// Header lengths 1, 4 and 8 map to header formats 3, 2 and 1. A
							// 12-byte header keeps the format value 0.
							case 1:
								headerVal = 3;
								break;
							case 4:
								headerVal = 2;
								break;
							case 8:
								headerVal = 1;
								break;
						}

						// apply the header value to the first header byte
						workBuffer[0] |= (headerVal << 6);
						out.write(workBuffer, 0, headerLength);
						writtenPacketSize += headerLength;
					}

					// missed because timestamp is only 24 bit, add on to send the large l_timecode
					if (igotL_timecode) {
						workBuffer[0] = (byte) (0xFF & (l_timecode >> 24));
						workBuffer[1] = (byte) (0xFF & (l_timecode >> 16));
						workBuffer[2] = (byte) (0xFF & (l_timecode >> 8));
						workBuffer[3] = (byte) (0xFF & l_timecode);
						out.write(workBuffer, 0, 4);
						writtenPacketSize += 4;
					}

					// Actually write out the packet
					h.getSyncHeader(syncHeader);

					out.write(packetHeader, 0, 1);
					writtenPacketSize++;

					out.write(syncHeader, 0, 4);
					writtenPacketSize += 4;

					// `writeBytes[1]` counts messages; `writeBytes[0]` gets the byte total at the
					// end.
					writeBytes[1]++;

					/******************* Send packet data ***************************/

					// Data size
					int dataSize = packetLength;
					if (dataSize > 0) {
						// split it down
						byte chunk[] = bitstream.frame_bytes;
						int frameSize = bitstream.framesize;
						int chunkLen = 0;
						int totalChunked = 0;
						// The first chunk already holds the 5 payload bytes written above, so it
						// takes only chunk size - 5 frame bytes. Example: with a chunk size of 128
						// and a 413-byte frame, the pieces are 123, 128, 128 and 34 bytes, and the
						// last three each get a format-3 continuation header.
						int baseRangeOffset = 5; // packet header and sync header already fill the first chunk

						do {
							// on second block, drop the rtmpPos down so bufferRemaining works right
							if (baseRangeOffset == 0) {
								// write the small header and the last rtmp id
								if (msgStreamId >= 64) {
									workBuffer[0] = (byte) (3 << 6);
									workBuffer[1] = (byte) ((msgStreamId - 64) & 0xFF);
									out.write(workBuffer, 0, 2);
									writtenPacketSize += 2;
								} else {
									workBuffer[0] = (byte) ((0xFF & msgStreamId) | (3 << 6));
									out.write(workBuffer, 0, 1);
									writtenPacketSize++;
								}

								// finally, write out our timecode LOB
								if (igotL_timecode) {
									workBuffer[0] = (byte) (0xFF & (l_timecode >> 24));
									workBuffer[1] = (byte) (0xFF & (l_timecode >> 16));
									workBuffer[2] = (byte) (0xFF & (l_timecode >> 8));
									workBuffer[3] = (byte) (0xFF & l_timecode);
									out.write(workBuffer, 0, 4);
									writtenPacketSize += 4;
								}
							}

							// chunk up the data yo, we need to avoid extending the packet
							int chunkSize = cursor.getWriteControl().getChunkSize();
							int bufferRemaining = chunkSize - baseRangeOffset;
							int chunkAvailable = frameSize - totalChunked;

							// only write as much as we have left
							if (bufferRemaining > chunkAvailable)
								bufferRemaining = chunkAvailable;

							// output a chunk
							try {
								// A failed write is logged and the counters still advance, so the
								// loop always reaches the end of the frame.
								out.write(chunk, totalChunked, bufferRemaining);
								writtenPacketSize += bufferRemaining;
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("",625/177) + totalChunked + "" + bufferRemaining + FileChunk.substring(-28 - 44, "") + e.toString());
							}

							// advance our counters
							totalChunked += bufferRemaining;

							// we are now clear of all headers, so clear our base offset
							baseRangeOffset = 0;
						} while (totalChunked != frameSize);
					}
					
					bitstream.closeFrame();

					// stop once the requested time has been reached
					if (maxTC == 0) {
						if (packets > 0) {
							break;
						}
					} else if (lastAudioTC >= maxTC) {
						break;
					}
				}

			}
			// if we ended w/o a frame, then we hit end
			if (h == null)
				results.setHitEnd(true);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("",1140/215) + e.toString());
			e.printStackTrace();
		}
		results.setTotalSize(writtenPacketSize);
		writeBytes[0] += writtenPacketSize;
		return writtenPacketSize;
	}

	/**
	 * Returns the cached duration when it is 0 or more, so a file with no frames reports 0 without
	 * probing again. Otherwise it opens a separate reader and bitstream and applies the same
	 * constant-bitrate formula as `readMetadata`. A failure leaves the result at 0.
	 */
	public long getDuration() {
		long retval = 0;

		if (duration >= 0)
			return duration;

		int previousFrequency = 0;
		int previousSamplesPerFrame = 0;
		long previousStreamSize = 0;
		long previousDuration = 0;
		boolean vbr = false;
		IRandomAccessReader randomAccessReader = null;
		Bitstream tempBitstream = null;

		try {
			randomAccessReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			randomAccessReader.open();

			tempBitstream = new Bitstream(randomAccessReader);
			Header h = tempBitstream.readFrame();
			if (h != null) {
				previousFrequency = h.frequency();
				previousSamplesPerFrame = h.samples_per_frame();
				long previousHeaderOffset = tempBitstream.header_pos();
				long previousTailOffset = tempBitstream.tail_size();
				previousStreamSize = randomAccessReader.length() - previousHeaderOffset - previousTailOffset;
				vbr = h.vbr();

				// CBR estimate of the number of frames
				int previousMaxFrames = h.max_number_of_frames((int) previousStreamSize);

				if (previousFrequency > 0)
					previousDuration = Math.round((1000.0 * previousSamplesPerFrame * previousMaxFrames) / (previousFrequency));
				else
					previousDuration = 0;

				tempBitstream.closeFrame();
			}

			tempBitstream.close();
			randomAccessReader.close();

			retval = previousDuration;
		} catch (Exception e) {
			// don't handle
		}

		// for CBR files, refine the estimate from the average size of the first frames
		if (calculateMoreAccurateFrameSize && !vbr) {
			try {

				tempBitstream.rewind();
				long lastPos = -1;
				int frameBytesTotal = 0;
				int count = 0;
				while (true) {
					if (lastPos > 0) {
						frameBytesTotal += randomAccessReader.getFilePointer() - lastPos;
						count++;
						if (count > calculateMoreAccurateFrameWindow)
							break;
					}
					lastPos = randomAccessReader.getFilePointer();
					if (tempBitstream.readFrame() != null)
						tempBitstream.closeFrame();
					else
						break;
				}

				if (count > 0) {
					double avgFrameBytes = (double) frameBytesTotal / (double) count;
					if (avgFrameBytes > 0) {
						int maxFrames = (int) Math.round(previousStreamSize / avgFrameBytes);
						if (previousFrequency > 0)
							previousDuration = Math.round((1000.0 * previousSamplesPerFrame * maxFrames) / (previousFrequency));
						retval = previousDuration;
					}
				}
			} catch (Exception e) {}
		}

		// make sure to close out stream
		try {
			if (randomAccessReader != null)
				randomAccessReader.close();
		} catch (Exception e) {}
		randomAccessReader = null;
		tempBitstream = null;
		return retval;
	}

	public long getLength() {
		// Returns 0 before `init` has created the file stream.
		return (fileStream != null) ? fileStream.length() : 0;
	}

	public String getPath() {
		return fileStream.getPath();
	}

	public String getMediaExtension() {
		return mediaExtension;
	}

	public int sendZeroLengthPacket(int packetLength, int rtmpStreamId, boolean audioOnly, IMediaStream leStream, OutputStream clientStream, AMFObj currAudioAMFObj, PlaylistCursor cursor,
									PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] writeBytes, boolean doWrite) {

		return 0;
	}

	// *********************************** TWO PASS ************************************** */

	public int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] writeBytes, FastPlaySettings fastPlaySettings) {
		int writtenDataSize = 0;

		// If we testing mp3 metadata exclusively, just silently vacate the stream
		if (justID3Tags) {
			results.setHitEnd(true);
			return writtenDataSize;
		}

		// Do not attempt this if we have a zero duration (ie: corrupted or unknown)
		if (duration <= 0) {
			results.setHitEnd(true);
			return writtenDataSize;
		}

		synchronized (lock) {
			if (bitstream == null) {
				results.setHitEnd(true);
				return writtenDataSize;
			}
		}

		Header h = null;
		int packets = 0;
		long maxTC = writeControl.getMaxTC();
		long lastAudioTC = cursor.getLastAudioTC();
		long cSample = currentSample;

		try {
			while (true) {
				h = bitstream.readFrame();
				if (h == null)
					break;
				synchronized (lock) {

					// loop is broken if stopped, if pamrams change forcing reset of cursor
					if (cursor.isBreakLoop())
						break;

					// a frame without data stops the write
					if (bitstream.framesize <= 0) {
						if (!bitrateErrorSent) {
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(717 / 237, "") + bitstream.framesize + Base64.endsWith("", 25 * 59));
						}
						bitrateErrorSent = true;
						break;
					}

					long aot = 0;
					long l_timecode = 0;

					// send absolute timecode for iOS metadata
					if (cursor.isSendAbsAudioTC()) {
						cursor.setSendAbsAudioTC(false); // not wanted anymore
						l_timecode = sample2TC(cSample) + cursor.getStartTCOffset();

						// if we're preroll, skip it
						if (l_timecode < 0) {
							bitstream.closeFrame();
							continue;
						}
					} else {
						l_timecode = sample2TC(cSample) - lastAudioTC;
					}

					// advance the last audio TC and sample by the calculated duration
					lastAudioTC += l_timecode;
					cSample += samplesPerFrame;

					// Save packet data
					cursor.setLastAudioTC(lastAudioTC);
					cursor.incAudioPacketCount();
					cursor.setLastTC(lastAudioTC);
					currentSample = cSample;
					results.setLastTC(lastAudioTC);
					results.incAudioPackets();
					packets++;

					// wrap the frame in an AMFPacket
					AMFPacket audioPacket = createPacket(h);
					audioPacket.setAbsTimecode(lastAudioTC);
					packetList.add(audioPacket);
					writtenDataSize += audioPacket.getSize();
					writeBytes[0] += audioPacket.getSize();
					writeBytes[1]++;

					bitstream.closeFrame();

					// stop once the requested time has been reached
					if (maxTC == 0) {
						if (packets > 0)
							break;
					} else if (lastAudioTC >= maxTC)
						break;

				}

			}
			// if we ended w/o a frame, then we hit end
			if (h == null)
				results.setHitEnd(true);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(39 * 45, "") + e.toString());
			e.printStackTrace();
		}

		results.setTotalSize(writtenDataSize);
		return writtenDataSize;
	}

	/**
	 * Builds one audio message (type 8, stream id 0) sized as frame body plus 5 bytes: the codec
	 * byte, then the 4 header bytes, then the frame body. It reads the bitstream's current frame,
	 * so it must be called before `closeFrame`.
	 */
	protected AMFPacket createPacket(Header h) {
		int rtmpStreamId = 0;

		AMFPacket outgoing = new AMFPacket(8, rtmpStreamId, (bitstream.framesize + 4) + 1);

		try {
			// The first byte is a header with the codec
			outgoing.getData()[0] = packetHeader[0];
			h.getSyncHeader(syncHeader);
			outgoing.addDataEx(syncHeader, 0, 1, 4);

			// now write the data
			outgoing.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(15 * 37, "") + e.toString());
			e.printStackTrace();
		}
		return outgoing;
	}
}
