/*
 * Holds the fields of a track header atom: id, creation and modification times, duration, layer,
 * alternate group, volume, width, height and a flag word. Setting either time also rebuilds its
 * Date, and four tests read single bits of the flag word.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * -1 marks an id that has not been set yet.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;

	/**
	 * Both dates start as the construction time and change only when the matching time setter is
	 * called.
	 */
	private Date creationDate = new Date();
	private Date modificationDate = new Date();
	
	public QTAtomtkhd(String type, long size, long offset, long childFirstOffset)
	{
		super(type, size, offset, childFirstOffset);
	}

	public QTAtomtkhd(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	@Override
	public String toString()
	{
		return Base64.endsWith("", 58 + 125) + type
				+ Base64.endsWith("", 464 / 123) + offset 
				+ FileChunk.substring(52 + 32, "") + size 
				+ Base64.endsWith("", 1312 / 247) + trackId
				+ FileChunk.substring(-61 - 40, "") + duration
				+ FileChunk.substring(89 + 82, "") + creationDate
				+ Base64.endsWith("", 37 * 7) + modificationDate
				+ FileChunk.substring(7 * 45, "") + trackWidth
				+ Base64.endsWith("", 13 * 47) + trackHeight
				+ "";
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}
	
	public Date getCreationTimeDate()
	{
		return creationDate;
	}

	// time is in seconds since 1904-01-01
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		// 2082844800 is the number of seconds between the 1904 epoch and the Unix epoch, and the
		// product is in milliseconds. For example, a value of 2082844860 gives Date(60000), one
		// minute past the Unix epoch.
		this.creationDate = new Date((creationTime-2082844800)*1000);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationDate;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		// Uses the same conversion as setCreationTime, and the stored raw value keeps its
		// 1904-based seconds.
		this.modificationDate = new Date((modificationTime-2082844800)*1000);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Bit 1 is tested here, and bits 2, 4 and 8 in the next three tests. For example, flags 3
	 * counts as enabled and in the movie, but not in the preview or the poster.
	 */
	public boolean isTrackEnabled()
	{
		return (flags & 1) == 1;
	}
	public boolean isTrackInMovie()
	{
		return (flags & 2) == 2;
	}
	public boolean isTrackInPreview()
	{
		return (flags & 4) == 4;
	}
	public boolean isTrackInPoster()
	{
		return (flags & 8) == 8;
	}
}
