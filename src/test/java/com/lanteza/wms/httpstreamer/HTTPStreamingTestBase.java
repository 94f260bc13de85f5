/*
 * Base class giving each test a new vhost named after the test class and an application instance
 * app/inst. appContext registers an HTTP streamer and returns its application context, and
 * writeFile puts files in stream storage. readerEvents records media reader callbacks, and
 * publishLive pushes a generated H.264/AAC packet run through a packetizer runner and waits for it
 * to settle. startVHost runs before each test and stopVHost shuts the same-named vhost down after,
 * so no vhost state carries over.
 */
package com.lanteza.wms.httpstreamer;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveStreamPacketizerRunner;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

/*
 * The setup of the SanJose and Smooth tests: a vhost as the server starts it after the licence check, with an
 * application instance; an HTTP streamer's application context; the application's media reader events; and a
 * live H.264/AAC stream whose packets go to a packetizer as a publisher's receiver hands them on
 * (LiveStreamPacketizerRunner): 320x240 video at 10 frames a second with a key frame every 2 seconds, AAC-LC
 * 44.1 kHz stereo audio.
 */
public abstract class HTTPStreamingTestBase
{
	// AVCDecoderConfigurationRecord: baseline profile, level 1.3, one SPS (320x240), one PPS
	public static final byte[] AVCC = {1, 0x42, (byte)0xC0, 0x0D, (byte)0xFF, (byte)0xE1, 0, 8, 0x67, 0x42, (byte)0xC0, 0x0D, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 1, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;

	@Before
	public void startVHost() throws Exception
	{
		// The name is the subclass's simple name, the same one stopVHost shuts down.
		String vhostName = getClass().getSimpleName();
		vhost = VHostSingleton.getInstance(vhostName, true);
		// Each vhost gets its own new folder under the temporary root.
		VHostSingleton.init(vhostName, tmp.newFolder(vhostName).getPath());
		// the application folder, where the vhost looks for it
		new File(vhost.getHomePath() + "app").mkdirs();
		appInstance = vhost.getApplication("app").getAppInstance("inst");
		// Setup fails at once if the application or instance could not be obtained.
		assertNotNull(appInstance);
	}

	@After
	public void stopVHost()
	{
		VHostSingleton.shutdown(getClass().getSimpleName());
	}

	// the adapter's entry of the HTTP streamers file, and the application context it names
	protected IHTTPStreamerApplicationContext appContext(Class<?> adapterClass, Class<?> contextClass)
	{
		String adapterName = adapterClass.getName();
		// Name and class are both the adapter class name, so the definition key, the item and the
		// context lookup all use one string.
		HTTPStreamerItem streamerItem = new HTTPStreamerItem(adapterName, adapterName);
		streamerItem.setApplicationContextClass(contextClass.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(adapterName, streamerItem);
		return appInstance.getHTTPStreamerApplicationContext(adapterName, true);
	}

	protected void writeFile(String name, byte[] data) throws Exception
	{
		// The file goes under the instance's stream storage path, under the name given.
		FileOutputStream out = new FileOutputStream(new File(appInstance.getStreamStoragePath(), name));
		out.write(data);
		out.close();
	}

	// the application's media reader events; the readers made go to the list
	protected List<String> readerEvents(final List<IMediaReader> readers)
	{
		// A synchronized list, since callbacks may arrive on threads other than the test's.
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		((ApplicationInstance)appInstance).addMediaReaderListener(new IMediaReaderActionNotify()
		{
			// create also keeps the reader in the caller's list so a test can inspect it later.
			public void onMediaReaderCreate(IMediaReader mediaReader) { readers.add(mediaReader); events.add("create"); }
			public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream) { events.add("init"); }
			public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream) { events.add("open"); }
			public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream) { events.add("metadata"); }
			public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream) { events.add("close"); }
		});
		return events;
	}

	// the stream's packets go to the packetizer that the stream map makes from the vhost's packetizer list; waits
	// (at most 20 s) until the packetizer's repeater sequence has grown and stays the same for 1 s
	protected ILiveStreamPacketizer publishLive(Class<?> packetizerClass, long durationMillis) throws Exception
	{
		String packetizerName = packetizerClass.getName();
		// The packetizer is registered under its class name as both key and class.
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(packetizerName, new LiveStreamPacketizerItem(packetizerName, packetizerName));
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("live");
		// the codecs (H.264, AAC) that a publisher's packets set on its stream
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		LiveStreamPacketizerRunner runner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
		// Only the name is given. The packetizer is then looked up with create false, so a
		// non-null result shows the runner's packets had it made.
		runner.setLiveStreamPacketizers(Collections.<String, ILiveStreamPacketizer>singletonMap(packetizerName, null));
		for (AMFPacket packet : h264AAC(durationMillis))
			runner.handlePacket(packet);

		ILiveStreamPacketizer packetizer = appInstance.getStreams().getLiveStreamPacketizer("live", packetizerName, false);
		assertNotNull(packetizer);
		// Polls every 100 ms, at most 200 times (20 s). unchanged counts consecutive polls with
		// the same sequence above 10, and ten such polls (1 s) end the wait.
		long lastSequence = packetizer.getRepeaterLastSeqence();
		int unchanged = 0;
		for (int i = 0; i < 200 && unchanged < 10; i++)
		{
			Thread.sleep(100);
			long sequence = packetizer.getRepeaterLastSeqence();
			// A sequence at 10 or below, or one that changed, resets the count. A packetizer that
			// never passes 10 waits the full 20 s and is still returned.
			unchanged = (sequence == lastSequence && sequence > 10) ? unchanged + 1 : 0;
			lastSequence = sequence;
		}
		return packetizer;
	}

	private static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// video frame: frame type and codec, NALU packet, composition offset 0, one NAL unit with a 4 byte length
	protected static byte[] videoFrame(int frame)
	{
		// Every 20th frame is a key frame: at 100 ms a frame, one every 2 s.
		boolean key = frame % 20 == 0;
		// The NAL length runs from 30 to 36, so frames differ in size, and it always fits in the
		// length field's last byte.
		int nalLen = 30 + frame % 7;
		byte[] data = new byte[9 + nalLen];
		data[0] = (byte)(key ? 0x17 : 0x27);
		data[1] = 1;
		data[8] = (byte)nalLen;
		// The first NAL byte differs for key frames; the rest of the frame stays zero.
		data[9] = (byte)(key ? 0x65 : 0x41);
		return data;
	}

	protected static byte[] audioFrame(int frame)
	{
		// Two header bytes plus 10 to 14 zero bytes of payload.
		byte[] data = new byte[2 + 10 + frame % 5];
		data[0] = (byte)0xAF;
		// Same first byte as the audio config packet, with 1 in the second byte where the config
		// has 0.
		data[1] = 1;
		return data;
	}

	protected static long audioTimecode(int frame)
	{
		// Each frame advances 1024 samples at 44100 Hz, about 23.22 ms: frame 1 at 23, frame 2 at
		// 46, frame 43 at 998.
		return Math.round(frame * 1024 * 1000.0 / 44100);
	}

	// codec configs first, then the frames up to durationMillis in time order
	private static List<AMFPacket> h264AAC(long durationMillis)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// A five-byte header with first byte 0x17 and zeros, then the AVCC record.
		byte[] videoConfig = new byte[5 + AVCC.length];
		videoConfig[0] = 0x17;
		System.arraycopy(AVCC, 0, videoConfig, 5, AVCC.length);
		packets.add(packet(9, 0, videoConfig));
		// The audio config also goes at time 0, ahead of every frame.
		packets.add(packet(8, 0, new byte[]{(byte)0xAF, 0, 0x12, 0x10}));

		int videoFrame = 0;
		int audioFrame = 0;
		// No packet reaches durationMillis. With 1000, video frames 0..9 (0..900) and audio frames
		// 0..43 (0..998) are produced, and audio 44 at 1022 ends the loop.
		while (videoFrame * 100L < durationMillis || audioTimecode(audioFrame) < durationMillis)
		{
			// Ties go to video, so at time 0 video frame 0 comes before audio frame 0.
			if (videoFrame * 100L <= audioTimecode(audioFrame))
				packets.add(packet(9, videoFrame * 100L, videoFrame(videoFrame++)));
			else
				packets.add(packet(8, audioTimecode(audioFrame), audioFrame(audioFrame++)));
		}
		return packets;
	}
}
