/*
 * Hands out HLS encryption keys, taken from an external key server, for chunked VOD and live
 * streams. The streamer calls the two key callbacks once per chunk with a type code. Each callback
 * maps the stream name to a resource through the mapper, then fills in missing fields with
 * fillInResource. Keys come from a pre-fetch cache, which is filled on a worker pool. A daemon
 * pinger thread polls the server and trims that cache. Both rely on onAppStart having run
 * loadProperties first. The shared lock guards serverIpAddress and serverAvailable, and it also
 * guards each delivered flag along with the key bytes it goes with.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Module attached to an application instance; its mutable settings hold defaults until
 * loadProperties overwrites them from the application properties.
 */
public class ModuleDRMVerimatrix extends ModuleBase
{
	// verimatrix properties
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
	/**
	 * Size of every key buffer handed to CupertinoEncInfo, whether the buffer is the zeroed
	 * placeholder, a random fallback key or newly allocated key bytes.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;

	// server
	protected boolean debugLog = false;
	/**
	 * Only copied into the static VerimatrixUtils flag when true; it is never reset to false from
	 * here.
	 */
	protected boolean useBackdoorURL = false;

	protected String serverIpAddress = null;
	protected int serverPort = 12684;
	protected boolean serverSecure = false;

	/**
	 * When true, a random key and failLicenseURL are sent instead of leaving a chunk without a key
	 * after a lookup fails.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = FileChunk.substring(99 - 44, "");

	protected int requestTimeout = 5000;
	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;

	/**
	 * Key rotation period used when a resource gives no interval of its own; it is divided by the
	 * chunk duration targets in fillInResource, so it is in the same unit as those targets.
	 */
	protected int keyRotateInterval = 0;
	protected int defaultPositionCount = 1;

	protected boolean vodPerSessionKeys = false;
	protected boolean callCreate = false;

	protected String streamToResourceMapperPath = Base64.endsWith("", 35 * 31);
	protected String cupertinoLiveStreamPacketizer = Base64.endsWith("", 24 - 32);

	protected IApplicationInstance appInstance = null;
	protected VerimatrixPinger pinger = null;
	/**
	 * Created with the module but only usable after init in loadProperties gives it the thread
	 * pool and this module.
	 */
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();

