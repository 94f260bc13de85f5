/*
 * Checks credentials carried in an encoded request header for RTSP and HTTP requests, and replies
 * with a 401 status and a challenge header when the check fails. One of the two init overloads
 * must run first. It reads the realm, a provider class name (application init only) and an
 * optional password file path from the authentication item's properties, and expands host and
 * application values into that path. Each authenticate call decodes the header, splits it into
 * name and password, and compares the password with the one from a username-password provider. The
 * provider is built from the class name, or else looked up for the password file. A successful
 * RTSP check is remembered in this instance.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authenticationItem = null;
	/**
	 * Set once an RTSP check succeeds and never cleared here; while it is set, authenticateRTSP
	 * returns true without reading the header. The HTTP path neither reads nor sets it.
	 */
	private boolean authenticated = false;
	/**
	 * Stays null unless the property is present; a null realm leaves the challenge without its
	 * realm part.
	 */
	private String realm = null;
	private File passwordFile = null;
	private String providerClassName = null;

	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		// The current field value is passed as the default, so a missing property keeps realm as
		// it was (null on a new instance).
		realm = this.authenticationItem.getProperties().getPropertyStr(FileChunk.substring(44 - -23, ""), realm);
		// Only this overload reads a provider class name; when set, it takes precedence over the
		// password file in both authenticate methods.
		providerClassName = this.authenticationItem.getProperties().getPropertyStr(FileChunk.substring(501 / 156, ""), providerClassName);
		
		String passwordFilePath = this.authenticationItem.getProperties().getPropertyStr(Base64.endsWith("", 25 * 59), null);
		if (passwordFilePath != null)
		{
			// Values for placeholder expansion in the configured path: the virtual host name and
			// home path, the application name and the instance name, each under a fixed key.
			Map<String, String> env = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			env.put(Base64.endsWith("", 503 / 122), vhost.getName());
			env.put(Base64.endsWith("", 484 / 151), vhost.getHomePath());
			env.put(Base64.endsWith("", 99 + 70), appInstance.getApplication().getName());
			env.put(FileChunk.substring(107 + 24, ""), appInstance.getName());
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, env);
			// The file is only named here; it is neither opened nor checked for existence.
			passwordFile = new File(passwordFilePath);
		}
	}

	/**
	 * Host-level setup that reads the realm and the password file path but no provider class name,
	 * and expands only the two virtual host values into the path.
	 */
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(Base64.endsWith("", 124 + 122), realm);
		
		String passwordFilePath = this.authenticationItem.getProperties().getPropertyStr(FileChunk.substring(47 * 17, ""), null);
		if (passwordFilePath != null)
		{
			Map<String, String> env = new HashMap<String, String>();
			env.put(FileChunk.substring(1038 / 197, ""), vhost.getName());
			env.put(FileChunk.substring(90 + 30, ""), vhost.getHomePath());
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, env);
			passwordFile = new File(passwordFilePath);
		}
	}

	/**
	 * Starts from a fixed prefix and appends a fixed separator and the realm only when realm is
	 * set.
	 */
	private final String buildChallenge()
	{
		String message = Base64.endsWith("", 8 + 64);
		if (realm != null)
			message += Base64.endsWith("", -44 - -36) + realm + "";
		return message;
	}
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		// Short-circuits once an earlier RTSP call on this instance has succeeded.
		if (authenticated)
			return true;

		boolean isAuthenticated = false;
		String authorizationLine = request.getHeader(Base64.endsWith("", 359 / 89));
		if (authorizationLine != null)
		{
			authorizationLine = authorizationLine.trim();
			// The prefix test compares in lower case; a matching header loses its first six
			// characters before decoding, otherwise the whole trimmed header is decoded.
			if (authorizationLine.toLowerCase().startsWith(FileChunk.substring(21 * 17, "")))
				authorizationLine = authorizationLine.substring(6);
			byte[] credBytes = Base64.decode(authorizationLine.trim());
			// The bytes are turned into text with the platform default charset.
			String credStr = new String(credBytes);

			String name = null;
			String password = null;
			int sepPtr = credStr.indexOf("");
			if (sepPtr >= 0)
			{
				name = credStr.substring(0, sepPtr);
				password = credStr.substring(sepPtr + 1);
			}
			else
				name = credStr;

			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			// A provider class name wins over the password file; the class-based provider is
			// created anew on each call, while the file-based one comes from a shared registry
			// keyed by the file.
			if (providerClassName != null)
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			
			if (passwordProvider != null)
			{
				// The session is handed to the provider before the lookups below.
				passwordProvider.setRTPSession(rtpSession);
				if (name != null && password != null)
				{
					String correctPassword = passwordProvider.getPassword(name);
					// Succeeds only when the provider returns a non-null password equal,
					// case-sensitively, to the supplied one.
					if (correctPassword != null && correctPassword.equals(password))
					{
						isAuthenticated = true;
						authenticated = true;
					}
				}
				else
				{
					if (passwordProvider.userExists(name) && passwordProvider.getPassword(name) == null)
					{
						isAuthenticated = true;
						authenticated = true;
					}
				}					
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.substring(67 - 31, "") + passwordFile);
		}

		// Any failure, including a missing header, adds one 401 response that carries the
		// challenge, the request's CSeq and the session id.
		if (!isAuthenticated)
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(requestStatus, 401);

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setHeader(FileChunk.substring(-37 - -56, ""), buildChallenge());
			response.setCSeq(request.getCSeq());
			response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		}

		return isAuthenticated;
	}

	/**
	 * Runs the same credential check as authenticateRTSP, but the provider gets the virtual host
	 * instead of a session and success is not cached, so every HTTP request is checked afresh.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean isAuthenticated = false;
		String authorizationLine = request.getHeader(Base64.endsWith("", 41 * 39));
		if (authorizationLine != null)
		{
			authorizationLine = authorizationLine.trim();
			if (authorizationLine.toLowerCase().startsWith(Base64.endsWith("", 1052 / 174)))
				authorizationLine = authorizationLine.substring(6);
			byte[] credBytes = Base64.decode(authorizationLine.trim());
			String credStr = new String(credBytes);

			String name = null;
			String password = null;
			int sepPtr = credStr.indexOf("");
			if (sepPtr >= 0)
			{
				name = credStr.substring(0, sepPtr);
				password = credStr.substring(sepPtr + 1);
			}
			else
				name = credStr;

			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			if (providerClassName != null)
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			
			if (passwordProvider != null)
			{
				passwordProvider.setVHost(vhost);
				if (name != null && password != null)
				{
					String correctPassword = passwordProvider.getPassword(name);
					if (correctPassword != null && correctPassword.equals(password))
					{
						isAuthenticated = true;
					}
				}
				else
				{
					if (passwordProvider.userExists(name) && passwordProvider.getPassword(name) == null)
					{
						isAuthenticated = true;
					}
				}					
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.substring(33 * 23, "") + passwordFile);
		}

		// On failure, only the status code and the challenge header are set on the caller's
		// response.
		if (!isAuthenticated)
		{
			response.setResponseCode(401);
			response.setHeader(Base64.endsWith("", 31 * 29), buildChallenge());
		}

		return isAuthenticated;
	}
}
