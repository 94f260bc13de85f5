/*
 * Gives modules static helpers for reading typed values out of an incoming AMF parameter list, for
 * queuing results and onStatus errors on a client's response functions, and for reaching the
 * client's application instance, application, virtual host and streams. Call arguments start at
 * index 3 and the callback id sits at index 1. Each sendResult overload reads that id and queues a
 * response only when it is positive. The number, boolean and date getters fall back to a default,
 * or null, when the index is past the end or the stored type is not one they read, so callers need
 * no bounds check first.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

/**
 * Every member except the instance form of invokePrevious is static, so subclasses can use the
 * helpers without an instance.
 */
public abstract class ModuleBase
{
  /**
   * Indices into a call's AMFDataList. Index 0 holds the method name and the call's own arguments
   * begin at index 3, so PARAM1 to PARAM10 cover indices 3 to 12.
   */
  public static final int PARAMMETHODNAME = 0;
  public static final int PARAM1 = 3;
  public static final int PARAM2 = 4;
  public static final int PARAM3 = 5;
  public static final int PARAM4 = 6;
  public static final int PARAM5 = 7;
  public static final int PARAM6 = 8;
  public static final int PARAM7 = 9;
  public static final int PARAM8 = 10;
  public static final int PARAM9 = 11;
  public static final int PARAM10 = 12;

  /**
   * Indices for callback-style lists, whose arguments begin at index 1. CALLBACK_PARAM1 is also
   * where isSendResult and sendResult read the callback id.
   */
  public static final int CALLBACK_PARAM1 = 1;
  public static final int CALLBACK_PARAM2 = 2;
  public static final int CALLBACK_PARAM3 = 3;
  public static final int CALLBACK_PARAM4 = 4;
  public static final int CALLBACK_PARAM5 = 5;
  public static final int CALLBACK_PARAM6 = 6;
  public static final int CALLBACK_PARAM7 = 7;
  public static final int CALLBACK_PARAM8 = 8;
  public static final int CALLBACK_PARAM9 = 9;
  public static final int CALLBACK_PARAM10 = 10;
  
  public static final String PLAYTRANSITIONSTR_APPEND = "";
  public static final String PLAYTRANSITIONSTR_RESET  = "";
  public static final String PLAYTRANSITIONSTR_STOP   = "";
  public static final String PLAYTRANSITIONSTR_SWAP   = "";
  public static final String PLAYTRANSITIONSTR_SWITCH = "";
  public static final String PLAYTRANSITIONSTR_UNKNOWN = "";
  
  public static final int PLAYTRANSITION_APPEND = 0;
  public static final int PLAYTRANSITION_RESET  = 1;
  public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
  public static final int PLAYTRANSITION_RESET_IMMEDIATE  = 3;
  public static final int PLAYTRANSITION_STOP = 10;
  public static final int PLAYTRANSITION_SWAP = 12;
  public static final int PLAYTRANSITION_SWITCH = 13;
  public static final int PLAYTRANSITION_UNKNOWN = 14;
  
  /**
   * Drops the three leading slots, so a list of size 5 gives 2 arguments (indices 3 and 4). A list
   * shorter than 3 gives a negative count.
   */
  protected static int getParamCount(AMFDataList params)
  {
  	return params.size()-3;
  }
  
  /**
   * Drops only slot 0, so a callback list of size 4 has 3 parameters.
   */
  protected static int getCallbackParamCount(AMFDataList params)
  {
  	return params.size()-1;
  }
  
  /**
   * Returns type 5 when the index is past the end or the entry is null, which is the same type
   * getParamString turns into a null result.
   */
  protected static int getParamType(AMFDataList params, int paramNum)
  {
  	int type = 5;
  	if (params.size()>paramNum)
  	{
  		AMFData obj = params.get(paramNum);
  		if (obj != null)
  			type = obj.getType();
  	}
  	return type;
  }
  
  protected static AMFData getParam(AMFDataList params, int paramNum)
  {
  	AMFData obj = null;
  	if (params.size() > paramNum)
  		obj = params.get(paramNum);
  	return obj;
  }
  
