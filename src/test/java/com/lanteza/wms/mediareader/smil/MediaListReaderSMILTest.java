/*
 * Follows the HTTP streamers' path to a SMIL media list. The SMIL list reader is registered under
 * its extension and a small XML file is written for it. Through MediaListUtils, the parse fails
 * with a NullPointerException raised inside the reader itself. Made directly through
 * MediaListReaderFactory with a file reader class set, the reader inits and finds the file but
 * does not open.
 */
package com.lanteza.wms.mediareader.smil;

import static org.junit.Assert.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.MediaTestApp;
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
		File file = MediaTestApp.write(new File(appInstance.getStreamStoragePath(), "list" + ext), bytes);

		// the HTTP streamers' path: MediaListUtils makes the reader that the vhost's list names, inits and opens it;
		// the stop: the reader's file-reader class name is hidden, so it has no file reader to open
		try
		{
			MediaListUtils.parseMediaList(appInstance, "list", ext, null);
			fail();
		}
		catch (NullPointerException e)
		{
			// The top frame of the trace must belong to MediaListReaderSMIL, which places the
			// failure in the reader and not in MediaListUtils or the factory.
			assertEquals(MediaListReaderSMIL.class.getName(), e.getStackTrace()[0].getClassName());
		}

		// with the file reader's class handed in as the reader's settings would give it, the next stop:
		// DirectRandomAccessReader opens its file with a hidden (empty) mode, so nothing is read
		MediaListReaderSMIL reader = (MediaListReaderSMIL)MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
		// Set before init so that init has a file reader class to build from.
		reader.randomAccessReaderClass = DirectRandomAccessReader.class.getName();
		reader.init(appInstance, MediaTestApp.stream(appInstance, "list", ext), ext, appInstance.getStreamStoragePath(), "list", null);
		// The path is resolved from the storage folder and the name "list" plus the extension.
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
