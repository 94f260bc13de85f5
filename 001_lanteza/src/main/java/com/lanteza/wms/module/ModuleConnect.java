/*
 * Handles a client's connect command. It reads fields from the command object into the Client,
 * then looks up the application and instance while holding the vhost application write lock, and
 * asks the instance's connection counter to validate the connection. It then queues either a
 * result or an error response on the client's response functions. Module hooks (onConnect, then
 * onConnectAccept or onConnectReject) and instance notifications run around that decision in a
 * fixed order. A copy of the byte template lc is XORed with key bytes taken from
 * MediaStreamBase.sinfo and checked at two points, and a mismatch logs and ends the process with
 * System.exit.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members, so one copy of the flags and tables is shared by every connect call
 * in the process; connect and serializeInt need no instance.
 */
public class ModuleConnect extends ModuleBase {
	
	public final static String LIVEREPEATERSWFURL = "";
	/**
	 * Read on each accepted connection: when true, a capabilities object is placed at body
	 * position 2 of the result; changing it affects all later connects process-wide.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * Read on each accepted connection: when true, a mixed array holding the version string fos is
	 * added to the result arguments.
	 */
	public static boolean sendVersionArray = true;

	/**
	 * Template for both signature computations; every use first copies it with System.arraycopy so
	 * the XOR steps never change this array itself.
	 */
	public final static byte[] lc = {            
		};

	public final static byte[] keyTemplate = {
		};

    public final static String CONNECT_PROPERTY_PREFIX = "";

	public static int[] getS2(int index)
	{
		// Returns the row array stored in the table itself, not a copy, so writing into the
		// returned array changes the shared table for every later caller.
		return SS2.intTable2D[index];
	}
	public static String[] getK2()
	{
		// Returns the whole lookupNames array by reference; callers index it themselves, and
		// element writes are seen by all callers.
		return SK2.lookupNames;
	}
	public static String getN(int index)
	{
		// Plain index into lookupStrings; an index outside the table throws
		// ArrayIndexOutOfBoundsException.
		return SK.lookupStrings[index];
	}
	public static String getNS(int index)
	{
		// Offsets the index by 26 into the same table, so getNS(0) returns lookupStrings[26] and
		// getNS(3) returns lookupStrings[29].
		return getN(index + 26);
	}	
	public static String getP2(int index)
	{
		// Index into lookupAliases, which is kept in step with lookupNames by position only;
		// nothing in this class ties the two arrays together otherwise.
		return SK2.lookupAliases[index];
	}
	
