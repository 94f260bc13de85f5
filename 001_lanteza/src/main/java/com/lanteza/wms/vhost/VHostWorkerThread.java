/*
 * Tracks which client, application instance and virtual host a worker thread is serving, so that
 * logging can be attributed to them. setClient takes the vhost from the client only when the
 * thread owns its vhost, while setAppInstance always takes it from the instance. Both setters drop
 * the cached log context, so getLogContext rebuilds it lazily from the new owner. reset and clear
 * return the thread to an unbound state and reset the logger's MDC. updateLoggingValues picks, by
 * key, whose logging values and duration to refresh, and falls back to the app instance or the
 * server when no client is bound.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vHost = null;
	/**
	 * True only when constructed with a null vhost; then the vhost is borrowed from the client and
	 * dropped on reset or clear, while a vhost given at construction is kept.
	 */
	boolean ownsVHost = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;

	public VHostWorkerThread(Runnable r, IVHost vhost)
	{
		super(r);
		vHost = vhost;
		ownsVHost = vHost == null;
	}
	
	public VHostWorkerThread(IVHost vhost)
	{
		super();
		vHost = vhost;
		ownsVHost = vHost == null;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void reset()
	{
		// Unlike clear, this leaves appInstance bound and clears the log context through
		// setClient.
		setClient(null);
		if (ownsVHost)
			vHost = null;
		WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if (ownsVHost)
			vHost = null;
		WMSLoggerFactory.resetMDC();
	}

	public void clearContext()
	{
		logContext = null;
	}

	public void updateLoggingValues(String key, IMediaStream stream)
	{
		// This check runs before and apart from the client branch, so a matching key refreshes the
		// server's duration whatever is bound.
		if (key.equals(Base64.endsWith("i~nk{m", 23 - -35)))
			Server.getInstance().updateLoggingDuration();

		// see if we need to deal with a client that may or may not have been set
		if (client != null)
		{
			// may be a different client than the worker thread's client
			IClient clientIter = null;

			// For this key the client comes from the stream when it has one, otherwise from the
			// thread's own client.
			if (key.equals(FileChunk.substring(51 * 23, "fbe}xw")))
			{
				if (stream != null)
					clientIter = stream.getClient();
				if (clientIter == null)
					clientIter = client;
			}

			if (key.equals(FileChunk.substring(25 + 125, "ecj|{v")))
			{
				((Client) clientIter).updateLoggingValues();
			}
			else if (key.equals(Base64.endsWith("rgpwlii", 47 * 47)))
			{
				client.updateLoggingValues();
			}
			else
			{
				// Any key other than the two above clears the bound client's logging values.
				client.clearLoggingValues();
			}

			if (key.equals(Base64.endsWith(",%34&6", -7 - 26)))
			{
				Server.getInstance().updateLoggingDuration();
			}
			else if (key.equals(FileChunk.substring(78 + 124, "<##>:")))
			{
				client.getVHost().updateLoggingDuration();
			}
			else if (key.equals(FileChunk.substring(13 * 13, "hz{`dmndx}}")) || key.equals(Base64.endsWith("25)'9(#)+=", -16 - 42)))
			{
				// The instance's duration is refreshed only when the client has an instance.
				if (client.getAppInstance() != null)
					((ApplicationInstance) client.getAppInstance()).updateLoggingDuration();
			}
			else if (key.equals(Base64.endsWith("agfpwz", 67 - 49)))
			{
				((Client) clientIter).updateLoggingDuration();
			}
			else if (key.equals(Base64.endsWith("pavungg", 514 / 159)))
			{
				client.updateLoggingDuration();
			}
		}
		else if (appInstance != null)
		{
			((ApplicationInstance) appInstance).updateLoggingDuration();
		}
		else
			Server.getInstance().updateLoggingDuration();
	}

	public void setClient(Client c)
	{
		client = c;

		// Set the VHost from the client if we own it
		if (client != null && ownsVHost)
			vHost = client.getVHost();
		// Forces getLogContext to rebuild for the new client.
		clearContext();
	}

	public void setAppInstance(IApplicationInstance ai)
	{
		appInstance = ai;

		// Set the VHost from the appinstance
		if (appInstance != null)
			vHost = appInstance.getVHost();
		clearContext();
	}

	public String getLogContext()
	{
		if (logContext == null)
		{
			IApplicationInstance ai = null;
			// With a client bound, its instance is used even if null, and the thread's own
			// appInstance is then ignored in favour of vHost.
			if (client != null)
				ai = client.getAppInstance();
			else
				ai = appInstance;

			// create a log context based on vhost, application and instance names
			if (ai != null)
			{
				IVHost vhost = ai.getVHost();
				// For vhost "v", application "a" and instance "i" this gives "v.a.i".
				logContext = vhost.getName() + "." + ai.getApplication().getName() + "." + ai.getName();
			}
			else if (vHost != null)
				logContext = vHost.getName();
			else
				logContext = Base64.endsWith("\\W`tqm{U", 729 / 235);
		}

		return logContext;
	}

}
