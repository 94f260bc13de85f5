/*
 * Dispatches each complete message of a batch by type: 0x14 and 0x11 as calls, 0x13 and 0x10 as
 * shared object messages, anything else ignored. The vhost function table is built once by
 * reflection and shared by all threads under the class lock. Both calls and shared object events
 * read the client's application instance, so their effect depends on whether the client has
 * connected; a failure in one message is logged and the batch goes on.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Hands the messages a client sent on to their handlers. A call from a client that has no application instance
 * yet goes to the vhost functions of ModuleConnect (its static methods taking the vhost first), by name. Other
 * calls go to the module functions the application instance registered, then to its components and its onCall
 * handlers; a call that none takes is the result of a call the server made. Shared object messages act on the
 * application instance's shared objects.
 */
public class RequestProcessFunctions
{
	/**
	 * Only a static method whose parameter types equal this list exactly is taken, so a method
	 * declaring Client instead of IClient is left out.
	 */
	private static final Class[] VHOSTFUNCTION_PARAMS = {IVHost.class, IClient.class, RequestFunction.class, AMFDataList.class};

	private static Map<String, Method> vhostFunctions = null;

	/**
	 * Built on first use from ModuleConnect's public methods, inherited ones included;
	 * synchronized so concurrent first calls build it once.
	 */
	private static synchronized Map<String, Method> getVHostFunctions()
	{
		if (vhostFunctions == null)
		{
			vhostFunctions = new HashMap<String, Method>();
			Method[] methods = ModuleConnect.class.getMethods();
			for (int i = 0; i < methods.length; i++)
			{
				if (Modifier.isStatic(methods[i].getModifiers()) && Arrays.equals(methods[i].getParameterTypes(), VHOSTFUNCTION_PARAMS))
					vhostFunctions.put(methods[i].getName(), methods[i]);
			}
		}
		return vhostFunctions;
	}

	/**
	 * The name of the call that connects a client: the name of ModuleConnect's vhost function.
	 */
	public static String getConnectFunctionName()
	{
		// Returns the first name the map yields, or null when ModuleConnect has no matching
		// method.
		Iterator<String> names = getVHostFunctions().keySet().iterator();
		return names.hasNext() ? names.next() : null;
	}

	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		Iterator iter = functions.iterator();
		while (iter.hasNext())
		{
			RequestFunction function = (RequestFunction)iter.next();
			if (function.isPartial())
				continue;

			try
			{
				switch (function.getType())
				{
					case 0x14:
					case 0x11:
						processCall(vhost, client, function);
						break;
					case 0x13:
					case 0x10:
						processSharedObject(client, function);
						break;
					default:
						break;
				}
			}
			catch (Exception e)
			{
				// a vhost function's own exception comes wrapped by Method.invoke
				Throwable e2 = e.getCause() != null ? e.getCause() : e;
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.processFunctions[" + client.getClientId() + "]: " + e2.toString());
				e2.printStackTrace();
			}
		}
	}

	private static void processCall(IVHost vhost, Client client, RequestFunction function) throws Exception
	{
		AMFDataList params = function.getMessage();
		// The first value must be of type 2 and is read as the call name; anything else is dropped
		// silently.
		if (params == null || params.size() < 1 || params.getType(0) != 2)
			return;
		String functionName = params.getString(0);

		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
		{
			// Before connecting, only the vhost functions can be called; any other name is logged
			// at debug level and dropped.
			Method method = getVHostFunctions().get(functionName);
			if (method != null)
				method.invoke(null, vhost, client, function, params);
			else
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("RequestProcessFunctions.processCall[" + client.getClientId() + "]: not connected: " + functionName);
			return;
		}

		ModuleFunctions modFunctions = appInstance.getModFunctions();
		// Each stage returns true when it took the call, so the first match wins and later stages
		// never see it.
		if (modFunctions.invoke(functionName, client, function, params))
			return;
		if (modFunctions.invokeComponent(functionName, client, function, params))
			return;
		// An onCall handler takes every call left over, so with one present no result is matched.
		if (modFunctions.isOnCall())
		{
			modFunctions.onCall(functionName, client, function, params);
			return;
		}
		// The second value is the id handleResult matches; a message with only a name is dropped.
		if (params.size() > 1)
			client.getCallResults().handleResult(client, params.getDouble(1), function, params);
	}

	private static String readUTF(ByteBuffer buffer)
	{
		// The length is an unsigned big-endian 16-bit count, so 0x00 0x05 reads five bytes; the
		// mask keeps lengths above 32767 from turning negative. A short buffer throws, which
		// processFunctions logs.
		byte[] bytes = new byte[buffer.getShort() & 0xFFFF];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * A shared object message: the name, version, flags (2: persistent) and then events, each a type, a length
	 * and its data: 1 use, 2 release, 3 set a property, 6 send a message, 10 delete a property.
	 */
	private static void processSharedObject(Client client, RequestFunction function)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		// Without an application instance there is no store to act on, so the message is ignored.
		if (appInstance == null)
			return;

		ByteBuffer buffer = ByteBuffer.wrap(function.getData());
		// A 0x10 message starts with a zero format byte, which is skipped.
		if (function.getType() == 0x10 && buffer.remaining() > 0 && buffer.get(0) == 0)
			buffer.get();
		String name = readUTF(buffer);
		// The version and the last header int are read only to move past them.
		buffer.getInt();
		boolean persistent = (buffer.getInt() & 2) != 0;
		buffer.getInt();

		ISharedObjects sharedObjects = appInstance.getSharedObjects(persistent);
		// Access is looked up once and applies to every event in the message.
		boolean[] access = SharedObject.getAccess(client, name);

		// Five bytes are the smallest event: a type byte and a four-byte length.
		while (buffer.remaining() >= 5)
		{
			int event = buffer.get() & 0xFF;
			int len = buffer.getInt();
			// The end is fixed before the event is read, so positioning to it afterwards skips
			// whatever a case left unread and steps over unknown events; e.g. 03 00 00 00 0A puts
			// the end ten bytes past the length.
			int end = buffer.position() + len;
			// The second argument is true only for a use event the client may read.
			SharedObject so = (SharedObject)sharedObjects.get(name, event == 1 && access[SharedObject.READACCESS]);

			switch (event)
			{
				case 1:
					if (so == null || !access[SharedObject.READACCESS])
						SharedObject.writeError(client, name, persistent, "", false);
					else
						so.addClient(client);
					break;
				case 2:
					if (so != null)
						so.removeClient(client);
					break;
				case 3:
				{
					String slotName = readUTF(buffer);
					byte[] value = new byte[end - buffer.position()];
					buffer.get(value);
					if (so == null)
						break;
					if (access[SharedObject.WRITEACCESS])
						so.setSlotValue(client, slotName, value, AMFData.createContextDeserialize());
					else
						so.writeSetValueError(client, name, persistent, slotName, "");
					break;
				}
				case 6:
				{
					// the handler name (an AMF0 string), then its arguments
					buffer.get();
					String handlerName = readUTF(buffer);
					byte[] value = new byte[end - buffer.position()];
					buffer.get(value);
					if (so != null)
						so.sendInternal(client, handlerName, value, AMFData.createContextDeserialize());
					break;
				}
				case 10:
				{
					String slotName = readUTF(buffer);
					if (so == null)
						break;
					if (access[SharedObject.WRITEACCESS])
						so.deleteSlot(client, slotName);
					else
						so.writeDeleteError(client, name, persistent, slotName, "");
					break;
				}
				default:
					break;
			}
			buffer.position(end);
		}
	}
}