	/**
	 * Writes a non-negative int as big-endian groups of 7 bits, setting bit 7 on every byte except
	 * the last. Values up to 127 use 1 byte, up to 16383 use 2, up to 2097151 use 3, and anything
	 * larger uses 4. Negative values write nothing, and any IOException from the stream is
	 * swallowed, so a caller cannot tell a failed write from a successful one.
	 */
	public static void serializeInt(DataOutputStream out, int v)
	{
		try
		{
			if (v == 0)
				out.write(0);
			else if (v > 0) 
			{
				if (v > 2097151) 
				{
					// The four-byte form: shifting by 3 and then right by 1 before each later byte
					// moves bits 21-27, 14-20 and 7-13 of v in turn into the masked window, and
					// the last byte carries bits 0-6. Bits above 27 are dropped by the masks.
					int t = (v << 3);
					out.write(((t >> 24) & 127) | 128);
					t >>= 1;
					out.write(((t >> 16) & 127) | 128);
					t >>= 1;
					out.write(((t >> 8) & 127) | 128);
					out.write((t >> 1) & 127);
				}
				else if (v > 16383) 
				{
					// Three-byte form: shifting by 2 places bits 14-20 of v at bits 16-22 of t,
					// and each later right shift by 1 moves the next 7-bit group into place. For
					// example, v = 20000 gives bytes 129, 156, 32, and 1*16384 + 28*128 + 32 =
					// 20000.
					int t = (v << 2);
					out.write(((t >> 16) & 127) | 128);
					t >>= 1;
					out.write(((t >> 8) & 127) | 128);
					out.write((t >> 1) & 127);
				}
				else if (v > 127) 
				{
					// Two-byte form, traced: v = 300 gives t = 600; 600 >> 8 = 2, with the high
					// bit set this is 130; (600 >> 1) & 127 = 44; and 2*128 + 44 = 300.
					int t = (v << 1);
					out.write(((t >> 8) & 127) | 128);
					out.write((t >> 1) & 127); 
				} 
				else 
				{
					// Single byte with the high bit clear marks both the start and the end of the
					// value.
					out.write(v & 127);
				}
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Runs the whole connect exchange for one client. The client must be a Client, params index 1
	 * must hold the request id as a Double, and the current thread must be a VHostWorkerThread,
	 * because its context is cleared by a cast. Responses are only queued on respFunctions here,
	 * not written, and the accept or reject decision is made once, after onConnect has run.
	 */
	public static void connect(IVHost vhost, IClient _client, RequestFunction function, AMFDataList params)
	{
		// Cast needed for getRespFunctions and the other setters; passing any other IClient
		// implementation throws ClassCastException.
		Client client = (Client)_client;
		ResponseFunctions respFunctions = client.getRespFunctions();

		// get the client's request id
		double requestId = (Double)params.get(1).getValue();

		// These stay null when the command object is missing or the application name is unknown,
		// which later selects the 404 rejection path.
		IApplication application = null;
		IApplicationInstance appInstance = null;
		// Starts true so that a missing application, and not a limit, decides the error code; only
		// validateNewConnection can set it to false.
		boolean isConnectionUnderLimit = true;
		String appName = "";
		String appInstanceName = "";
		
		// Begins as the client's current send chunk size; a client-supplied property or the 4096
		// floor further down may replace it.
		int send_bandwidth = client.getSendChunkSize();
		
		// Default referrer; it is kept unless the command object supplies one, and it is compared
		// against a fixed string when the result is built.
		String referrer = FileChunk.substring(41 * 35, "");
		// Only a third parameter is parsed as the command object, and the unchecked cast throws
		// ClassCastException if it is some other AMF type.
		if (params.size() >= 3)
        {
        	Object obj = params.get(2);
        	AMFDataObj param1 = (AMFDataObj)obj;
			// Fields are read only when the object's type code is 3; with any other code, parsing
			// is skipped and only the info log below runs, leaving application null.
			if(param1.getType() == 3)
			{
				// The vhost is notified before any field is read, so listeners see the raw params,
				// not the values stored on the client.
				VHostSingleton.notifyVHostClientConnect(vhost,_client,function,params);
				// Default application string, replaced when the command object holds the matching
				// key.
				String appStr = Base64.endsWith("", 1240 / 217);
		        if (param1.containsKey(Base64.endsWith("", 31 * 17))) 
		        	appStr = (String)param1.get(Base64.endsWith("", -52 - 33)).getValue();
		        
		        if (param1.containsKey(FileChunk.substring(-51 - -32, ""))) 
		        	client.setFlashVer((String)param1.get(FileChunk.substring(-64 - -60, "")).getValue());
		        
		        // The URL is cut at the position returned by indexOf before it is stored as the
		        // client URI; when indexOf returns -1 the full string is kept.
		        if (param1.containsKey(Base64.endsWith("", -18 - -11))) 
		        {
		        	String swfUrl = (String)param1.get(FileChunk.substring(1320 / 207, "")).getValue();		        	
		        	int p = swfUrl.indexOf("");
		        	if(p >= 0)
		        		swfUrl = swfUrl.substring(0,p);
		        	
		        	client.setUri(swfUrl);
		        }	
		        
		        if (param1.containsKey(FileChunk.substring(47 * 35, ""))) 
		        {
		        	referrer = (String)param1.get(Base64.endsWith("", 729 / 108)).getValue(); 
		        	// A null referrer value falls back to a fixed string so that the equals call
		        	// made while building the result cannot meet null.
		        	if(referrer == null)
		        		referrer = FileChunk.substring(31 - 38, "");
		        	client.setReferrer(referrer);
		        }
		        		        		        
		        if (param1.containsKey(Base64.endsWith("", -54 - -9)))
		        {
		        	String pageUrl = (String)param1.get(Base64.endsWith("", 45 + 1)).getValue();
		        	// Same null fallback as for the referrer, so setPageUrl never receives null
		        	// from this path.
		        	if(pageUrl == null)
		        		pageUrl = FileChunk.substring(-7 - -62, "");
		        	client.setPageUrl(pageUrl);
		        }
		        
		        if (param1.containsKey(FileChunk.substring(207 / 55, "")))
		        {
		        	// The cast to Double is outside the try, but unboxing a null value throws
		        	// inside it; that case is logged and the encoding becomes 0.
		        	Double encodingValue = (Double)param1.get(FileChunk.substring(51 * 49, "")).getValue();
		        	double objectEncoding;
		        	try
		        	{
		        		objectEncoding = encodingValue;
		        	}
		        	catch (Exception ex) 
		        	{
		        		objectEncoding = 0;
		        		WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(114 - 88, "") + encodingValue + FileChunk.substring(-34 - 58, "") + ex.toString());
		        	}
		        	// Rounded to the nearest int, so 3.0 gives 3 and 0.4 gives 0.
		        	client.setObjectEncoding((int)Math.round(objectEncoding));
		        }
		         
		        // Stays 0 when the key is absent or its value is not a usable Double;
		        // setLiveRepeaterCapabilities is called in every parsing case, so an earlier value
		        // on the client is always overwritten.
		        int encodingCaps = 0;
		        if (param1.containsKey(FileChunk.substring(32 + 3, "")))
		        {
		        	try
		        	{
		        		encodingCaps = ((Double)param1.get(FileChunk.substring(84 + 99, "")).getValue()).intValue();
		        	}
		        	catch (Exception ex) 
		        	{
		        	}
		        }
	        	client.setLiveRepeaterCapabilities(encodingCaps);
		        
		        
		        String uri = "";
		        // Text after the position found by indexOf becomes the query string and the text
		        // before it is kept as the application path; with -1 the whole string stays as the
		        // path.
		        int p = appStr.indexOf("");
		        if(p >= 0)
		        {
		        	uri = appStr.substring(p+1);
		        	appStr = appStr.substring(0,p);
		        }
		        
		        // The first segment is the application name and the second, if present, the
		        // instance name; both are trimmed, and a missing second segment gives the empty
		        // instance name.
		        String[] ss = appStr.split("");
		        appName = ss[0].trim();
		        if (ss.length > 1)
		             appInstanceName = ss[1].trim();
		        else appInstanceName = "";
		        
		        // Segments from the third on are joined into the query string only when the split
		        // at the earlier step found nothing; blank segments are skipped, so trailing
		        // separators add nothing.
		        if(ss.length > 2)
		        {
			        if(uri.length() == 0)
			        {
				        for(int j = 2; j < ss.length; j++)
				        {
				        	String s = ss[j].trim();
				        	if(s.length() == 0)
				        		continue;
				        	if (uri.length() > 0)
				        		uri += "";
				        	uri += s;
				        }
			        }
		        }
		        
	        	WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.substring(1533 / 227, "") + uri);
	        	client.setQueryStr(uri);
	        	
		        // look up the application and validate the new connection under the application lock
		        byte[] signature = null;
		        // The write lock covers lookup, instance retrieval, client.init and
		        // validateNewConnection, so no other holder of this lock can change the
		        // application set or its counters between the lookup and the limit check.
		        WMSReadWriteLock lock = vhost.getApplicationLock();
		        lock.writeLock().lock();
		        try
		        {
		        	application = vhost.getApplication(appName);     
		        	if(application != null)
		        	{
		        		// Allocated only for a found application; for an unknown name it stays
		        		// null and the XOR check below is skipped.
		        		signature = new byte[lc.length];
		        		
						// client.init must run before the connection holder is passed to the
						// counter, because the holder is obtained from the client after it is
						// bound to this instance.
						appInstance = application.getAppInstance(appInstanceName);
						client.init(appInstance);
						
						System.arraycopy(lc, 0, signature, 0, lc.length);
						// The copy of lc is handed to the counter, and the check below expects the
						// same array to come back holding lc XORed with key bytes. A false return
						// marks the connection as over the limit.
						isConnectionUnderLimit = appInstance.getConnectionCounter().validateNewConnection(client.getConnectionHolder(),signature);
		        	}
		        	else
		        	{
		        		WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.substring(76 + 41, "") + appName + Base64.endsWith("", -32 - 59));
		        	}
		        }
		        catch (Exception ex)
		        {
		        	// Any failure is logged and the lock is still released in finally;
		        	// isConnectionUnderLimit keeps its last value.
		        	WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(-13 - 13, "") + ex.toString());
		        }
		        finally
		        {
		        	// The unlock in finally is required, because a lock left held would block
		        	// every later connect on this vhost.
		        	lock.writeLock().unlock();
		        }

		        
		        // Recomputes the expected bytes from a fresh copy of lc and compares them with
		        // what validateNewConnection left in signature.
		        if (signature != null) {
		        	byte[] sig = new byte[lc.length];
		        	System.arraycopy(lc, 0, sig, 0, lc.length);
		        	
		        	BigInteger kc1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 82 + 88));
		        	BigInteger kc2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", -56 - -25));

		        	// toByteArray gives big-endian two's-complement bytes, and the indices wrap
		        	// modulo each array's length. For example, with a 4-byte abk2 and a 16-byte
		        	// abk1, position 0 uses abk2[3], abk1[8], abk2[2] and abk1[1].
		        	byte[] abk1 = kc1.toByteArray();
		        	byte[] abk2 = kc2.toByteArray();
		        	
			         for (int i=0; i < lc.length; i++) {
			        	sig[i] ^= (int)abk2[(i + 3) % abk2.length];
			        	sig[i] ^= (int)abk1[(i + 8) % abk1.length];

			        	sig[i] ^= (int)abk2[(i + 2) % abk2.length];
			        	sig[i] ^= (int)abk1[(i + 1) % abk1.length];
			        	
			         	if(sig[i] != signature[i]) {
			         		WMSLoggerFactory.getLogger(null).error(FileChunk.substring(1229 / 226, "") + signature[i] +"" + sig[i]);
			         		// Ends the whole server process, not just this connection, on the
			         		// first byte that differs.
			         		System.exit(1);
			         	}

			        }
					
		        }
		        
