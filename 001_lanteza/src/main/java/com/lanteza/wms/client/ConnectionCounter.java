/*
 * Counts connections as a total, accepted, rejected and currently open, keeps the times of the
 * last accept, reject and disconnect, and tells registered listeners of each change. A holder is
 * counted at most once: accept and reject go through grabConnection, disconnect goes through
 * releaseConnection, and only an accepted holder lowers the open count. Counting paths check the
 * passed key bytes against a reference derived from ModuleConnect.lc and MediaStreamBase.sinfo,
 * end the process on a mismatch, and then alter the caller's array in place. The counters sit
 * under this object's lock, the listeners under the list's own lock, and the reference under a
 * read-write lock.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConnectionCounter extends ConnectionCounterBase
{
	/**
	 * totalCount counts accepts plus rejects. currentCount rises on each accept and falls only
	 * when an accepted holder is released.
	 */
	private long totalCount = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long currentCount = 0;

	private Date lastAcceptedTime = null;
	private long lastAcceptedStamp = 0;
	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private IConnectionValidator connectionValidator = null;
	private List<IConnectionNotify> connectionListeners = new ArrayList<IConnectionNotify>();

	/**
	 * The reference key, built on the first verification and reused for every later one.
	 */
	private byte expectedKeyBytes[] = null;
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();

	@NoMBean
	synchronized public void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		this.connectionValidator = connectionValidator;
	}

	@NoMBean
	public boolean validateNewConnection(ConnectionHolder holder, byte[] keyBytes)
	{
		// With no validator installed, every connection passes.
		if (connectionValidator == null)
			return true;
		return connectionValidator.validateConnection(this, holder, keyBytes);
	}

	@NoMBean
	public void acceptConnection(ConnectionHolder holder, byte[] keyBytes)
	{
		// Only a holder's first grab is counted and verified. A repeat call only masks the bytes,
		// so the caller's array is changed either way.
		if (holder.grabConnection(true))
			incrementAccept(holder, new Date(), System.currentTimeMillis(), keyBytes);
		else
			maskKey(keyBytes);
	}

	@NoMBean
	public void rejectConnection(ConnectionHolder holder, int reason, byte[] keyBytes)
	{
		if (holder.grabConnection(false))
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), keyBytes);
		else
			maskKey(keyBytes);
	}

	@NoMBean
	public void disconnect(ConnectionHolder holder, byte[] keyBytes)
	{
		verifyKey(keyBytes);
		maskKey(keyBytes);

		// release[0] is true only on the first release of a counted holder, and release[1] says
		// whether that holder was accepted. For example, releasing a rejected holder gives {true,
		// false}, which records the disconnect time but leaves currentCount as it was.
		boolean[] release = holder.releaseConnection();
		if (release[0])
			recordDisconnect(holder, release[1], new Date(), System.currentTimeMillis());
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date ts, long tc, byte[] keyBytes)
	{
		// Verification must see the bytes before maskKey changes them. Swapping these two lines
		// would compare altered bytes.
		verifyKey(keyBytes);
		maskKey(keyBytes);
		synchronized (this)
		{
			lastAcceptedTime = ts;
			lastAcceptedStamp = tc;
			totalCount++;
			totalAccepted++;
			currentCount++;
		}

		// Listeners are called on a copy of the list outside both locks, so a listener can add
		// listeners or read the counters without blocking.
		List<IConnectionNotify> listeners = getListeners();
		for (IConnectionNotify listener : listeners)
			listener.onAcceptConnection(this, holder, ts, tc);
	}

	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date ts, long tc, byte[] keyBytes)
	{
		verifyKey(keyBytes);
		maskKey(keyBytes);
		synchronized (this)
		{
			lastRejectedTime = ts;
			lastRejectedStamp = tc;
			totalCount++;
			totalRejected++;
		}

		List<IConnectionNotify> listeners = getListeners();
		for (IConnectionNotify listener : listeners)
			listener.onRejectConnection(this, holder, reason, ts, tc);
	}

	@NoMBean
	public void decrement(ConnectionHolder holder, boolean released, Date ts, long tc, byte[] keyBytes)
	{
		verifyKey(keyBytes);
		maskKey(keyBytes);
		// Unlike disconnect, this path does not consult the holder, so the caller supplies
		// released. Calling it twice for one holder lowers the open count twice.
		recordDisconnect(holder, released, ts, tc);
	}

	private final void recordDisconnect(ConnectionHolder holder, boolean released, Date ts, long tc)
	{
		synchronized (this)
		{
			lastDisconnectTime = ts;
			lastDisconnectStamp = tc;
			if (released)
				currentCount--;
		}

		List<IConnectionNotify> listeners = getListeners();
		for (IConnectionNotify listener : listeners)
			listener.onDisconnect(this, holder, released, ts, tc);
	}

	// the key bytes handed on by a notifier are masked once more on their way back
	private final void maskKey(byte[] keyBytes)
	{
		// Each byte is XORed with a byte of the stored number, starting at offset 8 and wrapping
		// around. With a 20-byte number, key byte 0 uses number byte 8 and key byte 12 uses number
		// byte 0.
		byte dbi[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 8 * 13))).toByteArray();
		for (int i = 0; i < keyBytes.length; i++)
			keyBytes[i] ^= dbi[(i + 8) % dbi.length];
	}

	// compares the passed bytes against the decoded connection key and stops the process on mismatch
	private final void verifyKey(byte[] keyBytes)
	{
		// The null check is repeated under the write lock, so two threads arriving together build
		// the reference only once.
		if (expectedKeyBytes == null)
		{
			keyLock.writeLock().lock();
			try
			{
				if (expectedKeyBytes == null)
				{
					// A copy is decoded so that ModuleConnect.lc itself is left unchanged.
					byte[] expected = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, expected, 0, ModuleConnect.lc.length);

					byte dbi[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 11 * 13))).toByteArray();
					for (int i = 0; i < expected.length; i++)
						expected[i] ^= dbi[(i + 11) % dbi.length];
					expectedKeyBytes = expected;
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				keyLock.writeLock().unlock();
			}
		}

		keyLock.readLock().lock();
		try
		{
			// Only the first ModuleConnect.lc.length bytes are compared. The first byte that
			// differs logs both values and ends the JVM with status 1.
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				if (keyBytes[i] != expectedKeyBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 13 * 17) + keyBytes[i] + "" + expectedKeyBytes[i]);
					System.exit(1);
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			keyLock.readLock().unlock();
		}
	}

	private final List<IConnectionNotify> getListeners()
	{
		synchronized (connectionListeners)
		{
			// The copy is taken under the list lock, so callers can iterate it while listeners are
			// being added.
			return new ArrayList<IConnectionNotify>(connectionListeners);
		}
	}

	@NoMBean
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized (connectionListeners)
		{
			connectionListeners.add(listener);
		}
	}

	synchronized public long getCurrent()
	{
		return currentCount;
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

	synchronized public long getLastConnectAcceptedStamp()
	{
		return lastAcceptedStamp;
	}

	synchronized public Date getLastConnectAcceptedTime()
	{
		return lastAcceptedTime;
	}

	synchronized public long getLastConnectRejectedStamp()
	{
		return lastRejectedStamp;
	}

	synchronized public Date getLastConnectRejectedTime()
	{
		return lastRejectedTime;
	}

	synchronized public long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	synchronized public Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
}
