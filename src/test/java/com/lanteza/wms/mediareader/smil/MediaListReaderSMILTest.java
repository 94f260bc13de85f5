package com.lanteza.wms.mediareader.smil;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.MediaTestApp;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.util.MediaListUtils;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaListReaderSMILTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop()
	{
		MediaTestApp.stop();
	}

	@Test
	public void parseListIntoMediaList() throws Exception
	{
		IApplicationInstance appInstance = MediaTestApp.start(tmp.getRoot());
		String ext = MediaTestApp.addReader(appInstance, MediaListReaderSMIL.class);
		// the list's element and attribute names are hidden in the reader, so the file holds a plain XML document
		byte[] bytes = "<?xml version=\"1.0\"?><a><b/></a>".getBytes("UTF-8");
		File file = MediaTestApp.write(new File(appInstance.getStreamStoragePath(), "list." + ext), bytes);

		// the HTTP streamers' path: MediaListUtils makes the reader that the vhost's list names, inits and opens it
		MediaList mediaList = MediaListUtils.parseMediaList(appInstance, "list", ext, null);
		assertNotNull(mediaList);
		assertEquals("list", mediaList.getName());
		// the stop: DirectRandomAccessReader opens its file with a hidden (empty) mode, so nothing is read and the list
		// has no segment
		assertEquals(0, mediaList.getSegment().size());

		MediaListReaderSMIL reader = (MediaListReaderSMIL)MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
		reader.init(appInstance, MediaTestApp.stream(appInstance, "list", ext), ext, appInstance.getStreamStoragePath(), "list", null);
		assertEquals(file.getAbsolutePath(), reader.getPath());
		reader.open(appInstance.getStreamStoragePath(), "list");
		assertFalse(reader.isOpen());
		try
		{
			reader.fileStream.open();
			fail();
		}
		catch (IllegalArgumentException e)
		{
		}
	}
}
