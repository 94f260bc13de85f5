/*
 * Manifest entry of type 999 that records, at one DVR time, the audio and video codec info in
 * effect. The case 999 branch of DvrManifestEntryFactory reads its binary form back. Its text form
 * appends the Base64 of each codec's serialized bytes to the shared prefix from DvrManifestEntry.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> logger = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	public DvrManifestCodecEntry(int index, long dvrTime, MediaCodecInfoAudio aCodec, MediaCodecInfoVideo vCodec)
	{
		// Start and stop are both dvrTime, so getDuration is 0; the factory switches on the 999
		// type.
		super(999, index, dvrTime, dvrTime);
		this.videoCodec = vCodec;
		this.audioCodec = aCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// No stop is written here: version, type, index and start take 17 bytes. A
			// length-prefixed video block follows, then an audio block, so an entry with neither
			// codec is 25 bytes.
			dos.writeByte(1);
			dos.writeInt(this.type);
			dos.writeInt(this.index);
			dos.writeLong(this.start);

			if (this.videoCodec == null)
			{
				dos.writeInt(0);
			}
			else
			{
				// The codec fills a buffer sized by getSerializeSize, and that size becomes the
				// length prefix the factory uses to cut the bytes back out.
				int length = videoCodec.getSerializeSize();
				byte[] tmp = new byte[length];
				videoCodec.serialize(tmp, 0);

				dos.writeInt(length);
				dos.write(tmp);
			}

			if (this.audioCodec == null)
			{
				dos.writeInt(0);
			}
			else
			{
				int length = audioCodec.getSerializeSize();
				byte[] tmp = new byte[length];
				audioCodec.serialize(tmp, 0);

				dos.writeInt(length);
				dos.write(tmp);
			}
		}
		catch (Exception ex)
		{
			// The error is logged and swallowed, so serialize() returns the partial bytes.
			WMSLoggerFactory.getLogger(logger).error(Base64.endsWith("", 605 / 190) + ex.toString());
			ex.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		byte[] vCodecBytes = null;
		if (videoCodec != null)
		{
			vCodecBytes = videoCodec.serialize();
		}
		byte[] aCodecBytes = null;
		if (audioCodec != null)
		{
			aCodecBytes = audioCodec.serialize();
		}

		// The text puts audio before video, the reverse of the binary order, and encodeBytes turns
		// a missing codec into an empty string.
		String codecsStr = String.format(FileChunk.substring(735 / 126, ""), Base64.endsWith("", 1102 / 225), encodeBytes(aCodecBytes), Base64.endsWith("", 45 - 21), encodeBytes(vCodecBytes));

		return getCommonInitialTextRepString() + codecsStr + FileChunk.substring(47 * 63, "");
	}

	@Override
	public String toString()
	{
		return String.format(Base64.endsWith("", 43 - -18), Base64.endsWith("", 587 / 154), this.type, this.index,
				DebugUtils.formatMilliseconds(this.start), DebugUtils.formatMilliseconds(this.stop), videoCodec, audioCodec);
	}
}
