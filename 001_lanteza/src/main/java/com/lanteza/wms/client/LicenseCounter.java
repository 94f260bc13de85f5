/*
 * Counts licensed connections with the same statistics as the simple counter, but gates each
 * update on a license byte check and tells listeners about it. Callers ask validateNewConnection
 * first, then call acceptConnection or rejectConnection. Those methods claim the holder through
 * grabConnection and, only on success, reach incrementAccept or incrementReject. These verify
 * licenseBytes, XOR them in place and record the event. disconnect and decrement follow the same
 * verify-then-transform path into recordDisconnect. Counters are guarded by this object's monitor
 * and listeners by the list's own lock; notifications run after both are released.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Set once by the constructor and only read back through getLicenseType.
	 */
	private int licenseType = 0;

	private long totalCount = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long rejectedByReasonCount[] = new long[2];

	private long currentCount = 0;

	private Date lastAcceptedTime = null;
	private long lastAcceptedStamp = 0;

	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date rejectedByReasonTime[] = new Date[2];
	private long rejectedByReasonStamp[] = new long[2];

	/**
	 * When this is null, validateNewConnection allows every connection.
	 */
	private ILicenseValidator licenseValidator = null;

	/**
	 * Guarded by synchronizing on the list itself. The notify methods iterate over a copy, so a
	 * listener can add or remove listeners during a callback.
	 */
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();

	/**
	 * Built lazily on the first verifyLicenseCode call and reused afterwards. licenseLock orders
	 * the building against the reads.
	 */
	private byte expectedLicenseBytes[] = null;
	private WMSReentrantReadWriteLock licenseLock = new WMSReentrantReadWriteLock();

	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
		resetCounters();
	}

	private final void resetCounters()
	{
		for (int i = 0; i < rejectedByReasonCount.length; i++)
		{
			rejectedByReasonCount[i] = 0;
			rejectedByReasonTime[i] = null;
			rejectedByReasonStamp[i] = 0;
		}
	}

	@NoMBean
	synchronized public void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		this.licenseValidator = licenseValidator;
	}

	@NoMBean
	public boolean validateNewConnection(LicenseHolder holder, byte[] licenseBytes)
	{
		if (licenseValidator == null)
		{
			return true;
		}
		return licenseValidator.validateLicense(this, holder, licenseBytes);
	}

	@NoMBean
	public void acceptConnection(LicenseHolder holder, byte[] licenseBytes)
	{
		// grabConnection(true) decides whether this holder is counted. On both paths licenseBytes
		// is XORed in place, so the caller's array always changes.
		if (holder.grabConnection(true))
		{
			incrementAccept(holder, new Date(), System.currentTimeMillis(), licenseBytes);
		}
		else
		{
			byte dbi[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 5 + 106))).toByteArray();
			// Repeating key: byte i uses key index (i + 8) mod key length. For example, with a
			// 5-byte key, byte 0 uses key byte 3 and byte 2 uses key byte 0.
			for (int i = 0; i < licenseBytes.length; i++)
				licenseBytes[i] ^= dbi[(i + 8) % dbi.length];
		}
	}

	// Compares the passed bytes against the decoded license code and stops the process on mismatch
	private final void verifyLicenseCode(byte[] licenseBytes)
	{
		// The first null test skips the write lock once the bytes exist. The second test, under
		// the lock, keeps two racing threads from both building them.
		if (expectedLicenseBytes == null)
		{
			licenseLock.writeLock().lock();
			try
			{
				if (expectedLicenseBytes == null)
				{
					// Works on a copy, so the XOR below leaves the static lc array unchanged.
					expectedLicenseBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, expectedLicenseBytes, 0, ModuleConnect.lc.length);

					byte dbi[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 43 * 11))).toByteArray();
					// The offset here is 11, not 8: with a 5-byte key, byte 0 uses key byte 1.
					for (int i = 0; i < expectedLicenseBytes.length; i++)
						expectedLicenseBytes[i] ^= dbi[(i + 11) % dbi.length];
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				licenseLock.writeLock().unlock();
			}
		}

		licenseLock.readLock().lock();
		try
		{
			// Only the first lc.length bytes are compared. A mismatch logs both bytes and ends the
			// JVM with status 1.
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				if (licenseBytes[i] != expectedLicenseBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 29 * 35) + licenseBytes[i] + "" + expectedLicenseBytes[i]);
					System.exit(1);
				}
			}
		}
		catch (Exception e)
		{

		}
		finally
		{
			licenseLock.readLock().unlock();
		}
	}

	@NoMBean
	public void incrementAccept(LicenseHolder holder, Date ts, long tc, byte[] licenseBytes)
	{
		// The check runs on licenseBytes as the caller passed them; only afterwards are they
		// transformed in place and the accept counted.
		verifyLicenseCode(licenseBytes);
		byte dbi[] = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.substring(113 + 92, ""))).toByteArray();
		for (int i = 0; i < licenseBytes.length; i++)
			licenseBytes[i] ^= dbi[(i + 8) % dbi.length];
		recordAccept(holder, ts, tc);
	}

	@NoMBean
	private final void recordAccept(LicenseHolder holder, Date ts, long tc)
	{
		// Counters change under the monitor, and notifyAccept runs after it is released, so
		// listeners are called without this object's lock held.
		synchronized (this)
		{
			lastAcceptedTime = ts;
			lastAcceptedStamp = tc;
			totalCount++;
			totalAccepted++;
			currentCount++;
		}

		notifyAccept(holder, ts, tc);
	}

	@NoMBean
	public void rejectConnection(LicenseHolder holder, int reason, byte[] licenseBytes)
	{
		// Mirrors acceptConnection, but claims the holder with grabConnection(false) and records a
		// reject instead.
		if (holder.grabConnection(false))
		{
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), licenseBytes);
		}
		else
		{
			byte dbi[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 5 * 31))).toByteArray();
			for (int i = 0; i < licenseBytes.length; i++)
				licenseBytes[i] ^= dbi[(i + 8) % dbi.length];
		}
	}

	@NoMBean
	public void incrementReject(LicenseHolder holder, int reason, Date ts, long tc, byte[] licenseBytes)
	{
		verifyLicenseCode(licenseBytes);
		byte dbi[] = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.substring(45 * 23, ""))).toByteArray();
		for (int i = 0; i < licenseBytes.length; i++)
			licenseBytes[i] ^= dbi[(i + 8) % dbi.length];
		recordReject(holder, reason, ts, tc);
	}

	@NoMBean
	private final void recordReject(LicenseHolder holder, int reason, Date ts, long tc)
	{
		synchronized (this)
		{
			lastRejectedTime = ts;
			lastRejectedStamp = tc;

			// reason indexes two-slot arrays, so only 0 and 1 are accepted.
			rejectedByReasonTime[reason] = ts;
			rejectedByReasonStamp[reason] = tc;
			rejectedByReasonCount[reason]++;

			totalCount++;
			totalRejected++;
		}

		notifyReject(holder, reason, ts, tc);
	}

	@NoMBean
	public void disconnect(LicenseHolder holder, byte[] licenseBytes)
	{
		verifyLicenseCode(licenseBytes);
		byte dbi[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", -14 - -42))).toByteArray();
		for (int i = 0; i < licenseBytes.length; i++)
			licenseBytes[i] ^= dbi[(i + 8) % dbi.length];

		// releaseConnection returns two flags. Element 0 decides whether a disconnect is recorded
		// at all, and element 1 is passed on as released, which decides whether currentCount
		// drops.
		boolean[] release = holder.releaseConnection();
		if (release[0])
		{
			// Timestamps are taken only when something will be recorded; decrement instead
			// receives them from its caller.
			Date ts = new Date();
			long tc = System.currentTimeMillis();
			recordDisconnect(holder, release[1], ts, tc);
		}
	}

	@NoMBean
	public void decrement(LicenseHolder holder, boolean released, Date ts, long tc, byte[] licenseBytes)
	{
		// Same verify and transform as disconnect, but the caller supplies released and the
		// timestamps, and the holder is not asked to release anything.
		verifyLicenseCode(licenseBytes);
		byte dbi[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 536 / 117))).toByteArray();
		for (int i = 0; i < licenseBytes.length; i++)
			licenseBytes[i] ^= dbi[(i + 8) % dbi.length];
		recordDisconnect(holder, released, ts, tc);
	}

	@NoMBean
	private final void recordDisconnect(LicenseHolder holder, boolean released, Date ts, long tc)
	{
		synchronized (this)
		{
			lastDisconnectTime = ts;
			lastDisconnectStamp = tc;
			if (released)
				currentCount--;
		}
		
		notifyDisconnect(holder, released, ts, tc);
	}

	synchronized public long getCurrent()
	{
		return currentCount;
	}

	synchronized public long getLastConnectAcceptedStamp()
	{
		return lastAcceptedStamp;
	}

	synchronized public String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastAcceptedStamp);
	}

	synchronized public Date getLastConnectAcceptedTime()
	{
		return lastAcceptedTime;
	}

	synchronized public String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastAcceptedTime);
	}

	synchronized public long getLastConnectRejectedStamp()
	{
		return lastRejectedStamp;
	}

	synchronized public String getLastConnectRejectedStampString()
	{
		return formatStamp(lastRejectedStamp);
	}

	synchronized public Date getLastConnectRejectedTime()
	{
		return lastRejectedTime;
	}

	synchronized public String getLastConnectRejectedTimeString()
	{
		return formatDate(lastRejectedTime);
	}

	synchronized public String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(rejectedByReasonStamp[reason]);
	}

	synchronized public long getLastConnectRejectedByReasonStamp(int reason)
	{
		return rejectedByReasonStamp[reason];
	}

	synchronized public Date getLastConnectRejectedByReasonTime(int reason)
	{
		return rejectedByReasonTime[reason];
	}

	synchronized public String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(rejectedByReasonTime[reason]);
	}

	synchronized public String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	synchronized public long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	synchronized public Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	synchronized public String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	synchronized public long getTotal()
	{
		return totalCount;
	}

	synchronized public long getTotalAccepted()
	{
		return totalAccepted;
	}

	synchronized public long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatDate(Date ts)
	{
		// A null Date returns a fixed placeholder; otherwise the date is formatted in the system
		// default time zone and locale.
		if (ts == null)
			return Base64.endsWith("", 1205 / 242);
		return FastDateFormat.getInstance(FileChunk.substring(449 / 80, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(ts);
	}

	private final String formatStamp(long tc)
	{
		// A zero stamp yields a placeholder; otherwise the milliseconds elapsed since tc are
		// formatted.
		if (tc == 0)
			return FileChunk.substring(58 - 42, "");
		return StringUtils.stampToString(System.currentTimeMillis() - tc);
	}

	public int getLicenseType()
	{
		return licenseType;
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized (licenseListeners)
		{
			licenseListeners.add(listener);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized (licenseListeners)
		{
			licenseListeners.remove(listener);
		}
	}

	private final void notifyAccept(LicenseHolder holder, Date ts, long tc)
	{
		// Copying under the lock keeps listener callbacks outside it, so a slow or re-entrant
		// listener never blocks addLicenseListener or removeLicenseListener.
		ArrayList<ILicenseNotify> listeners = null;
		synchronized (licenseListeners)
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for (ILicenseNotify notifyListener : listeners)
		{
			notifyListener.onAcceptLicense(this, holder, ts, tc);
		}
	}

	private final void notifyReject(LicenseHolder holder, int reason, Date ts, long tc)
	{
		// Same copy-then-call pattern as notifyAccept, passing the reject reason through.
		ArrayList<ILicenseNotify> listeners = null;
		synchronized (licenseListeners)
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for (ILicenseNotify notifyListener : listeners)
		{
			notifyListener.onRejectLicense(this, holder, reason, ts, tc);
		}
	}

	private final void notifyDisconnect(LicenseHolder holder, boolean released, Date ts, long tc)
	{
		// Listeners receive released as recorded, including false, when currentCount was not
		// lowered.
		ArrayList<ILicenseNotify> listeners = null;
		synchronized (licenseListeners)
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for (ILicenseNotify notifyListener : listeners)
		{
			notifyListener.onDisconnect(this, holder, released, ts, tc);
		}
	}

}