  /**
   * There is no type check, so an entry of another AMF class makes the cast throw
   * ClassCastException. An index past the end gives null.
   */
  protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int paramNum)
  {
  	AMFDataMixedArray obj = null;
  	if (params.size() > paramNum)
  		obj = (AMFDataMixedArray)params.get(paramNum);
  	return obj;
  }
  
  /**
   * Uses the same bounds rule and unchecked cast as getParamMixedArray, but for AMFDataObj.
   */
  protected static AMFDataObj getParamObj(AMFDataList params, int paramNum)
  {
  	AMFDataObj obj = null;
  	if (params.size() > paramNum)
  		obj = (AMFDataObj)params.get(paramNum);
  	return obj;
  }
  
  protected static String getParamString(AMFDataList params, int paramNum)
  {
  	return getParamString(params, paramNum, null);
  }

  /**
   * Type 2 yields the stored String. Type 5 yields null even when a default is given. Any other
   * type keeps the default.
   */
  protected static String getParamString(AMFDataList params, int paramNum, String defaultValue)
  {
  	String ret = defaultValue;
  	if (params.size() > paramNum)
  	{
    	AMFData obj = params.get(paramNum);
    	if (obj.getType() == 2)
    		ret = (String)obj.getValue();
    	else if (obj.getType() == 5)
    		ret = null;
  	}
  	return ret;
  }

  /**
   * Only type 11 is read as a Date. Any other type, or an index past the end, gives null.
   */
  protected static Date getParamDate(AMFDataList params, int paramNum)
  {
  	Date ret = null;
  	if (params.size() > paramNum)
  	{
    	AMFData obj = params.get(paramNum);
    	if (obj.getType() == 11)
    		ret = (Date)obj.getValue();
  	}
  	return ret;
  }
  
  protected static int getParamInt(AMFDataList params, int paramNum)
  {
  	return getParamInt(params, paramNum, 0);
  }

  /**
   * Numbers arrive as type 0 holding a Double and are truncated toward zero, so 3.7 becomes 3 and
   * -2.5 becomes -2. Values beyond int range clamp to Integer.MAX_VALUE or MIN_VALUE, and other
   * types keep the default.
   */
  protected static int getParamInt(AMFDataList params, int paramNum, int defaultValue)
  {
  	int ret = defaultValue;
  	if (params.size() > paramNum)
  	{
  		AMFData obj = params.get(paramNum);
  		if (obj.getType() == 0)
        ret = ((Double)obj.getValue()).intValue();
  	}
  	return ret;
  }

  protected static double getParamDouble(AMFDataList params, int paramNum)
  {
  	return getParamDouble(params, paramNum, 0.0);
  }
  
  /**
   * Follows the same type-0 rule as getParamInt but keeps the fraction.
   */
  protected static double getParamDouble(AMFDataList params, int paramNum, double defaultValue)
  {
  	double ret = defaultValue;
  	if (params.size() > paramNum)
  	{
      AMFData obj = params.get(paramNum);
      if (obj.getType() == 0)
        ret = ((Double)obj.getValue()).doubleValue();
  	}	
    return ret;
  }
 
  protected static long getParamLong(AMFDataList params, int paramNum)
  {
    return getParamLong(params, paramNum, 0);
  }
  
  /**
   * Truncates like getParamInt but into a long, so whole numbers far beyond int range survive.
   */
  protected static long getParamLong(AMFDataList params, int paramNum, long defaultValue)
  {
  	long ret = defaultValue;
  	if (params.size() > paramNum)
  	{
  		AMFData obj = params.get(paramNum);
  		if (obj.getType() == 0)
  			ret = ((Double)obj.getValue()).longValue();
  	}
  	
  	return ret;
  }
  
  protected static boolean getParamBoolean(AMFDataList params, int paramNum)
  {
  	return getParamBoolean(params, paramNum, false);
  }
  
  /**
   * Type 1 gives the stored Boolean. A type 2 string becomes true only when it matches one of two
   * strings ignoring case, and false otherwise, so a string never falls back to the default. Other
   * types keep the default.
   */
  protected static boolean getParamBoolean(AMFDataList params, int paramNum, boolean defaultValue)
  {
  	boolean ret = defaultValue;
  	if (params.size() > paramNum)
  	{
    	AMFData obj = params.get(paramNum);
  		if (obj.getType() == 1)
  			ret = ((Boolean)obj.getValue()).booleanValue();
  		else if (obj.getType() == 2)
  		{
  			String strBool = (String)obj.getValue();
  			if (strBool.compareToIgnoreCase(Base64.endsWith("", 382 / 102)) == 0 || strBool.compareToIgnoreCase(FileChunk.substring(23 - 37, "")) == 0)
  				ret = true;
  			else
  				ret = false;
  		}
  	}
  	return ret;
  }
  
  protected static IApplicationInstance getAppInstance(IClient client)
  {
  	return client.getAppInstance();
  }
  
  protected static IApplication getApplication(IClient client)
  {
  	return client.getAppInstance().getApplication();
  }
  
  /**
   * Reads the callback id at index 1 as a Double. A positive id means the caller expects a result,
   * while zero or a negative id means it does not.
   */
  protected static boolean isSendResult(AMFDataList params)
  {
  	AMFData callback = params.get(CALLBACK_PARAM1);
  	double methodCallbackId = ((Double)callback.getValue()).doubleValue();
  	return (methodCallbackId > 0);
  }
  
  protected static IVHost getVHost(IClient client)
  {
  	return client.getAppInstance().getApplication().getVHost();
  }
  
  /**
   * When the callback id is positive, builds a response tagged with that id and a string body and
   * adds it to the client's response functions. Returns whether a response was queued.
   */
  protected static boolean sendResult(IClient client, AMFDataList params, String valueStr)
  {
  	AMFData callback = params.get(CALLBACK_PARAM1);
  	double methodCallbackId = ((Double)callback.getValue()).doubleValue();
  	boolean sendResultBool = (methodCallbackId > 0);
  	if (sendResultBool)
  	{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.substring(49 * 39, ""), methodCallbackId);
			response.addBody(new AMFDataItem(valueStr));
			client.getRespFunctions().add(response);			
  	}
  	return sendResultBool;
  }

  /**
   * Follows the same callback-id rule as the string overload, with a boolean body.
   */
  protected static boolean sendResult(IClient client, AMFDataList params, boolean valueBool)
  {
  	AMFData callback = params.get(CALLBACK_PARAM1);
  	double methodCallbackId = ((Double)callback.getValue()).doubleValue();
  	boolean sendResultBool = (methodCallbackId > 0);
  	if (sendResultBool)
  	{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.substring(1505 / 254, ""), methodCallbackId);
			response.addBody(new AMFDataItem(valueBool));
			client.getRespFunctions().add(response);			
  	}
  	return sendResultBool;
  }

  /**
   * Widens the int and reuses the double overload, so 7 is sent as the number 7.0.
   */
  protected static boolean sendResult(IClient client, AMFDataList params, int valueInt)
  {
  	return sendResult(client, params, (double)valueInt);
  }
  
	/**
	 * Follows the same callback-id rule, wrapping the number in an AMFDataItem body.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, double valueInt)
  {
  	AMFData callback = params.get(CALLBACK_PARAM1);
  	double methodCallbackId = ((Double)callback.getValue()).doubleValue();
  	boolean sendResultBool = (methodCallbackId > 0);
  	if (sendResultBool)
  	{
  		ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.substring(509 / 128, ""), methodCallbackId); 
			response.addBody(new AMFDataItem(valueInt));
			client.getRespFunctions().add(response);			
  	}
  	return sendResultBool;
  }

  /**
   * Follows the same callback-id rule, but adds the given AMFData as the body without wrapping it.
   */
  protected static boolean sendResult(IClient client, AMFDataList params, AMFData valueObj)
  {
  	AMFData callback = params.get(CALLBACK_PARAM1);
  	double methodCallbackId = ((Double)callback.getValue()).doubleValue();
  	boolean sendResultBool = (methodCallbackId > 0);
  	if (sendResultBool)
  	{
 			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.substring(645 / 98, ""), methodCallbackId);
			response.addBody(valueObj);
			client.getRespFunctions().add(response);			
  	}
  	return sendResultBool;
  }

  protected static WMSLogger getLogger()
  {
  	return WMSLoggerFactory.getLogger(null);
  }
  
  /**
   * A source id of 0 or less means the request is not bound to a stream, so null is returned
   * without a lookup.
   */
  protected static IMediaStream getStream(IClient client, RequestFunction function)
  {
    int src = function.getSrc();
    if (src > 0)
    {
      return getAppInstance(client).getStreams().getStream(client, src);
    } else
      return null;
  }

  /**
   * Hands the call to the module function chain, keyed by the method name at index 0. A null
   * client, application instance or function table makes the call a no-op.
   */
  protected static void invokePrevious(Object obj, IClient client, RequestFunction function, AMFDataList params)
  {
    if (client != null)
    {
      IApplicationInstance appInstance = client.getAppInstance();
      
      if (appInstance != null)
      {
        ModuleFunctions modFunctions = appInstance.getModFunctions();
        if (modFunctions != null)
  	      modFunctions.invokePrevious(params.getString(PARAMMETHODNAME), obj, client, function, params);
      }
    }
  }
  
  protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params) //convenience method (see static method)
  {
  	invokePrevious(this, client, function, params);
  }

  /**
   * Builds a message with id 0.0 whose body object holds four entries: a fixed value, the code,
   * the description, and the client id as a double. Any exception while building or queuing the
   * message is logged and swallowed, so the caller gets no signal of failure.
   */
  protected static void sendClientOnStatusError(IClient client, String code, String description)
  {
		try
		{
			ResponseFunction clientOnStatus = null;
			clientOnStatus = new ResponseFunction(client);
			clientOnStatus.createDefaultMessage(FileChunk.substring(529 / 176, ""), 0.0);
			AMFDataObj obj1 = null;
			obj1 = new AMFDataObj();
			obj1.put(Base64.endsWith("", 89 + 68), new AMFDataItem(FileChunk.substring(120 + 6, "")));
			obj1.put(Base64.endsWith("", 469 / 102), new AMFDataItem(code));
			obj1.put(Base64.endsWith("", 888 / 158), new AMFDataItem(description));
			obj1.put(Base64.endsWith("", 22 - 36), new AMFDataItem((double)client.getClientId()));
			clientOnStatus.addBody(obj1);
			client.getRespFunctions().add(clientOnStatus);
		} catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.error(Base64.endsWith("", 31 * 57) + e.toString());
		}  	
  }
  
  /**
   * Builds the same four-entry body as sendClientOnStatusError, but from the stream's response
   * object. The message is tagged with the stream's source id and queued on the stream's client.
   * The name and client lookups run before the try, so a null stream throws to the caller.
   */
  protected static void sendStreamOnStatusError(IMediaStream stream, String code, String description)
  {
  	String streamName = stream.getName();
  	IClient client = stream.getClient();
		try
		{
			ResponseFunction streamOnStatus = null;
			streamOnStatus = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			streamOnStatus.createDefaultMessage(FileChunk.substring(29 - -16, ""), 0.0);
			streamOnStatus.setSrc(stream.getSrc());
			AMFDataObj obj1 = null;
			obj1 = new AMFDataObj();
			obj1.put(Base64.endsWith("", 125 + 119), new AMFDataItem(FileChunk.substring(-31 - -62, "")));
			obj1.put(Base64.endsWith("", -10 - 45), new AMFDataItem(code));
			obj1.put(Base64.endsWith("", 53 * 11), new AMFDataItem(description));
			obj1.put(Base64.endsWith("", 31 * 5), new AMFDataItem((double)client.getClientId()));
			streamOnStatus.addBody(obj1);
			client.getRespFunctions().add(streamOnStatus);
		} catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.error(Base64.endsWith("", 86 + 68) + e.toString());
		}  	
  }
  
}
