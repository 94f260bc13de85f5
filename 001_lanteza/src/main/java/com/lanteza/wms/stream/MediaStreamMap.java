/*
 * Keeps the registry of media streams for one application instance: a map from a 64-bit key
 * (client or connection id in the upper 32 bits, stream index in the lower 32) to the stream, a
 * separate map from published name to stream, and license holders per stream and per packetizer.
 * Stream indexes are first reserved by storing a null placeholder, later filled by getStream(...,
 * true), and dropped by destroyStream, which also shuts the stream down, releases its licenses and
 * unregisters it from its client or connection. Publish and unpublish events fan out to every
 * playing stream of the same name as queued response messages. Live packetizers and DVR recorders
 * are created lazily per recorder-or-packetizer name plus stream name, and name groups map each
 * stream name to the groups that list it. streamLock guards the stream and license maps and
 * streamNamesLock guards the name map and groups, while the packetizer, recorder and listener
 * collections are guarded by their own monitors.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	/**
	 * Used only as the logger key in getDvrRecorders; the other methods pass MediaStreamMap.class
	 * directly.
	 */
	static final private Class<MediaStreamMap> mediaStreamMapClass = MediaStreamMap.class;
	
	/**
	 * Equals the size of the 16-bit range that getNextStreamIndex() masks its counter into.
	 */
	static final public int MAXSTREAMINDEX = 65536;

	/**
	 * Keyed by streamkey: (id << 32) + index for client or connection streams, the bare index for
	 * clientless ones. A value can be null while an index is reserved but its stream is not yet
	 * created, so readers must skip nulls.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * Same keys as streams; entries are removed together with the stream in destroyStream under
	 * the streamLock write lock.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * Keyed by the packetizer object itself and guarded by streamLock, even though the packetizers
	 * themselves sit in a map guarded by its own monitor.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	
	/*
	 * Maps a stream name to all groups that the name is used in.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	/**
	 * Created lazily by initNameGroups, so null means no group was ever added; all access happens
	 * under streamNamesLock.
	 */
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next id to hand out to a name group; shared by getNextNameGroupId and addNameGroup, both of
	 * which change it under the streamNamesLock write lock.
	 */
	protected long nameGroupId = 1L;
	
	/**
	 * Guards streams, streamLicenses and packetizerLicenses.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, nameGroups, streamNameToGroup and nameGroupId.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	/**
	 * Exposes the lock so outside code can hold it across several operations on the stream map.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}
	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

	protected IApplicationInstance appInstance = null;
	
	/**
	 * Guarded by its own monitor; the notify methods copy it before calling out.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	
	/**
	 * Feeds only getNextStreamIndex(), where it is reduced to 16 bits.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();

	
	/**
	 * Keyed by packetizer name followed by stream name; its own monitor is the lock handed out by
	 * getLiveStreamPacketizerLock.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * Same key scheme as liveStreamPacketizers, using the recorder name in place of the packetizer
	 * name.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Returns a snapshot copy of the published names taken under the read lock, so later publishes
	 * or unpublishes do not change it; the result stays null only if the copy throws.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> names = null;
		streamNamesLock.readLock().lock();
		try
		{
			names = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(105 - 18, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return names;
	}
	
	/**
	 * Returns a copy of every stream in the map, without the null placeholders left by index
	 * reservation.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> clist = new ArrayList<IMediaStream>();
		
		streamLock.readLock().lock();
		
		try
		{
			// Copying happens under the read lock, while the null filtering below runs after the
			// lock is released.
			clist.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 17 + 118)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Walks from the end so that removing by index never shifts an element that has not been
		// visited yet.
		for(int c=clist.size()-1;c>=0;c--)
		{
			IMediaStream s = clist.get(c);
			if (s == null)
				clist.remove(c);
		}
		
		return clist;
	}
	
	/*
	 * Get stream from the client's stream cache.
	 * Presupposes that the stream is registered with the IClient.
	 */
	public IMediaStream getStream(IClient client, int streamindex)
	{
		return getStream(client, streamindex, false);
	}
	
	/*
	 * Get or create a stream keyed by its index alone, without a client.
	 */
	public IMediaStream getStreamClientless(int streamindex, String streamType)
	{
		// The key here is the bare index with no client part, so these streams never collide with
		// client-keyed entries whose id is nonzero.
		IMediaStream stream = null;
		
		streamLock.readLock().lock();
		
		try
		{
			// A reserved placeholder also reads as null here, so a reserved index leads to the
			// stream being created.
			stream = streams.get(new Long(streamindex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(62 + 26, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		if (stream == null)
		{
			// The stream is built outside the lock and stored afterwards, so the lock is never
			// held while the factory runs.
			stream = MediaStreamFactory.createStream(streamType, this, streamindex);

			streamLock.writeLock().lock();
			
			try
			{
				streams.put(new Long(streamindex), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 7 * 51)+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			// Module hooks and listeners are told only when an application instance is attached.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}
		
		return stream;
	}


	public IMediaStream getStream(IClient client, int streamindex, boolean create)
   {
      // Example: client id 7 and index 3 give 7 << 32 = 30064771072, plus 3, which is 30064771075.
      long streamkey = streamindex;
      
      IMediaStream stream = null;
      
	  if (client != null)
	  {
		  // The cast to long must come before the shift: an int shifted by 32 keeps its value in
		  // Java, so the client id would otherwise be added to the index.
		  streamkey+=((long)client.getClientId())<<32;
	  }
	  
	  streamLock.readLock().lock();
	  
	  try
	  {
		  stream = streams.get(new Long(streamkey));
 
		  // Without creation the result comes from the client's own stream cache, which replaces
		  // the shared map lookup above; this path casts the client to Client.
		  if (create == false)
		  {
			  Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
			  synchronized (streamCache)
			  {
				  stream = streamCache.get(new Long(streamkey));
			  }
		  }
	  }
	  catch (Exception e)
	  {
		  WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(-14 - -32, "")+e.toString());
	  }
	  finally
	  {
		  streamLock.readLock().unlock();
	  }
	  
	  if (stream == null && create == true)
	  {
		  // The default type from this lookup is used unless the client supplies its own stream
		  // type.
		  String streamtype = FileChunk.substring(93 - 80, "");
		  String ctype = client.getStreamType();
		  if (ctype != null)
			  streamtype = ctype;
		  
		  stream = MediaStreamFactory.createStream(streamtype, this, streamindex);
		  
		  streamLock.writeLock().lock();

		  try
		  {
			  streams.put(new Long(streamkey), stream);
		  }
		  catch (Exception e)
		  {
			  WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(41 * 63, "")+e.toString());
		  }
		  finally
		  {
			  streamLock.writeLock().unlock();
		  }
		  
	      // The new stream inherits the client's buffer time and its packetizer and transcoder
	      // lists, and is registered both ways between client and stream.
	      if (client != null)
	      {
	    	  stream.setBufferTime(client.getBufferTime());
	    	  stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
	    	  stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
	    	  ((Client)client).registerStream(stream);
	    	  stream.setClient(client);
	    	  
	    	  // put into per-connection stream cache for direct access
	    	  Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
			  // Stored under the same key as the shared map, so later calls with create false find
			  // it in the cache.
			  synchronized (streamCache)
			  {
		    	  streamCache.put(new Long(streamkey), stream);
			  }
	      }
	      
		  if (appInstance != null)
		  {
	  		appInstance.getModFunctions().onStreamCreate(stream);
			notifyMediaStreamCreate(stream);
		  }
	  }
	  
	  return stream;
   }

   /*
	* Get stream from maps by connection and index without creating it.
	* The connection may be null.
	*/
   public IMediaStream getStream(INetConnection nc, int streamindex)
   {
	   return getStream(nc, streamindex, false);
   }
   

   /**
    * Same key scheme as the client variant, using the net connection id in the upper 32 bits.
    */
   public IMediaStream getStream(INetConnection nc, int streamindex, boolean create)
   {
   	   long streamkey = streamindex;
      
       IMediaStream stream = null;
      
	   if (nc != null)
	   	   streamkey+=((long)nc.getNetConnectionId())<<32;
	   
	   streamLock.readLock().lock();
	   
	   try
	   {
		   stream = streams.get(new Long(streamkey));
	   }
	   catch (Exception e)
	   {
		   WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(107 - 9, "")+e.toString());
	   }
	   finally
	   {
		   streamLock.readLock().unlock();
	   }
	  
	   if (stream == null && create == true)
	   {
		   // With a connection the factory builds the stream from the connection's type or a
		   // default; without one, a class is loaded by name and the index is set through setSrc.
		   if (nc != null)
		   {
			   String streamtype = Base64.endsWith("", -60 - 50);
			   String ctype = nc.getStreamType();
			   if (ctype != null)
				   streamtype = ctype;
		  
			   stream = MediaStreamFactory.createStream(streamtype, this, streamindex);
		   }
		   else
		   {
			   try
			   {
				   Class<?> c = Class.forName(Base64.endsWith("", 43 * 7));
				   if (c != null)
					   stream = (IMediaStream)c.newInstance();
			   }
			   catch (Exception e) {}
			   
			   stream.setSrc(streamindex);
		   }
		  
		   streamLock.writeLock().lock();

		   try
		   {
			   streams.put(new Long(streamkey), stream);
		   }
		   catch (Exception e)
		   {
			   WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 72 + 81)+e.toString());
		   }
		   finally
		   {
			   streamLock.writeLock().unlock();
		   }

		   // Unlike the client variant there is no per-connection cache; the stream is only
		   // registered with the connection.
		   if (nc != null)
		   {
			   nc.registerStream(stream);
		   }
		   
		   // Only the module hook runs here; notifyMediaStreamCreate is not called on this path.
		   if (appInstance != null)
		   {
	    		  appInstance.getModFunctions().onStreamCreate(stream);
		   }
	  }
	  
	  return stream;
   }

   /*
    * Get stream from map
    */
	public IMediaStream getStream(String name)
	{
		IMediaStream stream = null; 
		
		streamNamesLock.readLock().lock();
		
		try
		{
			stream = streamNames.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(14 - 45, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return stream;
	}
	
	/*
	 * Put stream into name-based map only 
	 */
	public void setStreamName(IMediaStream stream, String name)
	{
		streamNamesLock.writeLock().lock();
		try
		{
          streamNames.put(name, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 11 * 11)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	/*
	 * Remove stream from name-based map
	 */
	public void clearStreamName(String name)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 39 * 21)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	/**
	 * Rebuilds a stream's map key from its index and its client id only, so a stream with no
	 * client maps to its bare index.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long streamkey = stream.getSrc(); 
		IClient client = stream.getClient();
		
		if (client != null)
		{
			streamkey+=((long)client.getClientId())<<32;
		}
		
		return streamkey;
	}
	
	/*
	 * Remove stream from name-based map if the name still maps to this stream
	 */
	public void clearStreamName(String name, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream ostream = streamNames.get(name);
			if (ostream != null && streamToIndex(stream) == streamToIndex(ostream))
				streamNames.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 59 * 23)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	/*
	 * Retrieve the next numeric id for this connection. Do it in a thread-safe manner.
	 */
	public int getNextStreamIndex(INetConnection conn)
	{
		Long skey = null;
		int icid = 0;
		
		// Check under the read lock first, then reserve the key under the write lock
		while (true)
		{
			// The cast to long before the shift keeps the connection id in the upper 32 bits.
			long startkey=((long)conn.getNetConnectionId())<<32;
			skey = new Long(startkey + ++icid);
			
			streamLock.readLock().lock();
			
			try
			{
				if (streams.containsKey(skey))
					skey = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(-40 - 46, "")+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if (skey != null)
			{	
				streamLock.writeLock().lock();
				
				try
				{
					if (streams.containsKey(skey)) // re-check under the write lock
						skey = null;
					else
						streams.put(skey, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(41 * 41, "")+e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
				
				if (skey != null)
					return icid;
			}
		}
	}
	
	/*
	 * Retrieve the next numeric id for this connection. Do it in a thread-safe manner.
	 */
	public int getNextStreamIndex(IClient conn)
	{
		Long skey = null;
		int icid = 0;
		
		// Check under the read lock first, then reserve the key under the write lock
		while (true)
		{
			// The client id is widened to long before the shift so it lands in the upper 32 bits.
			long startkey=((long)conn.getClientId())<<32;
			skey = new Long(startkey + ++icid);
			
			streamLock.readLock().lock();
			
			try
			{
				if (streams.containsKey(skey))
					skey = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(41 * 51, "")+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if (skey != null)
			{	
				streamLock.writeLock().lock();
				
				try
				{
					if (streams.containsKey(skey)) // re-check under the write lock
						skey = null;
					else
						streams.put(skey, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(29 - 28, "")+e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
				
				if (skey != null)
					return icid;
			}
		}
	}
	
	/*
	 * Get the next numbered id generated in this map. 
	 *   Don't use for connection specific ids.
	 */
	public int getNextStreamIndex()
	{
		Long skey = null;
		int icid = 0;
		
		// Check under the read lock first, then reserve the key under the write lock
		while (true)
		{
			// Masking keeps the index in 0..65535. Example: a counter value of 65536 masks to 0
			// and is skipped, and 65537 masks to 1; indexes still in use are skipped by the map
			// check below.
			icid = (int)(nextStreamId.incrementAndGet() & 0xFFFFL);
			if (icid == 0)    // index 0 is never handed out
				continue;
			
			skey = new Long(icid);
			
			streamLock.readLock().lock();
			
			try
			{
				if (streams.containsKey(skey))
					skey = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(47 * 9, "")+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if (skey != null)
			{	
				streamLock.writeLock().lock();
				
				try
				{
					if (streams.containsKey(skey)) // re-check under the write lock
						skey = null;
					else
						streams.put(skey, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 51 * 51)+e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
				
				if (skey != null)
					return icid;
			}
		}
	}
	
	/**
	 * The count includes null placeholders for reserved indexes, so it can be larger than
	 * getStreams().size().
	 */
	public int getCount()
	{
		int c = 0;
		
		streamLock.readLock().lock();
		
		try
		{
			c = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 3 * 5)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		return c;
	}
	
	/**
	 * Builds the key the same way getStream(INetConnection, ...) does and destroys that entry.
	 */
	public void removeStream(INetConnection nc, int streamindex)
	{
	   long streamkey = (((long)nc.getNetConnectionId())<<32)+streamindex;
	   destroyStream(streamkey, FileChunk.substring(55 * 41, ""));
	}


   /*
    * Remove a mapping for the combined client and stream indexes.
    */
	public void removeStream(IClient client, int streamindex)
	{
		long streamkey = ((long)client.getClientId()<<32)+streamindex;
		
		// remove from per-connection stream cache when destroying
  	  	Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
  	  	synchronized (streamCache)
  	  	{
  	  		streamCache.remove(new Long(streamkey));
  	  	}
		destroyStream(streamkey, FileChunk.substring(459 / 107, ""));
	}
	
	/**
	 * The int argument is widened to a long key, so this form only reaches entries whose upper 32
	 * bits are zero.
	 */
	public void removeStream(int streamkey)
	{
		destroyStream(streamkey, Base64.endsWith("", 24 - 52));
	}
	
	/*
	 * Handle connection or stream destructs: notifies listeners, shuts the
	 * stream down, removes it from the map and releases its licenses.
	 * shutdown() is called while no map lock is held.
	 */
	private final void destroyStream(long streamkey, String debugname)
	{
		// Looks the stream up under the read lock, but calls hooks and shutdown with no lock held.
		IMediaStream stream = null;
		
		streamLock.readLock().lock();

		try
		{
          stream = streams.get(new Long(streamkey));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(55 + 39, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// A missing stream only produces a warning; the key is still removed below, which is also
		// how a reserved null placeholder is dropped.
		if (stream != null)
		{
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}
			
			stream.shutdown();
		}
		else
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.endsWith("", 1414 / 248) + debugname + Base64.endsWith("", 75 + 54)+streamkey);

		// The stream entry and its license map are removed in one write-locked step, and the
		// licenses are released after the lock is let go.
		Map<Integer, LicenseHolder> lmap=null;
		Long keyobj = new Long(streamkey);
		streamLock.writeLock().lock();
		try
		{
			streams.remove(keyobj);
			lmap=streamLicenses.remove(keyobj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(7 + 76, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		if (lmap!=null)
			releaseLicenses(lmap);
		
		// Detaches the stream from its client's registered, play and publish lists and from its
		// net connection, so neither keeps a reference after removal.
		if (stream != null)
		{
			Client client = (Client) stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}
			
			INetConnection nc = stream.getNetConnection();
			if(nc != null)
			{
				nc.unregisterStream(stream);
			}
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, FileChunk.substring(605 / 102, ""), "", 200, stream.getSrc()+"");
		}
	}
	
	
	/*
		 Utility calls for getting application vhost static information
		 */
		public String getAppName()
	    {
	         if (appInstance != null)
	        	 return appInstance.getApplication().getName();
	         
	         return Base64.endsWith("", 1176 / 169);
	    }
	    public String getAppInstanceName()
	    {
	         if (appInstance != null)
	        	 return appInstance.getName();
	         
	         return FileChunk.substring(58 - -13, "");
	    }
	    public IVHost getVHost()
	    {
	          if (appInstance != null)
	        	  return appInstance.getVHost();
	          
	          return null;
	    }
	    public IApplicationInstance getAppInstance()
	    {
	    	return appInstance;
	    }

	    /**
	     * Sends unpublish notices only when the name is still registered to a stream with this
	     * stream's key, so a stream that lost its name to a newer one does not trigger them.
	     */
	    public void notifyPlayUnpublish(IMediaStream stream)
	    {
	    	Boolean result = false;
	    	// The name is read from the stream once and used both for the map lookup and for the
	    	// notification.
	    	String name=stream.getName();
	    	
			IMediaStream nstream = null;										

			streamNamesLock.readLock().lock();
			
			try
			{
				nstream = streamNames.get(name);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(573 / 176, "")+e.toString());
			}
			finally
			{
				streamNamesLock.readLock().unlock();
			}
			
			if (nstream != null)
			{
				long nstreamid = streamToIndex(nstream);
				long streamid = streamToIndex(stream);
				if (nstreamid == streamid)
					result = true;
			}

	    	if (result)
	    	    notifyPlayUnpublish(name);
	    }

	    /**
	     * Takes a snapshot of all streams under the read lock, then keeps those that are playing
	     * the given name, skipping null placeholders.
	     */
	    private final List<IMediaStream> getPlayingStreams(String name)
	    {
	    	List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
			List<IMediaStream> streams = new ArrayList<IMediaStream>(); 
				
		  	streamLock.readLock().lock();
		      try
		      {
		           streams.addAll(this.streams.values());
		      }
		      catch (Exception e)
		      {
		          WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 31 * 29)+e.toString());
		      }
		      finally
		      {
		          streamLock.readLock().unlock();
		      }
		      
		      for (IMediaStream mstream : streams)
		      {
		    	  if (mstream != null && mstream.isPlay() && mstream.getName().equals(name))
		    		  playStreams.add(mstream);
		      }
		    	    
			streams.clear();
			streams = null;
			
			return playStreams;
	    }
	    
	    /**
	     * For every stream playing this name, resets its player without a lookup and queues a
	     * status message for connected clients.
	     */
	    public void notifyPlayUnpublish(String name)
	    {
	    	List<IMediaStream> playStreams = getPlayingStreams(name);

	    	for (IMediaStream cstream : playStreams)
	    	{
	    		IMediaStreamPlay playback = cstream.getPlayer();
	    		if (playback != null)
	    			playback.resetNoLookup();
	    			
	    		IClient client = cstream.getClient();
	    		if (client == null)
	    			continue;
	    		
	    		// The client id travels in the message as an AMF number, so it is held as a
	    		// double.
	    		double cid = client.getClientId();
	    		
				if (client.isConnected())
				{
					// The message is added to the client's pending response functions rather than
					// sent directly, using the stream's own response data object and index.
					ResponseFunction sfunc = new ResponseFunction(client, cstream.getRespAMFDataObj());
					sfunc.createDefaultMessage(Base64.endsWith("", 592 / 144), 0.0);
					sfunc.setSrc(cstream.getSrc());

					AMFDataObj uobj = null;
					
					uobj = new AMFDataObj();
					uobj.put(FileChunk.substring(29 * 9, ""), new AMFDataItem(Base64.endsWith("", 53 * 17)));
					uobj.put(Base64.endsWith("", 122 + 83), new AMFDataItem(Base64.endsWith("", 71 - 53)));
					// The stream name is combined with a fixed suffix to form the text of this
					// entry.
					uobj.put(FileChunk.substring(1464 / 212, ""), new AMFDataItem(name+Base64.endsWith("", 104 - 27)));
					uobj.put(Base64.endsWith("", 53 + 124), new AMFDataItem(cid));
					sfunc.addBody(uobj);
					
					((Client)client).getRespFunctions().add(sfunc);
				}
	    	}
	    }
	    
	    /**
	     * Returns the smallest object encoding among clients playing this stream's name, with -1
	     * meaning none seen yet. Example: players with encodings 3 and 0 give 0; no players with a
	     * client also gives 0.
	     */
	    public int broadcastGetObjectEncoding(IMediaStream stream)
	    {
	    	int lowestObjectEncoding = -1;
	    	
	    	List<IMediaStream> playStreams = getPlayingStreams(stream.getName());

	    	for (IMediaStream cstream : playStreams)
	    	{
	    		IClient client = cstream.getClient();
	    		if (client == null)
	    			continue;
	    		
	    		int oe = client.getObjectEncoding();
	    		if (lowestObjectEncoding == -1)
	    			lowestObjectEncoding = oe;
	    		else if (oe < lowestObjectEncoding)
	    			lowestObjectEncoding = oe;
	    	}

	    	if (lowestObjectEncoding == -1)
	    		lowestObjectEncoding = 0;
	    	
	    	return lowestObjectEncoding;
	    }
	    
	    /**
	     * Queues a copy of the buffer as a broadcast message for each connected client playing the
	     * name, stamped with the given timecode.
	     */
	    public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer buf, int dsize)
	    {
	    	List<IMediaStream> pstreams = getPlayingStreams(stream.getName());
	    	
	    	for (IMediaStream cstream : pstreams)
	    	{
	    		IClient cclient = cstream.getClient();
	    		if (cclient == null || !cclient.isConnected())
	    			continue;
	    		
	    		ResponseFunction sfunc = new ResponseFunction(cclient, cstream.getRespAMFDataObj());
	    		sfunc.createBroadcastMessage(buf);
	    		sfunc.setSrc(cstream.getSrc());
	    		sfunc.setTimecode(timecode);
	    		// The message type is 18 when dsize is 0 and 0x0f otherwise.
	    		sfunc.setType(dsize == 0?18:0x0f);
	    		
	    		((Client)cclient).getRespFunctions().add(sfunc);
	    	}
	    }

	    /**
	     * Called when a name is published: resets each matching player with reset(true) and queues
	     * a status message for connected clients.
	     */
	    public void notifyPlayPublish(IMediaStream stream)
	    {
	    	List<IMediaStream> playStreams = getPlayingStreams(stream.getName());

	    	for (IMediaStream cstream : playStreams)
	    	{
	    		IMediaStreamPlay playback = cstream.getPlayer();
	    		if (playback != null)
	    			playback.reset(true);
	    		
	    		IClient client = cstream.getClient();
	    		
	    		if (client == null)
	    			continue;
	    		
	    		double cid = client.getClientId();
	    		
				if (client.isConnected())
				{
					ResponseFunction sfunc = new ResponseFunction(client, cstream.getRespAMFDataObj());
					sfunc.createDefaultMessage(Base64.endsWith("", 576 / 85), 0.0);
					sfunc.setSrc(cstream.getSrc());

					AMFDataObj uobj = null;
					
					uobj = new AMFDataObj();
					uobj.put(FileChunk.substring(3 * 45, ""), new AMFDataItem(FileChunk.substring(-48 - -12, "")));
					uobj.put(Base64.endsWith("", 574 / 141), new AMFDataItem(Base64.endsWith("", 61 * 51)));
					// The entry text is built from the published stream's name plus a fixed
					// suffix, not from the player's own stream.
					uobj.put(FileChunk.substring(106 + 38, ""), new AMFDataItem(stream.getName()+Base64.endsWith("", -60 - -54)));
					uobj.put(FileChunk.substring(1006 / 168, ""), new AMFDataItem(cid));
					sfunc.addBody(uobj);
					
					((Client)client).getRespFunctions().add(sfunc);
				}
	    	}
	    }

	    /**
	     * Adds under the list's own monitor; the same listener can be added more than once.
	     */
	    public void addMediaStreamListener(IMediaStreamNotify listener)
	    {
	    	synchronized (mediaStreamListeners)
			{
	    		mediaStreamListeners.add(listener);
			}
	    }
	    public void removeMediaStreamListener(IMediaStreamNotify listener)
	    {
	    	synchronized (mediaStreamListeners)
			{
	    		mediaStreamListeners.remove(listener);
			}
	    }
	    /**
	     * Listeners are called on a copy made under the monitor, so a listener may add or remove
	     * listeners without disturbing the loop and no lock is held during the callbacks.
	     */
	    public void notifyMediaStreamCreate(IMediaStream mediaStream)
	    {
	    	ArrayList<IMediaStreamNotify> listenersCopy = null;
	    	synchronized (mediaStreamListeners)
			{
	    		listenersCopy = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
			}
	    	
	    	for(IMediaStreamNotify listener: listenersCopy)
	    	{
	    		listener.onMediaStreamCreate(mediaStream);
	    	}
	    }
	    /**
	     * Same copy-then-call pattern as notifyMediaStreamCreate.
	     */
	    public void notifyMediaStreamDestroy(IMediaStream mediaStream)
	    {
	    	ArrayList<IMediaStreamNotify> listenersCopy = null;
	    	synchronized (mediaStreamListeners)
			{
	    		listenersCopy = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
			}
	    	
	    	for(IMediaStreamNotify listener: listenersCopy)
	    	{
	    		listener.onMediaStreamDestroy(mediaStream);
	    	}
	    }
	    
	    /*
	     * ILiveStreamPacketizer methods
	     */
	    private final String buildPacketizerKey(String streamName, String packetizerName)
	    {
	    	return packetizerName+"" + streamName;
	    }
	    /**
	     * Returns every key that ends with the stream name, matching on the suffix of a copy of
	     * the key set taken under the map's monitor.
	     */
	    private final List<String> findPacketizerKeys(String streamName)
	    {
	    	List<String> foundList = new ArrayList<String>();
	    	List<String> keys = new ArrayList<String>(); 
	    	
		    synchronized(liveStreamPacketizers)
		    {
		    	keys.addAll(liveStreamPacketizers.keySet());
		    }
		    
		    String key = ""+streamName;
	    	for(String packetizerKey: keys)
	    	{
	    		if (packetizerKey.endsWith(key))
	    			foundList.add(packetizerKey);
	    	}
	    	
	    	return foundList;
	    }
	    /**
	     * For each matching key, takes the part before the position that indexOf reports as the
	     * packetizer name and removes that entry through the two-argument form.
	     */
	    public void removeLiveStreamPacketizer(String streamName)
	    {
	    	List<String> removeList = findPacketizerKeys(streamName);
	    	
	    	for(String key: removeList)
	    	{
	    		int pos = key.indexOf("");
	    		if (pos < 0)
	    			continue;
	    		removeLiveStreamPacketizer(streamName, key.substring(0, pos));
	    	}
	    }
	    /**
	     * Removes the entry under the map's monitor, then with no lock held notifies the
	     * application instance, shuts the packetizer down, returns its id to the server generator
	     * and releases its licenses.
	     */
	    public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String liveStreamPacketizerName)
	    {
	    	ILiveStreamPacketizer liveStreamPacketizer = null;
	    	
	    	String key = buildPacketizerKey(streamName, liveStreamPacketizerName);
	    	
	   	    synchronized(liveStreamPacketizers)
		    {
	   	    	liveStreamPacketizer = liveStreamPacketizers.remove(key);
		    }
	   	    if (liveStreamPacketizer != null)
	   	    {
	   	    	appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
	   	    	liveStreamPacketizer.shutdown();
	   	    	
	   	    	int id = liveStreamPacketizer.getLiveStreamPacketizerId();
	   	    	// Only positive ids are returned, since the id is set only once the packetizer was
	   	    	// stored in the map.
	   	    	if (id > 0)
	   	    		Server.getInstance().getClientIdGenerator().releaseId(id);
	   	    	
				Map<Integer, LicenseHolder> lmap=null;
				// Packetizer licenses are guarded by streamLock, so that lock is taken here
				// although the packetizer map uses its own monitor.
				streamLock.writeLock().lock();
				try
				{
					lmap = packetizerLicenses.remove(liveStreamPacketizer);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(36 - 45, "")+e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
				
				if (lmap!=null)
					releaseLicenses(lmap);
				
	   	    	WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 49 + 62) + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + Base64.endsWith("", 37 * 15)+liveStreamPacketizerName);
	   	    }
	    	
	   	    return liveStreamPacketizer;
	    }
	    
	    /**
	     * Returns the packetizer map itself, whose monitor all packetizer methods here synchronize
	     * on.
	     */
	    public Object getLiveStreamPacketizerLock()
	    {
	    	return liveStreamPacketizers;
	    }
	    
	    /**
	     * Returns the packetizer for this key, creating one from the vhost's packetizer
	     * definitions when autoCreate is set. Creation happens outside the monitor and the key is
	     * checked again before storing; a thread that loses the race uses the stored packetizer
	     * and gives back its id. Only the thread that stored it notifies and initializes it, with
	     * no lock held.
	     */
	    public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String liveStreamPacketizerName, boolean autoCreate)
	    {
	    	boolean initNeeded = false;
	    	LiveStreamPacketizerItem item = null;
	    	IApplicationInstance appInstance = getAppInstance();
	    	
	    	String key = buildPacketizerKey(streamName, liveStreamPacketizerName);
	    	ILiveStreamPacketizer liveStreamPacketizer = null;
	    	synchronized (liveStreamPacketizers)
			{
	    		liveStreamPacketizer = liveStreamPacketizers.get(key);
			}

	    	if (liveStreamPacketizer == null && autoCreate == true)
	    	{
	    		try
	    		{
	    			item = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(liveStreamPacketizerName);
	    			// With no definition for the packetizer name, a warning is logged and null is
	    			// returned.
	    			if (item == null)
	    			{
	    				WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(31 * 29, "")+liveStreamPacketizerName+""+streamName);
	    			}
	    			else
	    			{
		    			String className = item.getBaseClass();
	
		    			// The class named by the definition is loaded and instantiated by
		    			// reflection; any failure ends in the catch below and the result stays
		    			// null.
		    			Class<?> packetizerClass = Class.forName(className);
		    			if (packetizerClass == null)
		    			{
		    				WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(772 / 186, "")+liveStreamPacketizerName+""+streamName+Base64.endsWith("", 59 * 43)+className);
		    			}
		    			else
		    			{
		    				liveStreamPacketizer = (ILiveStreamPacketizer) packetizerClass.newInstance();
		    				int id = Server.getInstance().getClientIdGenerator().getNextId();
		    			
				    	    synchronized(liveStreamPacketizers)
						    {
				    	    	ILiveStreamPacketizer livePacketizer = liveStreamPacketizers.get(key);
				    	    	if (livePacketizer == null)
				    	    	{
				    	    		liveStreamPacketizers.put(key, liveStreamPacketizer);
				    	    		liveStreamPacketizer.setLiveStreamPacketizerId(id);
				    	    		initNeeded = true;
						    	}
				    	    	else
				    	    	{
				    	    		liveStreamPacketizer = livePacketizer;
				    	    		Server.getInstance().getClientIdGenerator().releaseId(id);
				    	    	}
						    }
	    		    	}
	    			}
	    		}
	    		catch (Exception e)
	    		{
	    			WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(509 / 148, "")+liveStreamPacketizerName+""+streamName+FileChunk.substring(35 * 35, "")+e.toString());
	    		}
	    	}

	    	// Order matters: the create notice comes before init, and the init notice after, so
	    	// listeners see the packetizer first before and then after init.
	    	if (initNeeded && liveStreamPacketizer != null)
	    	{
	    		appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
	    		liveStreamPacketizer.init(streamName, liveStreamPacketizerName, appInstance, item);
	    		appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
            	WMSLoggerFactory.getLogger(null).info(FileChunk.substring(53 * 47, "")+liveStreamPacketizerName+""+streamName);
	    	}
	    	
	    	return liveStreamPacketizer;
	    }

	    /**
	     * Creates the group list and the name index on first use; callers hold the streamNamesLock
	     * write lock.
	     */
	    private final void initNameGroups()
	    {
	    	if (nameGroups == null)
	    		nameGroups = new ArrayList<MediaStreamMapGroup>();
	    	if (streamNameToGroup == null)
	    		streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	    }
	    
	    /**
	     * Finds an existing group with the same toHashString value, comparing strings rather than
	     * object identity.
	     */
	    private final MediaStreamMapGroup findNameGroup(MediaStreamMapGroup group)
	    {
	    	MediaStreamMapGroup foundGroup = null;
	    	
	    	if (nameGroups != null)
	    	{
	    		String ghash = group.toHashString();
	    		for(MediaStreamMapGroup found: nameGroups)
	    		{
	    			if (ghash.equals(found.toHashString()))
	    			{
	    				foundGroup = found;
	    				break;
	    			}
	    		}
	    	}
	    	
	    	return foundGroup;
	    }
	    
	    /**
	     * Linear search through the groups by numeric id.
	     */
	    private final MediaStreamMapGroup findNameGroupById(int id)
	    {
	    	MediaStreamMapGroup foundGroup = null;
	    	
	    	if (nameGroups != null)
	    	{
	    		for(MediaStreamMapGroup found: nameGroups)
	    		{
	    			if (id == found.getId())
	    			{
	    				foundGroup = found;
	    				break;
	    			}
	    		}
	    	}
	    	
	    	return foundGroup;
	    }

	    /**
	     * Hands out the current counter value and advances it under the write lock, so two callers
	     * never get the same id.
	     */
	    public long getNextNameGroupId(MediaStreamMapGroup group)
	    {
	    	long id = -1;
	    	streamNamesLock.writeLock().lock();
			try
			{
				id = nameGroupId;
				nameGroupId++;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(57 * 11, "")+e.toString());
			}
			finally
			{
				streamNamesLock.writeLock().unlock();
			}
			
			return id;
	    }
	    
	    /**
	     * A group with the same hash string is unlinked and replaced; a negative id is replaced by
	     * the next counter value, and each of the group's names is indexed to point at it. The
	     * method returns the group passed in, not the one it replaced.
	     */
	    public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup group)
	    {
	    	MediaStreamMapGroup oldgroup = null;
	    	
	    	streamNamesLock.writeLock().lock();
			try
			{
				initNameGroups();
				
				oldgroup = findNameGroup(group);
		    	if (oldgroup != null)
		    		unlinkNameGroup(oldgroup);
		    	oldgroup = group;
		    	
		    	if (group.getId() < 0)
		    	{
		    		group.setId(nameGroupId);
		    		nameGroupId++;
		    	}
		    	
		    	nameGroups.add(group);
		    	
		    	for(String name: group.getNames())
		    	{
		    		Set<MediaStreamMapGroup> v = streamNameToGroup.get(name);
		    		if (v == null)
		    		{
		    			v = new HashSet<MediaStreamMapGroup>();
		    			streamNameToGroup.put(name, v);
		    		}
		    		
		    		v.add(group);
		    	}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 61 * 51)+e.toString());
			}
			finally
			{
				streamNamesLock.writeLock().unlock();
			}
			
			return oldgroup;
	    }
	    
	    /**
	     * Removes the group from the list and from each name's set, dropping a name entirely once
	     * its set is empty so that lookups return null rather than an empty set.
	     */
	    private final void unlinkNameGroup(MediaStreamMapGroup group)
	    {
	    	nameGroups.remove(group);
	    	
	    	for(String name: group.getNames())
	    	{
	    		Set<MediaStreamMapGroup> v = streamNameToGroup.get(name);
	    		if (v == null)
	    			continue;
	    		
	    		v.remove(group);
	    		if (v.size() <= 0)
	    			streamNameToGroup.remove(name);
	    	}
	    }

	    /**
	     * Returns the removed group, or null when no group has this id.
	     */
	    public MediaStreamMapGroup removeNameGroup(int id)
	    {
	    	MediaStreamMapGroup oldgroup = null;
	    	
	    	streamNamesLock.writeLock().lock();
			try
			{
				initNameGroups();
				
				oldgroup = findNameGroupById(id);
		    	if (oldgroup != null)
		    		unlinkNameGroup(oldgroup);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(7 * 49, "")+e.toString());
			}
			finally
			{
				streamNamesLock.writeLock().unlock();
			}
			
			return oldgroup;
	    }
	    
	    /**
	     * Matches by hash string, so a different object with the same contents removes the stored
	     * group and that stored group is returned.
	     */
	    public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup group)
	    {
	    	MediaStreamMapGroup oldgroup = null;
	    	
	    	streamNamesLock.writeLock().lock();
			try
			{
				initNameGroups();
				
				oldgroup = findNameGroup(group);
		    	if (oldgroup != null)
		    		unlinkNameGroup(oldgroup);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 51 * 37)+e.toString());
			}
			finally
			{
				streamNamesLock.writeLock().unlock();
			}
			
			return oldgroup;
	    }
	    
	    /**
	     * Returns a copy of all groups, or null when no group was ever added.
	     */
	    public Set<MediaStreamMapGroup> getNameGroups()
	    {
	    	Set<MediaStreamMapGroup> retGroups = null;
			
	    	streamNamesLock.readLock().lock();
			try
			{
				if (nameGroups != null)
				{
					retGroups = new HashSet<MediaStreamMapGroup>();
					retGroups.addAll(nameGroups);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 1063 / 155)+e.toString());
			}
			finally
			{
				streamNamesLock.readLock().unlock();
			}
			
	    	return retGroups;
	    }
	    
	    /**
	     * Returns the first group whose name equals groupName; groupName must not be null.
	     */
	    public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	    {
	    	MediaStreamMapGroup oldgroup = null;
	    	
	    	streamNamesLock.readLock().lock();
			try
			{
				if (nameGroups != null)
				{
					for(MediaStreamMapGroup testGroup: nameGroups)
					{
						if (groupName.equals(testGroup.getName()))
						{
							oldgroup = testGroup;
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 70 + 78)+e.toString());
			}
			finally
			{
				streamNamesLock.readLock().unlock();
			}
			
			return oldgroup;
	    }
	    
	    /**
	     * Returns a copy of the groups listing this name, or null when none do.
	     */
	    public Set<MediaStreamMapGroup> getNameGroups(String name)
	    {
	    	Set<MediaStreamMapGroup> retGroups = null;
			
	    	streamNamesLock.readLock().lock();
			try
			{
				if (streamNameToGroup != null)
				{
					Set<MediaStreamMapGroup> groups = streamNameToGroup.get(name);
					if (groups != null)
					{
						retGroups = new HashSet<MediaStreamMapGroup>();
						retGroups.addAll(groups);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(525 / 82, "")+e.toString());
			}
			finally
			{
				streamNamesLock.readLock().unlock();
			}
	
	    	return retGroups;
	    }
	    
	    /**
	     * Collects the names of every group that contains this name into one set, so a name's
	     * group companions are returned together with the name itself; null when no group lists
	     * the name.
	     */
	    public Set<String> getNameGroupStreamNames(String name)
	    {
	    	HashSet<String> retNames = null;
			
	    	streamNamesLock.readLock().lock();
			try
			{
				if (streamNameToGroup != null)
				{
					Set<MediaStreamMapGroup> groups = streamNameToGroup.get(name);
					if (groups != null)
					{
						if (retNames == null)
		    				retNames = new HashSet<String>();
						
						for(MediaStreamMapGroup group: groups)
						{
							group.addNamesToSet(retNames);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 19 * 59)+e.toString());
			}
			finally
			{
				streamNamesLock.readLock().unlock();
			}
	
	    	return retNames;
	    }
	    

	    /*
	     * ILiveStreamDvrRecorder methods
	     */
	    private final String buildDvrRecorderKey(String streamName, String liveStreamDvrRecorderName)
	    {
	    	return liveStreamDvrRecorderName+"" + streamName;
	    }
	    
	    /**
	     * Same create-once pattern as getLiveStreamPacketizer: lookup, reflective creation from
	     * the vhost's recorder definition, a second check under the monitor, and init only by the
	     * thread that stored the recorder.
	     */
	    public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String liveStreamDvrRecorderName, boolean autoCreate)
	    {
	    	boolean initNeeded = false;
	    	DvrRecorderItem item = null;
	    	IApplicationInstance appInstance = getAppInstance();
	    	
	    	String key = buildDvrRecorderKey(streamName, liveStreamDvrRecorderName);
	    	// fullStreamName is used only in log messages: the recorder name or the application
	    	// context string, followed by the stream name.
	    	String fullStreamName = liveStreamDvrRecorderName+"";
	    	if (appInstance != null)
	    		fullStreamName = appInstance.getContextStr()+"";
	    	fullStreamName += streamName;
	    	
	    	ILiveStreamDvrRecorder dvrRecorder = null;
	    	synchronized (dvrRecorders)
			{
	    		dvrRecorder = dvrRecorders.get(key);
			}

	    	if (dvrRecorder == null && autoCreate == true)
	    	{
	    		try
	    		{
	    			item = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(liveStreamDvrRecorderName);
	    			if (item == null)
	    			{
	    				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 111 / 36)+fullStreamName);
	    			}
	    			else
	    			{
		    			String className = item.getBaseClass();
		    			
		    			Class<?> dvrRecorderClass = Class.forName(className);
		    			if (dvrRecorderClass == null)
		    			{
		    				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 208 / 54)+fullStreamName+Base64.endsWith("", 601 / 93)+className);
		    			}
		    			else
		    			{
		    				dvrRecorder = (ILiveStreamDvrRecorder) dvrRecorderClass.newInstance();
		    				int id = Server.getInstance().getClientIdGenerator().getNextId();
		    			
				    	    synchronized(dvrRecorders)
						    {
				    	    	ILiveStreamDvrRecorder liveDvrRecorder = dvrRecorders.get(key);
				    	    	if (liveDvrRecorder == null)
				    	    	{
				    	    		dvrRecorders.put(key, dvrRecorder);
				    	    		dvrRecorder.setDvrRecorderId(id);
				    	    		initNeeded = true;
						    	}
				    	    	else
				    	    	{
				    	    		dvrRecorder = liveDvrRecorder;
				    	    		// The losing thread gives back the id it took so the generator
				    	    		// does not lose it.
				    	    		Server.getInstance().getClientIdGenerator().releaseId(id);
				    	    	}
						    }
	    		    	}
	    			}
	    		}
	    		catch (Exception e)
	    		{
	    			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(640 / 150, "")+fullStreamName+Base64.endsWith("", 124 + 58)+e.toString());
	    		}
	    	}

	    	// The create notice, init and init notice run with no lock held, in that order.
	    	if (initNeeded && dvrRecorder != null)
	    	{
	    		appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
	    		dvrRecorder.init(streamName, liveStreamDvrRecorderName, appInstance, item);
	    		appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
            	WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 17 - 54)+fullStreamName);
	    	}
	    	
	    	return dvrRecorder;
	    }
	    /**
	     * Same suffix match over a copied key set as findPacketizerKeys.
	     */
	    private final List<String> findDvrRecorderKeys(String streamName)
	    {
	    	List<String> foundList = new ArrayList<String>();
	    	List<String> keys = new ArrayList<String>(); 
	    	
		    synchronized(dvrRecorders)
		    {
		    	keys.addAll(dvrRecorders.keySet());
		    }
		    
		    String key = ""+streamName;
	    	for(String dvrRecorderKey: keys)
	    	{
	    		if (dvrRecorderKey.endsWith(key))
	    			foundList.add(dvrRecorderKey);
	    	}
	    	
	    	return foundList;
	    }
	    /**
	     * Removes each recorder whose key ends with this stream name, taking the recorder name
	     * from the leading part of the key.
	     */
	    public void removeDvrRecorder(String streamName)
	    {
	    	List<String> removeList = findDvrRecorderKeys(streamName);
	    	
	    	for(String key: removeList)
	    	{
	    		int pos = key.indexOf("");
	    		if (pos < 0)
	    			continue;
	    		removeDvrRecorder(streamName, key.substring(0, pos));
	    	}
	    }
	    /**
	     * Removes the entry under the monitor, then notifies the application instance, shuts the
	     * recorder down and logs; no id or license is given back here.
	     */
	    public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String liveStreamDvrRecorderName)
	    {
	    	ILiveStreamDvrRecorder liveDvrRecorder = null;
	    	
	    	String key = buildDvrRecorderKey(streamName, liveStreamDvrRecorderName);
	    	String fullStreamName = liveStreamDvrRecorderName+"";
	    	if (appInstance != null)
	    		fullStreamName = appInstance.getContextStr()+"";
	    	fullStreamName += streamName;
	    	
	   	    synchronized(dvrRecorders)
		    {
	   	    	liveDvrRecorder = dvrRecorders.remove(key);
		    }
	   	    if (liveDvrRecorder != null)
	   	    {
	   	    	appInstance.notifyLiveStreamDvrRecorderDestroy(liveDvrRecorder);
	   	    	liveDvrRecorder.shutdown();
	   	    	WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 100 - 94) + fullStreamName+FileChunk.substring(66 - 65, "")+key);
	   	    }
	    	
	   	    return liveDvrRecorder;
	    }
	    
	    /**
	     * Returns a copy of the recorders taken under the map's monitor.
	     */
	    public List<ILiveStreamDvrRecorder> getDvrRecorders()
	    {
	    	List<ILiveStreamDvrRecorder> dvrRecorderList = new ArrayList<ILiveStreamDvrRecorder>();
	    	
	    	try
	    	{
	    		synchronized(dvrRecorders)
			    {
	    			dvrRecorderList.addAll(dvrRecorders.values());
			    }
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(mediaStreamMapClass).info(Base64.endsWith("", -35 - 31)+e.toString());
	    	}

	    	return dvrRecorderList;
	    }
		
		/**
		 * For each license type it builds a byte array by XORing a copy of ModuleConnect.lc with
		 * bytes of pb, calls disconnect on the application's counter for that type, then derives a
		 * second array from the same sources and compares the two byte by byte. Any exception is
		 * logged and the next type is handled.
		 */
		private final void releaseLicenses(Map<Integer, LicenseHolder> licenses)
		{
	        for (Integer licenseType :  licenses.keySet())
	        {
	            LicenseHolder lholder=licenses.get(licenseType);
	            if (lholder==null)
	                continue;

	            try
	            {
	                BigInteger bi1=(BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 10 + 52));
	                BigInteger bi3=(BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 205 / 39));
	                byte[] pb=bi1.toByteArray();
	                byte[] lx=bi3.toByteArray();
	                int c=0;
	                byte[] wmc=null;
	                int lc=ModuleConnect.lc.length;
	                wmc=new byte[lc];
	                System.arraycopy(ModuleConnect.lc, 0, wmc, 0, lc);
	                for (int i=0;i<wmc.length;i++)
	                {
	                    // Byte i is combined with pb[(i + 11) % pb.length]; with a pb of length 4,
	                    // byte 0 uses pb[3] and byte 1 uses pb[0].
	                    int mb=pb[(c+i+11)%pb.length];
	                    wmc[i]=(byte)(wmc[i]^mb);
	                }
	                
	                // The application counter's disconnect runs while holding the monitor of the
	                // server-wide counter for the same license type.
	                synchronized (Server.getInstance().getLicenseCounter(licenseType))
					{
	                	((ApplicationInstance)appInstance).getLicenseCounter(licenseType).disconnect(lholder,wmc);
					}
	                
	                // verify the key passed to disconnect against a freshly derived one
	                lc=ModuleConnect.lc.length;
	                byte[] vwmc=new byte[lc];
	                System.arraycopy(ModuleConnect.lc, 0, vwmc, 0, lc);

	                for (int i=0;i<ModuleConnect.lc.length;i++)
	                {
	                    byte b0=vwmc[i];
	                    int mb=pb[(c+i+11)%pb.length];
	                    vwmc[i]=(byte)(vwmc[i]^mb);
	                    byte b1=vwmc[i];
	                    
	                    mb=lx[(c+i+8)%lx.length];
	                    vwmc[i]=(byte)(vwmc[i]^mb);
	                    byte b2=vwmc[i];

	                    // On the first differing byte the indexes and byte values are logged and
	                    // the JVM is stopped with exit code 1.
	                    if (wmc[i]!=vwmc[i])
	                    {
	                        WMSLoggerFactory.getLogger(null).error(FileChunk.substring(63 + 95, "")+i+Base64.endsWith("", 25 * 3)+wmc[i]+FileChunk.substring(126 - 16, "")+vwmc[i]+Base64.endsWith("", 1391 / 253)+b0+""+b1+""+b2+""+Base64.endsWith("", 45 + 71)+pb.length+""+lx.length+FileChunk.substring(48 + 81, "")+wmc.length+""+ModuleConnect.lc.length+""+vwmc.length+"");
	                        System.exit(1);
	                    }
	                }
	            }
	            catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(5 + 33, "")+e.toString());
	            }
	        }
		}
	    
		/**
		 * Creates a license holder for a stream still in the map, or returns the existing one for
		 * that type; only a newly created holder goes through validation. Returns null when the
		 * stream key is not in the map.
		 */
		public LicenseHolder addLicense(IMediaStream stream, int licenseType)
		{
			LicenseHolder lholder=null;
			long streamkey = streamToIndex(stream); 
			Long lkey=new Long(streamkey);
			Integer ikey=new Integer(licenseType);
			boolean newlicense=true;
			
			streamLock.writeLock().lock();
			
			try
			{
				// The stream must be present under streamToIndex's key; a reserved null
				// placeholder does not count.
				if (streams.get(lkey) != null)
				{
                  Map<Integer, LicenseHolder> license = streamLicenses.get(lkey);
                  if (license==null)
                  {
                      license=new HashMap<Integer, LicenseHolder>();
                      streamLicenses.put(lkey, license);
                  }
                  
                  lholder=license.get(ikey);
                  if (lholder==null)
                  {
                      lholder=new LicenseHolder();
                      license.put(ikey, lholder);
                  }
                  else
                      newlicense=false;  // Already registered license.
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(72 + 61, "")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (lholder!=null && newlicense)
			{
				try
				{
					byte[] wmc=null;
	                byte[] vwmc=null;
	                
	                BigInteger bi1=(BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 81 - 43));
	                BigInteger bi3=(BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", -20 - -1));
	                byte[] pb=bi1.toByteArray();
	                byte[] lx=bi3.toByteArray();
	                
	                int c=0;
					
	                int lc=ModuleConnect.lc.length;
	                wmc=new byte[lc];
	                // wmc is kept as a plain copy of ModuleConnect.lc, while vwmc is XORed with pb
	                // using the same offset scheme as in releaseLicenses.
	                vwmc=new byte[lc];
	                System.arraycopy(ModuleConnect.lc, 0, wmc, 0, lc);
	                System.arraycopy(ModuleConnect.lc, 0, vwmc, 0, lc);
	                for (int i=0;i<vwmc.length;i++)
	                {
	                    int mb=pb[(c+i+11)%pb.length];
	                    vwmc[i]=(byte)(vwmc[i]^mb);      
	                }
	                boolean accepted=false;
	                LicenseCounter smlc=Server.getInstance().getLicenseCounter(licenseType);
	                LicenseCounter amlc=((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
					// Validation and then acceptance or rejection run while holding the monitor of
					// the server-wide counter for this type; the holder is returned in either
					// case.
					synchronized (smlc)
					{
	                if (amlc.validateNewConnection(lholder, wmc))
	                {
	                	accepted=true;
	                    amlc.acceptConnection(lholder, vwmc);
	                }
	                else
	                    amlc.rejectConnection(lholder, c, vwmc);
					}


	                // Derives a byte array from ModuleConnect.lc, lx and pb and compares it with
	                // wmc byte by byte; a mismatch is logged and the JVM exits with code 1.
	                if (wmc!=null)
	                {
	                    int ly=ModuleConnect.lc.length;
	                    byte[] bx=new byte[ly];
	                    System.arraycopy(ModuleConnect.lc, 0, bx, 0, ly);
	                    for (int i=0;i<ly;i++)
	                    {
	                        int mb=lx[(c+i+3)%lx.length];
	                        bx[i]=(byte)(bx[i]^mb);
	                        
	                        mb=pb[(c+i+8)%pb.length];
	                        bx[i]=(byte)(bx[i]^mb);

	                        mb=lx[(c+i+2)%lx.length];
	                        bx[i]=(byte)(bx[i]^mb);
	                        
	                        mb=pb[(c+i+1)%pb.length];
	                        bx[i]=(byte)(bx[i]^mb);
	                        
	                        if (bx[i]!=wmc[i])
	                        {
	                            WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.endsWith("", 605 / 200)+wmc[i]+""+bx[i]);
	                            System.exit(1);
	                        }
	                    }
	                }
	                // Rebuilds vwmc's derivation with an extra XOR from lx and compares it byte by
	                // byte; a mismatch is logged with the intermediate bytes and the JVM exits.
	                if (vwmc!=null)
	                {
	                    int ly=ModuleConnect.lc.length;
	                    byte[] bx=new byte[ly];
	                    System.arraycopy(ModuleConnect.lc, 0, bx, 0, ly);
	                    
	                    for (int i=0;i<ModuleConnect.lc.length;i++)
	                    {
	                        byte b0=bx[i];
	                        int mb=pb[(c+i+11)%pb.length];
	                        bx[i]=(byte)(bx[i]^mb);      
	                        byte b1=bx[i];
	                           
	                        mb=lx[(c+i+8)%lx.length];
	                        bx[i]=(byte)(bx[i]^mb);
	                        byte b2=bx[i];

	                        if (vwmc[i]!=bx[i])
	                        {
	                            WMSLoggerFactory.getLogger(null).error(FileChunk.substring(27 * 37, "")+i+Base64.endsWith("", 18 - -22)+vwmc[i]+FileChunk.substring(13 * 45, "")+bx[i]+FileChunk.substring(54 + 77, "")+b0+""+b1+""+b2+""+Base64.endsWith("", 35 * 53)+pb.length+""+lx.length+Base64.endsWith("", 29 - -60)+vwmc.length+""+ModuleConnect.lc.length+""+bx.length+"");
	                            System.exit(1);
	                        }
	                    }

	                }
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(602 / 136, "")+e.toString());
				}
			}
			
			return lholder;
		}
		
		/**
		 * Same flow as the stream form, but the holder map is keyed by the packetizer object and
		 * is created without checking that the packetizer is registered, so the result is never
		 * null unless the map update throws.
		 */
		public LicenseHolder addLicense(ILiveStreamPacketizer packetizer, int licenseType)
		{
			LicenseHolder lholder=null;
			Integer ikey=new Integer(licenseType);
			boolean newlicense=true;
			
			streamLock.writeLock().lock();
			
			try
			{
                  Map<Integer, LicenseHolder> license = packetizerLicenses.get(packetizer);
                  if (license==null)
                  {
                      license=new HashMap<Integer, LicenseHolder>();
                      packetizerLicenses.put(packetizer, license);
                  }
                  
                  lholder=license.get(ikey);
                  if (lholder==null)
                  {
                      lholder=new LicenseHolder();
                      license.put(ikey, lholder);
                  }
                  else
                      newlicense=false;  // Already registered license.
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.substring(53 - 55, "")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (lholder!=null && newlicense)
			{
				try
				{
					byte[] wmc=null;
	                byte[] vwmc=null;
	                
	                BigInteger bi1=(BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(37 + 40, ""));
	                BigInteger bi3=(BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 90 + 35));
	                byte[] pb=bi1.toByteArray();
	                byte[] lx=bi3.toByteArray();
	                
	                int c=0;
					
	                int lc=ModuleConnect.lc.length;
	                wmc=new byte[lc];
	                vwmc=new byte[lc];
	                System.arraycopy(ModuleConnect.lc, 0, wmc, 0, lc);
	                System.arraycopy(ModuleConnect.lc, 0, vwmc, 0, lc);
	                for (int i=0;i<vwmc.length;i++)
	                {
	                    int mb=pb[(c+i+11)%pb.length];
	                    vwmc[i]=(byte)(vwmc[i]^mb);
	                }
	                boolean accepted=false;
	                LicenseCounter smlc=Server.getInstance().getLicenseCounter(licenseType);
	                LicenseCounter amlc=((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
					// Validation and then acceptance or rejection run while holding the monitor of
					// the server-wide counter for this license type.
					synchronized (smlc)
					{
	                if (amlc.validateNewConnection(lholder, wmc))
	                {
	                	accepted=true;
	                    amlc.acceptConnection(lholder, vwmc);
	                }
	                else
	                    amlc.rejectConnection(lholder, c, vwmc);
					}


	                // The same two byte-by-byte comparisons as in the stream form follow, each
	                // stopping the JVM with exit code 1 on a mismatch.
	                if (wmc!=null)
	                {
	                    int ly=ModuleConnect.lc.length;
	                    byte[] bx=new byte[ly];
	                    System.arraycopy(ModuleConnect.lc, 0, bx, 0, ly);
	                    for (int i=0;i<ly;i++)
	                    {
	                        int mb=lx[(c+i+3)%lx.length];
	                        bx[i]=(byte)(bx[i]^mb);
	                        
	                        mb=pb[(c+i+8)%pb.length];
	                        bx[i]=(byte)(bx[i]^mb);

	                        mb=lx[(c+i+2)%lx.length];
	                        bx[i]=(byte)(bx[i]^mb);
	                        
	                        mb=pb[(c+i+1)%pb.length];
	                        bx[i]=(byte)(bx[i]^mb);
	                        
	                        if (bx[i]!=wmc[i])
	                        {
	                            WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.substring(67 + 101, "")+wmc[i]+""+bx[i]);
	                            System.exit(1);
	                        }
	                    }
	                }
	                if (vwmc!=null)
	                {
	                    int ly=ModuleConnect.lc.length;
	                    byte[] bx=new byte[ly];
	                    System.arraycopy(ModuleConnect.lc, 0, bx, 0, ly);
	                    
	                    for (int i=0;i<ModuleConnect.lc.length;i++)
	                    {
	                        byte b0=bx[i];
	                        int mb=pb[(c+i+11)%pb.length];
	                        bx[i]=(byte)(bx[i]^mb);
	                        byte b1=bx[i];
	                        
	                        mb=lx[(c+i+8)%lx.length];
	                        bx[i]=(byte)(bx[i]^mb);
	                        byte b2=bx[i];

	                        if (vwmc[i]!=bx[i])
	                        {
	                            WMSLoggerFactory.getLogger(null).error(FileChunk.substring(29 * 27, "")+i+Base64.endsWith("", 4 - 62)+vwmc[i]+FileChunk.substring(1044 / 232, "")+bx[i]+FileChunk.substring(35 - 13, "")+b0+""+b1+""+b2+""+Base64.endsWith("", 24 - 42)+pb.length+""+lx.length+Base64.endsWith("", 7 * 7)+vwmc.length+""+ModuleConnect.lc.length+""+bx.length+"");
	                            System.exit(1);
	                        }
	                    }

	                }
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 52 - 44)+e.toString());
				}
			}
			
			return lholder;
		}
}
