/*
 * Rebuilds a manifest entry from the binary form written by the entry classes' serialize methods.
 * It reads and skips the version byte, then the type int picks the layout: 8, 9 and 18 give a
 * DvrManifestChunkEntry, 0 a DvrManifestOnMetadataEntry, 999 a DvrManifestCodecEntry and 998 a
 * DvrManifestTimeMapEntry. Each read advances the shared ByteBuffer, so fields must be read in
 * exactly the order they were written. An unknown type gives null, and so does any exception once
 * it is logged.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> logger = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] data)
	{
		// Wraps the array and starts reading at position 0.
		return deserialize(ByteBuffer.wrap(data));
	}

	public static DvrManifestEntry deserialize(ByteBuffer bb)
	{
		try
		{
			int type;
			int index;
			long dvrTime;
			int dataLength;
			byte[] data;
			// The version is read only so that the type int after it lines up; its value is not
			// checked.
			bb.get(); // format version
			type = bb.getInt();

			switch (type)
			{

				case 8:
				case 9:
				// Chunk layout: index, start, stop, length-prefixed container name,
				// length-prefixed artifact name, artifact size, then length-prefixed encryption
				// bytes.
				case 18:
				{
					index = bb.getInt();
					dvrTime = bb.getLong();
					long stopTime = bb.getLong();

					int containerNameLength = bb.getInt();
					String containerName = null;

					// A length of 0 or less leaves the name null and reads no bytes.
					if (containerNameLength > 0)
					{
						byte[] cBuff = new byte[containerNameLength];
						bb.get(cBuff, 0, containerNameLength);
						containerName = new String(cBuff);
					}

					dataLength = bb.getInt();

					String artifactName = null;
					if (dataLength > 0)
					{
						data = new byte[dataLength];
						bb.get(data, 0, dataLength);
						artifactName = new String(data);
					}

					// The size is always read to keep the buffer aligned, even when no artifact
					// gets built.
					int artifictSize = bb.getInt();

					DvrChunkArtifact artifact = null;
					// An artifact is built only when both names were present; for example, a
					// container length of 0 drops the artifact even if a name and a size follow.
					if (containerName != null && artifactName != null)
					{
						artifact = new DvrChunkArtifact(containerName, artifactName, artifictSize);
					}

					DvrEncryptionInfoHolder encryptions = null;
					dataLength = bb.getInt();
					if (dataLength > 0)
					{
						byte[] encryptionsData = new byte[dataLength];
						bb.get(encryptionsData, 0, dataLength);
						encryptions = new DvrEncryptionInfoHolder();
						encryptions.deserialize(encryptionsData);
					}

					return new DvrManifestChunkEntry(type, index, dvrTime, stopTime, artifact, encryptions);
				}

				// Same layout as a chunk but with no stop time, and the last length-prefixed block
				// is kept as raw metadata bytes instead of encryption info.
				case 0:
				{
					index = bb.getInt();
					dvrTime = bb.getLong();

					int containerNameLength = bb.getInt();
					String containerName = null;

					if (containerNameLength > 0)
					{
						byte[] cBuff = new byte[containerNameLength];
						bb.get(cBuff, 0, containerNameLength);
						containerName = new String(cBuff);
					}

					dataLength = bb.getInt();

					String artifactName = null;
					if (dataLength > 0)
					{
						data = new byte[dataLength];
						bb.get(data, 0, dataLength);
						artifactName = new String(data);
					}

					int artifictSize = bb.getInt();

					DvrChunkArtifact artifact = null;
					if (containerName != null && artifactName != null)
					{
						artifact = new DvrChunkArtifact(containerName, artifactName, artifictSize);
					}

					dataLength = bb.getInt();
					if (dataLength > 0)
					{
						data = new byte[dataLength];
						bb.get(data, 0, dataLength);
						return new DvrManifestOnMetadataEntry(index, dvrTime, artifact, data);
					}
					// A zero or negative length gives an entry with null metadata.
					return new DvrManifestOnMetadataEntry(index, dvrTime, artifact, null);
				}

				// Codec layout: no stop time, and the video block comes before the audio block,
				// matching DvrManifestCodecEntry.serialize.
				case 999:
				{
					index = bb.getInt();
					dvrTime = bb.getLong();

					MediaCodecInfoVideo vCodec = null;
					dataLength = bb.getInt();
					if (dataLength > 0)
					{
						data = new byte[dataLength];
						bb.get(data, 0, dataLength);
						vCodec = new MediaCodecInfoVideo();
						vCodec.deserialize(data, 0, dataLength);
					}

					MediaCodecInfoAudio aCodec = null;
					dataLength = bb.getInt();
					if (dataLength > 0)
					{
						data = new byte[dataLength];
						bb.get(data, 0, dataLength);
						aCodec = new MediaCodecInfoAudio();
						aCodec.deserialize(data, 0, dataLength);
					}

					return new DvrManifestCodecEntry(index, dvrTime, aCodec, vCodec);
				}

				// Time map layout: index, time, then one optional length-prefixed TimeMapRecord.
				case 998:
				{
					index = bb.getInt();
					dvrTime = bb.getLong();

					TimeMapRecord tm = null;
					dataLength = bb.getInt();
					if (dataLength > 0)
					{
						data = new byte[dataLength];
						bb.get(data, 0, dataLength);
						tm = new TimeMapRecord();
						tm.deserialize(data, 0, dataLength);
					}

					return new DvrManifestTimeMapEntry(index, dvrTime, tm);
				}

				default:
					// An unknown type returns null without reading the rest of the entry.
					return null;
			}

		}
		catch (Exception ex)
		{
			// Any failure, such as a BufferUnderflowException from a truncated entry, is logged
			// and turned into null.
			WMSLoggerFactory.getLogger(logger).error(Base64.endsWith("", 19 * 9) + ex.toString());
			ex.printStackTrace();
			return null;
		}
	}

}