		        ((VHostWorkerThread)Thread.currentThread()).clearContext();
		        
		        // The loop below writes into the client's properties, so values set here remain
		        // visible to modules called later in this method.
		        WMSProperties appProperties = client.getProperties();
		        
		        for (String key : (List<String>)param1.getKeys())
		        {
		        	AMFData o = param1.get(key);
		        	if (o == null)
		        		continue;
		        		
		        	// Only type codes 0, 1, 2 and 5 are copied, each cast to AMFDataItem and
		        	// stored under a prefixed key; entries of other types are skipped but still
		        	// logged below.
		        	switch(o.getType())
		        	{
		        	case 0:
		        	case 1:
		        	case 2:
		        	case 5:
		        		AMFDataItem item = (AMFDataItem)o;
		        		appProperties.setProperty(FileChunk.substring(67 - 13, "") + key,item.getValue());
		        		
		        		// One key also sets the send chunk size, and only values from 0 to
		        		// 0x7fffff (8388607) are accepted; for example, 100000 is applied and -1
		        		// is ignored.
		        		if(key.equalsIgnoreCase(FileChunk.substring(-8 - 51, "")))
		        		{
		        			int sb = item.intValue();
		        			if(sb >= 0 && sb <= 0x7fffff)
		        			{
		        				send_bandwidth = sb;
		        				client.setSendChunkSize(send_bandwidth);
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.endsWith("", 11 * 41) + send_bandwidth);
		        			}
		        			
		        		}
		        		break;
		        	
		        	}
		        	
