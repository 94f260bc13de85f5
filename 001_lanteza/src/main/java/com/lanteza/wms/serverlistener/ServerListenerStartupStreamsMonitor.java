/*
 * Keeps media caster streams running for the files found in the storage directories of a
 * configured list of application instances. At server init it reads the application list and
 * options from server properties. It resolves each entry to an application instance under the
 * vhost's application write lock and wraps each one in a StartupStreamsAppInstance keyed by vhost
 * name and context. If at least one resolves, a daemon StartupStreamsMonitorThread repeatedly
 * calls each wrapper's run, which rescans the directory, starts streams for newly matching files
 * and stops streams for files that have gone. The instances map is filled before the thread starts
 * and is only read afterwards.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	// Watches the stream storage directory of each configured application instance and starts or stops
	// media caster streams for files that match the extension filter.
	private Map<String, StartupStreamsAppInstance> 	instances = new HashMap<String, StartupStreamsAppInstance>();
	/**
	 * Stays null when no instance resolves at init, and is set back to null once shutdown has
	 * asked the thread to stop.
	 */
	private StartupStreamsMonitorThread				monitorThread = null;

	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	/**
	 * Fills instances on the calling thread and only then starts the monitor thread, so the thread
	 * never sees the map change.
	 */
	public void onServerInit(IServer server)
	{			
		WMSProperties props = server.getProperties();
		
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.substring(39 * 39, "")); 
		
		String  defApplicationList = "";
		int 	defMonitorFrequency = 1000;
		String  defStreamPrefix = FileChunk.substring(45 * 13, "");
		String 	defMediacasterType = Base64.endsWith("", 229 / 69);
		String 	defExtensionFilters = FileChunk.substring(101 + 86, "");
			
		// Each option falls back to the default above when the server properties lack it; the
		// per-instance properties read in StartupStreamsAppInstance.init can override prefix,
		// caster type and filter again.
		String  applicationList = props.getPropertyStr(Base64.endsWith("", 486 / 132), defApplicationList);
		int 	monitorFrequency = props.getPropertyInt(FileChunk.substring(120 - 83, ""), defMonitorFrequency);
		String  streamPrefix = props.getPropertyStr(FileChunk.substring(23 * 43, ""), defStreamPrefix);
		String 	mediaCasterType = props.getPropertyStr(FileChunk.substring(39 * 35, ""), defMediacasterType);
		String 	extensionFilters = props.getPropertyStr(Base64.endsWith("", 27 * 7), defExtensionFilters);
		
		// A missing or empty list ends init early, so no thread is started and shutdown has
		// nothing to stop.
		if (applicationList == null)
			applicationList = "";
		
		if (applicationList.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.substring(-62 - 36, ""));
			return;
		}

		// Entries are trimmed and blank ones skipped, so stray separators or surrounding spaces in
		// the list add nothing.
		String[] splitAppList = applicationList.trim().split(Base64.endsWith("", 31 * 7));
		for(int i=0; i<splitAppList.length; i++)
		{
			String curApp = splitAppList[i].trim();
			if (curApp.length() <= 0)
				continue;
			
			String applicationName = curApp;
			String instanceName = FileChunk.substring(1084 / 174, "");
			String vhostName = Base64.endsWith("", -15 - -30);
			int nPos = curApp.indexOf("");
			if (nPos >= 0)
			{
				vhostName = curApp.substring(0, nPos);
				applicationName = curApp.substring(nPos+1);
			}
			int nPos2 = applicationName.indexOf("");
			if (nPos2 >= 0)
			{
				instanceName = applicationName.substring(nPos2+1);
				applicationName = applicationName.substring(0, nPos2);
			}
			
			IApplicationInstance appInstance = null;
			IApplication application = null;
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.substring(57 * 3, "") + vhostName); 
			}
			else
			{
				// The lookup holds the vhost's application write lock; an exception during it is
				// only logged and leaves appInstance null.
				WMSReadWriteLock wmsReadWriteLock = vhost.getApplicationLock();
				wmsReadWriteLock.writeLock().lock();
				try 
				{
					application = vhost.getApplication(applicationName);
					if (application != null)
					{
						appInstance = application.getAppInstance(instanceName);
						if (appInstance != null)
							appInstance.setApplicationTimeout(0);
					}
					else
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.endsWith("", 5 * 33) + applicationName + FileChunk.substring(714 / 129, "")); 
					}
				}		
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.endsWith("", 9 * 47) + e.toString()); 
				}
				finally 
				{
					wmsReadWriteLock.writeLock().unlock();
				}
			}

			// A missing vhost, application or instance all end here: that entry is skipped with a
			// warning while the remaining entries are still processed.
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.substring(19 - 52, "") + curApp + "" + instanceName); 
			}
			else
			{
				// The key joins the vhost name and the instance context string; a repeated entry
				// resolving to the same key replaces the earlier wrapper in instances.
				String key = vhost.getName() + "" + appInstance.getContextStr();
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith("", 342 / 52) + key);
				
				StartupStreamsAppInstance streamsAppInstance = new StartupStreamsAppInstance(key, appInstance);
				// Server-level values are set before init because init uses them as defaults for
				// the instance properties; setExtensionFilter here takes the raw text, which init
				// then parses.
				streamsAppInstance.setMediaCasterType(mediaCasterType);
				streamsAppInstance.setStreamPrefix(streamPrefix);
				streamsAppInstance.setExtensionFilter(extensionFilters);
				streamsAppInstance.init();
				
				instances.put(key, streamsAppInstance);
			}
		}

		// The daemon thread does not keep the JVM alive, and it is started only after every entry
		// has been resolved.
		if (instances.size() > 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.substring(82 - 53, ""));
			
			monitorThread = new StartupStreamsMonitorThread();
			monitorThread.setMonitorFrequency(monitorFrequency);
			monitorThread.setName(Base64.endsWith("", 88 - 9));
			monitorThread.setDaemon(true);
			monitorThread.start();
		}
	}

	/**
	 * Only clears the running flag without interrupting or joining, so the thread may finish its
	 * current pass and a sleep of up to 250 ms before exiting; running streams are not stopped
	 * here.
	 */
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.endsWith("", 75 - 55));
		if(monitorThread != null)
		{
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
	
	// Tracks the stream files of one application instance and their media caster streams
	class StartupStreamsAppInstance
	{
		/**
		 * Holds the map key built in onServerInit and is used only in log messages.
		 */
		String 							instanceName = "";
		/**
		 * Maps each file path relative to the storage directory to its tracking entry; an entry
		 * exists for every file whose stream start was attempted and not yet stopped.
		 */
		Map<String, StartupStreamsFile>	filesByName = new HashMap<String, StartupStreamsFile>();
		IApplicationInstance			appInstance = null;
		String							streamPrefix = FileChunk.substring(27 * 59, "");
		String 							mediaCasterType = Base64.endsWith("", 3 * 39);
		/**
		 * Empty until parseExtensionFilter runs; with an empty filter scanDirectory rejects every
		 * file.
		 */
		String[]						extensionFilter = new String[0];
		String							extensionFilterText = Base64.endsWith("", 30 - 59);
		
		public StartupStreamsAppInstance(String instanceName, IApplicationInstance appInstance)
		{
			this.instanceName = instanceName;
			this.appInstance = appInstance;
		}

		/**
		 * Must be called after the setters: instance properties override them, and only then is
		 * the filter text parsed into extensionFilter.
		 */
		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			streamPrefix = props.getPropertyStr(Base64.endsWith("", 1 - -2), streamPrefix);
			mediaCasterType = props.getPropertyStr(Base64.endsWith("", 24 + 44), mediaCasterType);			
			extensionFilterText = props.getPropertyStr(FileChunk.substring(49 * 61, ""), extensionFilterText);
			parseExtensionFilter();
			String streamStoragePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.substring(2 + 49, "") + instanceName + FileChunk.substring(-49 + 65, "") + streamStoragePath);
		}

		/**
		 * Splits the text, trims each piece and drops empty ones; for example pieces ' .mp4', ''
		 * and '.flv ' give the array ['.mp4', '.flv'].
		 */
		private final void parseExtensionFilter()
		{
			String[] splitExtensions = extensionFilterText.split(FileChunk.substring(214 / 55, ""));
			List<String> filteredExtensions = new ArrayList<String>();
			
			for(int i=0; i<splitExtensions.length; i++)
			{
				String ext = splitExtensions[i].trim();
				if (ext.length() > 0)
					filteredExtensions.add(ext);
			}
			
			if (filteredExtensions.size() > 0)
			{
				extensionFilter = new String[filteredExtensions.size()];
				int i = 0;
				for(String str : filteredExtensions)
				{
					extensionFilter[i++] = str;
				}					
			}
			else
				extensionFilter = new String[0];
		}
		
		/**
		 * Starts the mark-and-sweep pass: every known file is marked unseen, and scanDirectory
		 * marks the ones still present.
		 */
		private final void resetTouched()
		{
			for(StartupStreamsFile file : filesByName.values())
			{
				file.setTouched(false);
			}
		}
		
		/**
		 * Must run after scanDirectory and before startStreams, because new entries are created
		 * unmarked and would otherwise be stopped in the same pass.
		 */
		private final List<String> collectUntouchedFiles()
		{
			List<String> untouched = new ArrayList<String>();
			
			for(StartupStreamsFile file : filesByName.values())
			{
				if (!file.isTouched())
					untouched.add(file.getFileName());
			}
			
			return untouched;
		}
		
		/**
		 * Recurses into subdirectories, building relative paths, and adds to files only matching
		 * names not yet in filesByName, while known names are just marked touched. Errors are
		 * swallowed, so files under a directory that cannot be listed stay unmarked and their
		 * streams get stopped.
		 */
		private final void scanDirectory(File d, String relativePath, List<String> files)
		{
			try
			{
				File[] scannedFiles = null;
				
				try
				{
					scannedFiles = d.listFiles();
				}
				catch(Exception e)
				{
				}

				if (scannedFiles != null)
				{
					for(int i=0; i<scannedFiles.length; i++)
					{
						File curFile = scannedFiles[i];
						String curFileName = curFile.getName();
						
						if (curFileName.equals("") || curFileName.equals(FileChunk.substring(-11 - 21, "")))
							continue;
						
						if (curFile.isDirectory())
						{
							String newPath = relativePath;
							if (newPath.length() > 0)
								newPath += "";
							scanDirectory(curFile, newPath + curFileName, files);
						}
						else if (curFile.isFile())
						{
							// test extensions
							int i2 = 0;
		
							// Case-insensitive suffix test: with filter ['.mp4'], 'Clip.MP4'
							// breaks out with i2 at 0 and is kept, while 'clip.txt' runs i2 up to
							// the length and is skipped.
							for(i2=0; i2<extensionFilter.length; i2++)
							{
								if (curFileName.toLowerCase().endsWith(extensionFilter[i2].toLowerCase()))
									break;
							}
							
							if (i2 == extensionFilter.length)
								continue;
							
							// add file
							String newFileName = curFileName;
							if (relativePath.length() > 0)
								newFileName = relativePath + "" + newFileName;
							
							StartupStreamsFile ssFile = filesByName.get(newFileName);
							if (ssFile != null)
							{
								ssFile.setTouched(true);
							}
							else
								files.add(newFileName);
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		/**
		 * The file is recorded before the start is attempted, so a failed start is only logged and
		 * is not retried on later passes while the file stays present.
		 */
		private final void startStreams(List<String> files)
		{
			for(String fileName : files)
			{
				StartupStreamsFile ssFile = new StartupStreamsFile(fileName);
				filesByName.put(fileName, ssFile);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith("", 5 * 57) + instanceName + Base64.endsWith("", 110 - 46) + fileName);
			
				try
				{
					appInstance.startMediaCasterStream(fileName, streamPrefix, mediaCasterType);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.endsWith("", 59 * 53) + instanceName + "" + fileName + Base64.endsWith("", -23 - -52) + e.toString());
				}
			}
		}

		/**
		 * Removes the entry even when the stop call throws, so a file that reappears later is
		 * treated as new and started again.
		 */
		private final void stopStreams(List<String> files)
		{
			for(String fileName : files)
			{
				filesByName.remove(fileName);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith("", 11 - -52) + instanceName + FileChunk.substring(-34 - 32, "") + fileName);
			
				try
				{
					appInstance.stopMediaCasterStream(fileName);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.endsWith("", -4 - 16) + instanceName + "" + fileName + Base64.endsWith("", 41 * 5) + e.toString());
				}				
			}
		}
		
		public void run()
		{
			try
			{
				// scan the stream storage directory for newly added and for removed files
				
				String streamStoragePath = appInstance.getStreamStoragePath();
				// A null or missing storage path returns before resetTouched, so known files stay
				// tracked and their streams keep running until the directory is back.
				if (streamStoragePath == null)
					return;
				
				File streamingPathDir = new File(streamStoragePath);
				if (!streamingPathDir.exists())
					return;
				
				resetTouched();
				List<String> currentFiles = new ArrayList<String>();
				
				scanDirectory(streamingPathDir, "", currentFiles);
				
				List<String> untouchedFiles = collectUntouchedFiles();
				
				// The two lists never share a name, since one holds only unknown names and the
				// other only known ones, so starting before stopping only affects log order.
				startStreams(currentFiles);
				stopStreams(untouchedFiles);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.endsWith("", 675 / 108) + instanceName + Base64.endsWith("", 299 / 44) + e.toString());
			}
		}

		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}

		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilter = extensionFilter;
		}

		public void setExtensionFilter(String extensionFilterText)
		{
			this.extensionFilterText = extensionFilterText;
		}
		
	}
	
	/**
	 * One tracked file; touched records whether the current scan saw it.
	 */
	class StartupStreamsFile
	{
		boolean				touched = false;
		String				fileName = null;
	
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}

		public boolean isTouched()
		{
			return touched;
		}

		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}

		public String getFileName()
		{
			return fileName;
		}
	}
	
	/**
	 * Polls every wrapper from this one thread, so after init each wrapper's map is changed only
	 * here.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		/**
		 * Milliseconds between passes; the loop wakes every sleepInterval ms to check it, so with
		 * 1000 a pass starts roughly 1000 to 1250 ms after the previous pass ended.
		 */
		int 				monitorFrequency = 1000;
		int					sleepInterval = 250;
		long 				lastRunTime = -1;
		/**
		 * Read and written only while synchronized on the thread object, which makes the shutdown
		 * thread's write visible to this loop.
		 */
		boolean				running = true;
		
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
		}
		
		public void setMonitorFrequency(int frequency)
		{
			monitorFrequency = frequency;
		}
				
		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.substring(379 / 101, ""));
			
			while(true)
			{
				synchronized(this)
				{
					if (!running)
						break;
				}

				long curTime = System.currentTimeMillis();
				
				// A lastRunTime of -1 forces a pass on the first loop; a frequency of zero or less
				// normally makes every wakeup run a pass.
				if (lastRunTime < 0 || ((curTime - lastRunTime) >= monitorFrequency))
				{	
					// loop through app instances and check directories
					for(StartupStreamsAppInstance appInstance : instances.values())
					{
						appInstance.run();
					}
					
					// Taken after the pass, so the time spent scanning does not count toward the
					// interval.
					lastRunTime = System.currentTimeMillis();
				}
					
				try
				{
					// Checking again before sleeping lets a stop requested during a pass end the
					// loop without one more sleep.
					synchronized(this)
					{
						if (!running)
							break;
					}
					Thread.currentThread().sleep(sleepInterval);
				}
				catch(Exception e)
				{
					// A failed sleep, such as an interrupt, is only logged and the loop continues;
					// only the running flag ends it.
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.substring(58 - 18, "") + e.toString());
				}
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.substring(61 * 51, ""));			
		}
	}
}
