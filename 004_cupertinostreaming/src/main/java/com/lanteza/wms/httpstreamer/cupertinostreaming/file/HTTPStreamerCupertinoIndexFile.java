/*
 * Serves one on-demand media file as a chunked stream, with the expected call order init, open,
 * indexFile, repeated fillChunk, then close. init builds a stream that is not connected to any
 * source and reads the encryption settings. open picks a media reader from the factory and keeps
 * it only if it implements IMediaReaderCupertino. indexFile lets that reader index the file,
 * resolves encryption info and assigns it to every index item. fillChunk has the reader write each
 * chunk with the chosen ID3 frame pair, then encrypts the chunk when its item carries encryption
 * info.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Stays null until open finds a reader of the chunk-capable type; while it is null, fillChunk
	 * and indexFile skip the reader's work.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private String encUrlPrefix = null;
	private String encKeyName = null;
	/**
	 * There are two ID3 frame pairs, one for full renditions and one for audio-only ones, and
	 * fillChunk and getID3Bitrate choose between them by the audioOnly flag.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	/**
	 * When set, the module functions are asked for key info for the whole file, again for each
	 * index item in indexFile, and again for each chunk in fillChunk.
	 */
	private boolean encryptionEnabled = false;
	private String streamId = null;

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnFillChunkStart(this, item, chunk, audioOnly);

		ID3Frames id3FramesHeader_ = audioOnly ? id3FramesHeaderAudio : id3FramesHeader;
		ID3Frames id3FramesFooter_ = audioOnly ? id3FramesFooterAudio : id3FramesFooter;

		if (mediaReader != null)
			mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer) this.appContext, this, item, chunk, audioOnly, id3FramesHeader_, id3FramesFooter_);

		CupertinoEncInfo encInfo = item.getEncInfo();
		// Items without encryption info go out unencrypted; encryption runs after the reader has
		// filled the chunk, so it covers whatever the reader wrote.
		if (encInfo != null)
		{
			if (encryptionEnabled)
			{
				// The last argument 3 marks the fill-time call; indexFile uses 1 for the
				// file-level call and 2 for the per-item calls.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
			}
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
		}

		((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnFillChunkEnd(this, item, chunk, audioOnly);
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamId, String streamName, String streamExt, long streamBitrate, long chunkDurationTarget)
	{
		// Runs first, because the appInstance read on the next lines is used only after it.
		super.init(appContext, httpStreamerSession, streamId, streamName, streamExt, streamBitrate, chunkDurationTarget);

		MediaStreamMap streams = appInstance.getStreams();
		// The stream is not connected to a live source; open later initializes the media reader
		// against it.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamExt, null, streamName, null, 0.0, -1.0, 1);

		this.streamId = streamId;

		WMSProperties appContextProps = appContext.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();

		// Each setting is read from the context properties first, then from the instance
		// properties, and each read passes the prior value as its default; so an instance value
		// overrides a context value, and a missing key keeps the earlier value.
		encUrlPrefix = appContextProps.getPropertyStr(Base64.endsWith("", -27 - 34), encUrlPrefix);
		encUrlPrefix = appInstanceProps.getPropertyStr(Base64.endsWith("", 97 - 3), encUrlPrefix);

		encKeyName = appContextProps.getPropertyStr(FileChunk.substring(9 * 21, ""), encKeyName);
		encKeyName = appInstanceProps.getPropertyStr(FileChunk.substring(43 + 72, ""), encKeyName);

		encryptionEnabled = appContextProps.getPropertyBoolean(Base64.endsWith("", 71 - 60), encryptionEnabled);
		encryptionEnabled = appInstanceProps.getPropertyBoolean(FileChunk.substring(9 * 13, ""), encryptionEnabled);
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		if (this.mediaReader != null)
			this.mediaReader.indexFile(this);

		// streamPath is used only in the log lines below.
		String streamPath = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + this.streamName;

		// Encryption info comes from one of three sources in priority order: the module callback
		// when encryption is enabled, a generated key when a URL prefix is set, and otherwise the
		// lookup in LiveStreamPacketizerCupertinoUtils. The callback's result is kept only if it
		// is valid.
		if (encryptionEnabled)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) httpSession, this, encInfo, -1L, 1);
			if (encInfo.isValid())
				this.encInfo = encInfo;
		}
		else if (this.encUrlPrefix != null)
		{
			// If the HTTP streamer context returns no key, this.encInfo keeps whatever it held
			// before.
			byte[] encKey = this.appInstance.getVHost().getHTTPStreamerContext().getEncKey(this.appInstance, this.streamName);
			if (encKey != null)
			{
				// httpSession may be null; in that case the module is not told about the new key,
				// but the key is still used.
				if (httpSession != null)
				{
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino) httpSession, encKey);
				}

				String encUrlPrefix = this.encUrlPrefix;
				if (!encUrlPrefix.endsWith(""))
					encUrlPrefix += "";
				String encUrl = encUrlPrefix + this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(this.streamId) + Base64.endsWith("", 586 / 158);

				// The key is stored both as a hex string and as raw bytes, together with the key
				// URL, and the info is flagged as internal.
				this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
				this.encInfo.setInternal(true);
			}
		}
		else
		{
			this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(this.appInstance, this.streamName);
		}

		if (this.encInfo != null)
		{
			// Only the part of the key string from index 28 on is logged.
			if (this.encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 222 / 51) + streamPath + FileChunk.substring(1106 / 171, "") + this.encInfo.getEncKey().substring(28));
			if (this.encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(4 - -1, "") + streamPath + Base64.endsWith("", 55 + 97) + this.encInfo.getEncUrl());
		}

		Iterator<IHTTPStreamerCupertinoIndexItem> it = this.items.iterator();
		long index = 0;
		// prevEncInfo starts at the file-level info and carries forward from item to item. For
		// example, if the callback yields key A for items 1 and 2 and key B from item 3, then
		// items 1 and 2 get A and items 3 onward get B.
		CupertinoEncInfo prevEncInfo = this.encInfo;
		while (it.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = it.next();

			if (encryptionEnabled)
			{
				// The callback receives a copy, so it can change the per-item info without
				// touching this.encInfo.
				CupertinoEncInfo encInfo = null;
				if (this.encInfo == null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = this.encInfo.clone();

				// index is incremented before the call, so items are numbered from 1; the
				// file-level call above passes -1.
				index++;
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) httpSession, this, encInfo, index, 2);
				// Info that is invalid, or equal to the current info, leaves prevEncInfo
				// unchanged.
				if (encInfo.isValid() && !encInfo.equals(prevEncInfo))
					prevEncInfo = encInfo;

			}

			// When encryption is disabled, every item receives this.encInfo, which may be null.
			indexItem.setEncInfo(prevEncInfo);
		}
	}

	@Override
	public void close()
	{
		// If mediaReader.close throws, the error is logged and swallowed, and mediaReader keeps
		// its reference, because the reset to null sits after the close call.
		super.close();
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.substring(787 / 122, "") + e.toString());
		}
	}

	@Override
	public void open()
	{
		super.open();

		// Any reader from an earlier open is released through close() before a new one is looked
		// up.
		if (this.mediaReader != null)
			close();
		this.mediaReader = null;

		try
		{
			// The reader name is the stream extension plus a fixed suffix; the factory looks it up
			// among the virtual host's media readers.
			String streamName = this.streamExt + FileChunk.substring(39 * 35, "");

			IMediaReader mediaReader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), streamName);
			if (mediaReader != null)
			{
				IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
				String streamStoragePath = appInstance.getStreamStoragePath();

				mediaReader.init(appInstance, this.stream, streamName, streamStoragePath, this.streamName);
				mediaReader.open(streamStoragePath, this.streamName);

				// A reader that does not implement IMediaReaderCupertino is closed and an error is
				// logged, so mediaReader stays null.
				if (mediaReader instanceof IMediaReaderCupertino)
				{
					this.mediaReader = (IMediaReaderCupertino) mediaReader;
				}
				else
				{
					mediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.endsWith("", 39 * 49) + this.streamExt + "" + this.streamName);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception from lookup, init or open is logged here, and mediaReader stays null.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.endsWith("", 39 * 57) + e.toString());
		}
	}

	@Override
	public int getID3Bitrate(boolean audioOnly)
	{
		int id3Bitrate = 0;

		ID3Frames id3FramesHeader_ = audioOnly ? id3FramesHeaderAudio : id3FramesHeader;
		ID3Frames id3FramesFooter_ = audioOnly ? id3FramesFooterAudio : id3FramesFooter;

		// This check guards against division by zero. The per-chunk ID3 bytes are converted to
		// bits per second, treating chunkDurationTarget as milliseconds. For example, a 500-byte
		// header with a 10000 target gives 500*8*1000/10000 = 400. The long result is narrowed to
		// int by the compound +=.
		if (this.chunkDurationTarget > 0)
		{
			id3Bitrate += id3FramesHeader_.getSize() * 8L * 1000L / this.chunkDurationTarget;
			id3Bitrate += id3FramesFooter_.getSize() * 8L * 1000L / this.chunkDurationTarget;
		}
		return id3Bitrate;
	}

	public IMediaReaderCupertino getMediaReader()
	{
		return mediaReader;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		// Each getter returns the live object that fillChunk passes to the reader, so changes made
		// through it affect later chunks.
		return id3FramesHeader;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}

}