	/**
	 * Starts true, so the server counts as available until a ping answers outside 2xx; failed
	 * pings leave it as it was.
	 */
	protected boolean serverAvailable = true;
	protected Object lock = new Object();

	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;


	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;
	/**
	 * Left null until loadProperties creates a SecureRandom; it is used as its own monitor because
	 * several callback threads may draw fake keys at once.
	 */
	protected Random rnd = null;

	
	/**
	 * Checks the module license via sinfo.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		// Checks the registered domains decoded from MediaStreamBase.sinfo against two expected
		// entries. Any missing entry, and any exception raised during the check, ends as a
		// LicensingException, so the module cannot be constructed.
		try
		{
			String moduleName = (String)MediaStreamBase.sinfo.get("");
			String registeredDomainsEnc = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), moduleName);
			if (registeredDomainsEnc.indexOf("" + ((String)MediaStreamBase.sinfo.get(Base64.endsWith("", 49 + 111))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
			if (registeredDomainsEnc.indexOf("" + ((String)MediaStreamBase.sinfo.get(FileChunk.substring(117 - 28, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.endsWith("", 519 / 158) + appInstance.getContextStr() + "");
		
		// Stored before loadProperties, which reads properties, the vhost and the stream list
		// through it.
		this.appInstance = appInstance;
	
		loadProperties();
		
		// Pinging starts last so that ping sees the server address, port and timeouts already
		// loaded.
		startPinger();
	}

	public void onAppStop(IApplicationInstance instance)
	{
		getLogger().info(Base64.endsWith("", 144 / 48) + instance.getContextStr() + "");

		// Stops the pre-fetch runner before the pinger, which otherwise keeps calling trim on it.
		preFetchCache.deactivate();
		
		stopPinger();

	}



	/**
	 * VOD key callback.
	 */
    public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpStreamerSession
    		, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo cupertinoEncInfo, long chunkNumber, int type)
    {



    	// VOD callback; the type codes are 1 (session start), 2 (build the key URL and attach a
    	// placeholder key) and 3 (swap in the real key). One VerimatrixSession is kept per index
    	// in the index properties, so every chunk of the same VOD index shares one session.
    	VerimatrixSession verimatrixSession = (VerimatrixSession)index.getProperties().get(FileChunk.substring(93 + 78, ""));

		// The first callback for an index creates the session and records one license use; later
		// calls find it in the index properties and skip this.
		if (verimatrixSession == null)
		{
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = Base64.endsWith("", 63 * 13);

			index.getProperties().put(Base64.endsWith("", 30 + 69), verimatrixSession);
			
			// Increment the license count
			IMediaStream inStream = httpStreamerSession.getStream();
			
    		if (inStream != null)
    			inStream.getStreams().addLicense(inStream, 7);
		}
		
    	// Resolved on every call, so a mapper that returns null makes each type fall into its
    	// warning or fallback branch.
    	VerimatrixResourceToStream resourceInfo = streamToResource(index.getStreamName(), httpStreamerSession);
    	String name = httpStreamerSession.getStreamName();
    	
    	// handle the type
    	switch(type)
    	{
    		// set sessionId
    		case 1:
    		{

    			if (resourceInfo != null)
    			{
    				// CreateKey is only sent when configured; its response is not checked here.
    				if (callCreate)
    				{
    					if (debugLog)
    						getLogger().info(Base64.endsWith("", 712 / 103) + appInstance.getContextStr() + "" + name + "" + chunkNumber + FileChunk.substring(45 + 63, "") + ((VerimatrixResource)resourceInfo).id + Base64.endsWith("", 35 * 33) + resourceInfo.positionCount + Base64.endsWith("", 1371 / 245) + verimatrixSession.sessionId);
    					createKey(((VerimatrixResource)resourceInfo).id, resourceInfo.positionCount, verimatrixSession.sessionId);
    				}
    				
    				// VOD always reads position 0 at session start, only to learn locationBase,
    				// the URL stem used for every later key URL of this session.
    				int keyPositionIndex = 0;

    				// keyValue stays null if this lookup fails, and type 2 then treats every chunk
    				// as having no resource.
    				VerimatrixResource vKey = getKey(((VerimatrixResource)resourceInfo).id, keyPositionIndex, verimatrixSession.sessionId);
    				if (vKey != null)
    				{
    					// keep track of it in the session
    					verimatrixSession.keyValue = vKey.locationBase;
						getLogger().info(Base64.endsWith("", -25 - -26) + appInstance.getContextStr() + "" + name + Base64.endsWith("", -61 - -4) + vKey.locationBase);
	    			}
    				else
    				{
    					getLogger().warn(Base64.endsWith("", 163 / 38) + appInstance.getContextStr() + "" + name + Base64.endsWith("", 961 / 183) + keyPositionIndex + Base64.endsWith("", 1 + 14));
    				}
    			}
    			else
    				getLogger().warn(FileChunk.substring(756 / 250, "") + appInstance.getContextStr() + "" + name + FileChunk.substring(537 / 92, ""));
    			break;
        	}
    		// set key
    		case 2:
    		{
				// we need a resource
				if (resourceInfo != null && verimatrixSession.keyValue != null)
				{
					boolean needsKey;

					// Three ways to decide: a per-session key is sent once, since nothing in this
					// method sets needsKey back to true. With rotation (a > 0) a key is also sent
					// on every c-th chunk, for example c = 3 gives chunks 1, 4, 7 and so on.
					// Without rotation only the first chunk gets one.
					if(vodPerSessionKeys)
						needsKey = verimatrixSession.needsKey;
					else if(resourceInfo.a > 0)
						// rotate on key interval boundaries
						needsKey = (chunkNumber - 1) % resourceInfo.c == 0 || verimatrixSession.needsKey;
					else 
						needsKey = verimatrixSession.needsKey;

					if (needsKey)
					{
						long keyPositionIndex;

						if(vodPerSessionKeys)
						{
							// A session id that is not numeric leaves posIdx at 0, so that session
							// uses position 0.
							int posIdx=0;
							try
							{
								// For example session id 17 with positionCount 4 gives position
								// index 1, so sessions are spread over the key positions.
								posIdx = Integer.parseInt(httpStreamerSession.getSessionId());
							}
							catch(Exception e) {}
							// With rotation the index advances once per key period and wraps: c =
							// 3, chunk 7, positionCount 4 gives (6 / 3) % 4 = 2.
							keyPositionIndex = posIdx % resourceInfo.positionCount;
						}
						else
							keyPositionIndex = resourceInfo.a > 0 ? (((chunkNumber - 1) / resourceInfo.c) % resourceInfo.positionCount) : 0;

						// create key to deliver to the player
						String keyFullURL = verimatrixSession.keyValue + FileChunk.substring(436 / 77, "") + ((VerimatrixResource)resourceInfo).id + FileChunk.substring(-60 - 40, "") + verimatrixSession.sessionId + FileChunk.substring(949 / 154, "") + keyPositionIndex;

						// setup verimatrixKey to manage callback
						VerimatrixKey vKey = new VerimatrixKey();
						// Carries what type 3 needs to fetch the real key for this chunk; it
						// travels with the chunk's CupertinoEncInfo properties.
						vKey.delivered = false;
						vKey.keyFileId = ((VerimatrixResource)resourceInfo).id;
						vKey.sessionId = verimatrixSession.sessionId;
						vKey.positionIndex = keyPositionIndex;

						// fake key, discard it later
						cupertinoEncInfo.setEncUrl(keyFullURL);
						// A zeroed 16-byte placeholder; type 3 overwrites it with the real key
						// bytes before the key is sent.
						cupertinoEncInfo.setEncKeyBytes(new byte[CUPERTINO_KEYLENGTH]);
						cupertinoEncInfo.getProperties().setProperty(Base64.endsWith("", 61 - -3), vKey);
						// From here on only the rotation boundary can request another key for this
						// index.
						verimatrixSession.needsKey=false;
						verimatrixSession.keyProvided=true;
						
						if (debugLog)
							getLogger().info(FileChunk.substring(-11 - 35, "") + appInstance.getContextStr() + "" + name + "" + chunkNumber + FileChunk.substring(204 / 64, "") + ((VerimatrixResource)resourceInfo).id + Base64.endsWith("", 703 / 167) + keyPositionIndex + FileChunk.substring(408 / 112, "") + keyFullURL);
					}

				}
				else
				{
					// Reached when no resource was mapped or session start never obtained a key
					// location.
					getLogger().warn(Base64.endsWith("", 49 * 51) + appInstance.getContextStr() + "" + name + Base64.endsWith("", 3 * 35));
					
					if (ifFailFakeKey)
					{
						byte keyBytes[] = new byte[CUPERTINO_KEYLENGTH];
						
						// Fails if rnd is still null, which only loadProperties changes.
						synchronized(rnd)
						{
							rnd.nextBytes(keyBytes);
						}
						
						cupertinoEncInfo.setEncUrl(failLicenseURL);
						cupertinoEncInfo.setEncKeyBytes(keyBytes);
						
						getLogger().warn(Base64.endsWith("", -16 - 61) + appInstance.getContextStr() + "" + name + "" + chunkNumber + FileChunk.substring(1291 / 238, "") + failLicenseURL);
							
					}
				}
				break;
        	}
    		// fetch key
    		case 3:
    		{
    			// Type 3 acts only on chunks that type 2 tagged with a VerimatrixKey; chunks
    			// without the tag keep whatever key info they already carry.
    			if (resourceInfo != null)
    			{
    				// check if we expect a fake key in the chunk
    				VerimatrixKey vKey = (VerimatrixKey)cupertinoEncInfo.getProperties().getProperty(Base64.endsWith("", 31 * 19));
    				if (vKey != null)
    				{
    					boolean delivered;
    					// The delivered flag is read and written under lock, because another
    					// thread may finish the same chunk's key between the check and the set.
    					synchronized(lock)
    					{
    						delivered = vKey.delivered;
    					}

    					if (!delivered)
    					{
	    					boolean keySet = false;
	    					// Looks up the stored position and session rather than recomputing
	    					// them, so the key matches the URL that was already attached in type
	    					// 2.
	    					VerimatrixResource vKeyResource = getKey(vKey.keyFileId, vKey.positionIndex, vKey.sessionId);
	    					if (vKeyResource == null)
	    					{
	    						getLogger().warn(Base64.endsWith("", 29 * 25) + appInstance.getContextStr() + "" + name + "" + chunkNumber + Base64.endsWith("", 39 + 7) + vKey.positionIndex + Base64.endsWith("", 17 * 39));
	    					}
		    				else if (vKeyResource.key == null)
		    				{
								getLogger().warn(FileChunk.substring(-43 - -6, "") + appInstance.getContextStr() + "" + name + "" + chunkNumber + FileChunk.substring(3 * 7, "") + vKey.positionIndex + Base64.endsWith("", 15 * 19));
		    				}
		    				else
		    				{
		    					keySet = true;
		    					
								synchronized(lock)
								{
									// The key bytes and the delivered flag change together under
									// lock, so later calls for this chunk skip the fetch.
									cupertinoEncInfo.setEncKeyBytes(vKeyResource.key);
									vKey.delivered = true;
								}
		    					
		    					if (debugLog)
		    						getLogger().info(FileChunk.substring(23 * 35, "") + appInstance.getContextStr() + "" + name + "" + chunkNumber + FileChunk.substring(43 * 17, "") + vKey.keyFileId + FileChunk.substring(221 / 48, "") + vKey.positionIndex + Base64.endsWith("", -55 - -25) + BufferUtils.encodeHexString(vKeyResource.key));
		    				}
		    				
		    				// The fallback also marks the key delivered, so a failed lookup is not
		    				// retried for this chunk; the placeholder URL is replaced as well.
		    				if (!keySet && ifFailFakeKey)
		    				{
		    					byte keyBytes[] = new byte[CUPERTINO_KEYLENGTH];
		    					
		    					synchronized(rnd)
		    					{
		    						 rnd.nextBytes(keyBytes);
		    					}

								synchronized(lock)
								{
									cupertinoEncInfo.setEncUrl(failLicenseURL);
									cupertinoEncInfo.setEncKeyBytes(keyBytes);
									vKey.delivered = true;
								}
								
	    						getLogger().warn(Base64.endsWith("", -17 + 55) + appInstance.getContextStr() + "" + name + "" + chunkNumber + Base64.endsWith("", 346 / 70) + failLicenseURL);
		    				}
		    				
		    				if (keySet && resourceInfo != null)
		    				{
		    					// Only rotating resources pre-fetch the next position, wrapping at
		    					// positionCount; for example position 3 of 4 pre-fetches 0.
		    					if (resourceInfo.a > 0)
		    						preFetchKey(((VerimatrixResource)resourceInfo).id, (vKey.positionIndex + 1) % resourceInfo.positionCount, verimatrixSession.sessionId);
		    				}
    					}
	    			}
    			}
	    		break;
    		}
    		default:
    			break;
    	}
    }
    
    
	/**
     * Live key callback; keys are synced to the key rotation interval.
     */
    public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long chunkNumber, int type)
    {

    	// Live callback; type 1 starts the session and type 3 sets or renews the key. One session
    	// is kept per packetizer in its properties and a license use is recorded on creation. Type
    	// 2 does nothing for live.
    	VerimatrixSession verimatrixSession = (VerimatrixSession)liveStreamPacketizer.getProperties().get(Base64.endsWith("", 43 - 19));

		if (verimatrixSession == null)
		{
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = FileChunk.substring(86 - 19, "");

			liveStreamPacketizer.getProperties().put(Base64.endsWith("", 23 * 31), verimatrixSession);
			
			// increment the license count
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}
		
    	// Resolved through the mapper on every chunk, then filled in by fillInResource.
    	VerimatrixResourceToStream resourceInfo = streamToResource(streamName, liveStreamPacketizer);
    	
    	// handle type
    	switch(type)
    	{
    		// set sessionId
    		case 1:
    		{
    			if (resourceInfo != null)
    			{
    				if (callCreate)
    				{
    					if (debugLog)
    						getLogger().info(Base64.endsWith("", 66 + 14) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + FileChunk.substring(329 / 67, "") + ((VerimatrixResource)resourceInfo).id + FileChunk.substring(74 - 15, "") + resourceInfo.positionCount + Base64.endsWith("", 9 * 47) + verimatrixSession.sessionId);
    					createKey(((VerimatrixResource)resourceInfo).id, resourceInfo.positionCount, verimatrixSession.sessionId);
    				}
    			}
    			else
    				getLogger().warn(Base64.endsWith("", -40 - -64) + appInstance.getContextStr() + "" + streamName + FileChunk.substring(47 * 11, ""));
    			break;
    		}
    		// set / renew key
    		case 3:
    		{

    			// For live, keys rotate on every b-th chunk when a > 0; for example a = 30000 and
    			// a chunk target of 10000 give b = 3, so chunk 7 gets position (6 / 3) %
    			// positionCount. Without rotation only the first chunk gets a key, and later ones
    			// only while needsKey is still true.
    			boolean keySet = false;

    			// only on key interval boundaries or when a key is still needed
    			if (resourceInfo != null && (resourceInfo.a > 0 ? (chunkNumber - 1) % resourceInfo.b == 0 || verimatrixSession.needsKey : verimatrixSession.needsKey))
    			{
    				// The position is counted from the chunk number, so restarting chunk numbering
    				// restarts the key sequence.
    				long keyPositionIndex = resourceInfo.a > 0 ? (((chunkNumber - 1) / resourceInfo.b) % resourceInfo.positionCount) : 0;
					VerimatrixResource vKey = getKey(((VerimatrixResource)resourceInfo).id, keyPositionIndex, verimatrixSession.sessionId);
					if (vKey == null)
					{
						getLogger().warn(Base64.endsWith("", 805 / 135) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.endsWith("", 23 * 47) + keyPositionIndex + FileChunk.substring(126 - 29, ""));
						// Setting needsKey makes the next chunk retry, even off a rotation
						// boundary.
						verimatrixSession.needsKey=true;
					}
	    			else if (vKey.location != null && vKey.key != null)
	    			{
						// Live sends the real URL and key at once; it uses no placeholder and no
						// type-3 swap.
						cupertinoEncInfo.setEncUrl(vKey.location);
						cupertinoEncInfo.setEncKeyBytes(vKey.key);
						verimatrixSession.needsKey=false;
						verimatrixSession.keyProvided=true;
						keySet = true;
						
						// The next position is fetched ahead so the key is cached by the next
						// boundary.
						if ((resourceInfo.a > 0))
							preFetchKey(((VerimatrixResource)resourceInfo).id, (keyPositionIndex + 1) % resourceInfo.positionCount, verimatrixSession.sessionId);
						
						if (debugLog)
							getLogger().info(FileChunk.substring(397 / 124, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.endsWith("", 7 * 45) + ((VerimatrixResource)resourceInfo).id + Base64.endsWith("", -11 - -15) + keyPositionIndex + Base64.endsWith("", 64 + 113) + vKey.location + FileChunk.substring(33 * 5, "") + BufferUtils.encodeHexString(vKey.key));
	    			}
	    			else
	    			{
						getLogger().warn(FileChunk.substring(49 * 45, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.endsWith("", -77 + 95) + keyPositionIndex + FileChunk.substring(57 * 9, "") + vKey.location + "" + vKey.key);
	    				verimatrixSession.needsKey=true;
	    			}
    			}	

    			// A fake key is used only while no real key has ever been delivered for this
    			// packetizer; after that, a failed renewal leaves the chunk's encryption info
    			// untouched.
    			if (!keySet && !verimatrixSession.keyProvided && ifFailFakeKey)
    			{
					byte keyBytes[] = new byte[CUPERTINO_KEYLENGTH];

					synchronized(rnd)
					{
						 rnd.nextBytes(keyBytes);
					}

					cupertinoEncInfo.setEncUrl(failLicenseURL);
					cupertinoEncInfo.setEncKeyBytes(keyBytes);
					
					getLogger().warn(FileChunk.substring(741 / 213, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.endsWith("", 7 * 37) + failLicenseURL);

    			}
    			
    			break;
    		}
    		default:
    			break;
    	}
    }


	////////////////////////////////////////
	/// Internal Methods
	///////////////////////////////////////


	/**
	 * Verimatrix key obj
	 * for each chunk we store the sent key info 
	 */
	class VerimatrixKey
	{
		/**
		 * Written under the module lock once the chunk carries its final key; type 3 reads it
		 * first to avoid delivering twice.
		 */
		boolean delivered = false;
		/**
		 * Stays -1 only until type 2 copies in the resource id.
		 */
		long keyFileId = -1;
		long positionIndex = 0;
		String sessionId = null;
	}

	
	/**
	 * VerimatrixSession 
	 * An instance of this class is created for each VOD or Live Stream.
	 * `keyValue' is set when a VOD session starts.
	 */
    class VerimatrixSession
    {
    	/**
    	 * Key URL stem from session start; type 2 appends the resource id, session id and position
    	 * index to it.
    	 */
    	String keyValue = null;
    	String sessionId = null;
    	boolean needsKey = true; // needsKey defaults to true in order to deliver a key for the first chunk
		/**
		 * In the live path this stops the random fallback key once a real key has gone out.
		 */
		boolean keyProvided = false; // a key was delivered at least once
    }
    
    
	/**
	 * Do we have a server address?
	 * 
	 * @return boolean returns true if we have a server address
	 */
	private final boolean hasServerAddress()
	{
		// Reads under lock because the loader and pinger threads share these fields.
		synchronized(lock)
		{
			return serverIpAddress != null;
		}
	}
	 
	/**
	 * Is the Verimatrix server available?
	 * 
	 * @return boolean returns available or not
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
			// With no address configured this is always false, whatever the last ping said.
			return serverIpAddress != null && serverAvailable;
		}
	}

	/**
	 * Load properties
	 * 
	 */
	private final void loadProperties()
	{
		// Created first, so the fake-key paths have a generator once the application has started.
		rnd = new SecureRandom();

		// server
		WMSProperties props = appInstance.getProperties();
		// A missing address is only logged; ping then skips the server call, and isServerAvailable
		// reports false.
		serverIpAddress = props.getPropertyStr(FileChunk.substring(40 + 33, ""), serverIpAddress);
		serverPort = props.getPropertyInt(Base64.endsWith("", 9 * 19), serverPort);
		serverSecure = props.getPropertyBoolean(Base64.endsWith("", -23 - 53), serverSecure);
		if (serverIpAddress == null)
			getLogger().warn(FileChunk.substring(29 - -9, "") + appInstance.getContextStr() + Base64.endsWith("", 841 / 171));


		// timeouts
		requestTimeout = props.getPropertyInt(Base64.endsWith("", 11 * 9), requestTimeout);
		pingTimeout = props.getPropertyInt(Base64.endsWith("", 4 - -49), pingTimeout);
		pingInterval = props.getPropertyInt(Base64.endsWith("", 8 + 15), pingInterval);

		// fake key control
		ifFailFakeKey = props.getPropertyBoolean(FileChunk.substring(51 * 19, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.endsWith("", 56 - -52), failLicenseURL);
		
		callCreate = props.getPropertyBoolean(Base64.endsWith("", 65 + 41), callCreate);

		// key control
		keyRotateInterval = props.getPropertyInt(FileChunk.substring(15 * 15, ""), keyRotateInterval);
		defaultPositionCount = props.getPropertyInt(FileChunk.substring(58 - 45, ""), defaultPositionCount);

		vodPerSessionKeys = props.getPropertyBoolean(Base64.endsWith("", 95 + 23), vodPerSessionKeys); 

		// The packetizer name must be read before the live chunk target, which is looked up for
		// that packetizer.
		cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.endsWith("", 907 / 188), cupertinoLiveStreamPacketizer); 

		// Both chunk targets must be known before any fillInResource call, since they divide the
		// rotation interval there.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer); 
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);

		debugLog = props.getPropertyBoolean(Base64.endsWith("", 1080 / 185), debugLog);
		useBackdoorURL = props.getPropertyBoolean(FileChunk.substring(-24 - 33, ""), useBackdoorURL);

		// The static flags are only ever raised here, so one application enabling them affects all
		// users of VerimatrixUtils.
		if(debugLog)
			VerimatrixUtils.debugLog = true;
		if(useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;

		// pull in user defined map class, otherwise use the default
		String mapperClass = props.getPropertyStr(Base64.endsWith("", 367 / 67), null);
		// A custom mapper is built by reflection with a no-argument constructor. If it fails,
		// streamToResourceMapper stays null and the default mapper below is used.
		if(mapperClass != null)
		{
			try
			{
				Class<?> implClass = Class.forName(mapperClass);
				if(implClass != null)
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)implClass.newInstance();
				else
					getLogger().warn(FileChunk.substring(123 + 11, "") + appInstance.getContextStr() + FileChunk.substring(-10 - 19, "") + mapperClass);
			}
			catch(Exception e)
			{
				getLogger().error(FileChunk.substring(47 * 7, "") + appInstance.getContextStr() + FileChunk.substring(-39 - 21, "") + e.toString());
			}
		}
			
		// The default mapper reads its map from a path whose variables are expanded from the vhost
		// name, vhost home path, application name and instance name.
		if(streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper vStreamToResourceMapper = new VerimatrixStreamToResourceMapper();
	
			// setup stream to resource map
			streamToResourceMapperPath = props.getPropertyStr(FileChunk.substring(26 - 31, ""), streamToResourceMapperPath); 
			
			Map<String, String> environmentVariables = new HashMap<String,String> ();
			environmentVariables.put(FileChunk.substring(238 / 64, ""), appInstance.getVHost().getName());
			environmentVariables.put(Base64.endsWith("", -63 - -1), appInstance.getVHost().getHomePath());
			environmentVariables.put(FileChunk.substring(35 * 23, ""), appInstance.getApplication().getName());
			environmentVariables.put(FileChunk.substring(47 * 63, ""), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, environmentVariables);
	
			vStreamToResourceMapper.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = vStreamToResourceMapper;
		}

		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		// Cache entries are trimmed after one and a half key periods; for example 30000 gives
		// 45000, and 0 gives 0.
		preFetchCache.setTrimTimeout((keyRotateInterval * 3) / 2);
		
		// The mapper is initialised last, after the default mapper has its path.
		if(streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}

	/**
	 * Start pinging
	 */
	public void startPinger()
	{
		// A pingInterval of zero or less starts no pinger, so serverAvailable stays true and the
		// cache is never trimmed by pinging.
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(FileChunk.substring(101 + 76, ""));
			// A daemon thread, so it cannot keep the JVM alive after shutdown.
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}

	}

	/**
	 * Stop pinging
	 */
	public void stopPinger()
	{
		if (pinger != null)
			pinger.doStop();
		// Cleared so that a later startPinger creates a fresh thread.
		pinger = null;
	}

	/**
	 * Ping the Verimatrix server.
	 * 
	 * This sets the 'serverAvailable' flag from the ping response.
	 * It also trims the key cache.
	 * 
	 */
	public void ping()
	{
		// Pings only when an address is set; the cache trim below runs either way.
		if (hasServerAddress())
		{
			try
			{
				VerimatrixKeyResponse vResponse = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				synchronized(lock)
				{
					// Only 2xx responses count as available; an exception leaves the previous
					// value.
					serverAvailable = vResponse.code >= 200 && vResponse.code < 300;
				}
			}
			catch(Exception e) 
			{
				// eat it
			}
		}
		
		// Trimming is isolated from ping errors so one failure cannot stop the other.
		try
		{
			preFetchCache.trim();
		}
		catch(Exception e) 
		{
			// eat it
		}
	}
	
	/**
	 * Call the Verimatrix CreateKey API
	 * 
	 * @param keyFileId
	 * @param positionCount
	 * @param sessionId
	 * 
	 * @return VerimatrixKeyResponse 
	 */
	public VerimatrixKeyResponse createKey(long keyFileId, long positionCount, String sessionId)
	{
		VerimatrixKeyResponse vResponse = null;
		try
		{
			// Sent with pingTimeout as the timeout.
			vResponse = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, keyFileId, sessionId, positionCount);
		}
		catch(Exception e) {}
		
		// Null when the call throws.
		return vResponse;
	}

	/**
	 * Use the cache to pre-fetch a key.
	 * 
	 * @param keyFileId
	 * @param positionIndex
	 * @param sessionId
	 */
	public void preFetchKey(long keyFileId, long positionIndex, String sessionId)
	{
		preFetchCache.preFetchKey(keyFileId, positionIndex, sessionId);
	}

	/**
	 * Use the cache to get a key.
	 * 
	 * @param keyFileId
	 * @param positionIndex
	 * @param sessionId
	 * 
	 * @return VerimatrixResource
	 */
	public VerimatrixResource getKey(long keyFileId, long positionIndex, String sessionId)
	{
		// Returns null when the cache cannot supply the key; callers then warn or fall back to a
		// fake key.
		return preFetchCache.getKey(keyFileId, positionIndex, sessionId);
	}

	/**
	 * Return the resourceToStream object for a HTTP Streamer stream.
	 * 
	 * @param streamName
	 * @param httpStreamerSession
	 * 
	 * @return VerimatrixResourceToStream
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpStreamerSession)
	{
		VerimatrixResourceToStream resourceInfo = null;
		// Dispatches to the mapper overload for HTTP sessions, then completes any fields it left
		// unset.
		resourceInfo = streamToResourceMapper.streamToResource(streamName, httpStreamerSession);
		if (resourceInfo != null)
			fillInResource(resourceInfo);
		
		return resourceInfo;
	}

	/**
	 * Return the resourceToStream object for a LiveStreamPacketizer stream.
	 * 
	 * @param streamName
	 * @param liveStreamPacketizer
	 * 
	 * @return VerimatrixResourceToStream
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		VerimatrixResourceToStream resourceInfo = null;
		resourceInfo = streamToResourceMapper.streamToResource(streamName, liveStreamPacketizer);
		if (resourceInfo != null)
			fillInResource(resourceInfo);
		
		return resourceInfo;
		
	}

	/**
	 * Fill in resource object with missing fields or V-period sync data
	 * streamToResource can return an incomplete evaluation and let this method fill in the details
	 * 
	 * @param resourceinfo
	 */
	public void fillInResource(VerimatrixResourceToStream resourceinfo)
	{
		// Negative values mean unset and take the module defaults; 0 is kept as given.
		if (resourceinfo.positionCount<0)
			resourceinfo.positionCount = defaultPositionCount;

		if (resourceinfo.a<0)
			resourceinfo.a = keyRotateInterval; 
		
		// b and c are reset on every call, so a reused resource object is recomputed.
		resourceinfo.b = 0;
		resourceinfo.c = 0;
		
		// Both counts are set only for rotating resources; with a = 0 they stay 0, and callers
		// test a > 0 before dividing by them.
		if(resourceinfo.a > 0)
		{
			// live
			resourceinfo.b = resourceinfo.a / liveChunkDurationTarget;
			// Clamped to at least 1; a = 5000 with a 10000 chunk target gives 0, so every chunk
			// becomes a boundary.
			if(resourceinfo.b <= 0)
				resourceinfo.b = 1;
	
			// vod
			resourceinfo.c = resourceinfo.a / vodChunkDurationTarget;
			// Same rule for VOD with its own target; for example a = 30000 and a target of 6000
			// give c = 5.
			if(resourceinfo.c <= 0)
				resourceinfo.c = 1;
		}
	}
}
