/*
 * Reads a media file and writes its packets for playback. MediaReaderFactory builds each reader,
 * hands it its configuration item and merged properties, then announces it to the application
 * instance. init, open, seek and the stream position methods place the reader within the media.
 * The write methods send packets as directed by the playlist cursor and write control objects they
 * receive.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	/**
	 * MediaReaderFactory calls this before setProperties.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName);
	public void open(String basePath, String mediaName);
	public boolean isOpen();
	public void close();
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
	public List getMetadata();
	public void rewind();
	public PlaylistSeekResult seek(long timecode, int seekType);
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition position);
	public void startPlayback();
	/**
	 * This form writes through outStream with one AMFObj for each of audio, video and data. The
	 * overload below takes a packet list instead of an output stream and AMF objects.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj amfObjAudio, AMFObj amfObjVideo, AMFObj amfObjData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeInfo, FastPlaySettings fastPlaySettings, boolean isSeekWrite);
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeInfo, FastPlaySettings fastPlaySettings);
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj amfObjAudio, AMFObj amfObjVideo, AMFObj amfObjData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeInfo, FastPlaySettings fastPlaySettings, boolean isSeekWrite);
	/**
	 * Sends an empty packet of the given type at the given timecode, treated as absolute or not
	 * according to the flag.
	 */
	public int sendZeroLengthPacket(int packetType, int timecode, boolean isTimecodeAbsolute, IMediaStream stream, OutputStream outStream, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeInfo, boolean isSeekWrite);
}
