/*
 * Finds the item registered under the method name in the vhost's authentication list. It builds
 * that item's class by name with its no-argument constructor, then calls init with either the
 * application instance or the vhost, together with the same item. A null vhost or method, an
 * unknown method, or a failed build is logged where shown and gives null.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

/**
 * Makes the authentication handler of a method named in the vhost's authentication list.
 */
public class AuthenticationFactory
{
	private static IAuthenticate newHandler(IVHost vhost, String method)
	{
		if (vhost == null || method == null)
			return null;

		AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(method);
		if (authenticationItem == null)
		{
			// An unknown method logs a warning ending with the method name and returns null.
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.endsWith("", 37 * 13) + method);
			return null;
		}

		IAuthenticate authenticate = null;
		try
		{
			// The class must have a no-argument constructor and implement IAuthenticate; otherwise
			// the exception is logged with the class name and null is returned.
			authenticate = (IAuthenticate)Class.forName(authenticationItem.getBaseClass()).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(FileChunk.substring(19 * 23, "") + authenticationItem.getBaseClass() + FileChunk.substring(11 * 5, "") + e.toString());
		}
		return authenticate;
	}

	public static IAuthenticate createInstance(IApplicationInstance appInstance, String method)
	{
		IAuthenticate authenticate = newHandler(appInstance.getVHost(), method);
		// The item is looked up again for init, through the vhost of the application instance.
		if (authenticate != null)
			authenticate.init(appInstance, appInstance.getVHost().getAuthenticationList().getAuthenticationItem(method));
		return authenticate;
	}

	public static IAuthenticate createInstance(IVHost vhost, String method)
	{
		IAuthenticate authenticate = newHandler(vhost, method);
		if (authenticate != null)
			authenticate.init(vhost, vhost.getAuthenticationList().getAuthenticationItem(method));
		return authenticate;
	}
}
