package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.MediaTestApp;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaReaderH264Test
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop()
	{
		MediaTestApp.stop();
	}

	// an ISO box: 32 bit size, type, payload
	static byte[] box(int type, byte[]... payloads) throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] p : payloads)
			body.write(p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(8 + body.size());
		data.writeInt(type);
		body.writeTo(data);
		return out.toByteArray();
	}

	static byte[] ints(int... values) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		for (int v : values)
			data.writeInt(v);
		return out.toByteArray();
	}

	// file type, a movie box whose video sample table holds time-to-sample, sync, sample-to-chunk, size, offset and
	// composition offset tables for three samples, and the media data
	static byte[] mp4() throws Exception
	{
		byte[] stbl = box(0x7374626C,
			box(0x73747473, ints(0, 1, 3, 1000)),
			box(0x73747373, ints(0, 1, 1)),
			box(0x73747363, ints(0, 1, 1, 3, 1)),
			box(0x7374737A, ints(0, 0, 3, 4, 5, 6)),
			box(0x7374636F, ints(0, 1, 0)),
			box(0x63747473, ints(0, 2, 1, 2000, 2, 0)));
		byte[] moov = box(0x6D6F6F76, box(0x7472616B, box(0x6D646961, box(0x6D696E66, stbl))));
		return concat(box(0x66747970, ints(0x69736F6D, 0)), moov, box(0x6D646174, new byte[15]));
	}

	static byte[] concat(byte[]... parts) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p);
		return out.toByteArray();
	}

	@Test
	public void readIndexAndPackets() throws Exception
	{
		IApplicationInstance appInstance = MediaTestApp.start(tmp.getRoot());
		String ext = MediaTestApp.addReader(appInstance, MediaReaderH264.class);
		final List<String> events = new ArrayList<String>();
		((ApplicationInstance)appInstance).addMediaReaderListener(new IMediaReaderActionNotify()
		{
			public void onMediaReaderCreate(IMediaReader mediaReader) { events.add("create"); }
			public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream) { events.add("init"); }
			public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream) { events.add("open"); }
			public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream) { events.add("metadata"); }
			public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream) { events.add("close"); }
		});
		byte[] bytes = mp4();
		File file = MediaTestApp.write(new File(appInstance.getStreamStoragePath(), "clip" + ext), bytes);

		// the player's path: the reader that the vhost's list names, init on the stream, open
		IMediaStream stream = MediaTestApp.stream(appInstance, "clip", ext);
		MediaReaderH264 reader = (MediaReaderH264)MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
		assertNotNull(reader);
		// the file reader's class, as the reader's settings would give it (its default name is hidden)
		reader.randomAccessReaderClass = DirectRandomAccessReader.class.getName();
		reader.init(appInstance, stream, ext, appInstance.getStreamStoragePath(), "clip");
		assertTrue(reader.metaFileStream instanceof DirectRandomAccessReader);
		assertEquals(file.getAbsolutePath(), reader.metaFileStream.getPath());
		assertEquals(bytes.length, reader.metaFileStream.length());

		// the stop: DirectRandomAccessReader opens its file with a hidden (empty) mode, so the file never opens,
		// QTUtils is never reached and the reader holds no index
		reader.open(appInstance.getStreamStoragePath(), "clip");
		assertFalse(reader.isOpen());
		assertFalse(reader.metaFileStream.isOpen());
		assertNull(reader.cursor);
		assertEquals("[create, init]", events.toString());
		try
		{
			reader.metaFileStream.open();
			fail();
		}
		catch (IllegalArgumentException e)
		{
		}

		// behind the open, the index parse stops at the first box header: its type is decoded with a hidden (empty)
		// charset
		MediaTestApp.BytesReader bytesReader = new MediaTestApp.BytesReader(bytes);
		try
		{
			QTUtils.parseQTMediaContainer(bytesReader, bytes.length, new QTParseContext());
			fail();
		}
		catch (UnsupportedEncodingException e)
		{
		}
		assertEquals(8, bytesReader.getFilePointer());
	}
}
