package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reads the manifest of a DVR store back from its file system: the main manifest and the entries
 * that each container's manifest lists (one entry element a line, see DvrManifestEntry.getManifestRepresentation()).
 */
public class DvrManifestReader
{
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;

	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected String readerClass = null;
	protected DvrManifestHolder mainManifestInfo = null;
	protected IDvrManifest manifest = null;
	private DocumentBuilder builder = null;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifestInfo;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	/**
	 * Loads the main manifest and the entries of all containers; false where there is no main manifest.
	 */
	public boolean loadManifestFromFileSystem()
	{
		DvrPrimaryManifestParser parser = new DvrPrimaryManifestParser(appInstance, fileSystem);
		mainManifestInfo = parser.retrieveManifest();
		if (mainManifestInfo == null)
			return false;

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		String[] containers = fileSystem.listContainers();
		if (containers != null)
		{
			Arrays.sort(containers);
			for (String container : containers)
				readContainerEntries(container, entries);
		}

		DvrInternalManifest newManifest = new DvrInternalManifest();
		newManifest.addToManifest(entries);
		manifest = newManifest;
		return true;
	}

	protected void readContainerEntries(String container, List<DvrManifestEntry> entries)
	{
		String path = container + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(container);
		if (!fileSystem.exists(path))
			return;

		String text = readText(path);
		if (text == null)
			return;

		for (String line : text.split("\n"))
		{
			line = line.trim();
			if (line.length() == 0)
				continue;

			DvrManifestEntry entry = parseEntry(container, line);
			if (entry != null)
				entries.add(entry);
		}
	}

	private final String readText(String path)
	{
		IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, path, null);
		if (reader == null || !reader.exists())
			return null;

		try
		{
			reader.open();
			char[] data = new char[(int)reader.length()];
			int pos = 0;
			while (pos < data.length)
			{
				int len = reader.read(data, pos, data.length - pos);
				if (len <= 0)
					break;
				pos += len;
			}
			return new String(data, 0, pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(path + " " + e.toString());
			return null;
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	private final Element parseElement(String line) throws Exception
	{
		if (builder == null)
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			builder = factory.newDocumentBuilder();
		}
		return builder.parse(new InputSource(new StringReader(line))).getDocumentElement();
	}

	private static String attr(Element element, String name)
	{
		if (name == null || name.length() == 0 || !element.hasAttribute(name))
			return null;
		return element.getAttribute(name);
	}

	private static long attrLong(Element element, String name, long defaultValue)
	{
		String value = attr(element, name);
		if (value == null)
			return defaultValue;
		try
		{
			return Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	private static byte[] attrBytes(Element element, String name)
	{
		String value = attr(element, name);
		if (value == null || value.length() == 0)
			return null;
		return Base64.decode(value);
	}

	/**
	 * Builds the entry that a manifest line represents; null for a line that holds no entry.
	 */
	protected DvrManifestEntry parseEntry(String container, String line)
	{
		try
		{
			Element element = parseElement(line);
			long type = attrLong(element, DvrManifestEntry.MANIFESTFILE_KEY_TYPE, -1);
			int index = (int)attrLong(element, DvrManifestEntry.MANIFESTFILE_KEY_INDEX, -1);
			long start = attrLong(element, DvrManifestEntry.MANIFESTFILE_KEY_START, -1);
			if (type < 0 || index < 0 || start < 0)
				return null;

			String artifactName = attr(element, DvrManifestEntry.MANIFESTFILE_KEY_ARTIFACT);
			int size = (int)attrLong(element, DvrManifestEntry.MANIFESTFILE_KEY_SIZE, 0);
			DvrChunkArtifact artifact = (artifactName == null ? null : new DvrChunkArtifact(container, artifactName, size));

			switch ((int)type)
			{
				case 8:
				case 9:
				case 18:
				{
					long stop = attrLong(element, DvrManifestEntry.MANIFESTFILE_KEY_STOP, start);
					DvrEncryptionInfoHolder encryptions = null;
					String encStr = attr(element, DvrManifestEntry.MANIFESTFILE_KEY_ENCRYPTIONS);
					if (encStr != null && encStr.length() > 0)
					{
						encryptions = new DvrEncryptionInfoHolder();
						encryptions.deserializeBase64(encStr);
					}
					return new DvrManifestChunkEntry((int)type, index, start, stop, artifact, encryptions);
				}
				case 0:
				{
					byte[] data = attrBytes(element, DvrManifestEntry.MANIFESTFILE_KEY_METADATA);
					return new DvrManifestOnMetadataEntry(index, start, artifact, data);
				}
				case 999:
				{
					MediaCodecInfoAudio aCodec = null;
					byte[] bytes = attrBytes(element, DvrManifestEntry.MANIFESTFILE_KEY_AUDIO_CODEC);
					if (bytes != null)
					{
						aCodec = new MediaCodecInfoAudio();
						aCodec.deserialize(bytes, 0, bytes.length);
					}

					MediaCodecInfoVideo vCodec = null;
					bytes = attrBytes(element, DvrManifestEntry.MANIFESTFILE_KEY_VIDEO_CODEC);
					if (bytes != null)
					{
						vCodec = new MediaCodecInfoVideo();
						vCodec.deserialize(bytes, 0, bytes.length);
					}
					return new DvrManifestCodecEntry(index, start, aCodec, vCodec);
				}
				case 998:
				{
					long dvrTime = attrLong(element, DvrManifestEntry.MANIFESTFILE_KEY_DVRTIME, start);
					TimeMapRecord record = new TimeMapRecord(dvrTime,
							attrLong(element, DvrManifestEntry.MANIFESTFILE_KEY_PACKETTIME, 0),
							attrLong(element, DvrManifestEntry.MANIFESTFILE_KEY_PACKETTIME90, 0),
							attrLong(element, DvrManifestEntry.MANIFESTFILE_KEY_UTCTIME, 0));
					record.name = attr(element, DvrManifestEntry.MANIFESTFILE_KEY_NAME);
					return new DvrManifestTimeMapEntry(index, start, record);
				}
				default:
					return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(container + " " + e.toString());
			return null;
		}
	}
}
