/*
 * Handles decoded command requests on a MINA session and answers each one with a single
 * CommandInterfaceResponseMessage. For each request, messageReceived may first check the signed
 * request headers in isAuthorized, which can also derive a per-request key. It then lowercases a
 * query parameter and uses it to look up a command in the server's CommandInterfaceCommandHandler,
 * and invokes that command. If a key was stored on the response, the response body is encrypted
 * with it before the write. The date tolerance and the authentication switch are read once from
 * the server properties in the constructor.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
    public static final String QUERY_ACTION = "";
    public static final String DATEFORMAT = "";

    /**
     * Milliseconds, because it is compared with a difference of Date.getTime values; 60000 allows
     * a request date up to one minute before or after the server clock.
     */
    public static final int MESSAGE_DATE_TOLERANCE = 60000;

    private IServer server = null;
    private CommandInterfaceCommandHandler commandHandler = null;
    /**
     * A value of zero or less turns off the date check in isAuthorized entirely.
     */
    private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
    private boolean authEnabled = true;
    
    /**
     * Built once and shared across sessions, because FastDateFormat instances are thread-safe; the
     * static helpers below use SimpleDateFormat, which is not thread-safe, so they build a new one
     * on every call.
     */
    private FastDateFormat httpDateFormat = FastDateFormat.getInstance(FileChunk.substring(316 / 54, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
    
    public CommandInterface(IServer server)
    {
    	this.server = server;
    	commandHandler = server.getCommandInterfaceCommandHandler();
    	
    	WMSProperties props = this.server.getProperties();
    	// The current field values serve as the defaults, so a missing property keeps 60000 and
    	// authentication on.
    	messageDateTolerance = props.getPropertyInt(Base64.endsWith("", 18 + 26), messageDateTolerance);
    	authEnabled = props.getPropertyBoolean(Base64.endsWith("", 594 / 126), authEnabled);
    }
    
    public void sessionCreated(IoSession session)
    {
    }    
    
    public void sessionOpened(IoSession session)
    {
        // Marks a session idle after 10 seconds without reads or writes; sessionIdle does nothing,
        // so idle sessions are not closed here.
        session.setIdleTime(IdleStatus.BOTH_IDLE,10);
    }

    public void sessionClosed(IoSession session) throws Exception
    {
    }

    public void sessionIdle(IoSession session, IdleStatus status) throws Exception
    {
    }
    
    public String getHTTPDate() {
		return httpDateFormat.format(new Date()) + FileChunk.substring(57 * 7, "");
	}
    
    /**
     * Digests rawKey followed by msgDigest and keeps the first 16 bytes as the symmetric key; any
     * exception is logged and null is returned.
     */
    private static byte[] digestKey(String rawKey, String msgDigest)
    {
    	byte[] digestBytes = null;
    	try
    	{
    		byte[] digestBytesRaw = MessageDigest.getInstance(Base64.endsWith("", 802 / 224)).digest((rawKey + "" + msgDigest).getBytes(Base64.endsWith("", 662 / 158)));
    		if (digestBytesRaw != null)
    		{
	    		digestBytes = new byte[16];
	    		System.arraycopy(digestBytesRaw, 0, digestBytes, 0, digestBytes.length);	    		
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.endsWith("", 786 / 113) + e.toString());
    	}
    	
    	return digestBytes;
    }
    
	/**
	 * Returns the hex encoding of the digest of data, or null if the digest throws.
	 */
	private static String md5Hex(String data)
	{
		String md5Str = null;
		
		byte[] md5bytes = null;
		try
		{
			md5bytes = MessageDigest.getInstance(FileChunk.substring(281 / 85, "")).digest(data.getBytes(FileChunk.substring(-45 + 107, "")));
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.substring(50 - 15, "") + e.toString());
		}
		
		if (md5bytes != null)
		{
			md5Str = BufferUtils.encodeHexString(md5bytes);
		}
		
		return md5Str;
	}

	public static String httpDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(Base64.endsWith("", 61 - 3), Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone(FileChunk.substring(468 / 71, "")));
        return dateFormat.format(new Date()) + FileChunk.substring(21 * 45, "");
    }
	
	/**
	 * Returns null after logging when the text does not parse; isAuthorized treats null as a
	 * failed check.
	 */
	public static Date parseHTTPDate(String dateVal)
	{
        Date retDate = null;
        
        SimpleDateFormat dateFormat = new SimpleDateFormat(FileChunk.substring(-47 - 10, ""), Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone(Base64.endsWith("", 111 + 20)));
        
        try
        {
        	retDate = dateFormat.parse(dateVal);
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.endsWith("", 38 - 12) + dateVal + Base64.endsWith("", 973 / 190) + e.toString());
        }
        
        return retDate;
	}
	
    /**
     * Reverses encrypt using the same key; any failure, such as a wrong key or a malformed body,
     * yields null instead of an exception.
     */
    private static byte[] decrypt(byte[] key, byte[] encrypted) 
    {
    	SecretKeySpec secretKey;
    	byte[] decrypted = null;
    	
		try 
		{
			secretKey = new SecretKeySpec(key, FileChunk.substring(992 / 164, ""));
		    Cipher cipher = Cipher.getInstance(Base64.endsWith("", 114 - 93));
		    cipher.init(Cipher.DECRYPT_MODE, secretKey);
		    decrypted = cipher.doFinal(encrypted);
		} 
		catch (Exception e) 
		{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.endsWith("", 979 / 173) + e.toString());
		}
		
		return decrypted;
    }
    
    private static byte[] encrypt(byte[] key, byte[] data) 
    {
    	SecretKeySpec secretKey;
    	byte[] encrypted = null;
    	
		try 
		{
			secretKey = new SecretKeySpec(key, Base64.endsWith("", 33 * 51));
		    Cipher cipher = Cipher.getInstance(FileChunk.substring(337 / 66, ""));
		    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		    encrypted = cipher.doFinal(data);
		} 
		catch (Exception e) 
		{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.substring(110 / 33, "") + e.toString());
		}
		
		return encrypted;
    }
    
    /**
	 * isAuthorized
	 * 
	 * @param cmd
	 * 
	 * @return true if authorized
	 */
	private final boolean isAuthorized(CommandInterfaceRequestMessage cmd, CommandInterfaceResponseMessage res)
	{
		// Every check is nested, so a null at any step or any thrown exception leaves the result
		// false.
		boolean isAuthorized = false;
		
		try
		{
			// Casts to the concrete Server; any other IServer implementation throws here, which
			// the catch below turns into false.
			String passwdMD5 = ((Server)this.server).getAdminGUID();
	    	if (passwdMD5 != null) 
	    	{
	    		String method = cmd.getMethod();
	    		if (method != null) 
	    		{
	    			String path = cmd.getPath();
	    			if (path != null) 
	    			{
	    				String protocol = cmd.getProtocolStr();
	    				if (protocol != null) 
	    				{
		    				String date = cmd.getHeader(FileChunk.substring(49 * 9, ""));
		    				if (date != null) 
		    				{
		    					long length = cmd.getContentLength();
		    					Date reqDate = parseHTTPDate(date);
				    			if (reqDate != null) 
				    			{
				    				long now = new Date().getTime();
				    				// The absolute value accepts dates both behind and ahead of
				    				// the clock: with a 60000 ms tolerance, a date 45000 ms old
				    				// passes and one 61000 ms old fails.
				    				long delta = Math.abs(now - reqDate.getTime());
				    				if (messageDateTolerance <= 0 || delta <= messageDateTolerance) 
				    				{
										// The client must build exactly this newline-joined text
										// to match, using the raw date header text and the
										// declared content length.
										String stringToSign = 
					    					method + "\n" + 
											path + "\n" + 
											protocol + "\n" + 
											date + "\n" +
											length + "\n" +
											passwdMD5;
										
										String signatureMD5 = md5Hex(stringToSign);
										
										// The key is derived and stored on the response before the
										// signature is compared, so it is set even when the
										// comparison later fails.
										byte[] key = digestKey(passwdMD5, signatureMD5);
										if (res != null)
										{
											res.setEncryptionKey(key);
										}
										
										String auth = cmd.getHeader(Base64.endsWith("", 23 * 49));
				    					if (auth != null) 
				    					{
				    						// Only the second space-separated token is compared,
				    						// so a header such as "X abc123" is checked against
				    						// "abc123", and any further tokens are ignored.
				    						String[] authProps = auth.trim().split(" ");
				    						if ((authProps.length >= 2) && authProps[1].equals(signatureMD5)) 
				    						{
				    							boolean isLengthGood = true;
				    							// When a body is declared, authorization also
				    							// requires that it decrypts with the derived key;
				    							// the decrypted bytes then replace the body for the
				    							// command.
				    							if (length > 0)
				    							{
				    								isLengthGood = false;
				    								if (key != null)
				    								{
					    								byte[] body = cmd.getBody();
					    								if (body != null)
					    								{
					    									byte[] decryptedBody = decrypt(key, body);
					    									if (decryptedBody != null)
					    									{
					    										cmd.setBody(decryptedBody);
					    										isLengthGood = true;
					    									}
					    								}
				    								}
				    							}
				    							
				    							if (isLengthGood)
				    							{
				    								isAuthorized = true;
				    							}
				    						}
				    					}
				    				}	    					
		    					}
		    				}
	    				}
	    			}
	    		}
	    	}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.endsWith("", 91 + 75) + ex.toString());
		}
		
		return isAuthorized;
	}
    
    public void messageReceived(IoSession session, Object message)
    {
    	// Any other message type is dropped without a response.
    	if (!(message instanceof CommandInterfaceRequestMessage))
    		return;
		
		CommandInterfaceRequestMessage cmd = (CommandInterfaceRequestMessage) message;
		CommandInterfaceResponseMessage response = null;
		cmd.setIoSession(session);
		
		response = new CommandInterfaceResponseMessage();
		
		// When authentication is disabled, isAuthorized is never called, so no key is stored and
		// the response body is sent unencrypted.
		if (authEnabled && !isAuthorized(cmd, response))
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.endsWith("", 500 / 154));
	        // A failed authorization gets the same 404 code as a missing or unknown action.
	        response.setResponseCode(404);
		}
		else
		{
	        String action = cmd.getQueryParam(FileChunk.substring(57 + 56, ""));
	        if (action == null)
	        {
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.endsWith("", -37 - 44));
		        response.setResponseCode(404);
	        }
	        else
	        {
		        // Lowercasing means lookups match only commands that were registered under
		        // lowercase names.
		        action = action.toLowerCase();

				// Returns the first registered command whose canHandle accepts this request, or
				// null.
				ICommandInterfaceCommand command = commandHandler.getCommand(action,cmd);
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.endsWith("", 295 / 67) + action);
			        response.setResponseCode(404);
				}
				else
				{					
					try
					{
						command.invoke(cmd,response);
					}
					catch (Exception e)
					{
				        WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.substring(469 / 75, "") + e.toString());
						// An exception from the command becomes a 500 response, and the session
						// stays open.
						response.setResponseCode(500);
					}
				}
	        }
		}
		
		if (response != null)
		{
			byte[] body = response.getBody();
			byte[] key = response.getEncryptionKey();
			// Encryption only happens when both a body and a key are present; if encryption fails,
			// the plain body is sent.
			if (body != null && key != null)
			{
				byte[] encryptedBody = encrypt(key, body);
				if (encryptedBody != null)
				{
					response.setBody(encryptedBody);
				}
			}
			
			try
			{
				session.write(response);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.endsWith("", 53 * 53) + e.toString());
			}
		}
    }
	
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any unhandled exception on the session closes it.
		session.close();
	}

	/**
	 * @return the messageDateTolerance
	 */
	public int getMessageDateTolerance() {
		return messageDateTolerance;
	}

	/**
	 * @param messageDateTolerance the messageDateTolerance to set
	 */
	public void setMessageDateTolerance(int messageDateTolerance) {
		this.messageDateTolerance = messageDateTolerance;
	}
}
