/*
 * Binds UDP addresses by one of two routes: through the shared port-sharing manager, or through a
 * single dedicated transport that is created on first use. The dedicated transport is a multicast
 * transport when the multicast flag is set and a unicast one otherwise. Each bound address is
 * recorded with the route it took, so unbind and unbindAll send it back to the same route. One
 * lock guards the transport and the address map, while the bind and unbind calls themselves run
 * outside it. init must run before bind, because bind consults the manager for every call.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	/**
	 * Created at most once, by getOrCreateTransport, and reused for every address that does not
	 * use port sharing.
	 */
	private IUDPTransport transport = null;
	
	/**
	 * Remembers which route an address was bound through, so that unbinding reaches the component
	 * that holds it.
	 */
	class AddressHolder
	{
		InetSocketAddress address = null;
		boolean usesPortSharing = false;
		
		AddressHolder(InetSocketAddress a, boolean ups)
		{
			address = a;
			usesPortSharing = ups;
		}
	}
	
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
	/**
	 * Guards transport and addressHolders. bind and unbind call getOrCreateTransport while holding
	 * it, which works because Java monitors are reentrant.
	 */
	private Object lock = new Object();
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
    /**
     * The multicast flag is read only when the transport is first created, so calling setMulticast
     * later does not replace an existing transport.
     */
    private final IUDPTransport getOrCreateTransport()
    {
    	IUDPTransport t=null;
    	synchronized (lock)
    	{
			if(transport == null)
			{
				if(multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				transport.copyContext(this);
			}
			t = transport;
    	}
    	return t;
    }
    
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig,IUDPMessageHandler addressHandler,String localAddress,int port,String remoteAddress,int remotePort, int udpTransportType)
	{
		InetSocketAddress address = localAddress == null? new InetSocketAddress(port) : new InetSocketAddress(localAddress, port);
		// Port sharing applies only when udpTransportType is 1 and the manager reports the port as
		// not auto-assigned. Type 1 on a fixed port goes to the manager, and any other type uses
		// the dedicated transport.
		boolean usesPortSharing = (udpTransportType == 1) && (!portSharingManager.isPortAutoAssigned(port));
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(FileChunk.substring(38 + 89, "")+getLoggingContextStr() + FileChunk.substring(39 - -1, "")+port+FileChunk.substring(80 - 56, "")+(udpTransportType == 1)+FileChunk.substring(57 * 33, "")+portSharingManager.isPortAutoAssigned(port)+Base64.endsWith("", 59 * 33)+usesPortSharing);
		IUDPTransport t=null;
		synchronized (lock)
    	{
			if(!usesPortSharing)
				t = getOrCreateTransport();
			// A later bind of the same address replaces the earlier holder in the map.
			addressHolders.put(address, new AddressHolder(address, usesPortSharing));
    	}
		Executor executor = getExecutor();
		// t is null exactly when port sharing was chosen.
		if(t != null)
		{
			// If the dedicated transport returns null, the result becomes null. Otherwise the
			// address built above is returned, not the transport's value.
			if (t.bind(datagramConfig,addressHandler,localAddress,port,remoteAddress,remotePort, udpTransportType) == null)
				address = null;
		}
		else
		{
			address = portSharingManager.bind(this, address, addressHandler, executor ,datagramConfig);
		}
		
		return address;
	}

    /**
     * A null holder does nothing. t is used only for holders that did not use port sharing.
     */
    protected void unbind(AddressHolder holder, IUDPTransport t)
	{
		if(holder != null)
		{
			if(!holder.usesPortSharing)
			{
				t.unbind(holder.address);
			}
			else
			{
				portSharingManager.unbind(this, holder.address);			
			}
		}
	}
	
	public void unbind(InetSocketAddress address)
	{
		AddressHolder holder = null;
		IUDPTransport t=null;
		synchronized(lock)
		{
			// The entry is removed under the lock, so a second unbind of the same address finds
			// nothing and does nothing.
			holder = addressHolders.remove(address);
			if(holder != null)
			{
				if(!holder.usesPortSharing)
				{
					t = getOrCreateTransport();
				}
			}
		}
		unbind(holder,t);
	}

	
	public void unbindAll()
	{
		List<AddressHolder> list = new ArrayList<AddressHolder>();
		IUDPTransport t=null;
		synchronized(lock)
		{
			for(AddressHolder holder:addressHolders.values())
			{
				if(holder != null)
				{
					if(!holder.usesPortSharing)
					{
						t = getOrCreateTransport();
					}
					list.add(holder);
				}
			}
			// The holders are copied and the map is cleared under the lock. The actual unbind
			// calls then run after the lock is released.
			addressHolders.clear();
		}
		for(AddressHolder holder:list)
		{
			unbind(holder,t);
		}
	}
	
	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}


}