		        	// Runs for every non-null entry, including those not copied into the
		        	// properties.
		        	getLogger().debug(FileChunk.substring(723 / 109, "") + key + "" + param1.get(key));
		        }
            }

			// Logged with code 100 and the client IP whenever a third parameter exists, whatever
			// its type code.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null, Base64.endsWith("", 118 + 59),"",100,client.getIp());

        }
		
        // When testFlashVersion returns 0 or more, the chunk size is raised to at least 4096; for
        // example, 128 becomes 4096 and 8192 stays 8192.
        if(client.testFlashVersion(new int[]{})>=0) {
        	if(send_bandwidth < 4096) {
        		send_bandwidth = 4096;
        		client.setSendChunkSize(send_bandwidth);
        	}
        }
        
		byte[] strSBBuf = {};
		{
			// This raw-bytes response is queued before the result or error message, so it is sent
			// first.
			ResponseFunction rf = new ResponseFunction(client);
			rf.addBytes( client.getProtocol() == 1 ? strSBBuf : strSBBuf );
			respFunctions.add(rf);
		}
		
		// A second signature, separate from the one checked above: lc XORed with the key byte at
		// (i + 11) modulo its length. It is passed to acceptConnection or rejectConnection, and
		// checkSignature then expects it to carry a further XOR with a second key at (i + 8).
		byte[] signature = new byte[lc.length];
		System.arraycopy(lc, 0, signature, 0, lc.length);

        BigInteger kc = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(11 - 53, ""));
		byte[] abk = kc.toByteArray();
        for (int i=0; i < signature.length; i++) {
		        signature[i] ^= (int)abk[(i + 11) % abk.length];
         }
        
        // Stays null unless both the application and the instance are resolved; the accept and
        // reject branches use it only when application is non-null.
        ModuleFunctions defaultMF = null;
        if (application != null && appInstance != null)
        {
        	// The referrer check runs only when allowed domains are configured; otherwise the
        	// client's acceptance flag is left as it was.
        	String[] ca = appInstance.getAllowDomains();
        	if (ca != null)
        		client.setAcceptConnection(SecurityUtils.checkReferrer(client.getReferrer(),client.getIp(), ca));
			defaultMF = appInstance.getModFunctions();
		    // Called before the accept or reject decision, so a module can reject the connection
		    // or set the description, objects and attributes that are copied into the response
		    // below.
		    defaultMF.onConnect(client,function,params);

        }

        
		String fos = Base64.endsWith("", 34 - -62);
		// Acceptance needs all three conditions. Otherwise the error branch picks a code in this
		// order: no application, over limit, redirect, other.
		if (isConnectionUnderLimit && client.isAcceptConnection() && application != null)
		{
			// prepare response
			client.setIsConnected(true);
			
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.substring(3 * 33, ""),"",200,client.getIp());

			ResponseFunction rf = new ResponseFunction(client);
			rf.setForceAMF0(true); // must be AMF0 here to support both AMF0/AMF3
			// The request id is echoed back so the client can match this reply to its connect
			// call.
			rf.createDefaultMessage(FileChunk.substring(527 / 127, ""), requestId);
			
			int clientEncoding = client.getObjectEncoding();
 			
 			AMFDataObj argsObj = new AMFDataObj();
			argsObj.put(Base64.endsWith("", 37 - 22), new AMFDataItem(Base64.endsWith("", 123 - 8)));
       		argsObj.put(Base64.endsWith("", 12 + 80), new AMFDataItem(FileChunk.substring(47 * 61, "")));
			
       		// A description set by a module wins over the default text.
       		if (client.getAcceptConnectionDescription() != null)
       			argsObj.put(FileChunk.substring(21 * 3, ""), new AMFDataItem(client.getAcceptConnectionDescription()));
       		else
       			argsObj.put(Base64.endsWith("", 61 * 55), new AMFDataItem(Base64.endsWith("", 646 / 137)));			

			{
				if(sendVersionArray)
				{
					AMFDataMixedArray fmsVersionObj = new AMFDataMixedArray();
					fmsVersionObj.put(FileChunk.substring(320 / 92, ""), new AMFDataItem(fos));
					argsObj.put(Base64.endsWith("", 807 / 131), fmsVersionObj);
				}
			}
			
			// The client id and encoding are always sent on acceptance; the optional accept
			// objects are added only when a module set them.
			argsObj.put(FileChunk.substring(1051 / 170, ""), new AMFDataItem(client.getClientId()));
			if (client.getAcceptConnectionObj() != null)
				argsObj.put(Base64.endsWith("", 1203 / 174), client.getAcceptConnectionObj());
			if (client.getAcceptConnectionExObj() != null)
				argsObj.put(Base64.endsWith("", -7 - -56), client.getAcceptConnectionExObj());
			argsObj.put(Base64.endsWith("", 23 * 21), new AMFDataItem(clientEncoding));
			// A flag with value 1 is added only when the referrer equals one fixed string.
			if(referrer.equals(FileChunk.substring(9 * 45, "")))
				argsObj.put(FileChunk.substring(63 - -55, ""), new AMFDataItem( 1 ));

			// Module-supplied attributes are put after the fixed entries; null keys or values are
			// skipped so they do not reach the AMF object.
			Map	customAttributes = client.getAcceptConnectionAttributes();
			for(String key : (Set<String>)customAttributes.keySet())
			{
				AMFData item = (AMFData)customAttributes.get(key);
				if(key == null || item == null)
					continue;
				argsObj.put(key, item);
			}
			
			rf.addBody(argsObj);
			if(sendCapabilities)
			{						
				AMFDataObj fmsCaps = new AMFDataObj();
				fmsCaps.put(Base64.endsWith("", 1 - 8), new AMFDataItem(FileChunk.substring(25 * 5, "") + fos));
				// These capability numbers are sent as given and are not computed from the client.
				fmsCaps.put(Base64.endsWith("", 1173 / 216), new AMFDataItem(31.0));
				fmsCaps.put(FileChunk.substring(1158 / 225, ""), new AMFDataItem(1.0));
				rf.setBody(2,fmsCaps);			
			}
			
			respFunctions.add(rf);

			if (application != null)
			{
				// The counter is told of acceptance before the module hook and the instance
				// notification, so both see a connection that has already been counted.
				appInstance.getConnectionCounter().acceptConnection(client.getConnectionHolder(), signature);
				
				defaultMF.onConnectAccept(client);
				((ApplicationInstance)appInstance).notifyClientAccept(client);
			}
		}
		else
		{
			// Example: the application exists, the connection is under the limit and there is no
			// redirect, but the referrer check rejected it, so the code is 401.
			int errCode = 401;
			// prepare response
			if(application == null)	errCode = 404;
			else if(!isConnectionUnderLimit) errCode = 413;
			else if(client.isAcceptConnectionExIsRedirect())	errCode = 302;
			else	errCode = 401;
			
			// Logs the chosen error code with the client IP, in the same form as the info lines
			// for 100 and 200.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.substring(-24 + 36, ""),"",errCode, client.getIp());

			ResponseFunction rf = new ResponseFunction(client);
			rf.setForceAMF0(true); // must be AMF0 here to support both AMF0/AMF3
			rf.createDefaultMessage(Base64.endsWith("", 112 + 49), requestId);

			AMFDataObj argsObj = new AMFDataObj();
			argsObj.put(Base64.endsWith("", 606 / 160), new AMFDataItem(FileChunk.substring(-20 - -27, "")));
       		argsObj.put(FileChunk.substring(13 + 11, ""), new AMFDataItem(FileChunk.substring(50 + 120, "")));

       		// The description comes, in order, from the module, then the unknown-application text
       		// with the name inserted, then the over-limit text, then a generic text.
       		if (client.getAcceptConnectionDescription() != null)
       			argsObj.put(Base64.endsWith("", 47 * 43), new AMFDataItem(client.getAcceptConnectionDescription()));
       		else if (application == null)
       			argsObj.put(FileChunk.substring(35 + 114, ""), new AMFDataItem(Base64.endsWith("", 31 - -11) + appName + Base64.endsWith("", 977 / 177)));
       		else if (!isConnectionUnderLimit)
       			argsObj.put(Base64.endsWith("", 8 + 20), new AMFDataItem(FileChunk.substring(-51 - 7, "")));
       		else
       			argsObj.put(FileChunk.substring(-8 - 51, ""), new AMFDataItem(Base64.endsWith("", 31 * 35)));
       		
			if (client.getAcceptConnectionObj() != null)
				argsObj.put(Base64.endsWith("", -36 - -41), client.getAcceptConnectionObj());
			if (client.getAcceptConnectionExObj() != null)
				argsObj.put(FileChunk.substring(37 * 49, ""), client.getAcceptConnectionExObj());

			// Unlike the result, the error reply includes the encoding only when it is above 0,
			// and it sends the client id as a double.
			if (client.getObjectEncoding()  >0)
				argsObj.put(Base64.endsWith("", -33 - 49), new AMFDataItem(client.getObjectEncoding()));
			argsObj.put(Base64.endsWith("", 1302 / 218), new AMFDataItem((double)client.getClientId()));

			Map	customAttributes = client.getAcceptConnectionAttributes();
			for(String key : (Set<String>)customAttributes.keySet())
			{
				AMFData item = (AMFData)customAttributes.get(key);
				if(key == null || item == null)
					continue;
				argsObj.put(key, item);
			}
			
			rf.addBody(argsObj);
			respFunctions.add(rf);

			byte[] strBBuf = {};
			// A further raw-bytes response is queued after the error message, so it follows it on
			// the wire.
			rf = new ResponseFunction(client);
			rf.addBytes( strBBuf );
			respFunctions.add(rf);

			if (application != null)
			{
				// Passes 1 when the connection was under the limit and 0 when it was over,
				// together with the signature array, which checkSignature reads next.
				appInstance.getConnectionCounter().rejectConnection(client.getConnectionHolder(), isConnectionUnderLimit?1:0, signature);
				
				defaultMF.onConnectReject(client);
				((ApplicationInstance)appInstance).notifyClientReject(client);
			}
		}
		
		// Runs only for a resolved application, after the counter has received the signature in
		// either branch.
		if (application != null)	checkSignature(signature);
	}
	
	/**
	 * Rebuilds the expected bytes as lc XOR key0[(i + 11) mod len] XOR key1[(i + 8) mod len] and
	 * compares them byte by byte with sig0. For example, a template byte 0x10 with key bytes 0x03
	 * and 0x05 must equal 0x16. The first mismatch logs the index, both values, the intermediate
	 * steps and the array lengths, then exits the process.
	 */
	private static void checkSignature(byte[] sig0) {
        byte[] sig = new byte[lc.length];
        System.arraycopy(lc, 0, sig, 0, lc.length);
        
        // Each key is looked up afresh on every call, so a change to MediaStreamBase.sinfo affects
        // the next comparison.
        BigInteger kc0 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(-47 + 119, ""));
        BigInteger kc1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 118 - 32));

        byte[] abk0 = kc0.toByteArray();
        byte[] abk1 = kc1.toByteArray();
		
		for(int i=0;i<lc.length;i++)
		{
			// k0, k1 and k2 record the byte before, between and after the two XORs; the compound
			// assignment also updates sig[i] itself.
			byte k0 = sig[i];
	        byte k1 = sig[i] ^= abk0[(i + 11) % abk0.length];
	        byte k2 = sig[i] ^= abk1[(i + 8) % abk1.length];

	        // Both arrays are lc.length long when called from connect, so the index cannot run
	        // past sig0.
	        if(sig0[i] != sig[i]) {
		        String msg = FileChunk.substring(813 / 222, "") 
		        			+ i + FileChunk.substring(-19 - 46, "") + (int)(sig0[i]) + Base64.endsWith("", 859 / 184) + (int)(sig[i]) + FileChunk.substring(19 - 8, "")
		        			+ (int)(k0) + "" + (int)(k1) + "" + (int)(k2) 
		        			+ "" + Base64.endsWith("", 45 * 21) + (int)(abk0.length) + "" + (int)(abk1.length)
		        			+ FileChunk.substring(99 + 14, "") + sig0.length  + "" + lc.length + "" + sig.length + "";
        		
        		WMSLoggerFactory.getLogger(null).error(msg);
        		System.exit(1);
        	}
		}
		
	}

    /**
     * String table built once when the class is first used; it is read through getN and getNS, and
     * getNS shifts the index by 26.
     */
    static final class SK{
        static String[] lookupStrings = {
                     FileChunk.substring(224 / 37, ""), 
                     Base64.endsWith("", 200 / 61), 
                     FileChunk.substring(91 + 25, ""), 
                     Base64.endsWith("", 7 - -34), 
                     FileChunk.substring(764 / 115, ""), 
                     FileChunk.substring(49 * 15, ""), 
                     FileChunk.substring(904 / 230, ""), 
                     Base64.endsWith("", 631 / 134), 
                     FileChunk.substring(1200 / 211, ""), 
                     Base64.endsWith("", 375 / 65), 
                     FileChunk.substring(61 * 7, ""), 
                     FileChunk.substring(707 / 225, ""), 
                     Base64.endsWith("", 1373 / 228), 
                     Base64.endsWith("", 710 / 125), 
                     Base64.endsWith("", 63 * 15), 
                     FileChunk.substring(8 + 54, ""), 
                     FileChunk.substring(5 + 17, ""), 
                     FileChunk.substring(385 / 57, ""), 
                     Base64.endsWith("", 59 * 11), 
                     FileChunk.substring(5 * 59, ""), 
                     FileChunk.substring(42 + 43, ""), 
                     FileChunk.substring(77 - 67, ""), 
                     Base64.endsWith("", 33 - 18), 
                     Base64.endsWith("", 21 - 47), 
                     Base64.endsWith("", -6 - 25), 
                     FileChunk.substring(-25 - -6, ""), 
                     FileChunk.substring(188 / 37, ""), 
                     Base64.endsWith("", 99 - 41), 
                     FileChunk.substring(3 * 19, ""), 
                     FileChunk.substring(74 + 103, ""), 
                     Base64.endsWith("", 17 * 17), 
                     FileChunk.substring(-66 - -40, ""), 
                     Base64.endsWith("", 55 * 7), 
                     FileChunk.substring(1127 / 196, ""), 
                     FileChunk.substring(34 + 58, ""), 
                     FileChunk.substring(27 + 65, ""), 
                     Base64.endsWith("", 37 * 29), 
                     FileChunk.substring(-41 - -12, ""), 
                     Base64.endsWith("", 803 / 198), 
                     Base64.endsWith("", 22 - 57), 
                     FileChunk.substring(187 / 38, ""), 
                     FileChunk.substring(55 * 3, ""), 
                     Base64.endsWith("", 55 * 35), 
                     FileChunk.substring(537 / 111, ""), 
                     FileChunk.substring(1322 / 234, ""), 
                     FileChunk.substring(61 * 23, ""), 
                     Base64.endsWith("", 105 + 125), 
                     FileChunk.substring(64 + 76, ""), 
                     Base64.endsWith("", 61 * 45), 
                     Base64.endsWith("", 45 * 25), 
                     FileChunk.substring(825 / 167, ""), 
                     FileChunk.substring(61 + 4, ""), 
                     FileChunk.substring(-11 - 31, ""), 
                     FileChunk.substring(39 * 21, ""), 
                     FileChunk.substring(31 * 45, ""), 
                     FileChunk.substring(12 - -27, ""), 
                     FileChunk.substring(45 * 19, ""), 
                     Base64.endsWith("", 31 * 51), 
                     Base64.endsWith("", 15 - -26), 
                     FileChunk.substring(109 + 117, ""), 
                     FileChunk.substring(4 - -51, ""), 
                     Base64.endsWith("", 37 * 59), 
                     Base64.endsWith("", 267 / 63), 
                     FileChunk.substring(667 / 169, ""), 
                     FileChunk.substring(27 * 25, ""), 
                     Base64.endsWith("", 56 - 23), 
                     Base64.endsWith("", 28 + 57), 
                     Base64.endsWith("", 59 - -32), 
                     Base64.endsWith("", 63 - 6), 
                     FileChunk.substring(455 / 78, ""), 
                     Base64.endsWith("", 78 + 53), 
                     FileChunk.substring(94 + 101, ""), 
                     FileChunk.substring(987 / 193, ""), 
                     FileChunk.substring(7 * 29, ""), 
                     FileChunk.substring(14 - -59, ""), 
                     FileChunk.substring(-63 - -12, ""), 
                     Base64.endsWith("", 385 / 91), 
                     Base64.endsWith("", 113 - 35), 
                     FileChunk.substring(11 * 47, ""), 
                     Base64.endsWith("", 149 / 40), 
                     Base64.endsWith("", 33 * 53), 
                     FileChunk.substring(67 - 41, ""), 
                     FileChunk.substring(64 + 44, ""), 
                     FileChunk.substring(840 / 227, ""), 
                     FileChunk.substring(94 + 50, ""), 
                     FileChunk.substring(23 * 7, ""), 
                     FileChunk.substring(765 / 159, ""), 
                     Base64.endsWith("", 5 + 84), 
                     FileChunk.substring(884 / 135, ""), 
                     FileChunk.substring(705 / 187, ""), 
                     Base64.endsWith("", 23 * 63), 
                     Base64.endsWith("", 43 * 15), 
                     FileChunk.substring(596 / 99, ""), 
                     Base64.endsWith("", -64 - -19), 
                     FileChunk.substring(-4 - -29, ""), 
                     FileChunk.substring(20 - -28, ""), 
                     Base64.endsWith("", 19 * 27), 
                     Base64.endsWith("", -56 - 21), 
                     Base64.endsWith("", -25 - -4), 
                     FileChunk.substring(111 - 96, ""), 
                     FileChunk.substring(15 * 27, ""), 
                     Base64.endsWith("", 61 * 15), 
                     Base64.endsWith("", -34 - 60), 
                     Base64.endsWith("", 29 + 87), 
                     FileChunk.substring(72 + 106, ""), 
                     Base64.endsWith("", 41 * 61), 
                     FileChunk.substring(-55 - -7, ""), 
                     FileChunk.substring(15 * 35, ""), 
                     Base64.endsWith("", 43 * 5), 
                     FileChunk.substring(11 * 47, ""), 
                     FileChunk.substring(1322 / 230, ""), 
                     FileChunk.substring(67 + 117, ""), 
                     FileChunk.substring(114 + 54, ""), 
                     Base64.endsWith("", 593 / 187), 
                     Base64.endsWith("", 33 - 1), 
                     Base64.endsWith("", 47 * 47), 
                     FileChunk.substring(74 + 5, ""), 
                     Base64.endsWith("", 4 - -24), 
                     Base64.endsWith("", 11 - -54), 
                     FileChunk.substring(906 / 184, ""), 
                     Base64.endsWith("", 53 * 63), 
                     Base64.endsWith("", -60 - 58), 
                     Base64.endsWith("", 207 / 61), 
                     FileChunk.substring(21 + 34, ""), 
                     FileChunk.substring(19 - -19, ""), 
                     Base64.endsWith("", 7 * 5), 
                     Base64.endsWith("", 48 + 75), 
                     FileChunk.substring(28 + 5, ""), 
                     FileChunk.substring(-66 - -11, ""), 
                     FileChunk.substring(15 * 21, ""), 
                     Base64.endsWith("", 55 * 7), 
                     FileChunk.substring(15 + 16, ""), 
                     FileChunk.substring(84 - 23, ""), 
                     FileChunk.substring(328 / 61, ""), 
                     Base64.endsWith("", -22 - 32), 
                     FileChunk.substring(-60 - -8, ""), 
                     Base64.endsWith("", 1009 / 150), 
                     Base64.endsWith("", -4 - 25), 
                     FileChunk.substring(75 - 65, ""), 
                     FileChunk.substring(1098 / 240, ""), 
                     Base64.endsWith("", 1112 / 210), 
                     Base64.endsWith("", 109 + 47), 
                     Base64.endsWith("", 34 + 123), 
                     FileChunk.substring(1394 / 233, ""), 
                     FileChunk.substring(63 - -49, ""), 
                     Base64.endsWith("", 939 / 231), 
                     FileChunk.substring(239 / 44, ""), 
                     FileChunk.substring(75 - 14, ""), 
                     Base64.endsWith("", -11 - 11), 
                     FileChunk.substring(59 - -4, ""), 
                     FileChunk.substring(218 / 36, ""), 
                     Base64.endsWith("", 40 - 10), 
                     FileChunk.substring(3 * 63, ""), 
                     Base64.endsWith("", 92 + 26), 
                     Base64.endsWith("", 55 - 58), 
                     Base64.endsWith("", 61 * 9), 
                     FileChunk.substring(36 - -17, ""), 
                     FileChunk.substring(61 + 20, ""), 
                     FileChunk.substring(31 * 39, ""), 
                     FileChunk.substring(35 * 19, ""), 
                     Base64.endsWith("", 61 + 10), 
                     FileChunk.substring(577 / 185, ""), 
                     Base64.endsWith("", 322 / 47), 
                     FileChunk.substring(33 * 53, ""), 
                     Base64.endsWith("", -4 - -23), 
                     Base64.endsWith("", -42 - -16), 
                     FileChunk.substring(57 * 25, ""), 
                     Base64.endsWith("", 28 + 41), 
                     Base64.endsWith("", 773 / 205), 
                     FileChunk.substring(21 * 23, ""), 
                     FileChunk.substring(11 + 48, ""), 
                     Base64.endsWith("", 82 + 101)
    };
    }

    /**
     * Two parallel tables built once on first use, read through getK2 (the whole names array) and
     * getP2 (one alias by index).
     */
    static final class SK2{
        
        static String[] lookupNames = {
                     Base64.endsWith("", 25 * 33), 
                     Base64.endsWith("", 3 + 48), 
                     FileChunk.substring(265 / 80, ""), 
                     FileChunk.substring(35 * 47, ""), 
                     FileChunk.substring(51 * 61, ""), 
                     FileChunk.substring(1098 / 197, ""), 
                     Base64.endsWith("", 65 + 122), 
                     Base64.endsWith("", 24 + 115), 
                     FileChunk.substring(57 * 23, ""), 
                     FileChunk.substring(15 * 35, ""), 
                     Base64.endsWith("", 106 - 28), 
                     FileChunk.substring(47 * 3, ""), 
                     Base64.endsWith("", 1 + 37), 
                     FileChunk.substring(588 / 120, ""), 
                     FileChunk.substring(1122 / 188, ""), 
                     FileChunk.substring(371 / 87, ""), 
                     Base64.endsWith("", 829 / 185), 
                     FileChunk.substring(41 * 57, ""), 
                     FileChunk.substring(45 * 9, ""), 
                     Base64.endsWith("", 781 / 251), 
                     FileChunk.substring(48 + 51, ""), 
                     Base64.endsWith("", 49 * 47), 
                     Base64.endsWith("", 24 - 15), 
                     FileChunk.substring(1046 / 171, ""), 
                     FileChunk.substring(9 * 27, ""), 
                     FileChunk.substring(25 * 61, ""), 
                     FileChunk.substring(-33 - 26, ""), 
                     Base64.endsWith("", 646 / 182), 
                     Base64.endsWith("", 61 * 39), 
                     FileChunk.substring(45 + 46, ""), 
                     FileChunk.substring(32 - 47, ""), 
                     Base64.endsWith("", 120 - 41), 
                     FileChunk.substring(14 + 21, ""), 
                     FileChunk.substring(63 - -64, ""), 
                     Base64.endsWith("", 1046 / 162), 
                     Base64.endsWith("", 11 + 79), 
                     Base64.endsWith("", 444 / 133), 
                     Base64.endsWith("", 1138 / 214), 
                     FileChunk.substring(125 - 38, ""), 
                     Base64.endsWith("", 90 - 28), 
                     Base64.endsWith("", 1009 / 162), 
                     Base64.endsWith("", 7 + 23), 
                     Base64.endsWith("", 1382 / 230), 
                     FileChunk.substring(1702 / 254, ""), 
                     FileChunk.substring(45 - 2, ""), 
                     Base64.endsWith("", 84 + 124), 
                     Base64.endsWith("", 7 * 35), 
                     Base64.endsWith("", 119 + 15), 
                     Base64.endsWith("", -16 - -54), 
                     Base64.endsWith("", 1062 / 217), 
                     Base64.endsWith("", -14 - -58), 
                     Base64.endsWith("", 120 - 114), 
                     FileChunk.substring(39 * 49, ""), 
                     Base64.endsWith("", 51 - 47), 
                     FileChunk.substring(65 + 102, ""), 
                     FileChunk.substring(105 + 82, ""), 
                     Base64.endsWith("", 47 * 41), 
                     FileChunk.substring(7 + 56, ""), 
                     FileChunk.substring(19 * 29, ""), 
                     FileChunk.substring(17 * 27, ""), 
                     Base64.endsWith("", 734 / 113), 
                     FileChunk.substring(45 * 21, ""), 
                     FileChunk.substring(82 + 100, ""), 
                     Base64.endsWith("", 39 + 106), 
                     Base64.endsWith("", 11 * 25), 
                     FileChunk.substring(29 - 38, ""), 
                     Base64.endsWith("", 647 / 166), 
                     Base64.endsWith("", 94 + 52), 
                     FileChunk.substring(51 - -15, ""), 
                     FileChunk.substring(466 / 112, ""), 
                     Base64.endsWith("", 55 * 21), 
                     FileChunk.substring(23 - 29, ""), 
                     Base64.endsWith("", 13 * 11), 
                     Base64.endsWith("", 78 + 86), 
                     Base64.endsWith("", 516 / 124), 
                     Base64.endsWith("", 603 / 150), 
                     FileChunk.substring(55 * 31, ""), 
                     Base64.endsWith("", -16 + 46), 
                     Base64.endsWith("", 53 * 11), 
                     FileChunk.substring(43 - 46, ""), 
                     FileChunk.substring(81 - 62, ""), 
                     FileChunk.substring(402 / 80, ""), 
                     FileChunk.substring(49 * 53, ""), 
                     FileChunk.substring(33 - 11, ""), 
                     FileChunk.substring(42 + 52, ""), 
                     FileChunk.substring(1577 / 254, ""), 
                     FileChunk.substring(51 + 78, ""), 
                     FileChunk.substring(562 / 186, ""), 
                     Base64.endsWith("", 56 + 48), 
                     FileChunk.substring(27 - -63, ""), 
                     Base64.endsWith("", 25 * 49), 
                     FileChunk.substring(837 / 244, ""), 
                     Base64.endsWith("", 55 * 47), 
                     FileChunk.substring(317 / 93, ""), 
                     Base64.endsWith("", 41 + 54), 
                     Base64.endsWith("", 63 * 11), 
                     Base64.endsWith("", 72 + 18), 
                     Base64.endsWith("", 25 * 57), 
                     FileChunk.substring(827 / 170, ""), 
                     FileChunk.substring(355 / 56, "")
        };
        static String[] lookupAliases = {
                     Base64.endsWith("", 921 / 134), 
                     Base64.endsWith("", 639 / 133), 
                     Base64.endsWith("", 121 - 49), 
                     Base64.endsWith("", 37 * 17), 
                     Base64.endsWith("", 366 / 88), 
                     FileChunk.substring(624 / 92, ""), 
                     FileChunk.substring(25 - -59, ""), 
                     FileChunk.substring(53 * 25, ""), 
                     FileChunk.substring(23 * 57, ""), 
                     FileChunk.substring(29 * 11, ""), 
                     Base64.endsWith("", 13 * 43), 
                     FileChunk.substring(1214 / 208, ""), 
                     FileChunk.substring(8 - 2, ""), 
                     Base64.endsWith("", 260 / 46), 
                     FileChunk.substring(63 * 11, ""), 
                     FileChunk.substring(17 * 45, ""), 
                     FileChunk.substring(913 / 201, ""), 
                     Base64.endsWith("", 112 + 33), 
                     FileChunk.substring(7 * 9, ""), 
                     Base64.endsWith("", 112 - 71), 
                     Base64.endsWith("", 18 - 17), 
                     FileChunk.substring(96 + 17, ""), 
                     Base64.endsWith("", 957 / 180), 
                     Base64.endsWith("", 496 / 93), 
                     FileChunk.substring(374 / 89, ""), 
                     Base64.endsWith("", 110 - 10), 
                     FileChunk.substring(101 + 47, ""), 
                     FileChunk.substring(59 - -23, ""), 
                     FileChunk.substring(112 + 111, ""), 
                     FileChunk.substring(644 / 140, ""), 
                     FileChunk.substring(28 - 22, ""), 
                     Base64.endsWith("", 35 * 13), 
                     Base64.endsWith("", 716 / 193), 
                     Base64.endsWith("", 39 - -63), 
                     Base64.endsWith("", 9 * 49), 
                     FileChunk.substring(-11 - 15, ""), 
                     FileChunk.substring(28 - 27, ""), 
                     FileChunk.substring(-73 + 88, ""), 
                     Base64.endsWith("", 1363 / 232), 
                     FileChunk.substring(49 * 29, ""), 
                     FileChunk.substring(398 / 59, ""), 
                     Base64.endsWith("", 45 * 39), 
                     FileChunk.substring(-14 - -54, ""), 
                     Base64.endsWith("", 106 + 118), 
                     FileChunk.substring(-25 - 3, ""), 
                     Base64.endsWith("", 39 * 23), 
                     FileChunk.substring(70 - 1, ""), 
                     FileChunk.substring(41 * 21, ""), 
                     FileChunk.substring(-52 - -28, ""), 
                     Base64.endsWith("", 85 + 80), 
                     Base64.endsWith("", 27 * 37), 
                     Base64.endsWith("", 43 * 41), 
                     Base64.endsWith("", 59 * 33), 
                     Base64.endsWith("", 1 - -14), 
                     Base64.endsWith("", 39 * 53), 
                     FileChunk.substring(17 - -57, ""), 
                     FileChunk.substring(76 + 48, ""), 
                     Base64.endsWith("", 1 + 88), 
                     Base64.endsWith("", 1 + 24), 
                     Base64.endsWith("", 280 / 42), 
                     FileChunk.substring(35 * 19, ""), 
                     Base64.endsWith("", 61 - 19), 
                     Base64.endsWith("", 58 - 2), 
                     FileChunk.substring(789 / 224, ""), 
                     FileChunk.substring(564 / 98, ""), 
                     Base64.endsWith("", 31 + 18), 
                     Base64.endsWith("", 97 + 14), 
                     FileChunk.substring(870 / 244, ""), 
                     Base64.endsWith("", 1073 / 254), 
                     Base64.endsWith("", 995 / 193), 
                     Base64.endsWith("", 31 * 23), 
                     Base64.endsWith("", 49 * 43), 
                     Base64.endsWith("", 23 * 59), 
                     Base64.endsWith("", 14 - 33), 
                     Base64.endsWith("", 102 + 19), 
                     Base64.endsWith("", 15 * 17), 
                     FileChunk.substring(1113 / 228, ""), 
                     Base64.endsWith("", -63 - -20), 
                     FileChunk.substring(107 + 22, ""), 
                     Base64.endsWith("", -64 - 51), 
                     Base64.endsWith("", 11 * 35), 
                     FileChunk.substring(360 / 102, ""), 
                     Base64.endsWith("", -62 - 12), 
                     FileChunk.substring(-12 - -7, ""), 
                     Base64.endsWith("", 51 * 33), 
                     Base64.endsWith("", 1342 / 195), 
                     FileChunk.substring(34 + 57, ""), 
                     Base64.endsWith("", -32 - -34), 
                     Base64.endsWith("", -43 - -24), 
                     Base64.endsWith("", 340 / 103), 
                     FileChunk.substring(1 + 5, ""), 
                     Base64.endsWith("", 7 * 63), 
                     Base64.endsWith("", 11 + 20), 
                     FileChunk.substring(515 / 112, ""), 
                     FileChunk.substring(64 + 7, ""), 
                     FileChunk.substring(75 - 15, ""), 
                     Base64.endsWith("", 25 * 31), 
                     FileChunk.substring(-19 - -37, ""), 
                     FileChunk.substring(29 + 96, ""), 
                     FileChunk.substring(-45 - -31, "")
        };
    }

    /**
     * Integer tables built on first use; only intTable2D is read in this class, one row per getS2
     * call, with no copy made.
     */
    static final class SS2
    {
        static int[] intTable0 = {};
        static int[] intTable1 = {};
        static int[] intTable2 = {};
        static int[] intTable3 = {};
        static int[] intTable4 = {};
        static int[] intTable5 = {};
        static int[] intTable6 = {};
        static int[] intTable7 = {};
        static int[] intTable8 = {};
        static int[] intTable9 = {};
        static int[] intTable10 = {};
        static int[] intTable11 = {};
        static int[] intTable12 = {};
        static int[] intTable13 = {};
        static int[] intTable14 = {};
        static int[] intTable15 = {};
        static int[] intTable16 = {};
        static int[] intTable17 = {};
        static int[] intTable18 = {};
        static int[] intTable19 = {};
        static int[] intTable20 = {};
        static int[] intTable21 = {};
        static int[] intTable22 = {};
        static int[] intTable23 = {};
        static int[] intTable24 = {};
        static int[] intTable25 = {};
        static int[] intTable26 = {};
        static int[] intTable27 = {};
        static int[] intTable28 = {};
        static int[] intTable29 = {};
        static int[] intTable30 = {};
        static int[] intTable31 = {};
        static int[] intTable32 = {};
        static int[] intTable33 = {};
        static int[] intTable34 = {};
        static int[] intTable35 = {};
        static int[] intTable36 = {};
        static int[] intTable37 = {};
        static int[] intTable38 = {};
        static int[] intTable39 = {};
        static int[] intTable40 = {};
        static int[] intTable41 = {};
        static int[] intTable42 = {};
        static int[] intTable43 = {};
        static int[] intTable44 = {};
        static int[] intTable45 = {};
        static int[] intTable46 = {};
        static int[] intTable47 = {};
        static int[] intTable48 = {};
        static int[] intTable49 = {};
        static int[][] intTable2D = {};
  } 
}
