/*
 * Plays a playlist of media items into one published stream on a background thread. The factory
 * methods create a Publisher and publish the stream name; then play or addToPlaylist fills the
 * playlist and starts the thread on first use. run() loops: it takes a requested item or the next
 * playlist item, builds a publishing provider for it in startItem, and calls provider.play each
 * polling interval until it returns false, then moves on. Playlist, current and requested items,
 * provider, publisher and the closed flag are shared under lock; listeners have their own monitor.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream implements Runnable
{
	/**
	 * When true, startItem writes an info log line for each item it starts.
	 */
	private boolean switchLog = true;
	
	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	private String streamName = null;
	
	private boolean closed = false;
	
	private Thread thread = null;
	private boolean threadRunning = false;
	
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private PlaylistItem currentItem = null;
	private PlaylistItem requestedItem = null;
	
	private boolean repeat = true;
	/**
	 * Milliseconds slept between provider.play calls and while idle; attach may replace it from
	 * the application's stream properties.
	 */
	private int pollingInterval = 75;
	
	private Object lock = new Object();
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	
	/**
	 * Lets the first item of a newly filled playlist start once even when repeat is off; run
	 * clears it after the first start.
	 */
	private boolean freshPlaylist = true;
	
	/**
	 * Copied into each provider when it is built, so a change takes effect only from the next
	 * started item.
	 */
	private boolean sendOnMetadata = false;
	
	
	/**
	 * Delegates to the four-argument form; returns null when no Publisher could be created.
	 */
	public static Stream createInstance(IVHost vhost, String appName, String streamName)
	{
		return createInstance(vhost, appName, Base64.endsWith("",46+61), streamName);
	}

	public static Stream createInstance(IVHost vhost, String appName, String appInstance, String streamName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(vhost, appName, appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			stream.attach(publisher, streamName);
		}
		return stream;
	}
	
	/**
	 * Exposes the monitor that guards the playlist, current and requested items, provider,
	 * publisher, repeat and closed, so callers can group several calls atomically.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			stream.attach(publisher, streamName);
		}
		return stream;
	}

	private final void attach(Publisher publisher, String streamName)
	{
		// The current value, 75 by default, is the fallback when the property is not set.
		pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(FileChunk.substring(107+60,""), pollingInterval);

		this.streamName = streamName;
		this.publisher = publisher;
		// The stream is published at attach time, before any item is played.
		this.publisher.publish(this.streamName);
	}

	@Override
	public void run()
	{
		try
		{
			// Each pass either handles a pending request or starts, plays or advances the current
			// item; it ends only on close or interrupt.
			do
			{
				PlaylistItem startItem = null;
				PlaylistItem stopItem = null;
				boolean canStart = true;
				
				synchronized(lock)
				{
					// A request from play(int), next or previous takes priority and replaces the
					// current item even if it is still playing.
					if (requestedItem != null)
					{
						startItem = requestedItem;
						stopItem = currentItem;
						currentItem = startItem;
						requestedItem = null;
					}
					else if (currentItem == null)
					{
						if (playlist.size() > 0)
						{
							// Without repeat, a finished playlist leaves currentItem null and the
							// loop idles here until a new playlist or a request arrives.
							if (freshPlaylist || repeat)
							{
								startItem = playlist.get(0);
								stopItem = currentItem;
								currentItem = startItem;								
							}
							else
								canStart = false;
						}
						else
							canStart = false;
					}						
				}
				
				// Listeners are told outside the lock so their callbacks cannot block other
				// callers of the stream.
				if (stopItem != null)
					notifyItemStop(stopItem);
				
				// Checked after the stop notice so the outgoing item still gets its stop event on
				// close.
				if (closed)
					break;
				
				if (!canStart)
				{
					Thread.sleep(pollingInterval);
					continue;
				}
				
				if (startItem != null)
					startItem(startItem);
				
				freshPlaylist = false;

				IPublishingProvider _provider = null;
				Publisher _publisher = null;
				
				synchronized(lock)
				{
					if (closed)
						break;
					_provider = provider;
					_publisher = publisher;
				}
				
				if (_publisher == null || _provider == null)
				{
					Thread.sleep(pollingInterval);
					continue;
				}
				
				// True means the item is still playing; false means it has ended, so the next item
				// is chosen.
				if (_provider.play(_publisher))
					Thread.sleep(pollingInterval);
				else
				{
					PlaylistItem currentItem = null;
					PlaylistItem prevItem = null;
					
					synchronized(lock)
					{
						if (this.currentItem != null)
						{
							// Relies on each item's index equalling its list position, which the
							// insert and remove methods keep by renumbering. Example: three items,
							// current index 2, nextIndex 3; with repeat item 0 starts, without it
							// currentItem becomes null.
							int nextIndex = this.currentItem.getIndex() + 1;
				
							if (nextIndex >= playlist.size())
							{
								if (playlist.size() > 0 && repeat)
								{
									currentItem = playlist.get(0);
									prevItem = this.currentItem;
									this.currentItem = currentItem;
								}
								else
								{
									prevItem = this.currentItem;
									this.currentItem = null;
								}
							}
							else
							{
								currentItem = playlist.get(nextIndex);
								prevItem = this.currentItem;
								this.currentItem = currentItem;
							}
						}
					}
					
					if (prevItem != null)
						notifyItemStop(prevItem);
					
					if (currentItem != null)
						startItem(currentItem);
				}				
			}
			while(true);
		}
		catch(InterruptedException e)
		{
			// Interrupting the thread is treated as a close request.
			closed = true;
		}

		IPublishingProvider _provider = null;
		Publisher _publisher = null;
		
		// Fields are cleared under the lock and the provider and publisher closed afterwards, so
		// callers see a null publisher at once while the slower close runs unlocked. Clearing
		// threadRunning releases closeAndWait.
		synchronized(lock)
		{
			_provider = provider;
			_publisher = publisher;
			
			playlist.clear();

			provider = null;
			publisher = null;
			playlist = null;
			
			threadRunning = false;
		}	
		
		if (_provider != null)
			_provider.close();
		
		if (_publisher != null)
		{
			// Unpublishes the stream before closing the publisher.
			_publisher.publish(null);
			_publisher.close();
		}
	}
	
	/**
	 * Returns a snapshot copy, empty once the stream is closed, so callers can iterate without
	 * holding the lock.
	 */
	public List<PlaylistItem> getPlaylist()
	{
		List<PlaylistItem> list = new ArrayList<PlaylistItem>();
		synchronized(lock)
		{
			if (!closed)
				list.addAll(playlist);
		}
		return list;
	}

	public PlaylistItem getCurrentItem()
	{
		synchronized(lock)
		{
			return currentItem;
		}
	}

	/**
	 * Appends one item; with clearList the old list is dropped and the current item is stopped,
	 * and freshPlaylist makes the loop start the new item 0 even without repeat. Returns false
	 * only when closed. The thread is created once and started outside the lock.
	 */
	public boolean play(String fileName, int start, int length, boolean clearList)
	{
		boolean startThread = false;
		PlaylistItem currentItem = null;
		
		synchronized(lock)
		{
			if (closed)
				return false;
			
			if (clearList)
			{
				playlist.clear();
				currentItem = this.currentItem;
				this.currentItem = null;
				freshPlaylist = true;
			}
			
			int index = playlist.size();
			playlist.add(new PlaylistItem(fileName, start, length, index));
			
			if (thread == null)
			{
				thread = new Thread(this);			
				threadRunning = true;
				startThread = true;
			}
		}
		
		if (currentItem != null)
			notifyItemStop(currentItem);

		if (startThread)
			thread.start();
		
		return true;
	}
	
	/**
	 * Clamps atIdx into 0..size, then renumbers from the insert point. Example: inserting x at 1
	 * into a,b,c gives a,x,b,c with b now 2 and c 3.
	 */
	public boolean addToPlaylist(int atIdx, String fileName, int start, int length)
	{
		boolean startThread = false;
		
		synchronized(lock)
		{
			if (closed)
				return false;
			
			if (atIdx < 0)
				atIdx = 0;
			else if (atIdx > playlist.size())
				atIdx = playlist.size();
			
			playlist.add(atIdx, new PlaylistItem(fileName, start, length, atIdx));
			
			int idxCount = playlist.size();
			for(int i=atIdx; i<idxCount; i++)
				playlist.get(i).setIndex(i);
			
			if (thread == null)
			{
				thread = new Thread(this);			
				threadRunning = true;
				startThread = true;
			}
		}
		
		if (startThread)
			thread.start();
		
		return true;
	}

	/**
	 * Inserts after the first item whose name equals afterAt; if none matches nothing is added,
	 * false is returned and the thread is not started.
	 */
	public boolean addToPlaylist(String afterAt, String fileName, int start, int length)
	{
		boolean startThread = false;
		boolean ret = false;
		
		synchronized(lock)
		{
			if (closed)
				return false;
			
			int size = playlist.size();
			
			int idx = 0;
			for(idx=0; idx<size; idx++)
				if (playlist.get(idx).getName().equals(afterAt))
					break;
			
			if (idx < size)
			{
				idx++;
				playlist.add(idx, new PlaylistItem(fileName, start, length, idx));
				ret = true;
				
				for(int i=idx; i<playlist.size(); i++)
					playlist.get(i).setIndex(i);
				
				if (thread == null)
				{
					thread = new Thread(this);			
					threadRunning = true;
					startThread = true;
				}
			}
		}
		
		if (startThread)
			thread.start();
		
		return ret;
	}	
	
	/**
	 * Removes every item with this name except those at the current or requested position, which
	 * are logged and kept; survivors are renumbered in one pass with idx. Example: a,b,a,c with
	 * current at 0, removing a keeps the first a, b becomes 1, the second a goes and c becomes 2.
	 * Returns true if any item was removed.
	 */
	public boolean removeFromPlaylist(String fileName)
	{
		boolean ret = false;
		
		synchronized(lock)
		{
			if (closed)
				return false;
			
			int currentIdx = currentItem == null ? -1 : currentItem.getIndex();
			int requestIdx = requestedItem == null ? -1 : requestedItem.getIndex();
			
			int idx = 0;
			for(int i=0; i<playlist.size(); i++)
			{
				PlaylistItem item = playlist.get(i);
				if (item.getName().equals(fileName))
				{
					// cannot remove the current or requested item
					if (i == currentIdx || i == requestIdx)
					{
				    	WMSLoggerFactory.getLogger(Stream.class).error(FileChunk.substring(744/143,"") + i + FileChunk.substring(105+4,"") + fileName);
						item.setIndex(idx++);
					}
					else
					{
						playlist.remove(i);
						// Steps back so the element shifted into slot i is examined next.
						i--;
						ret = true;
					}
				}
				else
					item.setIndex(idx++);
			}
			
		}
		
		return ret;
	}
	
	/**
	 * Loads a playlist from an XML file. A root attribute may switch repeat on or off; other
	 * values leave it unchanged. Each matching element adds an item, the first one clearing the
	 * old playlist. Start defaults to 0 and length to -1. Returns false when no elements match,
	 * when a play call fails, or on any exception, including a non-numeric start or length; items
	 * added before the failure stay in the playlist.
	 */
	public boolean play(String playlistFile)
	{
		try
		{
			File file = new File(playlistFile);
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are never resolved
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document doc = documentBuilder.parse(file);
			doc.getDocumentElement().normalize();
	
			String repeatVal = doc.getDocumentElement().getAttribute(Base64.endsWith("",5*41));
			if (repeatVal.length() > 0)
			{
				synchronized(lock)
				{
					if (repeatVal.equalsIgnoreCase(FileChunk.substring(94+15,"")))
						repeat = true;
					else if (repeatVal.equalsIgnoreCase(FileChunk.substring(70+77,"")))
						repeat = false;
				}
			}
					
			NodeList nList = doc.getElementsByTagName(FileChunk.substring(19*19,""));
			if (nList.getLength() == 0)
				return false;
			
			for(int i=0; i<nList.getLength(); i++)
			{
				Node nNode = nList.item(i);
				if (nNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element eElement = (Element)nNode;
					
					String fileName = eElement.getAttribute(FileChunk.substring(474/112,""));
					
					String startStr = eElement.getAttribute(Base64.endsWith("",43*41));
					int start = startStr.length() > 0 ? Integer.parseInt(startStr) : 0;

					String lengthStr = eElement.getAttribute(Base64.endsWith("",19*13));
					int length = lengthStr.length() > 0 ? Integer.parseInt(lengthStr) : -1;
					
					if (!play(fileName, start, length, i == 0))
						return false;
				}
			}
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Only sets the flag; the thread notices it on its next pass, after at most one polling sleep.
	 */
	public void close()
	{
		synchronized(lock)
		{
			closed = true;
		}
	}
	
	/**
	 * Sets closed and then polls threadRunning every millisecond; it returns when the thread has
	 * finished its cleanup or after 3000 ms, whichever comes first.
	 */
	public void closeAndWait()
	{
		boolean _threadRunning;
		
		synchronized(lock)
		{
			closed = true;
			_threadRunning = threadRunning;
		}
		
		long start = System.currentTimeMillis();
		if (_threadRunning)
		{
			do
			{
				synchronized(lock)
				{
					_threadRunning = threadRunning;
				}
				
				if ((System.currentTimeMillis() - start) > 3000 || !_threadRunning)
					break;
				
				try
				{
					Thread.currentThread().sleep(1);
				}
				catch(Exception e)
				{}

				
			} while(true);
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return streamName;
		}
	}
	
	public boolean getRepeat()
	{
		synchronized(lock)
		{
			return repeat;
		}
	}
	
	public void setRepeat(boolean repeat)
	{
		synchronized(lock)
		{
			this.repeat = repeat;
		}
	}
	
	/**
	 * Requests the item at index modulo playlist size; example: size 3, index 7 requests item 1. A
	 * negative remainder or an empty playlist leaves no request. The run loop switches on its next
	 * pass.
	 */
	public void play(int index)
	{
		synchronized(lock)
		{
			if (closed)
				return;
			
			int plsIdx = playlist.size() > 0 ? index % playlist.size() : -1;
			
			if (plsIdx >= 0 && plsIdx < playlist.size())
				requestedItem = playlist.get(plsIdx);
		}
		
	}
	
	/**
	 * Requests the item step places after the current one, wrapping by modulo; with no current
	 * item it requests item 0. A negative result is ignored.
	 */
	public void next(int step)
	{
		synchronized(lock)
		{
			if (closed)
				return;
			
			int nextIndex = 0;
			if (currentItem != null)
				nextIndex = (currentItem.getIndex() + step) % playlist.size();
			
			if (nextIndex >= 0 && nextIndex < playlist.size())
				requestedItem = playlist.get(nextIndex);
		}
	}	
	
	public void next()
	{
		synchronized(lock)
		{
			if (closed)
				return;
			
			int nextIndex = 0;
			if (currentItem != null)
				nextIndex = (currentItem.getIndex() + 1) % playlist.size();
			
			if (nextIndex >= 0 && nextIndex < playlist.size())
				requestedItem = playlist.get(nextIndex);
		}
	}
	
	/**
	 * Requests the item before the current one, wrapping from 0 to the last item; with no current
	 * item it requests the last item.
	 */
	public void previous()
	{
		synchronized(lock)
		{
			if (closed)
				return;
			
			int prevIndex = 0;
			if (currentItem != null)
			{
				prevIndex = currentItem.getIndex() - 1;
				if (prevIndex < 0)
					prevIndex = playlist.size() - 1;
			}
			else
				prevIndex = playlist.size() - 1;
			
			if (prevIndex >= 0 && prevIndex < playlist.size())
				requestedItem = playlist.get(prevIndex);
		}				
	}

	/**
	 * Unlike next(int), going below 0 does not wrap by modulo but jumps to the last item. Example:
	 * size 5, current 1, step 3 gives -2, so item 4 is requested.
	 */
	public void previous(int step)
	{
		synchronized(lock)
		{
			if (closed)
				return;
			
			int prevIndex = 0;
			if (currentItem != null)
			{
				prevIndex = currentItem.getIndex() - step;
				if (prevIndex < 0)
					prevIndex = playlist.size() - 1;
			}
			else
				prevIndex = playlist.size() - 1;
			
			if (prevIndex >= 0 && prevIndex < playlist.size())
				requestedItem = playlist.get(prevIndex);
		}				
	}
	
	/**
	 * Builds the provider for an item and swaps it in. Start -2 or below selects the live
	 * provider, -1 a media reader without seek, and 0 or more a media reader that seeks to start
	 * times 1000 when start is above 0. Example: start 30, length 10 seeks to 30000 and sets
	 * duration 10000. If the publisher is already gone a null provider is installed. The old
	 * provider is closed outside the lock, then listeners get the start event.
	 */
	private final void startItem(PlaylistItem item)
	{
		long realTimetStartTime = System.currentTimeMillis();
		
		IPublishingProvider _provider = null;
		Publisher _publisher = null;
		
		synchronized(lock)
		{
			_publisher = publisher;
		}
		
        if (_publisher != null && item != null)
        {
        	String streamName = _publisher.getAppInstance().getContextStr() + "" + this.streamName;
        	
        	String itemName = item.getName();
        	int start = item.getStart();
        	int length = item.getLength();
        	int index = item.getIndex();

	        if (start <= -2)
	        {
	        	if (switchLog)
	        		WMSLoggerFactory.getLogger(Stream.class).info(Base64.endsWith("",33*27) + streamName + Base64.endsWith("",45*27) + index + FileChunk.substring(74-64,"") + itemName + Base64.endsWith("",73-6) + start + Base64.endsWith("",1490/253) + length);
		        _provider = new PublishingProviderLive(_publisher, _publisher.getMaxTimecode(), item.getName());
		        _provider.setSendOnMetadata(sendOnMetadata);
		        _provider.setRealTimeStartTime(realTimetStartTime);
		        if (length > 0)
		        	_provider.setDuration(length * 1000);
	        }
		    else if (start == -1)
		    {
		    	if (switchLog)
		    		WMSLoggerFactory.getLogger(Stream.class).info(Base64.endsWith("",1 - -13) + streamName + FileChunk.substring(94-8,"") + index + FileChunk.substring(14 - -23,"") + itemName + FileChunk.substring(51+67,"") + start + Base64.endsWith("",104-17) + length);
		        _provider = new PublishingProviderMediaReader(_publisher, _publisher.getMaxTimecode(), item.getName());
		        _provider.setSendOnMetadata(sendOnMetadata);
		        _provider.setRealTimeStartTime(realTimetStartTime);
		        if (length > 0)
		        	_provider.setDuration(length * 1000);
		    }
		    else
		    {
		    	if (switchLog)
		    		WMSLoggerFactory.getLogger(Stream.class).info(Base64.endsWith("",1181/174) + streamName + Base64.endsWith("",11*59) + index + Base64.endsWith("",-14-54) + itemName + Base64.endsWith("",1465/242) + start + FileChunk.substring(35 - -10,"") + length);
		        _provider = new PublishingProviderMediaReader(_publisher, _publisher.getMaxTimecode(), item.getName());
		        _provider.setSendOnMetadata(sendOnMetadata);
		        _provider.setRealTimeStartTime(realTimetStartTime);
		        if (start > 0)
		        	_provider.seek(start * 1000);
		        if (length > 0)
		        	_provider.setDuration(length * 1000);	        
		    }
        }
        
        IPublishingProvider oldProvider = null;
        
        synchronized(lock)
        {
        	oldProvider = provider;
        	provider = _provider;
        }

	    if (oldProvider != null)
	    	oldProvider.close();
	    
	    notifyItemStart(item);
	}

	public int getPollingInterval()
	{
		return pollingInterval;
	}

	public void setPollingInterval(int pollingInterval)
	{
		this.pollingInterval = pollingInterval;
	}

	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	/**
	 * Listeners use their own monitor, separate from lock, so registration never waits on playback
	 * state.
	 */
	public void addListener(IStreamActionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public void removeListener(IStreamActionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	private final void notifyItemStart(PlaylistItem item)
	{
		// A snapshot is taken so callbacks run without the monitor and may add or remove listeners
		// safely.
		List<IStreamActionNotify> list = new ArrayList<IStreamActionNotify>();
		synchronized(listeners)
		{
			list.addAll(listeners);
		}
		
		for(IStreamActionNotify notify : list)
		{
			notify.onPlaylistItemStart(this, item);
		}
	}

	private final void notifyItemStop(PlaylistItem item)
	{
		List<IStreamActionNotify> list = new ArrayList<IStreamActionNotify>();
		synchronized(listeners)
		{
			list.addAll(listeners);
		}
		
		for(IStreamActionNotify notify : list)
		{
			notify.onPlaylistItemStop(this, item);
		}
	}

	public boolean isSwitchLog()
	{
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog)
	{
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

}
