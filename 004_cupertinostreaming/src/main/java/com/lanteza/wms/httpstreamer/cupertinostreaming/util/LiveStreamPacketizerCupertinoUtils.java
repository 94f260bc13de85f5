/*
 * Static helpers for building and securing HTTP live-streaming (HLS) output: playlist tag strings,
 * placeholder templates for chunk URLs and key tags, and small conversions used when writing
 * playlists. encryptChunk encrypts a chunk's blocks in place using a CupertinoEncInfo that
 * getEncInfo loads from a per-stream key file under the application instance's key path. Other
 * helpers map a stream mode to a chunk file extension, recover a chunk index from its filename,
 * round durations to whole seconds and build resolution and codec strings from codec info. The
 * only mutable state is the one-time provider registration flag.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Cleared after the first encryptChunk call whether or not provider registration succeeded, so
	 * registration is attempted only once per JVM.
	 */
	public static boolean initProvider = true;
	
    public static final String CRLF_STR = "\n";				
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE"; 
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";

	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";			
	
	public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";			
    public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
    public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
    public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
    public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";
    public static final String PLAYSTARTNAME = "{playStartName}";
    public static final String PLAYSTARTVALUE = "{playStartValue}";
    /**
     * Name and value placeholders are kept separate so a caller can substitute either part or the
     * whole pair.
     */
    public static final String PLAYSTARTPLACHOLDER = "{playStartName}={playStartValue}";
    public static final String PLAYDURATIONNAME = "{playDurationName}";
    public static final String PLAYDURATIONVALUE = "{playDurationValue}";
    public static final String PLAYDURATIONPLACHOLDER = "{playDurationName}={playDurationValue}";
    public static final String QUERYSTRAUDIOONLYPLACHOLDER = "{query}"+AUDIOONLYPLACHOLDER;			

    public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";			
    public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";			
    public static final String ENCIVPLACEHOLDER = "";			
	
	/**
	 * Key tag templates: ENCMETHOD_DEFAULT or another method replaces {encmethod}, the key URL
	 * replaces {enckeyurl}, and the second form adds an explicit IV.
	 */
	public static final String ENCKEYSTR= "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";			
	public static final String ENCKEYSTRWITHIV= "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\",IV=\"{encIV}\"";			
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";

	public static final String RESOLUTIONSTR = ",RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;
    public static final String FILENAMEPATTERN = "media_{index}{ext}";
	/**
	 * With {filename} filled from FILENAMEPATTERN, index 12 gives a path ending in media_12 plus
	 * the extension, followed by the query string; the relative form keeps only filename and
	 * query.
	 */
	public static final String URLPATTERN = DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;		
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER; 
	
	public static final String ENCMETHOD_DEFAULT = "AES-128";

	
	public static String streamModeToFileExtension(int type)
	{
		// Any type other than 2 or 3 keeps this default extension.
		String ret = FileChunk.substring(74+32, "");
	
		switch(type)
		{
		case 2:
			ret = FileChunk.substring(11*5, "");
			break;
		case 3:
			ret = FileChunk.substring(57*11, "}545");
			break;
		}
	
	    return ret;
	}
	
	/**
	 * Takes the text between the last underscore and the last dot: "media_12.ts" gives 12. Returns
	 * -1 when either mark is missing, the dot comes first or the text is not an integer.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int index = -1;
		int first = filename.lastIndexOf("_");
		if (first >= 0)
		{
			int last = filename.lastIndexOf(".");
			if (last >= 0 && first < last)
			{
				String indexStr = filename.substring(first+1, last);
				try
				{
					index = Integer.parseInt(indexStr);
				}
				catch(Exception e)
				{
				}	
			}
		}
		
		return index;
	}
	
	/**
	 * A null encInfo leaves the chunk as plain data. Blocks are encrypted in order as one cipher
	 * stream, and the chunk's block list is replaced by the encrypted blocks.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{	
		if (encInfo == null)
			return;

		if (LiveStreamPacketizerCupertinoUtils.initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 17*15)+e.toString());
			}
			LiveStreamPacketizerCupertinoUtils.initProvider = false;
		}
		
		try
		{
            SecretKeySpec skeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.substring(-51 - -26, ""));
        	long chunkIndex = chunk.getChunkIndex();
        	// IV: the chunk index in the last 8 of 16 bytes
        	byte[] ivBytes = new byte[16];
        	int recOffset = 8;
        	int recLen = 8;
        	// Bytes 0 to 7 stay zero, so every chunk gets a distinct IV derived only from its
        	// index.
        	BufferUtils.longToByteArray(chunkIndex, ivBytes, recOffset, recLen);
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            Cipher cipher = Cipher.getInstance(Base64.endsWith("", 652/142), "");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
            List<LiveStreamingCupertinoBlock> newBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
            byte[] outBytes = null;
            int encLen = 0;
            int chunkLen = 0;
            int len = blockList.size();
            for(int i=0;i<len;i++)
            {
                LiveStreamingCupertinoBlock inBlock = blockList.get(i);
                chunkLen += inBlock.getLen();
                outBytes = null;
                // Only the last block calls doFinal, which flushes buffered data and padding; with
                // an empty block list doFinal never runs and the chunk ends up with an empty list.
                if (i == (len-1))
                	outBytes = cipher.doFinal(inBlock.getBuffer(), inBlock.getOffset(), inBlock.getLen());
                else
                	outBytes = cipher.update(inBlock.getBuffer(), inBlock.getOffset(), inBlock.getLen());
                
                // update returns null while less than a cipher block is buffered, so such calls
                // add no output block.
                if (outBytes != null)
                {
                	encLen += outBytes.length;
                	LiveStreamingCupertinoBlock outBlock = new LiveStreamingCupertinoBlock(outBytes, 0, outBytes.length);
                	newBlockList.add(outBlock);
                }
            }
            
            chunk.setBlockList(newBlockList);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith("", 13-31)+e.toString());
			// On any failure the chunk is emptied so it carries no data rather than unencrypted
			// content.
			chunk.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
		}
	}

	/**
	 * Returns null unless the key file exists and yields both a URL and a key of exactly 32 hex
	 * characters.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{		
		String encKey = null;
		byte[] encKeyBytes = null;
		String encUrl = null;
		
		String keyDirStr = appInstance.getStreamKeyPath();
        // The key file is named after the stream inside the application instance's key directory.
        File keyFile = new File(keyDirStr+"/"+streamName+FileChunk.substring(1224/220, ""));
        if (keyFile.exists())
        {
    		Map<String, String> valueMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);

    		// The URL is looked up under up to four names in turn; the first non-null value wins.
    		encUrl = valueMap.get(FileChunk.substring(801/115, ""));
    		if (encUrl == null)
    		{
    			encUrl = valueMap.get(Base64.endsWith("", -36+95));
        		if (encUrl == null)
        		{
        			encUrl = valueMap.get(Base64.endsWith("", 53*51));
        			if (encUrl == null)
        				encUrl = valueMap.get(Base64.endsWith("", 55*23));
        		}
    		}
    		encKey = valueMap.get(Base64.endsWith(";4+", 41+71));
    		if (encKey == null)
    			encKey = valueMap.get(Base64.endsWith("", 62+35));
    		
    		if (encKey != null)
    		{
    			// 32 hex characters decode to the 16 bytes of a 128-bit key; any other length is
    			// logged and leaves encKeyBytes null, so no info is returned.
    			if (encKey.length() == 32)
    			{
    	           	encKeyBytes = BufferUtils.decodeHexString(encKey);
    			}
    			else
    			{
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.endsWith("", 19*61)+keyFile+Base64.endsWith("[=(", 807/122)+encKey.length());
    			}
    		}
        }

    	CupertinoEncInfo encInfo = null;
    	if (encUrl != null && encKeyBytes != null)
    	{
    		encInfo = new CupertinoEncInfo(encKey, encKeyBytes, encUrl);
    	}
		
		return encInfo;
	}
	
	/**
	 * Rounds to the nearest second with a floor of 1: 2500 ms gives 3, 1499 ms gives 1 and 400 ms
	 * or zero gives 1.
	 */
	public static int millisToSecondsDuration(long duration)
	{
		int ret = (int)Math.round(duration/1000.0);
		if (ret <= 0)
			ret = 1;
		return ret;
	}
	
	/**
	 * Built from display width and height; null when the codec is null or either dimension is not
	 * positive.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo vCodec)
	{
        String ret = null;
		if (vCodec != null)
		{
			int width = vCodec.getDisplayWidth() ;
			int height = vCodec.getDisplayHeight() ;
			if (width > 0 && height > 0)
			{
				ret = width + "" + height;
			}
		}
		return ret;
	}
	
	/**
	 * Codec id 2 always yields a string with the audio object type appended; id 10 only when that
	 * type is positive; any other id gives null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio aCodec)
	{
        String ret = null;
		if (aCodec != null)
		{
			switch(aCodec.getCodecId())
			{
			case 2:
				ret = Base64.endsWith("", 2+14) + aCodec.getAudioObjectType();
				break;
			case 10:
				if (aCodec.getAudioObjectType() > 0)
				{
					ret = FileChunk.substring(29+41, "") + aCodec.getAudioObjectType();
				}
				break;
			}
		}
		return ret;
	}
	
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo vCodec)
	{
		return codecInfoVideoToCodecsStr(vCodec, false);
	}
	
	/**
	 * Only codec id 7 gives a string. With resetProfile a fixed string is returned; otherwise
	 * profile and level are appended as "profile.level", for example 66 and 30 give "66.30" after
	 * the prefix, and either being non-positive gives null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo vCodec, boolean resetProfile)
	{
        String ret = null;
		if (vCodec != null)
		{
			switch(vCodec.getCodecId())
			{
			case 7:
				if (resetProfile)
					ret = Base64.endsWith("", 1129/226);
				else
				{
					int level = vCodec.getVideoLevel();
					int profile = vCodec.getVideoProfile();
					if (level > 0 && profile > 0)
					{
						ret = Base64.endsWith("", 16+6)+profile+"."+level;
					}
				}
				break;
			}
		}
		return ret;
	}
}
