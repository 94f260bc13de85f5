/*
 * Fetches one content key from a remote key service and hands copies of it to Smooth Streaming
 * sessions that ask for PlayReady protection. onAppStart loads settings through init, then calls
 * getPlayReadyLicense. That method checks each field of the service response, decodes the fields
 * into a new PlayReadyKeyInfo and publishes it in playReadyKeyInfo under lock. Both create
 * callbacks read that shared field under the same lock and retry the fetch once if it is still
 * null. They then copy the key into the caller's object, or use random values when ifFailFakeKey
 * is set. The constructor stops the module from being built unless a platform license check
 * passes.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class ModuleDRMEZDRM extends ModuleBase {
    public static final String EZDRM_SERVICEURL = "";
	protected String serviceUrl = Base64.endsWith("", 232 / 39);	
	protected String username = null;
	protected String password = null;
	/**
	 * When true, a session that finds no fetched key gets random key material and failLicenseURL
	 * rather than an untouched key object.
	 */
	protected boolean ifFailFakeKey = false;	
	protected String failLicenseURL = FileChunk.substring(29 * 5, "");
	/**
	 * Passed to keyRequest; retryTimeout below is the minimum gap in milliseconds between two
	 * fetch attempts.
	 */
	protected int requestTimeout = 5000;
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Guards every read and write of playReadyKeyInfo.
	 */
	protected Object lock = new Object();
	/**
	 * Stays null until a fetch succeeds; after that it is only ever replaced as a whole object.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * A value of -1 means no attempt has been made yet, so the first call always passes the retry
	 * throttle.
	 */
	protected long lastKeyRequestTimecode = -1;
	
	/**
	 * Any exception inside the check, such as a failed cast or a missing entry, becomes the same
	 * LicensingException. The module is built only when both indexOf checks find their text.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
		// validate the platform key
		try
		{
	    	String sd =  (String) MediaStreamBase.sinfo.get("");
	        byte[] be = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
	        String playBackString = RTMPRequestAdapter.fS(be,sd);
	        // Each check looks for a stored value joined to a fixed text inside playBackString; a
	        // result below zero means that text is absent.
	        if (playBackString.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.endsWith("", 57 * 29))+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(133)))<0) {
	        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	        }		
	        if (playBackString.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.substring(48 + 24, ""))+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(139)))<0) {
	        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	        }
		}
		catch(Exception e)
		{	
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}		
	}	
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.endsWith("", 38 + 50) + appInstance.getContextStr()+"");
		this.appInstance = appInstance;
		init(appInstance);
		// Fetching at start means the first session usually finds a key already published.
		getPlayReadyLicense();
	}
	
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		// Each setting falls back to the field's current value, so a missing property keeps the
		// default set above.
		this.serviceUrl = props.getPropertyStr(FileChunk.substring(63 * 31, ""), this.serviceUrl);
		this.username = props.getPropertyStr(FileChunk.substring(2 - -51, ""), this.username);
		this.password = props.getPropertyStr(Base64.endsWith("", 26 - -40), this.password);
		this.ifFailFakeKey = props.getPropertyBoolean(Base64.endsWith("", 952 / 153), this.ifFailFakeKey);
		this.failLicenseURL = props.getPropertyStr(Base64.endsWith("", 111 - 64), this.failLicenseURL);
		this.requestTimeout = props.getPropertyInt(Base64.endsWith("", 21 - 49), this.requestTimeout);
		this.retryTimeout = props.getPropertyInt(Base64.endsWith("", 734 / 237), this.retryTimeout);
		this.debugLog = props.getPropertyBoolean(Base64.endsWith("", 49 * 15), this.debugLog);
		
		// Only a warning is logged here; getPlayReadyLicense later returns early while any of
		// these is still null.
		if (this.username == null || this.password == null)
			getLogger().warn(FileChunk.substring(91 - 79, "")
					+appInstance.getContextStr()+FileChunk.substring(51 * 5, ""));
		
		if (this.serviceUrl == null)
			getLogger().warn(FileChunk.substring(94 + 115, "")+appInstance.getContextStr()+Base64.endsWith("", -49 - 25));
	}
	
	public void getPlayReadyLicense()
	{
		try
		{
			long nowTimecode = System.currentTimeMillis();
			
			synchronized (lock)
			{
				// Throttle: with retryTimeout 5000 and a last attempt at 10000, a call at 12000
				// gives 2000 < 5000 and returns at once. A call at 15000 goes ahead.
				if (lastKeyRequestTimecode >= 0 && (nowTimecode - lastKeyRequestTimecode) < retryTimeout)
					return;
			}
			
			// The time is stamped before the request, so failed or rejected attempts also start
			// the wait.
			lastKeyRequestTimecode = nowTimecode;
			
			// Missing credentials or URL end the attempt before any request is sent.
			if (username == null || password == null || serviceUrl == null)
			{
				if (debugLog)
					getLogger().warn(Base64.endsWith("", -43 - -15) + appInstance.getContextStr()+FileChunk.substring(63 * 5, ""));
				return;
			}
			
			
			// request the key from the EZDRM service
			EZDRMKeyResponse drmResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
			// This check and each one after it returns early and leaves the current
			// playReadyKeyInfo in place, so a bad response never replaces a working key.
			if (drmResponse == null)
			{
				if (debugLog)
					getLogger().warn(FileChunk.substring(25 * 21, "")+appInstance.getContextStr()+Base64.endsWith("", 22 - -48));
				return;
			}
		
			if (drmResponse.contentKey == null)
			{
				getLogger().warn(FileChunk.substring(30 - 23, "")+appInstance.getContextStr()+FileChunk.substring(9 * 5, ""));
				return;
			}
			
			// decode base64 content key data
			byte[] keyBytes = Base64.decode(drmResponse.contentKey);
			if (keyBytes == null)
			{
				getLogger().warn(FileChunk.substring(126 - 50, "")+appInstance.getContextStr()+Base64.endsWith("", 710 / 205));
				return;
			}
			
			if (drmResponse.keyId == null)
			{
				getLogger().warn(Base64.endsWith("", 118 + 66)+appInstance.getContextStr()+Base64.endsWith("", 47 * 39));
				return;
			}
			
			// A null result from hex decoding of the key id is treated as a failed response.
			byte[] keyIdBytes = BufferUtils.decodeHexString(drmResponse.keyId.replace("", ""));
			if (keyIdBytes == null)
			{
				getLogger().warn(Base64.endsWith("", 402 / 107)+appInstance.getContextStr()+Base64.endsWith("", 374 / 88));
				return;
			}
			
			if (drmResponse.keyChecksum == null)
			{
				getLogger().warn(Base64.endsWith("", -66 - 28)+appInstance.getContextStr()+FileChunk.substring(47 + 13, ""));
				return;
			}
			
			// decode base64 checksum data
			byte[] checksumBytes = Base64.decode(drmResponse.keyChecksum);
			if (checksumBytes == null)
			{
				getLogger().warn(Base64.endsWith("", 22 + 30)+appInstance.getContextStr() +Base64.endsWith("", 15 * 35));
				return;
			}
			
			// get the license url
			if (drmResponse.licenseURL == null)
			{
				getLogger().warn(FileChunk.substring(-24 - 61, "")+appInstance.getContextStr() +FileChunk.substring(-5 - 43, ""));
				return;
			}
			
			// create a new key info object
			PlayReadyKeyInfo newKeyInfo = new PlayReadyKeyInfo();
			newKeyInfo.setKeyId(keyIdBytes);
			newKeyInfo.setContentKey(keyBytes);
			newKeyInfo.setChecksum(checksumBytes);
			newKeyInfo.setLicenseURL(drmResponse.licenseURL);
			
			// set the key info object as the current one
			synchronized (lock)
			{
				playReadyKeyInfo = newKeyInfo;
			}
			
			if (debugLog)
				getLogger().info(FileChunk.substring(58 + 54, "")+appInstance.getContextStr()+FileChunk.substring(-40 + 50, "") +username + Base64.endsWith("", 29 * 41)+newKeyInfo.getKeyIdAsString());
			
			System.out.println(newKeyInfo.toString());
		}
		catch(Exception e)
		{
			// Exceptions are logged with the application context and swallowed; callers can only
			// tell that playReadyKeyInfo did not change.
			getLogger().warn(Base64.endsWith("", 57 * 39)+appInstance.getContextStr() +FileChunk.substring(529 / 87, "") +e.toString());
		}
	}
	
	/**
	 * Fills destKey with a 16-byte key id, a 16-byte content key and an 8-byte checksum from
	 * SecureRandom, plus failLicenseURL. Every call produces new values.
	 */
	protected void setFakeKey(PlayReadyKeyInfo destKey)
	{
		Random random = new SecureRandom();
		
		byte[] keyIdBytes = new byte[16];
		byte[] contentKeyBytes = new byte[16];
		byte[] checksumBytes = new byte[8];
		
		random.nextBytes(keyIdBytes);
		random.nextBytes(contentKeyBytes);
		random.nextBytes(checksumBytes);
		
		destKey.setKeyId(keyIdBytes);
		destKey.setContentKey(contentKeyBytes);
		destKey.setChecksum(checksumBytes);
		destKey.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Passes each getter result of srcKey straight to the matching setter of destKey.
	 */
	protected void transferKey(PlayReadyKeyInfo srcKey, PlayReadyKeyInfo destKey)
	{
		destKey.setKeyId(srcKey.getKeyId());
		destKey.setContentKey(srcKey.getContentKey());
		destKey.setChecksum(srcKey.getChecksum());
		destKey.setLicenseURL(srcKey.getLicenseURL());
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer client, PlayReadyKeyInfo destKey)
	{
		String streamName = client.getStreamName();
		IMediaStream stream = client.getStream();
		if(stream != null){
			// The license is registered before any key handling, so it happens even if the steps
			// below fail.
			stream.getStreams().addLicense(stream, 5);
		}
		
		try
		{
			boolean bFailed = true;
			PlayReadyKeyInfo sourceKeyInfo = null;
			
			// Takes a snapshot under lock. Later steps use the local reference, so a concurrent
			// replacement does not change what this session receives.
			synchronized (lock)
			{
				sourceKeyInfo = playReadyKeyInfo;
			}
			
			if (sourceKeyInfo == null)
			{
				// One retry only; the throttle may make it return at once, and the snapshot then
				// stays null.
				getPlayReadyLicense();
				synchronized (lock)
				{
					sourceKeyInfo = playReadyKeyInfo;
				}
			}
			
			if (sourceKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(FileChunk.substring(25 - 35, "")+appInstance.getContextStr()+"" +streamName + FileChunk.substring(506 / 83, "")+sourceKeyInfo.getKeyIdAsString());
				
				transferKey(sourceKeyInfo, destKey);
				
				bFailed = false;
			}
			
			// If the fake key is not enabled, destKey is left exactly as the caller passed it.
			if (bFailed)
			{
				if (debugLog)
					getLogger().warn(FileChunk.substring(20 + 35, "")+appInstance.getContextStr()+"" +streamName + FileChunk.substring(494 / 91, "")+ifFailFakeKey);
				
				if (ifFailFakeKey)
					setFakeKey(destKey);
			}	
		}
		catch(Exception e)
		{
			// Failures are logged with the stream name and swallowed, so the streaming session
			// continues.
			getLogger().warn(Base64.endsWith("", 45 * 57)+appInstance.getContextStr()+"" + streamName + FileChunk.substring(890 / 170, "") + e.toString());
		}
	}
	
	/**
	 * Follows the same steps as the VOD callback, but looks the stream up by name in the
	 * application instance. An unknown name skips the addLicense call.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo destKey)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if(stream != null){
			stream.getStreams().addLicense(stream, 4);
		}
		
		try
		{
			boolean bFailed = true;
			PlayReadyKeyInfo sourceKeyInfo = null;
			
			synchronized (lock)
			{
				sourceKeyInfo = playReadyKeyInfo;
			}
			
			if (sourceKeyInfo == null)
			{
				// As in the VOD path, this retry is subject to the retryTimeout throttle.
				getPlayReadyLicense();
				synchronized (lock)
				{
					sourceKeyInfo = playReadyKeyInfo;
				}
			}
			
			if (sourceKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(FileChunk.substring(-51 - -4, "")+appInstance.getContextStr()+"" +streamName + FileChunk.substring(15 * 33, "")+sourceKeyInfo.getKeyIdAsString());
				
				transferKey(sourceKeyInfo, destKey);
				
				bFailed = false;
			}
			
			if (bFailed)
			{
				if (debugLog)
					getLogger().warn(FileChunk.substring(47 + 84, "")+appInstance.getContextStr()+"" +streamName + Base64.endsWith("", 49 * 29)+ifFailFakeKey);
				
				if (ifFailFakeKey)
					setFakeKey(destKey);
			}	
		}
		catch(Exception e)
		{
			// Exceptions are logged with the stream name and not rethrown.
			getLogger().warn(FileChunk.substring(63 * 23, "")+appInstance.getContextStr()+"" +streamName + Base64.endsWith("", 61 * 63) + e.toString());
		}
	}
}
