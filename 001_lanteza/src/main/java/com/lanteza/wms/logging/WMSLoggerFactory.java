/*
 * Hands out log4j loggers as WMSLogger objects cached by a context name and sets up log4j from
 * properties. initializeLogging loads a properties file from a URL, moves keys that match any of
 * three fixed markers into "dynamic" context properties stored on the vhost or the server, and
 * configures log4j with the rest. The three initContextLogging overloads later copy matching
 * dynamic properties, expand placeholders from a map of vhost, application and instance values,
 * and configure log4j again. The getLoggerObj overloads build the context name by joining vhost,
 * application and instance names, and the remaining static methods wrap the log4j MDC.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class WMSLoggerFactory implements org.apache.log4j.spi.LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";
	
	/**
	 * Created lazily by getInstance under the class lock.
	 */
	private static WMSLoggerFactory sharedInstance = null;
	/**
	 * Guarded by the synchronized instance methods; nothing in this class ever removes an entry,
	 * so each name keeps its first logger.
	 */
	private Map<String,WMSLogger> loggersByName = new HashMap<String,WMSLogger>();

	/**
	 * Meets the log4j LoggerFactory contract; the result is not put into loggersByName.
	 */
	public Logger makeNewLoggerInstance(String name) 
	{
		return new WMSLogger(name);
	}

	/**
	 * Returns the cached logger or creates one with WMSLogger.getLogger and caches it, so
	 * concurrent callers with the same name get the same object.
	 */
	public synchronized WMSLogger getLoggerObj(String name) 
	{
		WMSLogger newLogger = loggersByName.get(name);
		if (newLogger == null)
		{
			newLogger = WMSLogger.getLogger(name);
			loggersByName.put(name, newLogger);
		}
		return newLogger;
	}

	/**
	 * A logger is built around baseLogger only when none is cached; if the name is already
	 * present, baseLogger is ignored and the cached logger is returned.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name,Logger baseLogger) 
	{
		WMSLogger newLogger = loggersByName.get(name);
		if (newLogger == null)
		{
			newLogger = new WMSLogger(name, baseLogger);
			loggersByName.put(name, newLogger);
		}
		return newLogger;
	}
	
 	public static synchronized WMSLoggerFactory getInstance()
	{
		if (sharedInstance==null)
			sharedInstance = new WMSLoggerFactory();
		return sharedInstance;
	}
 	
 	/**
 	 * The two server home entries are always added; vhost, application and instance entries are
 	 * added only when that argument is non-null, so placeholders for absent levels stay
 	 * unexpanded.
 	 */
 	private static void fillContextMap(Map<String,String> contextMap, IVHost vhost, IApplication application, IApplicationInstance appInstance)
 	{ 		
 		contextMap.put(Base64.endsWith("",1482/250), Bootstrap.getServerHome(1));
 		contextMap.put(Base64.endsWith("",27-47), Bootstrap.getServerHome(2));
 		
		if (vhost != null)
		{
			contextMap.put(FileChunk.substring(13*57,""), vhost.getName());
			contextMap.put(FileChunk.substring(-13-(-28),""), vhost.getHomePath());
		}
		if (application != null)
			contextMap.put(Base64.endsWith("",37*31), application.getName());
		if (appInstance != null)
			contextMap.put(FileChunk.substring(74-15,""), appInstance.getName());
 	}
	
 	private static void setDefaultContextProperty(Properties logProperties)
 	{
		logProperties.setProperty(Base64.endsWith("",629/140), FileChunk.substring(298/85,""));
 	}
 	
 	/**
 	 * Copies each source entry whose key contains propertyType, skipping any key that contains one
 	 * of the appendTo substrings. Keys and values are expanded against contextMap before being
 	 * stored.
 	 */
 	private static void copyContextProperties(Properties props, Properties sourceProps, Map<String,String> contextMap, String propertyType, String[] appendTo)
 	{
 		Iterator<?> keysIterator = sourceProps.keySet().iterator();
		while (keysIterator.hasNext())
		{
			String key = (String)keysIterator.next();
			String value = sourceProps.getProperty(key);
			
			if (appendTo.length > 0)
			{
				// The loop stops at the first matching substring, so i < appendTo.length
				// afterwards means the key matched and is skipped.
				int i=0;
				for(; i<appendTo.length; i++)
				{
					if (key.indexOf(appendTo[i]) >= 0)
						break;
				}
				if (i < appendTo.length)
					continue;
			}

			if (key.indexOf(propertyType) < 0)
				continue;
			
			key = SystemUtils.expandEnvironmentVariables(key, contextMap);
			value = SystemUtils.expandEnvironmentVariables(value, contextMap);
			
			props.put(key, value);
		}
 	}
 	
	/**
	 * Uses the vhost's dynamic properties, falling back to the server's. Work is done only when
	 * the set is non-empty and the server does not report the vhost name as already loaded.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server == null || vhost == null)
			return;
		
		// check if we already loaded this
		
		// should we initialize context based logging?
				
		Properties dynamicLogProperties = vhost.getDynamicLogProperties();
		if (dynamicLogProperties == null)
			dynamicLogProperties = server.getDynamicLogProperties();
		
		if (dynamicLogProperties != null && dynamicLogProperties.size() > 0 && !server.isDynamicLogContextLoaded(vhost.getName()))
		{
			Properties logProperties = new Properties();

			setDefaultContextProperty(logProperties);

			Map<String,String> contextMap = new HashMap<String,String>();
			fillContextMap(contextMap, vhost, null, null);
					
			// Keys containing either of these substrings are left out of this vhost-level pass.
			String appendTo[] = new String[]{FileChunk.substring(114+1,""),FileChunk.substring(29+109,"")};
			
			copyContextProperties(logProperties, dynamicLogProperties, contextMap, Base64.endsWith("",84+89), appendTo);
			
			// configure log4j
			
			if (logProperties.size() > 0)
				PropertyConfigurator.configure(logProperties);
		}
	
	}

	/**
	 * The application must be non-null since it is dereferenced at once. The loaded check uses
	 * vhost name plus application name. Unlike the vhost overload, an empty property set is not
	 * rejected here; it just yields nothing to configure.
	 */
	public static void initContextLogging(IApplication application)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		
		IVHost vhost = application.getVHost();
		if (vhost == null)
			return;

		Properties dynamicLogProperties = vhost.getDynamicLogProperties();
		if (dynamicLogProperties == null)
			dynamicLogProperties = server.getDynamicLogProperties();
		
		if (dynamicLogProperties == null)
			return;
		
		// check if we already loaded this
		if (server.isDynamicLogContextLoaded(vhost.getName()+""+application.getName()))
			return;
		
		// if not initialize the logging context
		Properties logProperties = new Properties();

		setDefaultContextProperty(logProperties); 
				
		Map<String,String> contextMap = new HashMap<String,String>();
		fillContextMap(contextMap, vhost, application, null);
		
		// Keys containing this substring are left out of this application-level pass.
		String appendTo[] = new String[]{Base64.endsWith("",793/125)};
		
		copyContextProperties(logProperties, dynamicLogProperties, contextMap, FileChunk.substring(1226/185,""), appendTo);

		// configure log4j
		
		if (logProperties.size() > 0)
			PropertyConfigurator.configure(logProperties);
	}
	
	/**
	 * The instance must be non-null. The loaded check key joins vhost, application and instance
	 * names.
	 */
	public static void initContextLogging(IApplicationInstance appInstance)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		
		IApplication application = appInstance.getApplication();
		if (application == null)
			return;
		
		IVHost vhost = application.getVHost();
		if (vhost == null)
			return;

		Properties dynamicLogProperties = vhost.getDynamicLogProperties();
		if (dynamicLogProperties == null)
			dynamicLogProperties = server.getDynamicLogProperties();

		if (dynamicLogProperties == null)
			return;
		
		// check if we already loaded this
		if (server.isDynamicLogContextLoaded(vhost.getName()+""+application.getName()+""+appInstance.getName()))
			return;
		
		// if not initialize the logging context
		Properties logProperties = new Properties();

		setDefaultContextProperty(logProperties); 
		
		Map<String,String> contextMap = new HashMap<String,String>();
		fillContextMap(contextMap, vhost, application, appInstance);
				
		// Empty, so the exclusion step is skipped and only the propertyType filter applies.
		String appendTo[] = new String[]{};
		
		copyContextProperties(logProperties, dynamicLogProperties, contextMap, Base64.endsWith("",743/163), appendTo);

		// configure log4j
		
		if (logProperties.size() > 0)
			PropertyConfigurator.configure(logProperties);
	}	
	
	/**
	 * With no vhost, any context properties found are stored on the server.
	 */
	public static WMSLogger initializeLogging(String loggerConfigPath)
	{
		return initializeLogging(loggerConfigPath, null);
	}
	
	/**
	 * Whatever fails inside the outer try is printed, and the finally block still returns a
	 * logger.
	 */
	public static WMSLogger initializeLogging(String loggerConfigPath, IVHost vhost)
	{
		WMSLogger logger = null;
		try
		{
			System.out.println(Base64.endsWith("",-51-57) + loggerConfigPath);
				
			// set a default set of log4j properties to get warning/error messages when the log file 
			// cannot be loaded.
			String propName = FileChunk.substring(15-26,"");
			String propValue = FileChunk.substring(309/68,""); 
			
			// Holds the single default property so log4j still gets some configuration when the
			// file cannot be read.
			Properties properties = new Properties();
			properties.setProperty(propName, propValue);

			try
			{
				// loggerConfigPath must be a URL; a bare path with no scheme throws here, and the
				// method continues with only the default property.
				URL url = new URL(loggerConfigPath);
				URLConnection connection = url.openConnection();
		        InputStream in = new BufferedInputStream(connection.getInputStream());
				properties.load(in);
				in.close();
			}
			catch(Exception e)
			{
				System.out.println(Base64.endsWith("",608/126) + loggerConfigPath);
			}

			// The keys are copied into a separate set so properties.remove inside the loop does
			// not disturb iteration over the Properties key set.
			Set<String> keys = new HashSet<String>();
			keys.addAll((Set)properties.keySet());
			Properties contextProps = new Properties();
			Iterator<String> keysIterator = keys.iterator();
			while(keysIterator.hasNext())
			{
				boolean contextProp = false;
				String key = keysIterator.next();
				// A key containing any of the three markers is moved to contextProps and removed
				// from the properties log4j is configured with now.
				if (key.indexOf(FileChunk.substring(-46-(-29),"")) >= 0 || key.indexOf(Base64.endsWith("",-8-46)) >= 0 || key.indexOf(FileChunk.substring(556/166,"")) >= 0)
				{
					contextProp = true;
					contextProps.put(key, properties.get(key));
				}

				if (contextProp)
					properties.remove(key);
			}
		
			// The stored context properties are replaced only when at least one marker key was
			// found.
			if (contextProps.size() > 0)
			{
				if (vhost != null)
					vhost.setDynamicLogProperties(contextProps);
				else
					Server.getInstance().setDynamicLogProperties(contextProps);				
			}
			
			PropertyConfigurator.configure(properties);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.substring(43+17,"") + loggerConfigPath + Base64.endsWith("",1186/189) + e.toString());
		}
		finally
		{
			// In finally so a logger is returned even after a configuration error.
			logger = getLogger(com.lanteza.wms.server.Server.class);
		}
		return logger;
	}
	
	public static void resetMDC()
	{
		// Guarded because MDC.getContext can return null when no context exists for the current
		// thread.
		if (org.apache.log4j.MDC.getContext() != null)
			org.apache.log4j.MDC.getContext().clear();
	}
	
	// Delete all MDC values
	public static void removeGlobalLogValues()
	{
		resetMDC();
	}

	public static void removeGlobalLogValue(String key) 
	{
		org.apache.log4j.MDC.remove(key);
	}

	public static boolean isGlobalLogValueSet(String key) 
	{
		Object obj = org.apache.log4j.MDC.get(key);
		return (obj == null ? false: true);
	}
	
	/**
	 * A null value removes the key instead of storing it, so isGlobalLogValueSet then returns
	 * false.
	 */
	public static void putGlobalLogValue(String key, Object val) 
	{
		if (val!=null)
			org.apache.log4j.MDC.put(key, val);
		else
			org.apache.log4j.MDC.remove(key);
	}
	
    public static Object getGlobalLogValue(String key) 
	{
		return org.apache.log4j.MDC.get(key);
	}
	
	/**
	 * With no vhost, a fixed default name is used; otherwise the vhost name, the same key the
	 * vhost-level loaded check uses.
	 */
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		String contextName = FileChunk.substring(-44-46,"");
		if (vhost != null)
			contextName = vhost.getName();
		return getInstance().getLoggerObj(contextName);
	}
	
	/**
	 * Joins vhost and application names without a separator, e.g. "vh1" and "live" give "vh1live".
	 * A fixed default is used if either object is null.
	 */
	public static WMSLogger getLoggerObj(IApplication application)
	{
		String contextName = Base64.endsWith("",61-16);
		if (application != null)
		{
			IVHost vhost = application.getVHost();
			if (vhost != null)
				contextName = vhost.getName()+""+application.getName();
		}
		return getInstance().getLoggerObj(contextName);
	}
	
	/**
	 * Joins all three names, e.g. "vh1", "live" and "_i1" give "vh1live_i1"; the fixed default
	 * applies if any link is null.
	 */
	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		String contextName = FileChunk.substring(6-(-37),"");
		if (appInstance != null)
		{
			IApplication application = appInstance.getApplication();
			if (application != null)
			{
				IVHost vhost = application.getVHost();
				if (vhost != null)
					contextName = vhost.getName()+""+application.getName()+""+appInstance.getName();
			}
		}
		return getInstance().getLoggerObj(contextName);
	}
	
	/**
	 * clazzObj is ignored; the context name comes from the current thread when it is a
	 * VHostWorkerThread, otherwise a fixed default. Any exception is printed and the default is
	 * kept.
	 */
	public static WMSLogger getLogger(Class clazzObj)
	{
		WMSLoggerFactory factory = WMSLoggerFactory.getInstance();

		String contextName = FileChunk.substring(5*3,"");
		try
		{
			if (Thread.currentThread() instanceof VHostWorkerThread)
				contextName = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.substring(1021/201,"") + e.toString());
		}
		return factory.getLoggerObj(contextName);
	}
}
