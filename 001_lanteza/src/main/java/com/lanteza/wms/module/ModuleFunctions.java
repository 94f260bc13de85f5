/*
 * Keeps a registry of module callbacks and routes server events and client calls to them. Ordinary
 * functions are stored per name in the order they were added; get returns the newest, and
 * invokePrevious calls the entry added just before a given target's entry. A fixed set of special
 * event names, set up in the constructor, each holds a list of handlers. The on... methods fan out
 * to that list through the private dispatch helpers, calling the handlers in order. Components are
 * registered with a class name and a function table, and invokeComponent creates one object per
 * instance name by reflection on first use.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Event keys for specialFunctions. The constructor turns each entry into a key, and addSpecial
	 * drops handlers for any name not produced here. If two entries yield the same string they
	 * share one key; the constructor runs before any handler is added, so nothing is lost.
	 */
	public static final String SPECIALFUNCTIONS[] = {
        FileChunk.substring(49, ""),
        FileChunk.substring(6, ""),
        Base64.endsWith("", 1357),
        FileChunk.substring(4, ""),
        FileChunk.substring(92, ""),
        FileChunk.substring(139, ""),
        Base64.endsWith("", 145),
        FileChunk.substring(517, ""),
        FileChunk.substring(2499, ""),
        FileChunk.substring(25, ""),
        Base64.endsWith("", 3),
        Base64.endsWith("", -32),
        FileChunk.substring(731, ""),
        Base64.endsWith("", 3),
        FileChunk.substring(403, ""),
        FileChunk.substring(84, ""),
        FileChunk.substring(-58, ""),
        FileChunk.substring(135, ""),
        Base64.endsWith("", -11),
        FileChunk.substring(132, ""),
        Base64.endsWith("", 65),
        Base64.endsWith("", 205),
        Base64.endsWith("", 3),
        Base64.endsWith("", 61),
        FileChunk.substring(22, ""),
        FileChunk.substring(48, ""),
        FileChunk.substring(551, ""),
        Base64.endsWith("", 34),
        FileChunk.substring(2135, ""),
        Base64.endsWith("", -38)};
	
	/**
	 * Each name maps to its handlers in add order. The last element is the one that get and invoke
	 * use.
	 */
	private Map<String,List<ModuleFunction>> functionsByName = new HashMap<String,List<ModuleFunction>>();
	/**
	 * Keys are fixed at construction and their lists are never removed. Every dispatch helper
	 * calls iterator() on the looked-up list directly, so its name argument must be one of these
	 * keys.
	 */
	private Map<String,List<ModuleFunction>> specialFunctions = new HashMap<String,List<ModuleFunction>>();
	/**
	 * Raw map from component name to ComponentItem, filled only by addComponentClass.
	 */
	private Map components = new HashMap();

	/**
	 * Pre-creating an empty list per key lets isOnCall and the dispatchers read the lists without
	 * checking for absent keys.
	 */
	public ModuleFunctions()
	{
		for(int i=0; i < SPECIALFUNCTIONS.length; i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}
	
	/**
	 * The list is created lazily and the item is appended even if it is already present. Example:
	 * add("x",A) then add("x",B) gives the list [A,B], and get("x") returns B.
	 */
	public void add(String functionName,ModuleFunction functionItem)
	{
		List<ModuleFunction> list = functionsByName.get(functionName);
		if (list == null)
		{
			list = new ArrayList<ModuleFunction>();
			functionsByName.put(functionName, list);
		}
		list.add(functionItem);
	}

	/**
	 * Names outside SPECIALFUNCTIONS have no list, so their handlers are ignored without an error.
	 */
	public void addSpecial(String functionName,ModuleFunction functionItem)
	{
		List<ModuleFunction> list = specialFunctions.get(functionName);
		if (list != null)
			list.add(functionItem);
	}
	
	/**
	 * Counts distinct names, not handlers: two adds under one name still give 1.
	 */
	public int size()
	{
		return functionsByName.size();
	}

	/**
	 * A list only exists once add has appended to it, so size()-1 is at least 0 here. The result
	 * is null only for an unknown name.
	 */
	public ModuleFunction get(String functionName)
	{
		ModuleFunction functionItem = null;
		List<ModuleFunction> list = functionsByName.get(functionName);
		if(list != null)
			functionItem = list.get(list.size()-1);
		
		return functionItem;
	}

	/**
	 * Returns null for an unknown name, but an index outside the list makes list.get throw
	 * IndexOutOfBoundsException rather than return null.
	 */
	public ModuleFunction get(String functionName,int index)
	{
		ModuleFunction functionItem = null;
		List<ModuleFunction> list = functionsByName.get(functionName);
		if(list != null)
			functionItem = list.get(index);
		
		return functionItem;
	}

	/**
	 * Matches by reference identity (==), not equals, and returns the first position whose target
	 * is that object. Returns -1 when the name is unknown or no entry matches.
	 */
	public int getIndex(String functionName,Object target)
	{
		int i=0;
		List<ModuleFunction> list = functionsByName.get(functionName);
		if(list != null)
		{
			for(ModuleFunction m :list)
			{
				if (m.target == target)
					return i;
				i++;
			}
		}
		return -1;
	}
	
	public boolean exists(String functionName)
	{
		return functionsByName.containsKey(functionName);
	}

	/**
	 * Requires index > 0, so a target in the first position, or one not found, returns false.
	 * Example: list [A,B,C] with C's target gives index 2, so B is invoked.
	 */
	public boolean invokePrevious(String functionName,Object target,IClient client,RequestFunction function,AMFDataList params)
	{
		boolean isInvoked = false;
		int index = getIndex(functionName,target);
		if (index > 0)
		{
			ModuleFunction functionItem = get(functionName,index-1);
			if (functionItem != null)
			{
				functionItem.invoke(client, function, params);
				isInvoked = true;
			}
		}
		return isInvoked;
	}

	/**
	 * Only the newest handler for the name runs; earlier ones are reached only through
	 * invokePrevious.
	 */
	public boolean invoke(String functionName,IClient client,RequestFunction function,AMFDataList params)
	{
		ModuleFunction functionItem = get(functionName);
		if (functionItem != null)
		{
			functionItem.invoke(client, function, params);
			return true;
		}
		return false;
	}

	/**
	 * The name is split with String.split, so the separator is read as a regular expression.
	 * Exactly three parts are required: component, instance and function. Any other count returns
	 * false without a lookup.
	 */
	public boolean invokeComponent(String functionName,IClient client,RequestFunction function,AMFDataList params)
	{
		// Split into component name, instance name and function name
		String[] parts = functionName.split(Base64.endsWith("", 116));
		if (parts.length == 3)
		{
			String compName = parts[0];
			String compInst = parts[1];
			String func = parts[2];
			
			// An unregistered component name falls through and returns false.
			ComponentItem item = (ComponentItem)components.get(compName);
			
			if (item != null)
			{
				ComponentInstance inst = (ComponentInstance)item.instances.get(compInst);
				
				// The first call for an instance name creates the object through its no-argument
				// constructor and stores it. Later calls reuse that object.
				if (inst == null)
				{
					try
					{
						Class clazz = Class.forName(item.classStr);
						if (clazz != null)
						{
							Object obj = clazz.newInstance();
							inst = new ComponentInstance(compInst,obj);
							item.instances.put(compInst, inst);
						}
					}
					catch(Exception e)
					{
						// Reflection failures are only logged, with the class name and the
						// exception. No instance is stored, so the next call tries to create it
						// again.
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.substring(165, "") + item.classStr + Base64.endsWith("", -32) + e.toString());
					}
				}
				
				// The function table is keyed by the third part of the name. An unknown function
				// returns false even if an instance was just created.
				ModuleFunction componentFunction = (ModuleFunction)item.functions.get(func);
				if (componentFunction != null)
				{
					componentFunction.invoke(client, function, params, inst.instance);
					// After a call to one particular function name, the stored instance is
					// dropped, so the next call with the same instance name builds a fresh object.
					if (func.equals(FileChunk.substring(98, "")))
						item.instances.remove(compInst);
						
					return true;
				}
			}
		}
		
		return false;
	}
		
	/**
	 * Calls every non-null handler under the key in registration order. It returns true if at
	 * least one ran and false for an empty list. The caller's function name is passed as the
	 * handler's first argument.
	 */
	private final boolean dispatchCall(String functionName,String functionInstanceName,IClient client,RequestFunction function,AMFDataList params)
	{
		boolean isCallProcessed = false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		Iterator<ModuleFunction> iterator = functionList.iterator();
		ModuleFunction moduleFunction;
		while(iterator.hasNext())
		{
			moduleFunction = iterator.next();
			// Null entries are skipped; addSpecial does not reject null, so they can be present.
			if (moduleFunction != null)
			{
				moduleFunction.invoke(functionInstanceName, client, function, params);
				isCallProcessed = true;				
			}
		}
		return isCallProcessed;
	}
	
	/**
	 * Same fan-out as dispatchCall, but each handler gets only the client, the request function
	 * and the parameters.
	 */
	private final boolean dispatchClient(String functionName,IClient client,RequestFunction function,AMFDataList params)
	{
		boolean isCallProcessed = false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		Iterator<ModuleFunction> iterator = functionList.iterator();
		ModuleFunction moduleFunction;
		while(iterator.hasNext())
		{
			moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				isCallProcessed = true;				
			}
		}
		return isCallProcessed;
	}

	/**
	 * Fans out an HLS-style session with its HTTP request and response, passing both on unchanged
	 * to each handler.
	 */
	private final boolean dispatchCupertinoRequest(String functionName,HTTPStreamerSessionCupertino sessionIn,IHTTPRequest req,IHTTPResponse resp)
	{
		boolean isCallProcessed = false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		Iterator<ModuleFunction> iterator = functionList.iterator();
		ModuleFunction moduleFunction;
		while(iterator.hasNext())
		{
			moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(sessionIn,req,resp);
				isCallProcessed = true;				
			}
		}
		return isCallProcessed;
	}

	/**
	 * Like dispatchCupertinoRequest, with a key byte array passed as a fourth argument.
	 */
	private final boolean dispatchCupertinoRequestData(String functionName,HTTPStreamerSessionCupertino sessionIn,IHTTPRequest req,IHTTPResponse resp,byte[] data)
	{
		boolean isCallProcessed = false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		Iterator<ModuleFunction> iterator = functionList.iterator();
		ModuleFunction moduleFunction;
		while(iterator.hasNext())
		{
			moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(sessionIn,req,resp,data);
				isCallProcessed = true;				
			}
		}
		return isCallProcessed;
	}

	private final boolean dispatchSanJoseRequest(String functionName,HTTPStreamerSessionSanJose sessionIn,IHTTPRequest req,IHTTPResponse resp)
	{
		boolean isCallProcessed = false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		Iterator<ModuleFunction> iterator = functionList.iterator();
		ModuleFunction moduleFunction;
		while(iterator.hasNext())
		{
			moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(sessionIn,req,resp);
				isCallProcessed = true;				
			}
		}
		return isCallProcessed;
	}


	/**
	 * Passes each handler the session and the raw byte array, with no copy made here.
	 */
	private final boolean dispatchCupertinoData(String functionName,HTTPStreamerSessionCupertino session,byte[] data)
	{
		boolean isCallProcessed = false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		Iterator<ModuleFunction> iterator = functionList.iterator();
		ModuleFunction moduleFunction;
		while(iterator.hasNext())
		{
			moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(session,data);
				isCallProcessed = true;				
			}
		}
		return isCallProcessed;
	}

	/**
	 * Forwards the chunk id and mode values as received, together with the index and encryption
	 * info.
	 */
	private final boolean dispatchCupertinoChunk(String functionName,HTTPStreamerSessionCupertino session,IHTTPStreamerCupertinoIndex index,CupertinoEncInfo encInfo,long chunkId,int mode)
	{
		boolean isCallProcessed = false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		Iterator<ModuleFunction> iterator = functionList.iterator();
		ModuleFunction moduleFunction;
		while(iterator.hasNext())
		{
			moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(session,index,encInfo,chunkId,mode);
				isCallProcessed = true;				
			}
		}
		return isCallProcessed;
	}

	
	/**
	 * Same shape as dispatchCupertinoData, but for a San Jose session.
	 */
	private final boolean dispatchSanJoseData(String functionName,HTTPStreamerSessionSanJose session,byte[] data)
	{
		boolean isCallProcessed = false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		Iterator<ModuleFunction> iterator = functionList.iterator();
		ModuleFunction moduleFunction;
		while(iterator.hasNext())
		{
			moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(session,data);
				isCallProcessed = true;				
			}
		}
		return isCallProcessed;
	}

	/**
	 * Used for two live-key events; the key argument decides which handler list runs.
	 */
	private final boolean dispatchInstanceData(String functionName,IApplicationInstance appInstance,String filePath,byte[] data)
	{
		boolean isCallProcessed = false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		Iterator<ModuleFunction> iterator = functionList.iterator();
		ModuleFunction moduleFunction;
		while(iterator.hasNext())
		{
			moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance,filePath,data);
				isCallProcessed = true;				
			}
		}
		return isCallProcessed;
	}

	/**
	 * Packetizer counterpart of dispatchCupertinoChunk, using the stream name instead of a session
	 * and index.
	 */
	private final boolean dispatchPacketizerChunk(String functionName,ILiveStreamPacketizer pktz,String streamName,CupertinoEncInfo encInfo,long chunkId,int mode)
	{
		boolean isCallProcessed = false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		Iterator<ModuleFunction> iterator = functionList.iterator();
		ModuleFunction moduleFunction;
		while(iterator.hasNext())
		{
			moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(pktz,streamName,encInfo,chunkId,mode);
				isCallProcessed = true;				
			}
		}
		return isCallProcessed;
	}

	private final boolean dispatchSmoothPlayReady(String functionName,HTTPStreamerSessionSmoothStreamer session,PlayReadyKeyInfo keyInfo)
	{
		boolean isCallProcessed = false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		Iterator<ModuleFunction> iterator = functionList.iterator();
		ModuleFunction moduleFunction;
		while(iterator.hasNext())
		{
			moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(session,keyInfo);
				isCallProcessed = true;				
			}
		}
		return isCallProcessed;
	}

	private final boolean dispatchInstancePlayReady(String functionName,IApplicationInstance appInstance,String filePath,PlayReadyKeyInfo keyInfo)
	{
		boolean isCallProcessed = false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		Iterator<ModuleFunction> iterator = functionList.iterator();
		ModuleFunction moduleFunction;
		while(iterator.hasNext())
		{
			moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance,filePath,keyInfo);
				isCallProcessed = true;				
			}
		}
		return isCallProcessed;
	}

	
	/**
	 * Single-argument fan-out used by every lifecycle event below, so each handler receives the
	 * object as a plain Object.
	 */
	private final boolean dispatchObject(String functionName,Object obj)
	{
		boolean isCallProcessed = false;
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		Iterator<ModuleFunction> iterator = functionList.iterator();
		ModuleFunction moduleFunction;
		while(iterator.hasNext())
		{
			moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(obj);
				isCallProcessed = true;				
			}
		}

		return isCallProcessed;
	}

	
	/**
	 * Each on... method maps one server event to one fixed key and ignores whether any handler
	 * ran.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		dispatchObject(FileChunk.substring(-67, ""),appInstance);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		dispatchObject(Base64.endsWith("", 6),appInstance);
	}
	
	/**
	 * Unlike the other connection events, this one carries the request function and parameters, so
	 * it uses dispatchClient rather than dispatchObject.
	 */
	public void onConnect(IClient client,RequestFunction function,AMFDataList params)
	{
		dispatchClient(FileChunk.substring(3087, ""),client, function, params);
	}

	public void onDisconnect(IClient client)
	{
		dispatchObject(FileChunk.substring(84, ""),client);
	}

	public void onConnectAccept(IClient client)
	{
		dispatchObject(FileChunk.substring(46, ""),client);
	}

	public void onConnectReject(IClient client)
	{
		dispatchObject(FileChunk.substring(-44, ""),client);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		dispatchObject(Base64.endsWith("", 4),stream);
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		dispatchObject(FileChunk.substring(3, ""),stream);
	}
	
	public void onHTTPSessionCreate(IHTTPStreamerSession sessionIn)
	{
		dispatchObject(Base64.endsWith("", 146),sessionIn);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession sessionIn)
	{
		dispatchObject(Base64.endsWith("", 493),sessionIn);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino sessionIn)
	{
		dispatchObject(Base64.endsWith("", 3),sessionIn);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose sessionIn)
	{
		dispatchObject(FileChunk.substring(2695, ""),sessionIn);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino sessionIn)
	{
		dispatchObject(FileChunk.substring(4, ""),sessionIn);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose sessionIn)
	{
		dispatchObject(Base64.endsWith("", 113),sessionIn);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer sessionIn)
	{
		dispatchObject(FileChunk.substring(6, ""),sessionIn);
	}
	
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer sessionIn)
	{
		dispatchObject(Base64.endsWith("", 185),sessionIn);
	}
	
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		dispatchObject(Base64.endsWith("", -59),rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		dispatchObject(FileChunk.substring(6, ""),rtpSession);
	}
	
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino sessionIn,IHTTPRequest req,IHTTPResponse resp)
	{
		dispatchCupertinoRequest(FileChunk.substring(423, ""),sessionIn,req,resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino sessionIn,IHTTPRequest req,IHTTPResponse resp,byte[] data)
	{
		dispatchCupertinoRequestData(FileChunk.substring(19, ""),sessionIn,req,resp,data);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose sessionIn,IHTTPRequest req,IHTTPResponse resp)
	{
		dispatchSanJoseRequest(Base64.endsWith("", 767),sessionIn,req,resp);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino sessionIn,byte[] data)
	{
		dispatchCupertinoData(Base64.endsWith("", 82),sessionIn,data);
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino session,IHTTPStreamerCupertinoIndex index,CupertinoEncInfo encInfo,long chunkId,int mode)
	{
		dispatchCupertinoChunk(Base64.endsWith("", 1113),session,index,encInfo,chunkId,mode);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose sessionIn,byte[] data)
	{
		dispatchSanJoseData(Base64.endsWith("", -25),sessionIn,data);
	}
	
	/**
	 * Shares dispatchInstanceData with onHTTPSanJoseEncryptionKeyCreateLive and differs only in
	 * the key.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance,String filePath,byte[] data)
	{
		dispatchInstanceData(FileChunk.substring(6, ""),appInstance,filePath,data);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer pktz,String streamName,CupertinoEncInfo encInfo,long chunkId,int mode)
	{
		dispatchPacketizerChunk(FileChunk.substring(112, ""),pktz,streamName,encInfo,chunkId,mode);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance,String filePath,byte[] data)
	{
		dispatchInstanceData(FileChunk.substring(35, ""),appInstance,filePath,data);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer sessionIn,PlayReadyKeyInfo keyInfo)
	{
		dispatchSmoothPlayReady(Base64.endsWith("", 3465),sessionIn,keyInfo);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance,String filePath,PlayReadyKeyInfo keyInfo)
	{
		dispatchInstancePlayReady(FileChunk.substring(4, ""),appInstance,filePath,keyInfo);
	}

	/**
	 * The key is fixed, and the called method's name travels as the instance-name argument to
	 * every registered handler.
	 */
	public void onCall(String functionName,IClient client,RequestFunction function,AMFDataList params)
	{
		dispatchCall(Base64.endsWith("", 25),functionName,client, function, params);
	}
	
	/**
	 * Returns true once at least one handler sits under this key, whether or not it is null.
	 */
	public boolean isOnCall()
	{
		List<ModuleFunction> functionList = specialFunctions.get(FileChunk.substring(507, ""));
		return functionList.size() > 0;
	}

	/**
	 * True for every SPECIALFUNCTIONS name, even one with no handlers.
	 */
	public boolean isSpecial(String functionName)
	{
		return specialFunctions.containsKey(functionName);
	}
	
	/**
	 * addComponentClass must run first; otherwise the function is dropped without notice. A
	 * repeated funcName replaces the earlier function.
	 */
	public void addComponentFunction(String componentName,String funcName,ModuleFunction functionItem)
	{
		ComponentItem componentItem = (ComponentItem)components.get(componentName);
		if (componentItem != null)
			componentItem.functions.put(funcName, functionItem);		
	}
	
	/**
	 * The first registration wins; later calls with another class name for the same component are
	 * ignored.
	 */
	public void addComponentClass(String componentName,String className)
	{
		ComponentItem componentItem = (ComponentItem)components.get(componentName);
		if (componentItem == null)
		{
			componentItem = new ComponentItem(componentName,className);
			components.put(componentName, componentItem);
		}		
	}
	
	/**
	 * Pairs an instance name with the object created by reflection in invokeComponent.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String name,Object obj)
		{
			this.name = name;
			this.instance = obj;
		}
	};
	
	/**
	 * One registered component: the class used for instantiation, its functions by name and its
	 * live instances by instance name.
	 */
	class ComponentItem
	{
		public String 	name = null;
		public String 	classStr = null;
		public Map 	functions = new HashMap();
		public Map 	instances = new HashMap();
		
		ComponentItem(String name,String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	};	
}
