/*
 * Holds the text templates and the chunk encryption steps used when live streams are packaged into
 * playlists and media chunks. The constants are templates whose brace-wrapped placeholders are
 * replaced elsewhere to build playlist names, media paths, key tags and chunk URLs. getEncInfo
 * reads a per-stream key file into a SanJoseEncInfo. encryptChunk and createEncryptor then both
 * call createCipher, which builds one cipher per chunk from that key and the chunk index.
 * chunkFilenameToIndex reads the index back out of a chunk file name. The initProvider flag is
 * shared by all callers.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Shared by every call. createCipher tries to register the security provider only while this
	 * is true. It clears the flag after the first try, whether or not that try succeeded, so later
	 * ciphers skip the step.
	 */
	public static boolean initProvider=true;

	public static final String CRLF_STR="\n";
	public static final String EMPTYPLAYLISTSTR="";
	public static final String PLAYLISTSTARTSTR="";
	public static final String PLAYLISTSTOPSTR="#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR="#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR="#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR="#EXTINF";
	public static final String CACHECONTROLSTR="#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR="";
	public static final String PLAYLISTSTREAMINF="";
	public static final String SESSIONIDPLACHOLDER="{session-id}";
	public static final String BITRATEPLACHOLDER="{bitrate}";
	public static final String KBITRATEPLACHOLDER="{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER="{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER="{query}";
	/**
	 * Unlike URLPATTERN, no '?' is put before the query placeholder, so the text put in for it
	 * must bring its own separator. With bitrate 500 and session 7, the name starts
	 * playlist_b500_w7.abst and the query text follows directly.
	 */
	public static final String PLAYLISTPLACHOLDER="playlist_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+".abst"+QUERYSTRPLACHOLDER;
	public static final String PLAYSTARTPLACHOLDER="{playStart}";
	public static final String PLAYDURATIONPLACHOLDER="{playDuration}";
	public static final String MEDIAPLACHOLDER="media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+".abst/";
	/**
	 * Same as MEDIAPLACHOLDER, but with the play start and play duration placeholders between the
	 * session id and the suffix.
	 */
	public static final String VODMEDIAPLACHOLDER="media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+PLAYSTARTPLACHOLDER+PLAYDURATIONPLACHOLDER+".abst/";
	public static final String DOMAINPLACHOLDER="{domain}";
	public static final String APPLICATIONPLACHOLDER="{application}";
	public static final String APPINSTANCEPLACHOLDER="{appInstance}";
	public static final String STREAMPLACHOLDER="{stream}";
	public static final String FILENAMEPLACHOLDER="{filename}";
	public static final String INDEXPLACHOLDER="{index}";
	public static final String EXTPLACEHOLDER="";

	public static final String ENCKEYPLACEHOLDERPLACHOLDER="{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER="{encmethod}";
	/**
	 * Key tag template. ENCMETHODPLACEHOLDERPLACHOLDER and ENCKEYPLACEHOLDERPLACHOLDER are the two
	 * markers to replace in it.
	 */
	public static final String ENCKEYSTR="#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
	
	public static final String FILENAMEPATTERN="media_{index}{ext}";
	/**
	 * Absolute chunk URL built from domain, application, instance, stream and file name, with a
	 * '?' before the query. URLPATTERN_RELATIVE keeps only the file name and the query.
	 */
	public static final String URLPATTERN="http://"+DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE=FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	
	public static final String ENCMETHOD_DEFAULT="AES-128";
	
	public static String streamModeToFileExtension(int streamMode)
	{
		// Starts from the default extension, which is kept for every mode other than 2 and 3.
		String ext=Base64.endsWith("", 2501);	// CHECKSTYLE IGNORE MagicNumber
		
		switch(streamMode)
		{
			case 2:
				ext=FileChunk.substring(-60, "");	// CHECKSTYLE IGNORE MagicNumber
				break;
			case 3:
				ext=Base64.endsWith("", 6);	// CHECKSTYLE IGNORE MagicNumber
				break;
			default:
				break;
		}
		
		return ext;
	}
	
	/**
	 * Takes the text between the last underscore and the last dot and parses it as an integer, so
	 * media_42.ext gives 42. It gives -1 when either mark is missing, when the dot comes before
	 * the underscore, or when the text is not a whole number. For example, a_1.2.x gives -1
	 * because 1.2 fails to parse.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int index=-1;
		int fromPos=filename.lastIndexOf("_");
		if (fromPos>=0)
		{
			int toPos=filename.lastIndexOf(".");
			if (toPos>=0 && fromPos<toPos)
			{
				String filenameIndex=filename.substring(fromPos+1,toPos);
				try
				{
					index=Integer.parseInt(filenameIndex);
				}
				catch(Exception e) {}
			}
		}
		
		return index;
	}
	
	// the cipher of a chunk: the stream's key, the chunk index as the IV
	private static Cipher createCipher(SanJoseEncInfo encInfo, long chunkIndex) throws Exception
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				// A failure to add the provider is only logged; the cipher is still requested
				// below.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.endsWith("", 1175) + e.toString());	// CHECKSTYLE IGNORE MagicNumber
			}

			initProvider=false;
		}

		SecretKeySpec encryptionKey=new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.substring(-74, ""));	// CHECKSTYLE IGNORE MagicNumber
		
		// A new vector is made on each call and filled only from chunkIndex. The same key and
		// index therefore always give the same IV, and each chunk can be encrypted on its own, in
		// any order.
		byte initVector[]=new byte[16];	// CHECKSTYLE IGNORE MagicNumber
		
		BufferUtils.longToByteArray(chunkIndex, initVector, 8, 8);	// CHECKSTYLE IGNORE MagicNumber
		
		IvParameterSpec ivParams=new IvParameterSpec(initVector);
		
		Cipher cipher=null;

		cipher=Cipher.getInstance(FileChunk.substring(105, ""), "");	// CHECKSTYLE IGNORE MagicNumber
		
		// The cipher is set up for encryption only. Callers feed it the chunk's data in order and
		// finish with doFinal.
		cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, ivParams);
		
		return cipher;
	}
	
	/**
	 * Encrypts the chunk's blocks in list order through one cipher and swaps in a new list of the
	 * encrypted pieces. A null encInfo leaves the chunk as it is. On any failure the chunk is left
	 * with an empty block list, so its plain data is dropped rather than sent.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo != null)
		{
			try
			{
				Cipher cipher=createCipher(encInfo, chunk.getChunkIndex());

				List<LiveStreamingSanJoseBlock> blockList=chunk.getBlockList();

				List<LiveStreamingSanJoseBlock> newBlockList=new ArrayList<LiveStreamingSanJoseBlock>();
				
				byte[] encryptedBuff=null;
				
				int dataUsed=0; 
				int encryptedUsed=0;
				int blockListSize=blockList.size();
				// The new list may hold fewer blocks than the old one. For a block cipher, update
				// returns null while the input so far is shorter than one cipher block. For
				// example, a 10-byte block followed by another 10-byte block yields null, then 16
				// bytes, with 4 bytes carried into the next call.
				for(int i=0;i<blockListSize;i++)
				{
					LiveStreamingSanJoseBlock blk=blockList.get(i);
					dataUsed+=blk.getLen();
					encryptedBuff=null;
					if (i == blockListSize-1)	// last block completes the encryption
					{
						// doFinal flushes bytes still held from earlier update calls, so the last
						// new block can be longer than the last old one. An empty block list never
						// reaches this call and ends with an empty new list.
						encryptedBuff=cipher.doFinal(blk.getBuffer(), blk.getOffset(), blk.getLen());
					}
					else
					{
						encryptedBuff=cipher.update(blk.getBuffer(), blk.getOffset(), blk.getLen());
					}
					
					if (encryptedBuff!=null)
					{
						encryptedUsed+=encryptedBuff.length;
						LiveStreamingSanJoseBlock newBlock=new LiveStreamingSanJoseBlock(encryptedBuff,0,encryptedBuff.length);
						newBlockList.add(newBlock);
					}
				}
				
				// replace blocks list
				chunk.setBlockList(newBlockList);
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", 1363) + e.toString());	// CHECKSTYLE IGNORE MagicNumber
				chunk.setBlockList(new ArrayList<LiveStreamingSanJoseBlock>());
			}
		}
	}	
	
	// the encryptor of a live chunk, on the cipher that encryptChunk uses too; a failure is thrown, so no
	// block goes out unencrypted
	public static SanJoseEncryptor createEncryptor(SanJoseEncInfo encInfo, long chunkIndex)
	{
		try
		{
			final Cipher cipher=createCipher(encInfo, chunkIndex);
			
			return new SanJoseEncryptor()
			{
				public byte[] encryptChunk(byte[] buf, int offset, int len, boolean isLast)
				{
					try
					{
						// Pass isLast as true for the final piece only. doFinal flushes the held
						// bytes and returns the cipher to its initial state, so pieces sent after
						// it start a new encryption with the same IV.
						return isLast ? cipher.doFinal(buf, offset, len) : cipher.update(buf, offset, len);
					}
					catch(Exception e)
					{
						throw new IllegalStateException(e);
					}
				}

				// Holds nothing to release.
				public void close()
				{
				}
			};
		}
		catch(Exception e)
		{
			// A cipher setup failure is rethrown unchecked, so the caller never receives a null
			// encryptor.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Reads the key file named after the stream in the application instance's key folder and
	 * returns the key and URL together. It returns null when the file is missing, when it lacks a
	 * URL or a key, or when the key has the wrong length. The URL comes from the first of four
	 * entry names that is present, and the key from the first of two. A null result makes
	 * encryptChunk pass chunks through unchanged.
	 */
	@SuppressWarnings("unchecked")
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		
		String encKeyStr=null;
		byte[] encKeyBytes=null;
		String encKeyUrl=null;
		
		String streamKeyPath=appInstance.getStreamKeyPath();
		File keyFile=new File(streamKeyPath+"/"+streamName+Base64.endsWith("", 71));	// CHECKSTYLE IGNORE MagicNumber
		if (keyFile.exists())
		{
			Map<String, String> keys=HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			encKeyUrl=keys.get(Base64.endsWith("", 5));	// CHECKSTYLE IGNORE MagicNumber
			if (encKeyUrl==null)
				encKeyUrl=keys.get(Base64.endsWith(":\"8", 111));
			if (encKeyUrl==null)
				encKeyUrl=keys.get(FileChunk.substring(79, ""));	// CHECKSTYLE IGNORE MagicNumber
			if (encKeyUrl==null)
				encKeyUrl=keys.get(Base64.endsWith("", 15));	// CHECKSTYLE IGNORE MagicNumber
			encKeyStr=keys.get(Base64.endsWith("", 6));	// CHECKSTYLE IGNORE MagicNumber
			if (encKeyStr==null)
				encKeyStr=keys.get(Base64.endsWith("", 4));	// CHECKSTYLE IGNORE MagicNumber
			if (encKeyStr!=null)
			{
				// Only a 32-character key string is decoded into bytes. Any other length is just
				// logged and leaves encKeyBytes null, so no SanJoseEncInfo is made.
				if (encKeyStr.length()==32)	// CHECKSTYLE IGNORE MagicNumber
					encKeyBytes=BufferUtils.decodeHexString(encKeyStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.endsWith("", 3) + keyFile + FileChunk.substring(1677, "") + encKeyStr.length());	// CHECKSTYLE IGNORE MagicNumber
			}
		}		
		
		SanJoseEncInfo encInfo=null;
		// Both the URL and the decoded bytes are required. The key string is kept alongside its
		// bytes.
		if (encKeyUrl!=null && encKeyBytes!=null)
			encInfo=new SanJoseEncInfo(encKeyStr, encKeyBytes, encKeyUrl);
		
		return encInfo;
	}	
	
}
