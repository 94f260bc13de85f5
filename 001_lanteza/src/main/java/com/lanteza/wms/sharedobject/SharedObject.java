/*
 * Keeps a named set of slots (shared property values) for connected clients and builds the binary
 * shared-object messages that bring each client up to date. A version counter rises on every set,
 * delete and clear, and each slot records the version of its last change. getClientUpdates can
 * therefore send only what changed since the version a client last received. Deleted slots stay in
 * the map, marked with operation 10, until purge drops them. Clients join through addClient and
 * leave through removeClient, and a reference count also moves through acquire and release. When
 * that count reaches zero, a persistent object is written as XML into the storage directory and is
 * removed from its parent collection. rwLock guards the slots, version and settings, and
 * activeLock guards the client map and reference count. Outgoing messages are queued on each
 * client's response list, not written directly.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
	/**
	 * Indexes into the two-element array that getAccess returns.
	 */
	public final static int READACCESS = 0;
	public final static int WRITEACCESS = 1;

	/**
	 * Keyed by slot name. A slot whose last operation is 3 is live, and one whose last operation
	 * is 10 is a deleted entry kept so deletions can still be sent to clients.
	 */
	private Map slots = new HashMap();
	/**
	 * Object-wide change counter. It goes up by one for each slot set or delete and by one more at
	 * the end of each clear, and each slot stores the value it reached (soVersion).
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList();
	/**
	 * Versions recorded at the end of each clear. getClientUpdates reads only the last entry to
	 * decide whether a client needs a clear block.
	 */
	private List clearVersions = new ArrayList();
	private String storageDir = null;
	/**
	 * Guards slots, version, name, persistence and storage settings. Several methods call getSlot,
	 * putSlot, setName or setVersion while already holding its write lock, so the lock must let a
	 * write holder take it again.
	 */
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();

	private ISharedObjects parent = null;
	/**
	 * Keyed by Integer client id, so a client is added once however often addClient is called.
	 */
	private Map clients = new HashMap();

	/**
	 * Counts added clients plus acquire calls, minus removals and release calls. Reaching zero
	 * triggers the flush and removal from the parent.
	 */
	private int refCount = 0;
	/**
	 * Guards clients and refCount. It starts as rwLock and becomes the parent's lock once
	 * setParent is given a parent.
	 */
	private WMSReadWriteLock activeLock = null;

	public SharedObject(String name)
	{
		// A persistent object is never loaded on this path, since persistent is false here.
		init(name, false, null);
		activeLock = rwLock;
	}
	public SharedObject(String name, boolean persistent, String storageDir)
	{
		init(name, persistent, storageDir);
		activeLock = rwLock;
	}

	/**
	 * Sets the fields and, for a persistent object, loads the saved file while holding the write
	 * lock. Any exception is logged rather than thrown, so construction still succeeds with an
	 * empty slot map.
	 */
	private final void init(String name, boolean persistent, String storageDir)
	{
		rwLock.writeLock().lock();
		
		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;
		    if (this.persistent)
		    	load();
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 1039/192)+e.toString());
		}
		finally{rwLock.writeLock().unlock();}
	}
	
	/**
	 * Counts only live slots (operation 3), so deleted entries still held in the map are not
	 * included.
	 */
	public int size()
	{
		int size = 0;
		
		rwLock.readLock().lock();
		
		try
		{
			Iterator keys = slots.keySet().iterator();
			while(keys.hasNext())
			{
				String name = (String) keys.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
				if (slot.getLastOperation() == 3)
					size++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.substring(117+13, "")+e.toString());
		}
		finally{rwLock.readLock().unlock();}
		
		return size;
	}
	
	/**
	 * Removes deleted entries whose soVersion is strictly below the given version and returns how
	 * many were removed. Live slots are never removed. For example, with version 7 a slot deleted
	 * at version 5 is removed, while one deleted at version 7 stays.
	 */
	public int purge(int version)
	{
		int count = 0;
		
		rwLock.writeLock().lock();
		
		try
		{
			// Names are collected first and removed afterwards, because removing from the map
			// while its key iterator is open would throw ConcurrentModificationException.
			List purgeSlots = new ArrayList();
			
			Iterator<String> itrSlots = slots.keySet().iterator();
			while (itrSlots.hasNext())
			{
				String slotName = itrSlots.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
				if (slot.getSoVersion() < version && slot.getLastOperation() == 10)
				{
					purgeSlots.add(slotName);
				}
			}
			
			if (purgeSlots.size() > 0)
			{
				itrSlots = purgeSlots.iterator();
				while (itrSlots.hasNext())
				{
					slots.remove(itrSlots.next());
					count++;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 23*63)+e.toString());
		}
		finally{rwLock.writeLock().unlock();}
		
		return count;
	}
	
	/**
	 * Marks every live slot deleted with its own version step, then steps the version once more
	 * and records that value as a clear point. For example, at version 4 with two live slots, the
	 * slots get 5 and 6, and 7 is appended to clearVersions.
	 */
	public void clear()
	{
		rwLock.writeLock().lock();
		
		try
		{
			Iterator keys = slots.keySet().iterator();
			while(keys.hasNext())
			{
				String key = (String) keys.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				// Slots that are already deleted are left untouched and get no new version.
				if (slot.getLastOperation() == 3)
				{
					version++;
					slot.setLastOperation(10);
					// Client id 0 marks the change as made by the server rather than by any
					// client.
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[])null);
					notifySlotDelete(slot);
				}
			}
			version++;
			clearVersions.add(new Integer(version));
			
		}
		catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.substring(634/119, "")+e.toString());
	    }
	    finally{rwLock.writeLock().unlock();}
	}

	/**
	 * Returns the live slot objects themselves in a new list, so later changes to the map do not
	 * alter the list.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List<ISharedObjectSlot> list = new ArrayList<ISharedObjectSlot>();

		rwLock.readLock().lock();
		
		try
		{
			Iterator keys = slots.keySet().iterator();
			while(keys.hasNext())
			{
				String key = (String) keys.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
					list.add(slot);
			}
		}
		catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", -21-47)+e.toString());
	    }
        finally{rwLock.readLock().unlock();}
		
		return list;
	}

	/**
	 * Same filter as getSlots but returns the names, in map iteration order, which has no defined
	 * sequence.
	 */
	public List<String> getSlotNames()
	{
		List<String> list = new ArrayList<String>();

		rwLock.readLock().lock();
		
		try
		{
			Iterator keys = slots.keySet().iterator();
			while(keys.hasNext())
			{
				String name = (String) keys.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
				if (slot.getLastOperation() == 3)
					list.add(name);
			}
		}
		catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.substring(838/128, "")+e.toString());
	    }
		finally{rwLock.readLock().unlock();}
		
		return list;
	}

	/**
	 * Unlike containsSlot, this also returns deleted entries, and returns null only when no entry
	 * exists under that name.
	 */
	public ISharedObjectSlot getSlot(String name)
	{
		ISharedObjectSlot slot = null;
		
		rwLock.readLock().lock();
		
		try
		{
			slot = (ISharedObjectSlot)slots.get(name);
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.substring(59*3, "")+e.toString());
	    }
	    finally{rwLock.readLock().unlock();}
		
		return slot;
	}

	/**
	 * Replaces any existing entry as is. It neither steps the version nor notifies listeners, so
	 * clients learn of the slot only through a later set.
	 */
	public void putSlot(String name, ISharedObjectSlot slot)
	{
		rwLock.writeLock().lock();
		
		try
		{
			slots.put(name,slot);
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 15*63)+e.toString());
	    }
	    finally{rwLock.writeLock().unlock();}
	}

	public List<SharedObjectClient> getClients()
	{
		List<SharedObjectClient> list = new ArrayList<SharedObjectClient>();
        // The current activeLock is copied into a local so that the same lock object is unlocked
        // in finally, even if setParent swaps activeLock in between.
        WMSReadWriteLock cLock = activeLock;
        cLock.readLock().lock();
		try
		{
			list.addAll(clients.values());
		}
		catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.substring(51*37, "")+e.toString());
	    }
		finally{cLock.readLock().unlock();}
		
		return list;
	}

	public boolean isClient(IClient client)
	{
		boolean isClient = false;
		
		WMSReadWriteLock cLock = activeLock;
		cLock.readLock().lock();
		
		try
		{
			isClient =  clients.containsKey(new Integer(client.getClientId()));
		}
		catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", -49-60)+e.toString());
	    }
		finally{cLock.readLock().unlock();}
		
		return isClient;
	}

	/**
	 * Adds the client once. A repeat call with the same id changes nothing and sends no
	 * notifications.
	 */
	public void addClient(IClient client)
	{
		boolean added = false;
		WMSReadWriteLock cLock = activeLock;
		cLock.writeLock().lock();
		try
		{
			Integer clientid = new Integer(client.getClientId());
			if (!clients.containsKey(clientid))
			{
				clients.put(clientid,new SharedObjectClient(client));
				refCount++;
				added = true;
			}
		}
		catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 29*11)+e.toString());
	    }
		finally{cLock.writeLock().unlock();}
		
		// Registration with the client and the parent's connect notice happen after the lock is
		// released, so those callbacks never run under activeLock.
		if (added)
			((Client)client).registerSharedObject(this);

		if (added && parent != null)
			((SharedObjects)parent).notifySharedObjectConnect(this, client);
	}

	/**
	 * Drops the client and, when the count reaches zero, flushes a persistent object and removes
	 * it from the parent while still holding activeLock. The unregister, disconnect and destroy
	 * notices follow after the lock is released, in that order.
	 */
	public void removeClient(IClient client)
	{
		boolean removed = false;
		boolean destroyed = false;
        WMSReadWriteLock cLock = activeLock;
		cLock.writeLock().lock();

		try
		{
			Integer clientid = new Integer(client.getClientId());
			if (clients.containsKey(clientid))
			{
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				removed = true;

				if (refCount == 0)
				{
					if (persistent) {
						// flush takes rwLock's read lock while activeLock is held. When there is
						// no parent, both are the same lock, so this relies on a write holder
						// being allowed to take the read lock.
						flush();
					}
				}
				
				if (refCount == 0)
				{
					destroyed = true;
					if (parent != null) {
						((SharedObjects)parent).removeInternal(getName());
					}
				}
			}
		}
		catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 115+9)+e.toString());
	    }
		finally{cLock.writeLock().unlock();}

		if (removed)
			((Client)client).unregisterSharedObject(this);
		
		if (removed && parent != null)
			((SharedObjects)parent).notifySharedObjectDisconnect(this, client);
		
		if (destroyed && parent != null) {
			((SharedObjects)parent).notifySharedObjectDestroy(this);
		}
	}
	
	/**
	 * Holds the object alive without a client, adding to the same count that clients use. Each
	 * call must be matched by a release.
	 */
	public void acquire()
	{
		WMSReadWriteLock cLock = activeLock;
		cLock.writeLock().lock();

		try
		{
			refCount++;
		}
		catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.substring(-25-12, "")+e.toString());
	    }
	    finally{cLock.writeLock().unlock();}
	}
	
	/**
	 * Mirrors the zero handling of removeClient but sends only the destroy notice, since no client
	 * is involved. Destruction is signalled only when the count lands exactly on zero.
	 */
	public void release()
	{
		boolean destroyed = false;
		WMSReadWriteLock cLock = activeLock;
		cLock.writeLock().lock();

		try
		{
			refCount--;
			
			if (refCount == 0)
			{
				if (persistent) {
					flush();
				}
			}
			
			if (refCount == 0)
			{
				destroyed = true;
				if (parent != null) {
					((SharedObjects)parent).removeInternal(getName());
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 1698/247)+e.toString());
		}
		finally{cLock.writeLock().unlock();}
		
		if (destroyed && parent != null) {
			((SharedObjects)parent).notifySharedObjectDestroy(this);
		}
	}
	
	public int getRefCount()
	{
		int size = 0;
		WMSReadWriteLock cLock = activeLock;
		cLock.readLock().lock();

		try
		{
			size = refCount;
		}
		catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.substring(291/57, "")+e.toString());
	    }
		finally{cLock.readLock().unlock();}
		
		return size;
	}
	
	public boolean isPersistent()
	{
		boolean isPersistent = false;
		rwLock.readLock().lock();
		
		try
		{
		    isPersistent = persistent;
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 44-53)+e.toString());
	    }
	    finally{rwLock.readLock().unlock();}
		
		return isPersistent;
	}

	/**
	 * Changes only the flag. Nothing is loaded or written until the next flush, which runs when
	 * the count reaches zero.
	 */
	public void setPersistent(boolean persistent)
	{
		rwLock.writeLock().lock();
		
		try
		{
		    this.persistent = persistent;
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.substring(706/221, "")+e.toString());
	    }
	    finally{rwLock.writeLock().unlock();}
	}
	
	public int getVersion()
	{
		int versionNumber = 0;
		rwLock.readLock().lock();
		
		try
		{
		    versionNumber = version;
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 55*47)+e.toString());
	    }
	    finally{rwLock.readLock().unlock();}
		
		return versionNumber;
	}

	public void setVersion(int version)
	{
		rwLock.writeLock().lock();
		
		try
		{
		    this.version = version;
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.substring(89-86, "")+e.toString());
	    }
	    finally{rwLock.writeLock().unlock();}
	}
	
	/**
	 * Server-side delete, recorded with client id 0.
	 */
	public void deleteSlot(String slotName)
	{
		deleteSlot(null, slotName);
	}
	
    public boolean containsProperty(String propertyName) {
        return containsSlot(propertyName);
    }	
    
	/**
	 * Returns false for a deleted entry even though it is still in the map.
	 */
	public boolean containsSlot(String slotName)
	{
		boolean containsSlot = false;
		rwLock.readLock().lock();
		
		try
		{
		    ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if (slot != null && slot.getLastOperation() == 3)
				containsSlot = true;
		}
		catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 31*35)+e.toString());
	    }
	    finally{rwLock.readLock().unlock();}
		
		return containsSlot;
	}
	
	/**
	 * Marks the slot deleted instead of removing it, so getClientUpdates can still send the
	 * deletion. A missing slot is ignored. A slot that is already deleted is marked again, which
	 * steps the version and notifies listeners again.
	 */
	public void deleteSlot(IClient client, String slotName)
	{
		rwLock.writeLock().lock();
		
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot != null)
			{
				version++;
				slot.setLastOperation(10);
				slot.setLastClientId(client==null?0:client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[])null);
				notifySlotDelete(slot);
			}
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.substring(-5 - -62, "")+e.toString());
	    }
	    finally{rwLock.writeLock().unlock();}
	}	
	
	/**
	 * Returns null when no slot has that name. Deleted entries are read the same way as live ones.
	 */
	public AMFData getProperty(String slotName)
	{
		AMFData amfData = null;
		rwLock.readLock().lock();
    	
    	try
    	{
    		ISharedObjectSlot slot = getSlot(slotName);
    		if (slot != null)
    			amfData = slot.getData();
    	}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.substring(37-53, "")+e.toString());
	    }
	    finally{rwLock.readLock().unlock();}
    	
		return amfData;
	}
	
	/**
	 * Each typed overload wraps the value in an AMFDataItem and ends in setSlotValue with no
	 * client, so the change is recorded as coming from the server.
	 */
	public void setProperty(String slotName, boolean value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}
	
	public void setProperty(String slotName, Date value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}
	
	public void setProperty(String slotName, double value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}
	
	public void setProperty(String slotName, long value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}
	
	public void setProperty(String slotName, int value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}
	
	public void setProperty(String slotName, String value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}
	
	public void setProperty(String slotName, AMFData value)
	{
		setSlotValue(null, slotName, value);
	}
	
	/**
	 * Every overload funnels into the five-argument setSlotValue below.
	 */
	public void setSlotValue(IClient client, String slotName, AMFData value)
	{
		setSlotValue(client, slotName, (byte[])null, value, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] value)
	{
		setSlotValue(client, slotName, value, null, null);
	}	

    public void setSlotValue(IClient client, String slotName, byte[] value, AMFDataContextDeserialize objCtx) {
        setSlotValue(client, slotName, value, null, objCtx);
    }
	
    public void setSlotValue(IClient client, String slotName, byte[] value, AMFData dataItem) {
        setSlotValue(client, slotName, value, dataItem, null);
    }	   

	/**
	 * Creates the slot on its first set, then records operation 3, the writer's id, a new slot
	 * version and the next object version. When both raw bytes and dataItem are given, the bytes
	 * win, and objCtx is used only to read those bytes.
	 */
	public void setSlotValue(IClient client, String slotName, byte[] value, AMFData dataItem, AMFDataContextDeserialize objCtx)
	{
		rwLock.writeLock().lock();
		
    	try
    	{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot == null)
			{
				// The new slot enters the map before its version fields are set. That is safe
				// because readers wait on the write lock held here.
				slot = new SharedObjectSlot(slotName);
				putSlot(slotName, slot);
			}
			
			if (slot != null)
			{
				version++;
				slot.setLastOperation(3);
				slot.setLastClientId(client != null?client.getClientId():0);
				slot.incSlotVersion();
				slot.setSoVersion(version);
				if (value != null)
					slot.setData(value, objCtx);
				else
					slot.setData(dataItem);
				// Listeners run while the write lock is still held, so they see the slot exactly
				// as just stored.
				notifySlotSetValue(slot);
			}
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", -52 - -56)+e.toString());
	    }
	    finally{rwLock.writeLock().unlock();}
	}

	/**
	 * Builds an error message for a client before any slot state is involved, so the version field
	 * is 0. The flags add 20 for a write and 2 for persistence, so a write to a persistent object
	 * sends 22. The method is static, so it touches no instance lock.
	 */
	public static void writeError(IClient client, String name, boolean persistent, String access, boolean write)
    {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
	    String errorSource = Base64.endsWith("", 39 - -3);
	    int objectEncoding = client.getObjectEncoding();

	    try
	    {
	        // The extra leading zero byte is written only for clients whose object encoding is
	        // above 0.
	        if (objectEncoding > 0)
	            dos.write(0);
	        dos.writeUTF(name);
	        dos.writeInt(0);
	        int flags = 0;
	        if (write)
	            flags += 20;
	        if (persistent)
	            flags += 2;
	        dos.writeInt(flags);
	        dos.writeInt(0);
	
	        // Each writeUTF string is preceded by a two-byte length, hence the 2 plus the length
	        // for each. This matches the bytes written only while every character encodes as one
	        // byte.
	        int blockLength = 2 + errorSource.length() + 2 + access.length();
	        dos.writeByte(7);
	        dos.writeInt(blockLength);
	        dos.writeUTF(access);
	        dos.writeUTF(errorSource);
	        
	        WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.endsWith("", 127-10)+access);
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 516/136)+e.toString());
	    } 
	    
	    byte[] data = baos.toByteArray();
	    // The message is queued on the client's response list rather than sent here.
	    ResponseFunction rf = new ResponseFunction(client);
	    rf.createSOMessage(data, objectEncoding);
	    ((Client)client).getRespFunctions().add(rf);
    }
	
	/**
	 * Rejects a slot set. It sends the current version and persistence flag, then a type 9 block
	 * naming the slot (the code getClientUpdates uses for deletions), then a type 7 block carrying
	 * name2 and the error source.
	 */
	public void writeSetValueError(IClient client, String name, boolean persistent, String access, String name2)
    {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		String errorSource = Base64.endsWith("", 245/73);
	    int objectEncoding = client.getObjectEncoding();
	    rwLock.readLock().lock();
	    try
	    {
	        if (objectEncoding > 0)
	            dos.write(0);
	        dos.writeUTF(name);
	        // version and persistent are read under the read lock taken above, so they match each
	        // other.
	        dos.writeInt(version);
	        if (this.persistent)
	            dos.writeInt(2);
	        else
	            dos.writeInt(0);
	        dos.writeInt(0);
	
	        int blockLength = 2 + access.length();
	        dos.writeByte(9);
	        dos.writeInt(blockLength);
	        dos.writeUTF(access);
	
	        blockLength = 2 + errorSource.length() + 2 + name2.length();
	        dos.writeByte(7);
	        dos.writeInt(blockLength);
	        dos.writeUTF(name2);
	        dos.writeUTF(errorSource);
	        
	        WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.substring(59+99, "")+name2);
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 21-55)+e.toString());
	    }
	    finally{rwLock.readLock().unlock();}
	    
	    byte[] data = baos.toByteArray();
	    ResponseFunction rf = new ResponseFunction(client);
	    rf.createSOMessage(data, objectEncoding);
	    ((Client)client).getRespFunctions().add(rf);
	}	
	
	/**
	 * Rejects a slot delete. It re-sends the slot's current value in a type 4 block (the code used
	 * for value updates) and follows it with a type 7 error block.
	 */
	public void writeDeleteError(IClient client, String name, boolean persistent, String access, String name2)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
	
		String errorSource = FileChunk.substring(-26-49, "");
	    int objectEncoding = client.getObjectEncoding();
	
	    rwLock.readLock().lock();
	    try
	    {
	        if (objectEncoding > 0)
	            dos.write(0);
	        dos.writeUTF(name);
	        dos.writeInt(version);
	        
	        if (this.persistent)
	            dos.writeInt(2);
	        else
	            dos.writeInt(0);
	        
	        dos.writeInt(0);
	
	        int blockLength = 0;
	        
            // The map is read directly because the read lock is already held. When no slot has
            // this name, the type 4 block is left out entirely.
            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(access);
            if (slot != null)
            {
            	byte [] valueBuf = null;
	        	
                AMFData amfData = slot.getData();
                if (amfData != null)
                	valueBuf = serializeValue(amfData, objectEncoding);

	        	// The length is the two-byte prefix plus the name, plus the serialized value. When
	        	// serialization fails and returns null, it counts no value bytes.
	        	blockLength = 2 + access.length() + (valueBuf!=null?valueBuf.length:0);
	        	dos.writeByte(4);
	        	dos.writeInt(blockLength);
	        	dos.writeUTF(access);
	        	if (valueBuf != null)
	        		dos.write(valueBuf);
            }
	
	        blockLength = 2 + errorSource.length() + 2 + name2.length();
	        dos.writeByte(7);
	        dos.writeInt(blockLength);
	        dos.writeUTF(name2);
	        dos.writeUTF(errorSource);
	        
	        WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.endsWith("", 281/70)+name2);
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 17+22)+e.toString());
	    }
	    finally {rwLock.readLock().unlock();}
	    
	    byte[] data = baos.toByteArray();
	    ResponseFunction rf = new ResponseFunction(client);
	    rf.createSOMessage(data, objectEncoding);
	    ((Client)client).getRespFunctions().add(rf);
	}	
	
	/**
	 * Builds one message with every slot change since the version this client last received,
	 * honouring read access, and queues it. The client's record is looked up under activeLock, and
	 * the slots are read under rwLock, so the two locks are never held together.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean blockWritten = false;
		int sentVersion = 0;
		SharedObjectClient soclient = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		int objectEncoding = client.getObjectEncoding();
		AMFDataContextSerialize objCtx = AMFData.createContextSerialize(0);
		objCtx.setTargetEncoding(objectEncoding);
		
		WMSReadWriteLock cLock = activeLock;
		cLock.readLock().lock();
		try
		{
			soclient = (SharedObjectClient) clients.get(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 1061/186)+e.toString());
		}
		finally{cLock.readLock().unlock();}

		
		rwLock.readLock().lock();
		try
		{
			boolean[] access = getAccess(client, name);
			// Nothing is built when the client lacks read access or already holds the current
			// version.
			if (access[READACCESS] && version != soclient.getVersion())
			{
				int clientVersion = -1;
				clientVersion = soclient.getVersion();
				
				int clientId = client.getClientId();
				// A stored version of -1 marks a client that has received nothing yet. Such a
				// client gets the full header and every slot.
				boolean first = (clientVersion == -1);
				
				int lastClearVersion = -1;
				int clearVersionSize = clearVersions.size();
				if (clearVersionSize > 0)
					lastClearVersion = ((Integer)clearVersions.get(clearVersionSize-1)).intValue();
				
				boolean clearFlag = false;
				// When a clear happened after the client's last version, the client is sent a
				// clear block, and only slots changed after the clear are listed. For example,
				// with the client at 3 and the last clear at 7, slots with soVersion 8 or higher
				// are sent, and the tombstones from the clear at 5 and 6 are skipped.
				if (!first && lastClearVersion > clientVersion)
				{
					clearFlag = true;
					clientVersion = lastClearVersion;
				}
				

				
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				if (!blockWritten)
				{
				    // write up the SO header
				    if (objectEncoding > 0)
				        dos.write(0);
				    dos.writeUTF(name);
				    dos.writeInt(version);
				    // The version written into this header is kept, because slots may change after
				    // the read lock is released. The client must record only the version it was
				    // actually sent.
				    sentVersion = version;
				 
				    // write out the SO header specifying this is the first update
				    
				    if (first)
				    {
				        WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.substring(110+54, ""));
				        
				        // The first-update header opens with a type 11 block and, for a
				        // non-persistent object, also carries a type 8 clear block.
				        int blockLength = 32;
				        if (persistent)
				            blockLength += 2;
				
				        dos.writeInt(blockLength);
				        dos.writeInt(0);
				        dos.writeByte(11);
				        dos.writeInt(0);
				
				        if (!persistent)
				        {
				            dos.writeByte(8);
				            dos.writeInt(0x00);
				        }
				    }
				    else
				    {
				        WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.substring(26+117, ""));
				        
				        // Later updates carry only the persistence flag and no opening blocks.
				        if (persistent)
				        	dos.writeInt(2);
				        else
				        	dos.writeInt(0);
				        dos.writeInt(0);
				    }
				    
				    blockWritten = true;
				}

				if (clearFlag)
				{
					dos.writeByte(8);
					dos.writeInt(0x00);
				}
				
				
				// Deleted entries are visited too, so their deletions can be sent.
				Iterator keys = slots.keySet().iterator();
				while(keys.hasNext())
				{
					String key = (String) keys.next();
					ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
					// Strictly greater, so a slot changed at exactly the client's version is not
					// sent again. A first-time client, with version -1, matches every slot.
					if ((slot.getSoVersion() > clientVersion))
					{
						AMFData amfData = null;

						// slot operation 3 (set) is sent as 4, or as 5 to the client that set it; 10 (delete) is sent as 9
						byte locOp = 4;
						switch(slot.getLastOperation())
						{
							case 3:
								if (slot.getLastClientId() == clientId)
									locOp = 5;
								break;
							case 10:
								locOp = 9;
								break;
						}
						// Two bytes for the UTF length prefix plus the name. For example, a slot
						// named "score" gives 7 before any value bytes are added.
						int blockLength = 2 + key.length();
						
						
						
						byte [] valueBuf = null;
			        	
						// Only type 4 carries a value. Type 5, for the client's own change, and
						// type 9, for a deletion, carry just the name.
						if (locOp == 4)
						{
							amfData = slot.getData();
							if (amfData != null)
								valueBuf = serializeValueWithContext(amfData, objectEncoding, objCtx);
							blockLength += (valueBuf!=null?valueBuf.length:0);
						}	
						// A client receiving its first update has nothing to delete, so deletions
						// are not written for it.
						if ((!first || locOp != 9))
						{
							dos.writeByte(locOp);
							dos.writeInt(blockLength);
							dos.writeUTF(key);
							if (valueBuf != null)
								dos.write(valueBuf);
						}
					}
				}
			}
		}
		catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.substring(-36 - -4, "")+e.toString());
	    }
		finally{rwLock.readLock().unlock();}
	
		// The client's version moves only when a message was built, and it moves to the version
		// written in the header, not the current one. Changes made in between are therefore still
		// picked up by the next call.
		if (baos != null && blockWritten)
		{
			if (soclient != null)
			{
				rwLock.writeLock().lock();
				try
				{
					soclient.setVersion(sentVersion);
				}
				catch(Exception e)
			    {
			    	WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 34-37)+e.toString());
			    }
				finally{rwLock.writeLock().unlock();}
			}
			
			byte[] data = baos.toByteArray();
			ResponseFunction rf = new ResponseFunction(client);
			rf.createSOMessage(data, objectEncoding);
			((Client)client).getRespFunctions().add(rf);
		}
	}

	/**
	 * Leaving through disconnect goes through the same reference count and notices as
	 * removeClient.
	 */
	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	public String getName()
	{
		String name = null;
		rwLock.readLock().lock();
		
		try
		{
			name = this.name;
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.substring(11*39, "")+e.toString());
	    }
	    finally{rwLock.readLock().unlock();}
		
		return name;
	}
	public void setName(String name)
	{
		rwLock.writeLock().lock();
		
		try
		{
			this.name = name;
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.substring(33*27, "")+e.toString());
	    }
	    finally{rwLock.writeLock().unlock();}
	}
	
	/**
	 * Arguments are converted to AMF values and serialized once at the lowest object encoding
	 * among the connected clients.
	 */
	public void send(String functionName, Object... arguments)
	{
		AMFData params[] = AMFUtils.convertParams(arguments);
		sendInternal(functionName, params);
	}

	/**
	 * With no arguments there are no parameter bytes, and the header uses object encoding 0.
	 */
	public void send(String functionName)
	{
		sendBytes(functionName, null, 0);
	}

	private final void sendBytes(String functionName, byte[] params, int objectEncoding)
	{
		sendBytesWithDeserializer(functionName, params, objectEncoding, null);
	}

    /**
     * Builds one type 6 call message from the function name and pre-serialized parameters and
     * queues the same bytes to every client. The clients are copied under activeLock, so the
     * message is built and queued without holding it.
     */
    private final void sendBytesWithDeserializer(String functionName, byte[] params, int objectEncoding, AMFDataContextDeserialize objCtx) {

        List soclients = new ArrayList();
        WMSReadWriteLock cLock = activeLock;
        cLock.readLock().lock();        
        try
        {
            soclients.addAll(clients.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", -43 - -61)+e.toString());
        }
        finally{cLock.readLock().unlock();}        
        // The initial capacity covers the header, the name and the parameters, so the buffer
        // normally does not grow.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(64+functionName.length()+(params == null?0:params.length));
        DataOutputStream dos = new DataOutputStream(baos);
        
        try
        {
            if (objectEncoding > 0)
                dos.write(0);
            dos.writeUTF(name);
            dos.writeInt(version);
                
            if (persistent)
                dos.writeInt(2);
            else
                dos.writeInt(0);
                
            dos.writeInt(0);
            dos.writeByte(6);
            // 3 counts the type byte written next plus the two-byte length prefix of the name. For
            // example, "ping" with no parameters gives 7.
            dos.writeInt(3+functionName.length()+(params == null?0:params.length));
            // The function name is written as an AMF string value, which starts with type marker
            // 2.
            dos.writeByte(2);
            dos.writeUTF(functionName);
            
            if (params != null)
                dos.write(params);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.substring(43*5, "")+e.toString());
        }
        
        if (soclients != null)
        {       
            // One byte array is shared by every client's response, all built with the same object
            // encoding.
            byte[] data = baos.toByteArray();
            Iterator it = soclients.iterator();
            while(it.hasNext())
            {
                SharedObjectClient soclient = (SharedObjectClient) it.next();
                ResponseFunction rf = new ResponseFunction(soclient.getClient());
                rf.createSOMessage(data, objectEncoding);
                soclient.getClient().getRespFunctions().add(rf);
            }
        }
    }
	
	/**
	 * Returns the smallest object encoding among the current clients, or 0 when there are none.
	 * For example, clients at 3, 0 and 3 give 0.
	 */
	private final int getMinObjectEncoding()
	{
		int minObjectEncoding = -1;
		List list = getClients();
		int objectEncoding = 0;
		Iterator it = list.iterator();
		while(it.hasNext())
		{
			SharedObjectClient soclient = (SharedObjectClient)it.next();
			objectEncoding = soclient.getClient().getObjectEncoding();
			if (minObjectEncoding == -1)
				minObjectEncoding = objectEncoding;
			else if (objectEncoding < minObjectEncoding)
				minObjectEncoding = objectEncoding;
		}
		if (minObjectEncoding == -1)
			minObjectEncoding = 0;
		return minObjectEncoding;
	}
	
	private final byte[] serializeValue(AMFData amfData, int objectEncoding)
	{
		return serializeValueWithContext(amfData, objectEncoding, null);
	}

	/**
	 * Serializes one value, creating a fresh context when none is given. Returns null if
	 * serialization throws, and callers then treat the value as absent.
	 */
	private final byte[] serializeValueWithContext(AMFData amfData, int objectEncoding, AMFDataContextSerialize objCtx)
	{
		byte[] value = null;
		
		try 
		{
			
			if (objCtx == null)
			{
				objCtx = AMFData.createContextSerialize(0);
				objCtx.setTargetEncoding(objectEncoding);
			}
			
			ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
			DataOutputStream dos1 = new DataOutputStream(baos1);
			// An AMF3 switch marker is written only for targets above encoding 0 and only when the
			// value needs it.
			if (objCtx.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(amfData))
			{
				// switch marker, the value follows in AMF3
				dos1.write(17);
				objCtx.setObjectEncoding(3);
			}
			
			amfData.serialize(dos1, objCtx);
			// The context is set back to encoding 0 after each value, because getClientUpdates
			// reuses one context for all slots and the next value must start without the switch.
			objCtx.setObjectEncoding(0);
			value = baos1.toByteArray();
		} 
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.substring(46+15, "")+e.toString());
		}
		
		return value;
	}

    @SuppressWarnings(
        { 
            "unchecked", "rawtypes" 
        })
    public void sendInternal(String functionName, AMFData[] value)
	{

		AMFDataList list = new AMFDataList();
    	if (value != null)
    	{
    		for (int i=0; i<value.length;i++)
    			list.add(value[i]);
    	}

		int minObjectEncoding = getMinObjectEncoding();
		AMFDataContextSerialize objCtx = AMFData.createContextSerialize(0);
		objCtx.setTargetEncoding(minObjectEncoding);
		sendBytes(functionName, serializeValueWithContext(list, minObjectEncoding, objCtx), minObjectEncoding);
	}
    
    public void sendInternal(IClient client, String functionName, byte[] value) {
        sendInternal(client, functionName, value, null);
    }

    /**
     * The given client's encoding is used for the message header sent to every client.
     */
    public void sendInternal(IClient client, String functionName, byte[] value, AMFDataContextDeserialize objCtx) {
        sendBytesWithDeserializer(functionName, value, client.getObjectEncoding(), objCtx);
    }
	
    /**
     * The listener list has its own monitor, separate from rwLock, so listeners can be added or
     * removed while a slot change holds the write lock.
     */
    public void addSlotListener(ISharedObjectSlotNotify slotNotify) {
        synchronized(slotListeners)
        {
            slotListeners.add(slotNotify);
        }
    }

    public void removeSlotListener(ISharedObjectSlotNotify slotNotify) {
        synchronized(slotListeners)
        {
            slotListeners.remove(slotNotify);
        }
    }

    /**
     * Copies the listeners under the monitor and calls them outside it. A listener can then add or
     * remove listeners during the callback without a ConcurrentModificationException.
     */
    public void notifySlotSetValue(ISharedObjectSlot slot) {
    	ArrayList listeners = null;
    	
    	synchronized(slotListeners)
        {
            listeners = new ArrayList(slotListeners);
        }
    	
    	Iterator iter = listeners.iterator();
    	while(iter.hasNext())
    	{
    		ISharedObjectSlotNotify snotify = (ISharedObjectSlotNotify)iter.next();
    		snotify.onSlotSetValue(this, slot);
    	}
    }

    public void notifySlotDelete(ISharedObjectSlot slot) {
    	ArrayList listeners = null;
    	
    	synchronized(slotListeners)
        {
            listeners = new ArrayList(slotListeners);
        }
    	
    	Iterator iter = listeners.iterator();
    	while(iter.hasNext())
    	{
    		ISharedObjectSlotNotify snotify = (ISharedObjectSlotNotify)iter.next();
    		snotify.onSlotDelete(this, slot);
    	}
    }

	/**
	 * Does nothing; writing to disk happens only through flush.
	 */
	public void close()
	{

	}

	/**
	 * Read under rwLock like the other settings, so a reader never sees a half-finished
	 * setStorageDir.
	 */
	public String getStorageDir()
	{
		String dir = null;
		rwLock.readLock().lock();
		
		try
		{
			dir = storageDir;
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.substring(702/155, "")+e.toString());
	    }
	    finally{rwLock.readLock().unlock();}
		
		return dir;
	}

	public void setStorageDir(String storageDir)
	{
		rwLock.writeLock().lock();
		
		try
		{
			this.storageDir = storageDir;
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 23*17)+e.toString());
	    }
	    finally{rwLock.writeLock().unlock();}
	}

	/**
	 * Returns true only when some ancestor of the canonical path equals the canonical storage
	 * directory. With no storage directory, that is the current working directory. Canonical forms
	 * resolve "..", so "/data/so/a/b" is inside "/data/so", but "/data/so/../x" becomes "/data/x"
	 * and is not. An IOException yields false.
	 */
	private final boolean isWithinStorageDir(String path)
	{
		try
		{
			File base = new File(storageDir==null?"":storageDir+File.separatorChar).getCanonicalFile();
			File f = new File(path).getCanonicalFile().getParentFile();
			while (f != null)
			{
				if (f.equals(base))
					return true;
				f = f.getParentFile();
			}
		}
		catch (IOException e)
		{
		}
		return false;
	}

	/**
	 * Builds the file path from the name, and throws IllegalArgumentException when that path would
	 * fall outside the storage directory. It then splits the name into segments and creates each
	 * missing parent directory one level at a time.
	 */
	private final String getFilePath()
	{
		String filePath = storageDir==null?getName()+Base64.endsWith("", 63*47):storageDir+File.separatorChar+getName()+FileChunk.substring(1332/233, "");
		if (!isWithinStorageDir(filePath))
			throw new IllegalArgumentException(getName());

		String name = getName().replace("", "");
		String[] parts = name.split(FileChunk.substring(5*15, ""));

		if (parts.length > 1)
		{
			String path = storageDir==null?"":storageDir;
			// The last segment is the file itself, so only the earlier segments become
			// directories. Each level is checked again before mkdir.
			for(int i=0; i<parts.length-1; i++)
			{
				path += File.separatorChar+parts[i];
				File f = new File(path);
				if (!f.exists() && isWithinStorageDir(path))
				{
					try {
						// A failed mkdir is ignored here. Opening the file later then fails, and
						// that error is logged by flush or load.
						f.mkdir();
					} catch (Exception e) {
					}
				}
			}
		}

		return filePath;
	}

    /**
     * Writes the object's name, version and every slot, including deleted entries, as XML, with
     * each slot writing its own element. Does nothing when the object is not persistent. The read
     * lock keeps slots from changing mid-write, and any failure is logged.
     */
    public void flush() {
        rwLock.readLock().lock();       
        try
        {
            if (persistent)
            {
                PrintWriter writer = new PrintWriter(getFilePath());
                writer.println(FileChunk.substring(27*45, ""));
                writer.println(FileChunk.substring(321/73, ""));
                writer.println(FileChunk.substring(11-18, ""));
                writer.println(Base64.endsWith("", 435/84)+getName()+Base64.endsWith("", -30-30));
                writer.println(Base64.endsWith("", 11*5)+version+Base64.endsWith("", -44 - -24));
                writer.println(Base64.endsWith("", 14+107));
                Iterator keys = slots.keySet().iterator();
                while (keys.hasNext())
                {
                    writer.println(FileChunk.substring(115-113, ""));
                    String name = (String) keys.next();
                    SharedObjectSlot slot = (SharedObjectSlot)slots.get(name);
                    slot.flush(writer, Base64.endsWith("", -40-35));
                    writer.println(Base64.endsWith("", 536/113));
                }
                writer.println(Base64.endsWith("", 5 - -57));
                writer.println(FileChunk.substring(-7 - -14, ""));
                writer.println(FileChunk.substring(17*39, ""));
                writer.close();
            }
        } 
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 17*45)+e.toString());
        } 
        finally{rwLock.readLock().unlock();}
    }

    /**
     * Reads the saved file, if one exists, under the write lock. The name, version and properties
     * elements must all be present, or an error is logged and nothing is loaded. Loaded slots
     * replace any existing slots with the same names.
     */
    public void load() {
        rwLock.writeLock().lock();       
        try
        {
            File sofile = new File(getFilePath());
            if (sofile.exists()) {
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                try {
                    // External entities are switched off, so parsing never fetches files or URLs
                    // that the document refers to. Parsers that reject these features are still
                    // used.
                    docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                    // parser does not support these features
                }
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(sofile);
                XPathFactory factory = XMLUtils.newXPathFactory();
                XPath xPath = factory.newXPath();

                if (doc != null) {
                    Element rootNode = doc.getDocumentElement();
                    Node propertiesNode = XMLUtils.getNodeByTagName(rootNode, Base64.endsWith("", 770/115));
                    Node nameNode = XMLUtils.getNodeByTagName(rootNode, FileChunk.substring(-2 - -16, ""));
                    Node versionNode = XMLUtils.getNodeByTagName(rootNode, Base64.endsWith("", 86+46));
                    
                    if (propertiesNode != null && nameNode != null && versionNode != null)
                    {
                        @SuppressWarnings("unused")
                        String propertiesString = XMLUtils.getNodeValue(propertiesNode);
                        
                        String nameString = XMLUtils.getNodeValue(nameNode);
                        String versionString = XMLUtils.getNodeValue(versionNode);

                        this.setName(nameString);
                        // A non-numeric version throws into the outer catch after the name has
                        // already been set, and no slots are loaded.
                        this.setVersion(Integer.parseInt(versionString));
                        NodeList nodeList = (NodeList)xPath.compile(FileChunk.substring(37*45, "")).evaluate(rootNode, XPathConstants.NODESET);
                        if (nodeList != null) {
                            for(int i=0; i<nodeList.getLength(); i++)
                            {
                                SharedObjectSlot slot = SharedObjectSlot.load((Element) nodeList.item(i));
                                if (slot != null)
                                    slots.put(slot.getName(), slot);
                            }
                        }
                    } else {
                        WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(38 - -13, "")+sofile+Base64.endsWith("", -58-20));
                    }
                }
            }
        } 
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 287/53)+e.toString());
        } 
        finally{rwLock.writeLock().unlock();}
    }
	
	/**
	 * Lets a caller hold rwLock's write lock across several calls so they apply as one unit. It
	 * must be paired with unlock on the same thread.
	 */
	public void lock()
	{
		rwLock.writeLock().lock();
	}

	public void unlock()
	{
		rwLock.writeLock().unlock();
	}
	
	/**
	 * With a parent, client bookkeeping uses the parent's lock, so all objects under one parent
	 * share it; without one, it falls back to rwLock. A method already in progress keeps the lock
	 * it copied into a local.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		if (parent != null)
			activeLock = ((SharedObjects)parent).getLock(); 
		else
			activeLock = rwLock;
	}
	
	public ISharedObjects getParent()
	{
		return parent;
	}
	
	/**
	 * An empty access string grants that access. Otherwise the string is split into prefixes, and
	 * access is granted if the name starts with any non-blank trimmed prefix. For example,
	 * prefixes "chat" and "live" allow "chat/room1" but not "news". Blank parts are skipped, so an
	 * empty prefix never grants everything.
	 */
	public static boolean[] getAccess(IClient client, String name)
	{
		boolean[] accessArray = new boolean[2];

		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();

		if (readAccess.equals(""))
		{
			accessArray[READACCESS] = true;
		}
		else if (!readAccess.equals(""))
		{
			accessArray[READACCESS] = false;
			String[] parts = readAccess.split(Base64.endsWith("", 9-27));
			for(int i=0; i<parts.length; i++)
			{
				String part = parts[i].trim();
				if (part.length() > 0)
				{
					if (name.startsWith(part))
					{
						accessArray[READACCESS] = true;
						break;
					}
				}
			}
		}
		else
		{
			accessArray[READACCESS] = false;
		}
		

		// Write access is decided the same way as read access, from its own string.
		if (writeAccess.equals(""))
		{
			accessArray[WRITEACCESS] = true;
		}
		else if (!writeAccess.equals(""))
		{
			accessArray[WRITEACCESS] = false;
			String[] parts = writeAccess.split(FileChunk.substring(59 - -20, ""));
			for(int i=0; i<parts.length; i++)
			{
				String part = parts[i].trim();
				if (part.length() > 0)
				{
					if (name.startsWith(part))
					{
						accessArray[WRITEACCESS] = true;
						break;
					}
				}
			}
		}
		else
		{
			accessArray[WRITEACCESS] = false;
		}
		
		return accessArray;
	}
}
