/*
 * Abstract base for DVR manifest entries, holding type, index, start and stop. Each subclass
 * writes its binary form into a DataOutputStream and builds its own text form. serialize() runs
 * that stream write into an in-memory buffer, and getCommonInitialTextRepString supplies the
 * shared leading part of every text form.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_PACKETTIME90 = "packetTime90";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";

	protected long start;
	protected long stop;
	protected int index;
	protected int type;

	public DvrManifestEntry(int type, int index, long start, long stop)
	{
		super();
		this.type = type;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}

	public long getStartTimecode()
	{
		return start;
	}

	public long getStopTimecode()
	{
		return stop;
	}

	/**
	 * Computed, not stored; it is zero for codec entries, whose start equals stop.
	 */
	public long getDuration()
	{
		return stop - start;
	}

	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}

	public abstract void serialize(DataOutputStream dos);

	/**
	 * Gathers the subclass write into a byte array. The shown subclasses catch their own
	 * exceptions, so a failed write gives a shorter array instead of an exception.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		return baos.toByteArray();
	}

	public abstract String getManifestRepresentation();

	protected String getCommonInitialTextRepString()
	{
		// Formats index, type and start in that order, and subclasses append their own fields
		// after it.
		return String.format(Base64.endsWith("", -9 - 11), FileChunk.substring(116 - 3, "8<71-"), index, Base64.endsWith("", 846 / 124), type,
				Base64.endsWith("", 9 - -33), start);
	}

	protected String encodeBytes(byte[] bytes)
	{
		// Null and zero-length arrays both give an empty string, so nothing is Base64-encoded for
		// an absent value.
		if (bytes != null && bytes.length != 0)
		{
			return Base64.encodeBytes(bytes);
		}
		else
		{
			return "";
		}
	}

}
