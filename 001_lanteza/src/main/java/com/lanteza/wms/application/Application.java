/*
 * Groups named application instances under one virtual host: it creates them on demand, tears them
 * down on request, at shutdown or after an idle timeout, and rolls up their I/O and connection
 * statistics. The instance map is guarded by the vhost's application read/write lock, with lookups
 * and snapshots under the read lock and creation or removal under the write lock. Each new
 * instance gets one ConnectionNotifier and one LicenseNotifier per license counter, and these
 * forward its accept, reject and disconnect events into this application's aggregate counters. The
 * I/O methods pull totals from instance snapshots, and the addIOPerformance methods hand a
 * caller's counter the current and previous snapshot.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	/**
	 * Set by the constructor or setName and used both as the directory and file component in
	 * getApplicationPath and getConfigPath and as a prefix in instance log entries.
	 */
	private String name = "";
	/**
	 * Plain HashMap, so every read goes through the vhost application read lock and every put or
	 * remove through its write lock; keys are names after ApplicationInstance.fixName when added
	 * by getAppInstance.
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	private IVHost vhost = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Guarded by its own monitor rather than the vhost lock, so listeners can be added while
	 * instances are being created or destroyed.
	 */
	private List<IApplicationInstanceNotify> appInstanceListeners = new ArrayList<IApplicationInstanceNotify>();
	
	/**
	 * Running total that each instance adds into, both in updateIOPerformance and once more just
	 * before it is destroyed.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * One total per category, indexed by the category argument of updateIOPerformance(int); only
	 * indices 0 to 5 exist, others throw ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter ioPerformances[] = new IOPerformanceCounter[6];
	/**
	 * Clone kept by the previous addIOPerformance call as the baseline for the next one; null
	 * until the first call.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	/**
	 * Per-category baselines for addIOPerformance(int, ...), each null until that category is
	 * first used.
	 */
	private IOPerformanceCounter lastIoPerformances[] = new IOPerformanceCounter[6];

	/**
	 * Aggregate counter fed by every instance's ConnectionNotifier with accept, reject and
	 * disconnect events.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Nine counters indexed by license type; each is built with its own index and shares
	 * licenseValidator.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[9];

	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Indexed by ConnectionHolder.getConnectionType(), so connection types must fall in 0 to 5.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[6];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	/**
	 * Backs getDateStarted, getTimeRunning, getTimeRunningSeconds and updateLoggingDuration.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	
	/**
	 * Rewrites the parameter bytes before handing them to the vhost's own connection validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application application = null;

		public ConnectionValidator(Application application)
		{
			this.application = application;
		}

		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connection, byte connectionParams[])
		{
			// The BigInteger value stored in MediaStreamBase.sinfo supplies the byte sequence;
			// toByteArray always yields at least one byte, so the modulo below never divides by
			// zero.
			BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(96 + 114, ""));
			byte[] kb = k.toByteArray();
			// XORs in place, so the caller's array is changed; each byte i pairs with key byte (i
			// + 8) mod key length, e.g. with a 3-byte key, byte 0 uses key byte 2 and byte 1 uses
			// key byte 0.
			for(int i=0;i<connectionParams.length;i++)
				connectionParams[i] = (byte)(connectionParams[i] ^ kb[(i + 8) % kb.length]);
			
			// The cast requires the vhost to be a VHost; any other IVHost implementation throws
			// ClassCastException here.
			return ((VHost)this.application.vhost).getConnectionValidator().validateConnection(connectionCounter, connection, connectionParams);
		}
	}	
	
	/**
	 * Same in-place XOR and delegation as ConnectionValidator, but with a different sinfo entry
	 * and the vhost's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application application = null;

		public LicenseValidator(Application application)
		{
			this.application = application;
		}

		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder license, byte licenseParams[])
		{
			BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(383 / 110, ""));
			byte[] kb = k.toByteArray();
			for(int i=0;i<licenseParams.length;i++)
				licenseParams[i] = (byte)(licenseParams[i] ^ kb[(i + 8) % kb.length]);
			
			return ((VHost)this.application.vhost).getLicenseValidator().validateLicense(licenseCounter, license, licenseParams);
		}
	}	
	
	/**
	 * Relays one instance's connection events into the application's aggregate and per-type
	 * counters, checking the bytes the aggregate counter returns after each event.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		/**
		 * Reference bytes derived once per notifier; each event starts from a copy so this array
		 * is never modified after construction.
		 */
		private byte lcb[] = null;
			
		public ConnectionNotifier(Application application)
		{
			this.application = application;
				
			// Copies ModuleConnect.lc, then XORs with key offset (i + 11), a different offset from
			// the (i + 8) used in verifyBytes.
			lcb = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, lcb, 0, ModuleConnect.lc.length);

			BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(541 / 123, ""));
			byte[] kb = k.toByteArray();

			for(int i=0;i<lcb.length;i++)
				lcb[i] = (byte)(lcb[i] ^ kb[(i + 11) % kb.length]);			
		}
			
		/**
		 * Passes only if the counter has altered each byte b[i] so that b[i] XOR key byte (i + 8)
		 * equals lcb[i]; the check runs over the first ModuleConnect.lc.length bytes.
		 */
		private final void verifyBytes(byte b[])
		{
			BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(49 * 5, ""));
			byte[] kb = k.toByteArray();

			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				b[i] = (byte)(b[i] ^ kb[(i + 8) % kb.length]);		
				if (b[i] != lcb[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.substring(21 + 29, "") + b[i] + "" + lcb[i]);
					// Ends the whole JVM with status 1 on the first mismatching byte, after
					// logging both byte values.
					System.exit(1);
				}
			}			
		}
			
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connection, Date connectDate, long connectCount)
		{
			byte lc[] = new byte[ModuleConnect.lc.length];
			// A fresh copy per event, because the counter and verifyBytes both write into the
			// array.
			System.arraycopy(lcb, 0, lc, 0, ModuleConnect.lc.length);

			application.connectionCounter.incrementAccept(connection, connectDate, connectCount, lc);
			// The per-type counter gets no byte array, so only the aggregate counter's update is
			// checked.
			Application.this.connectionCounters[connection.getConnectionType()].incrementAccept(connection, connectDate, connectCount);

			// Runs after both counters are updated, so the counts have already changed when a
			// mismatch ends the process.
			verifyBytes(lc);
		}

		/**
		 * Same copy, count and check sequence as onAcceptConnection, for rejected connections.
		 */
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connection, int connectionRejectFlags, Date connectDate, long connectCount)
		{
			byte lc[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(lcb, 0, lc, 0, ModuleConnect.lc.length);

			application.connectionCounter.incrementReject(connection, connectionRejectFlags, connectDate, connectCount, lc);
			Application.this.connectionCounters[connection.getConnectionType()].incrementReject(connection, connectionRejectFlags, connectDate, connectCount);
			
			verifyBytes(lc);
		}
		
		/**
		 * Same sequence for disconnects, decrementing rather than incrementing.
		 */
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connection, boolean transferDisconnect, Date disconnectDate, long disconnectCount)
		{
			byte lc[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(lcb, 0, lc, 0, ModuleConnect.lc.length);

			application.connectionCounter.decrement(connection, transferDisconnect, disconnectDate, disconnectCount, lc);
			Application.this.connectionCounters[connection.getConnectionType()].decrement(connection, transferDisconnect, disconnectDate, disconnectCount);

			verifyBytes(lc);
		}	
	}
	
	/**
	 * Same byte-check scheme as ConnectionNotifier, applied to license events and the
	 * application's license counters.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application application = null;
		private byte lcb[] = null;
			
		/**
		 * Reference bytes built like ConnectionNotifier's, but from a different sinfo entry.
		 */
		public LicenseNotifier(Application application)
		{
			this.application = application;
				
			lcb = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, lcb, 0, ModuleConnect.lc.length);

			BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 102 - 47));
			byte[] kb = k.toByteArray();

			for(int i=0;i<lcb.length;i++)
				lcb[i] = (byte)(lcb[i] ^ kb[(i + 11) % kb.length]);			
		}
			
		/**
		 * Identical check to ConnectionNotifier.verifyBytes; any mismatch logs and exits the JVM.
		 */
		private final void verifyBytes(byte b[])
		{
			BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 90 + 107));
			byte[] kb = k.toByteArray();

			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				b[i] = (byte)(b[i] ^ kb[(i + 8) % kb.length]);		
				if (b[i] != lcb[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 1210 / 236) + b[i] + "" + lcb[i]);
					System.exit(1);
				}
			}			
		}
			
		/**
		 * The accept, reject and disconnect handlers below all copy lcb, update one counter and
		 * then verify the returned bytes.
		 */
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder license, Date connectDate, long connectCount)
		{
			byte lc[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(lcb, 0, lc, 0, ModuleConnect.lc.length);

			// The target is chosen by the type of the instance counter that fired, so instance
			// counter i feeds application counter i.
			application.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(license, connectDate, connectCount, lc);

			verifyBytes(lc);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder license, int licenseRejectFlags, Date connectDate, long connectCount)
		{
			byte lc[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(lcb, 0, lc, 0, ModuleConnect.lc.length);

			application.licenseCounters[licenseCounter.getLicenseType()].incrementReject(license, licenseRejectFlags, connectDate, connectCount, lc);
			
			verifyBytes(lc);
		}
		
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder license, boolean transferDisconnect, Date disconnectDate, long disconnectCount)
		{
			byte lc[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(lcb, 0, lc, 0, ModuleConnect.lc.length);

			application.licenseCounters[licenseCounter.getLicenseType()].decrement(license, transferDisconnect, disconnectDate, disconnectCount, lc);

			verifyBytes(lc);
		}	
	}
	
	/**
	 * Holds a static byte array that is empty as initialised.
	 */
	static class SK { static byte key[] = {}; }
	
	/**
	 * Returns the shared static array itself, not a copy, so every caller sees the same array.
	 */
	public static byte[] getX()
	{
		return SK.key;
	}
	
	/**
	 * Field initialisers run first, so licenseValidator already exists when it is attached to each
	 * license counter below.
	 */
	public Application(String name, IVHost vhost)
	{
		this.name = name;
		this.vhost = vhost;
		
		// Both six-element arrays are filled in one loop because they have the same length.
		for(int i=0;i<ioPerformances.length;i++)
		{
			ioPerformances[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

	public void shutdown(boolean immediate)
	{
		 // Names are copied first because destroyAppInstance removes map entries, and removing
		 // while iterating keySet would throw ConcurrentModificationException.
		 List<String> names = new ArrayList<String>();
		 IApplicationInstance appInstance = null;
         WMSReadWriteLock lock = vhost.getApplicationLock();
         lock.writeLock().lock();
		 try
		 {
			Set<String> appNames = appInstances.keySet();
			for(String appName : appNames)
				names.add(new String(appName));
			
			for(String appName : names)
			{
				appInstance = getAppInstance(appName);
				// Cleared before and after each instance so one instance's logging context does
				// not carry over to the next.
				VHostUtils.clearLoggingContext();
				if (appInstance != null)
					destroyAppInstance(appInstance, immediate);
				VHostUtils.clearLoggingContext();
			}
			names.clear();
		 }
         catch (Exception e)
		 {
		 	// An exception ends the loop, and names not yet reached are left running.
		 	WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(7 - -49, "") + e.toString());
		 }
         finally
         {
        	 lock.writeLock().unlock();
         }
	}

	public void shutdownAppInstance(String appName)
	{
        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.writeLock().lock();
		try
		{
			// Normalised the same way getAppInstance normalises, so either spelling finds the
			// stored entry.
			appName = ApplicationInstance.fixName(appName);
	
			ApplicationInstance appInstance = (ApplicationInstance)appInstances.get(appName);
			if (appInstance != null)
			{
				// Clients are disconnected before the non-immediate destroy; an unknown name does
				// nothing.
				appInstance.disconnectAllClients();
				destroyAppInstance(appInstance, false);
			}
		}
		catch (Exception e)
		{
		 	WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith("", 751 / 165) + e.toString());
		}
        finally
        {
       	 	lock.writeLock().unlock();
        }
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getInstanceCount()
	 */
	public int getInstanceCount()
	{
		// Returns 0 if reading the map throws.
		int instanceCount = 0;
        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.readLock().lock();
		try
		{
			instanceCount = appInstances.size();
		}
		catch (Exception e)
		{
		 	WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith("", 13 * 53) + e.toString());
		}
        finally
        {
        	lock.readLock().unlock();
        }
		return instanceCount;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getAppInstanceNames()
	 */
	public List<String> getAppInstanceNames()
	{
		// Returns a new list, so later changes to the map do not show up in it.
		List<String> names = new ArrayList<String>();
        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.readLock().lock();
		try
		{
			names.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
		 	WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(38 + 117, "") + e.toString());
		}
        finally
        {
        	lock.readLock().unlock();
        }
		return names;
	}

	public void removeAppInstance(IApplicationInstance appInstance)
	{
		// Uses the instance's own name for removal, with no fixName step.
		destroyAppInstance(appInstance, false);
	}

	private final void destroyAppInstance(IApplicationInstance appInstance, boolean immediate)
	{
        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.writeLock().lock();
		try
		{
			// Order matters: the instance's I/O is folded into the total before shutdown, so its
			// traffic stays counted after it leaves the map; listeners hear of the destroy before
			// the map entry goes.
			String appInstanceName = appInstance.getName();
			
			((ApplicationInstance)appInstance).addIOPerformance(this.ioPerformance);
			
			WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + appInstanceName, null, Base64.endsWith("", 691 / 221), "", 200, appInstanceName);
			
			appInstance.shutdown(immediate, true);

			notifyApplicationInstanceDestroy(appInstance);
			appInstances.remove(appInstanceName);
		}
		catch (Exception e)
		{
		 	// If a step throws before the remove, the entry stays in the map; the error is logged
		 	// and the stack trace printed.
		 	WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(23 - -7, "") + e.toString());
		 	e.printStackTrace();
		}
        finally
        {
        	lock.writeLock().unlock();
        }
	}
	
	/**
	 * Remove the application instances based on the time out value
	 */
	public void doWatchdog()
	{
		 // Phase one snapshots names under the read lock; phase two rechecks each name under the
		 // write lock, because an instance may have been removed between the phases.
		 List<String> names = new ArrayList<String>();
		 long time = System.currentTimeMillis();
		 
		 IApplicationInstance appInstance = null;
         WMSReadWriteLock lock = vhost.getApplicationLock();
         lock.readLock().lock();
		 try
		 {
			names.addAll(appInstances.keySet());
		 }
		 catch (Exception e)
		 {
		 	WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(666 / 143, "") + e.toString());
		 }
         finally
         {
        	 lock.readLock().unlock();
         }

		 for(String name : names)
         {
        	 boolean destroyed = false;
       		 appInstance = null;
       		 
       		 VHostUtils.clearLoggingContext();
       		 
       		 lock.writeLock().lock();
      		 try
	         {
	    		 appInstance = appInstances.get(name);
	        	 if (appInstance != null)
	        	 {
	        		 // The instance's own clients lock is held while the counts are read and the
	        		 // destroy runs, so no client can join in between.
	        		 WMSReadWriteLock clock = appInstance.getClientsLockObj();
	     
	        		 int clientCount = 0;
	        		 int clientCountTotal = 0;
	        		 long clientRemoveTime = 0;
	        		 long mediaCasterCount = 0;
	        		 long rtpSessionCount = 0;
	        		 long httpStreamerSessionCount = 0;
	        		 long publisherCount = 0;
	        		 long appInstanceTouchTime = 0;
	        		 int appInstanceTouchTimeout = 0;
	        		 
	        		 clock.writeLock().lock();
	        		 try
	        		 {
	        			 clientCount = appInstance.getClientCount();
	        			 clientCountTotal = appInstance.getClientCountTotal();
	        			 clientRemoveTime = ((ApplicationInstance)appInstance).getClientRemoveTime();
	        			 mediaCasterCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
	        			 rtpSessionCount = appInstance.getRTPSessionCount();
	        			 httpStreamerSessionCount = appInstance.getHTTPStreamerSessionCount();
	        			 publisherCount = appInstance.getPublisherCount();
	        			 appInstanceTouchTime = appInstance.getLastTouchTime();
	        			 appInstanceTouchTimeout = appInstance.getApplicationInstanceTouchTimeout();
	        			 long removeElapsed = time - clientRemoveTime;
	        			 long appTimeout = appInstance.getApplicationTimeout();
	        			 
	        			 // Example: with appTimeout 60000 ms and the last client removed at T, a
	        			 // check at T + 61000 destroys the instance if nothing is connected, it
	        			 // has had at least one client, and its touch time is negative or older
	        			 // than its touch timeout. appTimeout 0 disables removal, and an instance
	        			 // that never had a client is never removed here.
	        			 if (clientCount == 0 && mediaCasterCount == 0 && rtpSessionCount == 0 && httpStreamerSessionCount == 0 && publisherCount == 0 && clientCountTotal > 0 && appTimeout > 0 && clientRemoveTime > 0 && removeElapsed > appTimeout && (appInstanceTouchTime < 0 || time-appInstanceTouchTime > appInstanceTouchTimeout))
	        			 {
	        				 destroyAppInstance(appInstance, false);
	        				 destroyed = true;
	        			 }
	        		 }
	        		 catch (Exception e)
	        		 {
	        			 WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith("", 265 / 50) + e.toString());
	        		 }
	        		 finally
	        		 {
	        			 clock.writeLock().unlock();
	        		 }
	        	 }
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(56 - 15, "") + e.toString());
            }
            finally
            {
            	lock.writeLock().unlock();
            }
      		// Instances that survive run their own watchdog after both locks are released.
      		if (appInstance != null && destroyed == false)
      		{
      			((ApplicationInstance)appInstance).doWatchdog();
      		}
      		VHostUtils.clearLoggingContext();
          }
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getApplicationPath()
	 */
	public String getApplicationPath()
	{
		// The directory is created with a single-level mkdir; the path is returned whether or not
		// it exists afterwards.
		String appPath = vhost.getHomePath()+Base64.endsWith("", 40 + 5)+name;
		try
		{
			File dirFile = new File(appPath);
			if (!dirFile.exists())
				dirFile.mkdir();
		}
		catch (Exception e)
		{
		 	WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(53 * 9, "") + e.toString());
		}
		return appPath;
	}
	
	public String getConfigPath()
	{
		// Prefers the application's own config file; if it is missing, a path directly under the
		// vhost home is used without checking that it exists.
		String configPath = vhost.getHomePath()+Base64.endsWith("", 15 * 61)+name+FileChunk.substring(36 - 20, "");
		File file = new File(configPath);
		if(!file.exists())
			configPath = vhost.getHomePath()+FileChunk.substring(26 - 8, "");
		return configPath;
	}
	
	public boolean isAppInstanceLoaded(String appInstanceName)
	{
		boolean isLoaded = false;
        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.readLock().lock();
		try
		{
			// Looks the name up exactly as given, without the fixName normalisation that
			// getAppInstance applies.
			isLoaded = appInstances.containsKey(appInstanceName);
		}
		catch (Exception e)
		{
		 	WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(966 / 164, "") + e.toString());
		}
        finally
        {
        	lock.readLock().unlock();
        }
		return isLoaded;
	}
	
	public IApplicationInstance getAppInstance(String appInstanceName)
	{
		// Get-or-create under the write lock, so two callers with the same name receive the same
		// instance.
		appInstanceName = ApplicationInstance.fixName(appInstanceName);
		IApplicationInstance appInstance = null;
        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.writeLock().lock();
		try
		{
			appInstance = appInstances.get(appInstanceName);
			if (appInstance == null)
			{
				appInstance = new ApplicationInstance(appInstanceName, this);
				// The instance is put in the map before init and the start callbacks, so lookups
				// made during those callbacks find it. If any later step throws, the error is
				// logged and the instance stays in the map and is returned.
				appInstances.put(appInstanceName, appInstance);

				WMSLoggerFactory.initContextLogging(appInstance);
				
				// One connection notifier, plus one separate license notifier for each of the nine
				// license counters; each notifier derives its own reference bytes.
				IConnectionNotify t = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(t);
				
				ILicenseNotify l = null;
				for(int i=0;i<licenseCounters.length;i++)
				{
					l = new LicenseNotifier(this);
					((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(l);
				}
				
				((ApplicationInstance)appInstance).init();
				
				// Start order: module onAppStart, then the application-instance listeners, then
				// the module-load notification, then the creation log entry.
				appInstance.getModFunctions().onAppStart(appInstance);
				notifyApplicationInstanceCreate(appInstance);
				((ApplicationInstance)appInstance).notifyModuleLoadAll();
				
				WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + appInstanceName, null, FileChunk.substring(29 * 47, ""), "", 200, appInstanceName);
			}
		}
		catch (Exception e)
		{
		 	WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(11 * 27, "") + e.toString());
		}
        finally
        {
        	lock.writeLock().unlock();
        }
		return appInstance;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getName()
	 */
	public String getName()
	{
		// Plain accessor; setName below changes the name without touching the map or any existing
		// paths.
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getVHost()
	 */
	public IVHost getVHost()
	{
		return vhost;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getProperties()
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized(appInstanceListeners)
		{
			appInstanceListeners.add(listener);
		}
	}

	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized(appInstanceListeners)
		{
			appInstanceListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the monitor and called outside it, so a listener may add or
	 * remove listeners during its callback.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> listeners = null;

		synchronized(appInstanceListeners)
		{
			listeners = new ArrayList<IApplicationInstanceNotify> (appInstanceListeners);
		}

		for(IApplicationInstanceNotify listener : listeners)
			listener.onApplicationInstanceCreate(appInstance);
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> listeners = null;

		synchronized(appInstanceListeners)
		{
			listeners = new ArrayList<IApplicationInstanceNotify> (appInstanceListeners);
		}

		for(IApplicationInstanceNotify listener : listeners)
			listener.onApplicationInstanceDestroy(appInstance);
	}
	
	public IOPerformanceCounter updateIOPerformance()
	{
		// Constant false, so the debug logging below never runs.
		boolean debugThis = false;
		 List<ApplicationInstance> appInstances = null;
         WMSReadWriteLock lock = vhost.getApplicationLock();
         lock.readLock().lock();
		 try
		 {
			// Only getAppInstance puts into the map, always an ApplicationInstance, so the raw
			// cast holds; the totals are added outside the lock.
			appInstances = new ArrayList<ApplicationInstance>((java.util.Collection)this.appInstances.values());
		 }
		 catch (Exception e)
		 {
		 	WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith("", -42 + 70) + e.toString());
		 }
         finally
         {
        	 lock.readLock().unlock();
         }

		 if (appInstances!=null)
		 {
			if (debugThis)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith("", 6 - -15)+appInstances.size());
			for(ApplicationInstance appInstance : appInstances)
			{
				if (debugThis)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith("", 269 / 39)+appInstance.getName());

				appInstance.addIOPerformance(this.ioPerformance);
			}
		 }
		 
		 return this.ioPerformance;
	}
	
	/**
	 * Same snapshot-then-add pattern as updateIOPerformance(), but into the counter for one
	 * category.
	 */
	public IOPerformanceCounter updateIOPerformance(int category)
	{
		 List<ApplicationInstance> appInstances = null;
         WMSReadWriteLock lock = vhost.getApplicationLock();
         lock.readLock().lock();
		 try
		 {
			appInstances = new ArrayList<ApplicationInstance>((java.util.Collection)this.appInstances.values());
		 }
		 catch (Exception e)
		 {
		 	WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(-20 - -61, "") + e.toString());
		 }
         finally
         {
        	 lock.readLock().unlock();
         }

		 if (appInstances!=null)
		 {
			for(ApplicationInstance appInstance : appInstances)
			{
				appInstance.addIOPerformance(category, ioPerformances[category]);
			}
		 }
		 
		 return ioPerformances[category];
	}
	
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter performanceCounter)
	{
		// Refreshes the total, then passes the fresh clone and the previous clone to addDifference
		// on the caller's counter; the fresh clone becomes the next baseline.
		updateIOPerformance();
		IOPerformanceCounter ioPerformanceClone = ioPerformance.clone();
		performanceCounter.addDifference(ioPerformanceClone, this.lastIoPerformance);
		this.lastIoPerformance = ioPerformanceClone;
		return ioPerformance;
	}
	
	public IOPerformanceCounter addIOPerformance(int category, IOPerformanceCounter performanceCounter)
	{
		// Per-category version; each category keeps its own baseline in lastIoPerformances.
		updateIOPerformance(category);
		IOPerformanceCounter ioPerformanceClone = ioPerformances[category].clone();
		performanceCounter.addDifference(ioPerformanceClone, this.lastIoPerformances[category]);
		this.lastIoPerformances[category] = ioPerformanceClone;
		return ioPerformances[category];
	}
	
	/**
	 * These getters read ioPerformance, which within this class changes only in
	 * updateIOPerformance and destroyAppInstance, so they reflect the latest of those calls.
	 */
	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}
	
	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}
	
	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}
	
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	public ConnectionCounterSimple getConnectionCounter(int idx)
	{
		// No bounds check, unlike getLicenseCounter; idx must be 0 to 5.
		return connectionCounters[idx];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	public void updateLoggingDuration()
	{
		// Elapsed milliseconds become seconds, e.g. 90500 ms is stored as 90.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 919 / 134), new Double((double)elapsedTimer.getTime()/(double)1000));
	}
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}
	
	public IOPerformanceCounter getIoPerformanceCounter(int idx)
	{
		return ioPerformances[idx];
	}
	
	public String readAppConfig(String appName)
	{
		// Reads whichever file getConfigPath picks: the application's own file or the vhost-level
		// fallback.
		String path = getConfigPath();
		return Server.readXMLConfig(path);
	}
	
	public boolean writeAppConfig(String appName, String xml)
	{
		String path = getConfigPath();
		return Server.writeXMLConfig(path, xml);
	}
	
	public LicenseCounter getLicenseCounter(int idx)
	{
		// Returns null for an index of 9 or more; a negative index throws
		// ArrayIndexOutOfBoundsException.
		if (idx < this.licenseCounters.length)
			return this.licenseCounters[idx];
		return null;
	}
}
