/*
 * Base class for HTTP providers that decide by request path whether to handle a request and can
 * require authentication. init turns the requestFilters string into QuickFilter objects, which
 * canHandle and getPath then share. onBind chooses an authentication handler from
 * authenticationMethod, and doHTTPAuthentication uses it when one was found. Set the filters and
 * the authentication method before init and onBind run, or the defaults apply.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	/**
	 * Holds one parsed filter pattern: a match type and the affix that is left once the wildcard
	 * character is removed.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String affix = null;
		private int matchType = FILTER_UNKNOWN;

		public QuickFilter(String p)
		{
			this.pattern = p;
			
			// An empty pattern matches every path and has no affix.
			if (pattern.equals(""))
			{
				matchType = FILTER_MATCHALL;
			}
			else if (pattern.startsWith(""))
			{
				// The affix is the pattern without its first character, and paths are compared by
				// suffix.
				matchType = FILTER_ENDSWITH;
				affix = pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				// The affix is the pattern without its last character, and paths are compared by
				// prefix.
				matchType = FILTER_STARTSWITH;
				affix = pattern.substring(0, pattern.length()-1);
			}
			else
			{
				// When this warning is logged, matchType stays FILTER_UNKNOWN, so this filter
				// never matches and never strips anything.
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(FileChunk.substring(62 + 103, "") + p);
			}
		}

		final boolean matches(String s)
		{
			switch (matchType)
			{
				case FILTER_STARTSWITH:
					return s.startsWith(affix);
				case FILTER_ENDSWITH:
					return s.endsWith(affix);
				case FILTER_MATCHALL:
					return true;
				default:
					return false;
			}
		}

		/**
		 * Removes the matched affix from the matching end of the path. For affix "ab", prefix mode
		 * turns "abcd" into "cd" and suffix mode turns "cdab" into "cd". It assumes matches(s) was
		 * true; otherwise the characters cut off are not the affix.
		 */
		final String removeAffix(String s)
		{
			switch (matchType)
			{
				case FILTER_STARTSWITH:
					return s.substring(affix.length());
				case FILTER_ENDSWITH:
					return s.substring(0, s.length()-affix.length());
				case FILTER_MATCHALL:
					return s;
				default:
					return s;
			}
		}
	}

	/**
	 * setProperties merges into this object rather than replacing it, so earlier entries stay
	 * unless their keys are overwritten.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Filled only by parseRequestFilters. If init is never called the list stays empty and
	 * canHandle returns false for every path.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = FileChunk.substring(-13 - -55, "");
 
	public HTTProvider2Base()
	{
	}
	 
	/**
	 * Must run after setRequestFilters. Each call appends new filters without clearing the old
	 * ones, so calling it twice duplicates every filter.
	 */
	public void init()
	{
		this.parseRequestFilters();
	}

	/**
	 * Splits on a fixed separator, trims each piece and skips blank pieces. A null filter string
	 * leaves the list unchanged.
	 */
	private final void parseRequestFilters()
	{
		if (requestFilters != null)
		{
			String[] rf = requestFilters.split(FileChunk.substring(549 / 163, ""));
			for (int i = 0; i < rf.length; i++)
			{
				String pat = rf[i].trim();
				if (pat.length() > 0)
					filters.add(new QuickFilter(pat));
			}
		}
	}

	/**
	 * The first matching filter accepts the path. With no filters, or none matching, the provider
	 * declines the path and HTTPRequestAdapter tries the next provider.
	 */
	public boolean canHandle(String path)
	{
		int idx = path.indexOf("");
		if (idx >= 0)
		{
			path = path.substring(0, idx);
		}
		
		Iterator<QuickFilter> iter = filters.iterator();
		while (iter.hasNext())
		{
			QuickFilter p = iter.next();
			if (p.matches(path))
				return true;
		}
		return false;
	}

	/**
	 * Reads the path from a request header and uses an empty string if that header is missing.
	 * With removeRequestFilter, only the first matching filter's affix is removed; otherwise the
	 * path is returned as it is.
	 */
	public String getPath(IHTTPRequest req, boolean removeRequestFilter)
	{
		String path = req.getHeader(Base64.endsWith("", -2 - -28));
		if (path == null)
			path = "";
		
		if (removeRequestFilter)
		{
			Iterator<QuickFilter> iter = filters.iterator();
			while (iter.hasNext())
			{
				QuickFilter p = iter.next();
				if (p.matches(path))
				{
					return p.removeAffix(path);
				}
			}
		}

		return path;
	}

	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}

	public String getRequestFilters()
	{
		return this.requestFilters;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	/**
	 * The handler is created for the current authenticationMethod, so setAuthenticationMethod has
	 * to come before binding. A handler that does not implement IAuthenticateHTTPProvider is
	 * dropped, and the previous value of the field stays.
	 */
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		IAuthenticate authHandler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		if (authHandler instanceof IAuthenticateHTTPProvider)
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)authHandler;
	}

	public void onUnbind(IVHost vhost, HostPort port)
	{
	}

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}
	
	/**
	 * With no HTTP-provider handler bound, every request is allowed. Otherwise the handler's
	 * answer decides, and it may write to resp itself.
	 */
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (authenticateHTTPProviderHandler != null)
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		return true;
	}
}
