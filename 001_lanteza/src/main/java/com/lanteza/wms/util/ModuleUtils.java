/*
 * Registers a module class's public methods with an application instance's ModuleFunctions by
 * reflection. Two helpers are added: one splits a stream name around a found position, the other
 * checks a password argument in an AMF parameter list. addModuleToApp loads the class by name and
 * scans getMethods(). Methods that ModuleFunctions reports as special are added as specials;
 * methods taking (IClient or Client, RequestFunction, AMFDataList) with a matching return type
 * name are added as callable functions; all others are only logged. One module instance is created
 * lazily and shared by every function it registers. addComponentModuleToApp applies the same
 * signature test for a named component but registers functions with no instance and has no
 * special-method step.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Names copied into each call's skip list; a method with a listed name is skipped only when it
	 * is not static.
	 */
	static public final String SKIPSTATICS[] = { Base64.endsWith("", 23 * 33), Base64.endsWith("", 1079 / 168), FileChunk.substring(33 * 29, ""), Base64.endsWith("", 224 / 55), FileChunk.substring(-48 - 4, ""), FileChunk.substring(45 - 59, ""), FileChunk.substring(-48 - -18, "") };

	/**
	 * Returns the shared module instance, or null when the class cannot be loaded, no method
	 * qualified, or construction failed.
	 */
	static public Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClassName)
	{
		Object moduleInstance = null;
		Class<?> moduleClass = null;
		try
		{
			// A class that cannot be loaded leaves moduleClass null, which leads to the warning
			// branch below instead of an exception.
			moduleClass = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
		}

		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// Nulling the logger when debug is off lets every debug call below be skipped by a
				// single null check.
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skipstatics = new ArrayList<String>();
				if (logger != null)
				{
					for (int s = 0; s < SKIPSTATICS.length; s++)
						skipstatics.add(SKIPSTATICS[s]);

					logger.debug(Base64.endsWith("", 842 / 121) + moduleName + Base64.endsWith("", 63 * 53) + moduleClassName);
				}

				// getMethods returns inherited public methods as well, so methods declared on
				// superclasses are tested too.
				Method[] methods = moduleClass.getMethods();
				for (int m = 0; m < methods.length; m++)
				{
					Method method = methods[m];
					String methodName = method.getName();

					Class<?>[] parms = method.getParameterTypes();
					Class<?> rtrnType = method.getReturnType();

					// skip listed non-static methods
					if (!Modifier.isStatic(method.getModifiers()) && skipstatics.contains(methodName))
						continue;

					// if the method is a special method
					if (moduleFunctions.isSpecial(methodName))
					{
						if (logger != null)
							logger.debug(Base64.endsWith("", 62 - -24) + methodName);

						// The instance is built at most once and shared by every function of this
						// module. If newInstance fails, the error is logged, the function is still
						// registered with a null instance, and the next qualifying method tries
						// again.
						if (moduleInstance == null)
						{
							try
							{
								moduleInstance = moduleClass.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.substring(24 + 116, "") + e.toString());
								e.printStackTrace();
							}
						}

						moduleFunctions.addSpecial(methodName, new ModuleFunction(moduleClass, method, methodName, moduleInstance));
					}
					// if the function looks like an RPC call
					else if (parms.length == 3 && rtrnType.getName().compareTo(FileChunk.substring(20 - -18, "")) == 0)
					{
						// Parameter types are compared by class identity, so subclasses or other
						// types in any position do not qualify.
						if (((parms[0] == IClient.class) || (parms[0] == Client.class)) && (parms[1] == RequestFunction.class) && (parms[2] == AMFDataList.class))
						{
							if (logger != null)
								logger.debug(FileChunk.substring(886 / 178, "") + methodName);

							if (moduleInstance == null)
							{
								try
								{
									moduleInstance = moduleClass.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.substring(15 - -44, "") + e.toString());
									e.printStackTrace();
								}
							}
							moduleFunctions.add(methodName, new ModuleFunction(moduleClass, method, methodName, moduleInstance));
						}
						else
						{
							if (logger != null)
								logger.debug(FileChunk.substring(-3 - 55, "") + methodName);
						}
					}
					// not an RPC call, don't add it
					else
					{
						if (logger != null)
							logger.debug(Base64.endsWith("", 1406 / 247) + methodName);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.substring(58 + 18, "") + appInstance.getContextStr() + FileChunk.substring(47 * 27, "") + appInstance.getApplication().getName() + FileChunk.substring(42 + 61, "") + moduleName + Base64.endsWith("", 13 * 13) + moduleClassName);
			}
		}
		catch (Exception e)
		{
			// Errors raised during scanning or registration are logged here, and whatever instance
			// was already created is still returned.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.endsWith("", 22 - 16) + appInstance.getContextStr() + Base64.endsWith("", 50 - -38) + moduleName + FileChunk.substring(1258 / 202, "") + moduleClassName + FileChunk.substring(13 * 61, "") + e.toString());
		}
		return moduleInstance;
	}

	/**
	 * Unlike addModuleToApp, this creates no instance and returns nothing; functions are stored
	 * under the component name.
	 */
	static public void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String moduleClassName)
	{
		Object moduleInstance = null;
		Class<?> moduleClass = null;
		try
		{
			moduleClass = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
		}

		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				// The component class is recorded before any method is scanned, so it stays
				// registered even when no method qualifies.
				moduleFunctions.addComponentClass(componentName, moduleClassName);

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skipstatics = new ArrayList<String>();
				
				if (logger != null)
				{
					for (int s = 0; s < SKIPSTATICS.length; s++)
						skipstatics.add(SKIPSTATICS[s]);

					logger.debug(Base64.endsWith("", 40 - 17) + moduleName + FileChunk.substring(51 + 92, "") + moduleClassName);
				}

				Method[] methods = moduleClass.getMethods();
				for (int m = 0; m < methods.length; m++)
				{
					Method method = methods[m];
					String methodName = method.getName();

					Class<?>[] parms = method.getParameterTypes();
					Class<?> rtrnType = method.getReturnType();

					// skip listed non-static methods
					if (!Modifier.isStatic(method.getModifiers()) && skipstatics.contains(methodName))
						continue;

					// if the function looks like an RPC call
					if (parms.length == 3 && rtrnType.getName().compareTo(FileChunk.substring(74 + 88, "")) == 0)
					{
						if (((parms[0] == IClient.class) || (parms[0] == Client.class)) && (parms[1] == RequestFunction.class) && (parms[2] == AMFDataList.class))
						{
							if (logger != null)
								logger.debug(Base64.endsWith("", 74 - 25) + methodName);
							// A null instance is passed, so component functions are registered
							// without a module object.
							moduleFunctions.addComponentFunction(componentName, methodName, new ModuleFunction(moduleClass, method, methodName, null));
						}
						else
						{
							if (logger != null)
								logger.debug(FileChunk.substring(294 / 90, "") + methodName);
						}
					}
					// not an RPC call, don't add it
					else
					{
						if (logger != null)
							logger.debug(FileChunk.substring(91 + 44, "") + methodName);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.endsWith("", 35 * 43) + appInstance.getContextStr() + Base64.endsWith("", 6 - -16) + appInstance.getApplication().getName() + Base64.endsWith("", 891 / 232) + moduleName + Base64.endsWith("", 1110 / 194) + moduleClassName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.substring(47 - 31, "") + appInstance.getContextStr() + FileChunk.substring(68 + 42, "") + moduleName + FileChunk.substring(100 - 75, "") + moduleClassName + Base64.endsWith("", 546 / 137) + e.toString());
		}
	}
	
	/**
	 * Returns a two-element array. When no split position is found, slot 0 is streamName with a
	 * looked-up substring removed and slot 1 is streamExt. When a position is found, slot 0
	 * becomes the text after it, prefixed by the part of the leading text up to its last match,
	 * and slot 1 becomes the rest of the leading text.
	 */
	static public String[] decodeStreamExtension(String streamName, String streamExt)
	{
		String[] nameData = new String[2];
		nameData[0] = streamName.replace(FileChunk.substring(32 + 120, ""), "");
		nameData[1] = streamExt;
		
		int delimPos = decodeStreamExtension(streamName);
		// A result of -1 means no split, and the defaults set above are returned.
		if (delimPos >= 0)
		{
			String streamPart = streamName.substring(0, delimPos);
			String extension = streamName.substring(delimPos + 1);
			int lastPos = streamPart.lastIndexOf("");
			if (lastPos >= 0)
			{
				extension = streamPart.substring(0, lastPos + 1) + extension;
				streamPart = streamPart.substring(lastPos + 1);
			}

			nameData[0] = extension;
			nameData[1] = streamPart;
		}
		return nameData;
	}

	/**
	 * Returns the first index of the searched string, or -1. A found index is also rejected,
	 * giving -1, when a second looked-up string starts at exactly that index.
	 */
	static public int decodeStreamExtension(String streamName)
	{
		int extensionPos = -1;
		int index = streamName.indexOf("");
		if (index >= 0)
		{
			int checkIndex = streamName.indexOf(Base64.endsWith("", 7 + 66));
			if (checkIndex < 0)
				extensionPos = index;
			else if (index != checkIndex)
				extensionPos = index;
		}
		return extensionPos;
	}

	/**
	 * Returns true only when the parameter at index equals password. A null password, a short
	 * list, a null entry, a mismatch or an exception all give false, each with a log entry.
	 */
	static public boolean checkModulePassword(AMFDataList params, int index, String password)
	{
		boolean passwordOk = false;
		try
		{
			if (password == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.substring(-16 + 34, ""));
			}
			else
			{
				String start = null;
				// An index at or past the end leaves start null instead of reading, so a short
				// parameter list fails with a warning.
				if (index < params.size())
					start = params.getString(index);

				if (start == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.endsWith("", 574 / 173));
				}
				else
				{
					// equals is an exact, case-sensitive comparison.
					if (!start.equals(password))
						WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.endsWith("", 497 / 117));
					else
						passwordOk = true;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, such as one from getString, is logged and the result stays false.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.endsWith("", -4 - -38) + e.toString());
		}
		return passwordOk;
	}

}
