/*
 * Carries no fields or methods beyond its empty constructor.
 */
package com.lanteza.wms.mediareader.mp3;

// data a MediaReaderMP3 keeps for the playlist item it plays
public class MediaReaderMP3NodeData
{
	public MediaReaderMP3NodeData()
	{
	}
}
