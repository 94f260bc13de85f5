/*
 * Tests the H.264 MP4 writer in two ways. The first registers the writer under its extension and
 * builds a stream whose codec config packets are fixed arrays. It then hands the writer lists of
 * audio and video packets with their times, as a recorder would; the writer empties the lists and
 * reports the file complete, yet leaves no file in storage. The second feeds single config packets
 * through QTWriterUtils into a fresh writer context. It checks the size, profile and frame rate
 * decoded from an SPS and the rate and channels decoded from an AAC config, including configs that
 * are refused.
 */
package com.lanteza.wms.mediawriter.h264;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.MediaTestApp;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaWriterH264Test
{
	// SPS: baseline, level 3.0, 640x360, 30 frames/s
	static final String SPS_BASELINE = "6742001ef405017fcb08000003000800000301e420";
	// SPS: high, level 4.0, 120x68 macroblocks cropped to 1920x1080, sample aspect 4:3, 25 frames/s
	static final String SPS_HIGH = "67640028ace80780227e5ffc0010000c40000003004000000ca1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop()
	{
		MediaTestApp.stop();
	}

	// AVCDecoderConfigurationRecord holding one SPS and one PPS
	static byte[] avcc(String spsHex)
	{
		// The record header copies SPS bytes 1 to 3 (profile, compatibility flags, level), so it
		// always agrees with the SPS given.
		byte[] sps = BufferUtils.decodeHexString(spsHex);
		byte[] pps = {0x68, (byte)0xCE, 0x3C, (byte)0x80};
		// Eleven fixed bytes: six of header, two for the SPS length, one for the PPS count and two
		// for the PPS length. The 21-byte baseline SPS therefore gives 11 + 21 + 4 = 36 bytes.
		byte[] avcc = new byte[11 + sps.length + pps.length];
		// Byte 0 is record version 1, which codecConfigBranches sets to 0 to have the record
		// refused; 0xE1 declares one SPS.
		avcc[0] = 1; avcc[1] = sps[1]; avcc[2] = sps[2]; avcc[3] = sps[3]; avcc[4] = (byte)0xFF; avcc[5] = (byte)0xE1;
		BufferUtils.intToByteArray(sps.length, avcc, 6, 2);
		System.arraycopy(sps, 0, avcc, 8, sps.length);
		avcc[8 + sps.length] = 1;
		BufferUtils.intToByteArray(pps.length, avcc, 9 + sps.length, 2);
		System.arraycopy(pps, 0, avcc, 11 + sps.length, pps.length);
		return avcc;
	}

	static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * The stream below uses type 9 for its video config packet and type 8 for its audio one, the
	 * RTMP message types for video and audio.
	 */
	static AMFPacket packet(int type, byte[] data)
	{
		AMFPacket packet = new AMFPacket();
		packet.setType(type);
		packet.setDataBuffer(data);
		return packet;
	}

	// a stream that holds the codec config packets as a live stream's receiver holds them
	static IMediaStream stream(IApplicationInstance appInstance, String name, String ext, final byte[] videoConfig, final byte[] audioConfig)
	{
		// An anonymous subclass overrides only the two config getters and answers every timecode
		// with the same packet; video() and audio() pass null for the side they do not use.
		IMediaStream stream = new MediaStreamDisconnected()
		{
			public AMFPacket getVideoCodecConfigPacket(long timecode)
			{
				return packet(9, videoConfig);
			}

			public AMFPacket getAudioCodecConfigPacket(long timecode)
			{
				return packet(8, audioConfig);
			}
		};
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(name, null, ext, null, 0.0, -1.0, 1);
		return stream;
	}

	@Test
	public void writeFileFromPackets() throws Exception
	{
		IApplicationInstance appInstance = MediaTestApp.start(tmp.getRoot());
		// The writer is registered under its lowercased simple name, which is also the extension,
		// so the recording is named rec plus that name.
		String ext = MediaWriterH264.class.getSimpleName().toLowerCase();
		appInstance.getVHost().getMediaWriters().getMediaWriterDefs().put(ext, new MediaWriterItem(ext, MediaWriterH264.class.getName()));
		final List<File> written = new ArrayList<File>();
		((ApplicationInstance)appInstance).addMediaWriterListener(new IMediaWriterActionNotify()
		{
			public void onWriteComplete(IMediaStream stream, File file) { written.add(file); }
			public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> extraMetadata) {}
		});

		// Five bytes come before the record: 0x17 for an AVC key frame, packet type 0 for a
		// sequence header, and a zero composition time.
		byte[] videoConfig = concat(new byte[] {0x17, 0, 0, 0, 0}, avcc(SPS_BASELINE));
		// 0xAF then 0 marks an AAC sequence header; 0x12 0x10 is the LC, 44100 Hz stereo config
		// that codecConfigBranches checks.
		byte[] audioConfig = {(byte)0xAF, 0, 0x12, 0x10};
		IMediaStream stream = stream(appInstance, "rec", ext, videoConfig, audioConfig);

		// the recorder's path: the writer that the vhost's list names, handed the packets of the stream
		IMediaWriter writer = MediaWriterFactory.getInstance(appInstance.getVHost().getMediaWriters(), ext, stream);
		assertTrue(writer instanceof MediaWriterH264);
		List<ByteBuffer> audio = new ArrayList<ByteBuffer>();
		List<ByteBuffer> video = new ArrayList<ByteBuffer>();
		List<Long> audioTimes = new ArrayList<Long>();
		List<Long> videoTimes = new ArrayList<Long>();
		// Each list opens with its config packet at time 0, and every packet's time sits at the
		// same index of its times list.
		audio.add(ByteBuffer.wrap(audioConfig)); audioTimes.add(0L);
		audio.add(ByteBuffer.wrap(new byte[] {(byte)0xAF, 1, 0x21, 0x10, 0x04})); audioTimes.add(23L);
		video.add(ByteBuffer.wrap(videoConfig)); videoTimes.add(0L);
		// A key frame NALU packet (type 1, composition time 0) holding one three-byte NAL unit
		// after a four-byte length. The next is an inter frame (0x27) at 33 ms whose three
		// composition time bytes also give 0x21 = 33.
		video.add(ByteBuffer.wrap(new byte[] {0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, (byte)0x88, (byte)0x84})); videoTimes.add(0L);
		video.add(ByteBuffer.wrap(new byte[] {0x27, 1, 0, 0, 0x21, 0, 0, 0, 2, 0x41, (byte)0x9A})); videoTimes.add(33L);
		writer.writePackets(audio, video, new ArrayList<ByteBuffer>(), audioTimes, videoTimes, new ArrayList<Long>(), null, true, true);

		// the packets are taken and the recording is reported complete, but the stop: MediaWriterH264 opens the file
		// with a hidden (empty) mode, so no box is written
		File file = stream.getStreamFileForWrite();
		assertEquals(new File(appInstance.getStreamStoragePath(), "rec" + ext), file);
		// All four lists are empty afterwards, because writePackets takes the packets out of the
		// lists it is handed.
		assertEquals(0, audio.size() + video.size() + audioTimes.size() + videoTimes.size());
		assertEquals(1, written.size());
		assertEquals(file, written.get(0));
		assertFalse(file.exists());
		// The storage folder holds nothing at all, so not even an empty file was left behind.
		assertEquals(0, new File(appInstance.getStreamStoragePath()).list().length);
	}

	// the writer's codec config: QTWriterUtils takes the config packets of the stream, QTWriterContextTrackCodecConfig
	// decodes the SPS of the AVC config and the AAC AudioSpecificConfig
	static QTWriterContextTrackCodecConfig video(IApplicationInstance appInstance, byte[] avcc)
	{
		// A new context on every call, so the track holds only the config of this one packet.
		QTWriterContextTrack track = new QTWriterContext().getVideoTrack();
		QTWriterUtils.extractH264CodecInfoFromStream(stream(appInstance, "v", "", concat(new byte[] {0x17, 0, 0, 0, 0}, avcc), null), track, 0);
		// The video track's sample type is 0, while the audio track reports 1 below.
		assertEquals(0, track.getSampleType());
		return track.getCodecConfigs().get(0);
	}

	static QTWriterContextTrack audio(IApplicationInstance appInstance, byte[] config)
	{
		QTWriterContextTrack track = new QTWriterContext().getAudioTrack();
		// The two bytes 0xAF, 0 are placed ahead of the AudioSpecificConfig to make it an AAC
		// sequence header packet.
		QTWriterUtils.extractAACCodecInfoFromStream(stream(appInstance, "a", "", null, concat(new byte[] {(byte)0xAF, 0}, config)), track, 0);
		return track;
	}

	@Test
	public void codecConfigBranches() throws Exception
	{
		IApplicationInstance appInstance = MediaTestApp.start(tmp.getRoot());

		// high profile: chroma format and bit depths before the frame size, emulation prevention bytes, a sample
		// aspect ratio that widens the display
		QTWriterContextTrackCodecConfig config = video(appInstance, avcc(SPS_HIGH));
		H264CodecConfigInfo info = config.getH264CodecConfigInfo();
		assertEquals(100, info.profileIDC);
		assertEquals(1920, config.getVideoWidth());
		assertEquals(1080, config.getVideoHeight());
		// The display width 2560 is the 1920 frame width widened by the 4:3 sample aspect, 1920 *
		// 4 / 3.
		assertEquals(2560, info.getDisplayWidth());
		assertEquals(25.0, info.frameRate, 0.001);

		// a config record of another version is no AVC config
		byte[] avcc = avcc(SPS_BASELINE);
		// With version 0 instead of 1, a config is still added, but it carries no H.264 info and a
		// width of -1.
		avcc[0] = 0;
		config = video(appInstance, avcc);
		assertNull(config.getH264CodecConfigInfo());
		assertEquals(-1, config.getVideoWidth());

		// AAC LC, 44100 Hz, stereo
		QTWriterContextTrack track = audio(appInstance, new byte[] {0x12, 0x10});
		assertEquals(1, track.getSampleType());
		assertEquals(44100, track.getCodecConfigs().get(0).getAudioSampleRate());
		assertEquals(2, track.getCodecConfigs().get(0).getAudioChannelCount());

		// explicit SBR (HE-AAC, 24000 Hz core): the output rate follows the channels
		track = audio(appInstance, new byte[] {0x2B, 0x11, (byte)0x88});
		// The rate reported is 48000, twice the 24000 Hz core rate.
		assertEquals(48000, track.getCodecConfigs().get(0).getAudioSampleRate());
		assertEquals(2, track.getCodecConfigs().get(0).getAudioChannelCount());

		// a config packet too short to hold a config is passed over
		track = audio(appInstance, new byte[] {0x12});
		assertEquals(0, track.getCodecConfigCount());
	}
}
