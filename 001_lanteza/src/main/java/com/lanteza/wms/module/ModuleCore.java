/*
 * Handles stream commands sent by a connected client. Each public handler receives the calling
 * client, the request function and its AMF parameter list, with the first user argument read at
 * index 3. The handler finds the client's media stream in the application instance's stream map,
 * usually by the request's source id, and changes that stream's state. Replies are either queued
 * as status messages on the client's response-function list or returned through sendResult.
 * createStream and initStream allocate ids that publish or play later name. play and play2 parse
 * their arguments and hand off to one of three private helpers, each of which checks access while
 * holding the stream's own lock. The duration and bitrate queries open a throwaway disconnected
 * stream with a media reader.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Command handlers that rely on the unqualified helpers getAppInstance, sendResult,
 * getParamString, getParamBoolean and getLogger. The numeric AMF type codes tested throughout
 * follow the casts applied to them: 0 is read as a Double, 1 as a Boolean, 2 as a String, 3 as an
 * object and 8 as a mixed array.
 */
public class ModuleCore
extends ModuleBase
{
	/**
	 * Allocates a stream id for the client, creates its stream, records the id as the client's
	 * last one and returns the id to the client. The client uses that id as the source of its
	 * later publish and play requests.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamMap = appInstance.getStreams();
		// The map picks the next free index for this client, and getStream is then called with a
		// trailing true. initStream uses the same form when it needs a fresh stream under an id.
		int streamId = streamMap.getNextStreamIndex(client);
		IMediaStream mediaStream = streamMap.getStream(client, streamId, true);
		if (mediaStream != null && client.isConnected())
		{
			// Logged only when a stream was obtained and the client is still connected. The
			// message combines the client's stream type with the new id.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.substring(-1 - -6, ""), "", 200, Base64.endsWith("", 3 - 30) + client.getStreamType() + FileChunk.substring(23 * 27, "") + streamId);
		}
		((Client)client).setLastStreamId(streamId);
		// The id is stored and returned even when getStream yielded null, so the caller always
		// gets a number back.
		sendResult(client, params, streamId);
	}
	
	/**
	 * Binds a stream to an id that the client chooses, replacing any stream already held under
	 * that id. No reply is sent.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamMap = appInstance.getStreams();
		int newStreamId = 0;
		if (params.size() >= 4)
		{
			AMFData param2 = params.get(3);
			// Only a numeric argument is accepted. For example, 5.0 becomes id 5, while a string
			// or a missing argument leaves the id at 0 and the method then does nothing.
			if (param2.getType() == 0)
			{
				newStreamId = (int)((Double)param2.getValue()).intValue();
			}			
		}
		
		// Ids of zero or below never create or replace anything.
		if (newStreamId > 0)
		{
			// An existing stream is closed through the client and then dropped from the map.
			// getStream with true below can then produce a new stream for the id rather than hand
			// back the old one.
			IMediaStream oldMediaStream = streamMap.getStream(client, newStreamId);
			if (oldMediaStream != null)
			{
				((Client)client).closeOpenStream(oldMediaStream);
				streamMap.removeStream(client, newStreamId);
			}

			IMediaStream mediaStream = streamMap.getStream(client, newStreamId, true);
			if (mediaStream != null)
			{
				if (client.isConnected())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.endsWith("", 1389 / 209), "", 200, FileChunk.substring(52 + 107, "") + client.getStreamType() + FileChunk.substring(124 - 37, "") + newStreamId);
				}
				((Client)client).setLastStreamId(newStreamId);
			}
		}
	}
	
	/**
	 * Releases a publish name so it can be published again. If a stream with that name is owned by
	 * a client, that stream is closed. Otherwise the name is cleared from the map.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// The returned string is discarded.
		FileChunk.substring(3 - -32, "");
		if (params.size() >= 4)
		{
			String publishName = getParamString(params, 3);
			
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streamMap = appInstance.getStreams();

			// The query string and extension are parsed here for uniformity with publish. Only the
			// bare name is used below.
			String streamQueryStr = "";
			String streamExt = FileChunk.substring(1604 / 247, "");
			if (publishName != null)
			{
				// decodeStreamExtension returns a pair: index 0 is the name without its extension
				// and index 1 is the extension, falling back to the default passed in.
				String streamNameExt[] = ModuleUtils.decodeStreamExtension(publishName,streamExt);
				publishName = streamNameExt[0];
				streamExt = streamNameExt[1];
				
				// check for query string
				boolean skipQuery = publishName.indexOf(FileChunk.substring(11 * 33, "")) >= 0;
				int start = publishName.indexOf("");
				if (!skipQuery && start >= 0)
				{
					streamQueryStr = publishName.substring(start + 1);
					publishName = publishName.substring(0, start);
				}
			}
			
			boolean executeCreateStream = true;
			
			// The lookup is by name across the whole map, not by this client's id. This lets one
			// client release a stream that another client publishes.
			IMediaStream mediaStream = streamMap.getStream(publishName);	
			if (mediaStream != null)
			{
				IClient openClient = mediaStream.getClient();
				// A stream with no owning client falls through to clearing the name.
				if (openClient != null)
				{
					try
					{
						((Client)openClient).closeOpenStream(mediaStream);
					}
					catch (Exception e)
					{
						// A failed close is only logged. It still counts as handled, so the name
						// is not cleared afterwards.
						getLogger().error(FileChunk.substring(-61 - -14, "") + publishName + Base64.endsWith("", 3 * 53) + e.toString());
					}
					executeCreateStream = false;
				}
			}
		
			// The name is cleared only when no owning client was found for it.
			if (executeCreateStream)
				streamMap.clearStreamName(publishName);

		}
	}
	
	/**
	 * Returns the id last stored by createStream or initStream, so a client can recover it later.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, ((Client)client).getLastStreamId());
	}
	
	/**
	 * Closes the stream held under the id given as a numeric argument and removes that id from the
	 * map. The argument is parsed the same way as in initStream, and no reply is sent.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamMap = appInstance.getStreams();
		int streamId = 0;
		if (params.size() >= 4)
		{
			AMFData param2 = params.get(3);
			if (param2.getType() == 0)
			{
				streamId = (int)((Double)param2.getValue()).intValue();
			}			
		}
		
		// An id of zero or below, or a non-numeric argument, leaves every stream untouched.
		if (streamId > 0)
		{
			IMediaStream oldMediaStream = streamMap.getStream(client, streamId);
			((Client)client).closeOpenStream(oldMediaStream);
			streamMap.removeStream(client, streamId);
		}
	}

	/**
	 * Starts or stops publishing on the stream named by the request's source id. A name argument
	 * starts publishing and an absent or special name stops it. An optional type argument selects
	 * recording or appending. Access is checked under the stream's lock. If approved, the stream
	 * is named, registered with the client and started, and status messages are queued. If denied,
	 * a rejection status is queued and a 401 is logged.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions funcList = client.getRespFunctions();
		IApplicationInstance appInstance = getAppInstance(client);

		MediaStreamMap streamMap = appInstance.getStreams();
		
		double clientId = client.getClientId();

		String srcName = null;
		String publishName = null;
		String streamQueryStr = "";
		String streamExt = FileChunk.substring(777 / 242, "");

		// The stream id comes from the request's source channel rather than from a parameter.
		int streamId = function.getSrc();
		if (params.size() >= 4)
		{
			AMFData param1 = params.get(3);
			if (param1.getType() == 2)
			{
				srcName = (String)param1.getValue();
				if (srcName != null)
				{
					srcName = srcName.trim();
					// Either of the two fixed values, compared ignoring case, is treated the same
					// as no name at all.
					if (srcName.equalsIgnoreCase(FileChunk.substring(44 - 41, "")) || srcName.equalsIgnoreCase(FileChunk.substring(66 - 63, "")))
					{
						srcName = null;
					}
				}
			}
		}

		// With no name, this call acts as an unpublish. It closes this client's stream on the id
		// and returns without queueing any status.
		if (srcName == null)
		{
			IMediaStream mediaStream = streamMap.getStream(client, streamId);
			if (mediaStream != null)
				((Client)client).closeOpenStream(mediaStream);
			return;
		}
		
		// The name goes through the same extension and query-string parsing used by the other
		// handlers.
		String streamNameExt[] = ModuleUtils.decodeStreamExtension(srcName,streamExt);
		publishName = streamNameExt[0];
		streamExt = streamNameExt[1];

		// check for query string
		boolean skipQuery = publishName.indexOf(Base64.endsWith("", 680 / 160)) >= 0;
		int start = publishName.indexOf("");
		if (!skipQuery && start >= 0)
		{
			streamQueryStr = publishName.substring(start + 1);
			publishName = publishName.substring(0, start);
		}

		IMediaStream mediaStream = null;
		
		boolean allowRecording = false;
		boolean allowAppend = false;

		// An existing stream's append flag is the starting value, so it survives unless the type
		// argument sets it.
		mediaStream = streamMap.getStream(client, streamId);
		if (mediaStream != null)
		{
			allowAppend = mediaStream.isAppend();
		}

		if (params.size() >= 5)
		{
			AMFData param2 = params.get(4);
			if (param2.getType() == 2)
			{
				String publishType = (String)param2.getValue();
				// Only the first token of the split publish type is examined.
				String publishTypeList[] = publishType.split(FileChunk.substring(67 - 40, ""));
				if (publishTypeList.length > 0)
				{
					// Either of two type values turns recording on. The separate append value only
					// sets allowAppend and does not clear a recording flag.
					if (publishTypeList[0].compareToIgnoreCase(Base64.endsWith("", 34 - -33)) == 0 
							|| publishTypeList[0].compareToIgnoreCase(FileChunk.substring(115 + 96, "")) == 0)
					{
						allowRecording = true;
					}						
	
					if (publishTypeList[0].compareToIgnoreCase(FileChunk.substring(-14 - 9, "")) == 0)
					{
						allowAppend = true;
					}
				}
			}
		}

		// When no stream exists under the id, nothing is queued and nothing is logged.
		if (mediaStream != null)
		{
			// Holding the stream's lock makes the access check and every state change below atomic
			// with respect to seek, pause and the play helpers, which all lock the same object.
			synchronized (mediaStream)
			{
    			// has access?
    			boolean[] access = mediaStream.getAccess(client, publishName);

    			// Index 1 of the access array is the publish decision. The play helpers read index
    			// 0 instead.
    			boolean isApproved = access[1];

    			// The status is addressed through the stream's owning client and response object,
    			// and its source is set to the stream id so that it is tied to this stream.
    			ResponseFunction f = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
    			f.createDefaultMessage(Base64.endsWith("", 11 * 25), 0);
    			f.setSrc(streamId);

    			if (isApproved)
    			{
    				AMFDataObj statusObj = new AMFDataObj();
    				AMFDataItem codeItem = new AMFDataItem(FileChunk.substring(25 * 49, ""));
    				statusObj.put(Base64.endsWith("", 14 - 11), codeItem);
    				AMFDataItem levelItem = new AMFDataItem(Base64.endsWith("", 19 + 22));
    				statusObj.put(FileChunk.substring(30 - 53, ""), levelItem);
    				AMFDataItem descriptionItem = new AMFDataItem(FileChunk.substring(39 * 61, "") + publishName + "");
    				statusObj.put(FileChunk.substring(19 + 44, ""), descriptionItem);
    				AMFDataItem clientIdItem = new AMFDataItem(clientId);
    				statusObj.put(FileChunk.substring(43 * 15, ""),clientIdItem);
    				f.addBody(statusObj);

    				// An empty-byte response with doBreak set is added to the list before the
    				// approval status, which is only added further down. This fixes the order in
    				// which the two go out.
    				byte[] b = new byte[0];
    				ResponseFunction responseChunkSize = new ResponseFunction(client);
    				responseChunkSize.addBytes(b);
    				responseChunkSize.doBreak = true;
    				funcList.add(responseChunkSize);

    				mediaStream.setSendPublishStopLogEvent(true);
    			}
    			else
    			{
    				AMFDataObj statusObj = new AMFDataObj();
    				AMFDataItem codeItem = new AMFDataItem(Base64.endsWith("", 507 / 84));
    				statusObj.put(FileChunk.substring(1 - 33, ""), codeItem);
    				AMFDataItem levelItem = new AMFDataItem(Base64.endsWith("", 1138 / 243));
    				statusObj.put(Base64.endsWith("", 3 * 11), levelItem);
    				AMFDataItem descriptionItem = new AMFDataItem(Base64.endsWith("", 92 + 116) + publishName + "");
    				statusObj.put(FileChunk.substring(9 * 41, ""), descriptionItem);
    				AMFDataItem clientIdItem = new AMFDataItem(clientId);
    				statusObj.put(FileChunk.substring(290 / 74, ""),clientIdItem);
    				f.addBody(statusObj);
    			}

				// Exactly one publish status, either approved or rejected, is always queued at
				// this point.
				funcList.add(f);
				if (isApproved)
				{
					// The name, extension and query string are set before the stream is registered
					// and started, so addPublishStreams, startPublishing and the notifications all
					// see the final values.
					mediaStream.setOpen(true);						
					mediaStream.setRecord(allowRecording);
					mediaStream.setAppend(allowAppend);
					mediaStream.setName(publishName);
					mediaStream.setExt(streamExt);
					mediaStream.setQueryStr(streamQueryStr);						
					
					((Client)client).addPublishStreams(mediaStream);

    				// A recording publish gets a second status message on the same stream, queued
    				// after the first.
    				if (allowRecording)
    				{
	    				f = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
	    				f.createDefaultMessage(Base64.endsWith("", 40 + 46), 0);
	    				f.setSrc(streamId);

        				AMFDataObj statusObj = new AMFDataObj();
        				AMFDataItem codeItem = new AMFDataItem(FileChunk.substring(99 - 59, ""));
        				statusObj.put(FileChunk.substring(57 + 95, ""), codeItem);
        				AMFDataItem levelItem = new AMFDataItem(FileChunk.substring(-37 - -56, ""));
        				statusObj.put(Base64.endsWith("", -25 - 23), levelItem);
        				AMFDataItem descriptionItem = new AMFDataItem(Base64.endsWith("", 57 * 35) + publishName + "");
        				statusObj.put(Base64.endsWith("", 53 * 59), descriptionItem);
        				AMFDataItem clientIdItem = new AMFDataItem(clientId);
        				statusObj.put(FileChunk.substring(20 - 62, ""),clientIdItem);
        				f.addBody(statusObj);
        				funcList.add(f);							
						mediaStream.setSendRecordStopLogEvent(true);
    				}
    				else
    				{
    					// The map's notifyPlayPublish is called only for live publishing without
    					// recording.
    					streamMap.notifyPlayPublish(mediaStream);										
    				}
					
					// Publishing starts only after all replies are queued and the state is set.
					// The listener notification follows the log lines.
					mediaStream.startPublishing();

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.endsWith("", 219 / 69), "", 200, publishName);
					
					if (allowRecording)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.endsWith("", 9 * 11), "", 200, publishName);
					}
					
					mediaStream.notifyActionPublish(publishName, allowRecording, allowAppend);
				}
				else
				{
					// On a denial, the stream's open, name and record state are left unchanged and
					// only a 401 entry is logged.
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.endsWith("", 498 / 156), "", 401, publishName);
				}
			}
		}
	}

	/**
	 * Accepts the command and ignores it: neither the client nor any stream is changed, and no
	 * reply is sent.
	 */
	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Handles play types 12 and 13 for play and play2. It checks play access (index 0) under the
	 * stream's lock. If approved, it passes every argument to switchName and queues no reply. If
	 * denied, it queues a failure status with the stream's source id and logs a 401. A null stream
	 * does nothing.
	 */
	private static void switchStream(IClient client, IMediaStream mediaStream, String streamName, String streamPrefix, String streamExt, String streamQueryStr, double offset, double length, int playType)
	{
		ResponseFunctions funcList = client.getRespFunctions();

		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);
		
		if (mediaStream != null)
		{
			synchronized (mediaStream)
			{
				// has access?
				boolean[] access = mediaStream.getAccess(client, streamName);

				boolean isApproved = access[0];
				
				ResponseFunction f = null;
				if (isApproved)
				{
					mediaStream.switchName(streamName, streamPrefix, streamExt, streamQueryStr, offset, length, playType);
				}
				else
				{					
					f = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
					f.createDefaultMessage(Base64.endsWith("", 37 * 53), 0);
					f.setSrc(mediaStream.getSrc());

					AMFDataObj statusObj = new AMFDataObj();
					AMFDataItem codeItem = new AMFDataItem(FileChunk.substring(27 * 53, ""));
					statusObj.put(FileChunk.substring(958 / 236, ""), codeItem);
					AMFDataItem levelItem = new AMFDataItem(Base64.endsWith("", 1136 / 185));
					statusObj.put(FileChunk.substring(733 / 144, ""), levelItem);
					AMFDataItem descriptionItem = new AMFDataItem(FileChunk.substring(1374 / 242, "") + streamName + "");
					statusObj.put(Base64.endsWith("", 997 / 220), descriptionItem);
					AMFDataItem clientIdItem = new AMFDataItem(clientId);
					statusObj.put(FileChunk.substring(37 - -50, ""),clientIdItem);
					f.addBody(statusObj);
 
					funcList.add(f);
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.endsWith("", 53 * 7), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Handles play type 10 in the same way as switchStream, calling stopName when access is
	 * granted. If denied, it queues a failure status and logs a 401. A null stream does nothing.
	 */
	private static void stopStream(IClient client, IMediaStream mediaStream, String streamName, String streamPrefix, String streamExt, String streamQueryStr, double offset, double length, int playType)
	{
		ResponseFunctions funcList = client.getRespFunctions();

		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);
		
		if (mediaStream != null)
		{
			synchronized (mediaStream)
			{
				// has access?
				boolean[] access = mediaStream.getAccess(client, streamName);

				boolean isApproved = access[0];
				
				ResponseFunction f = null;
				if (isApproved)
				{
					mediaStream.stopName(streamName, streamPrefix, streamExt, streamQueryStr, offset, length, playType);
				}
				else
				{					
					f = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
					f.createDefaultMessage(Base64.endsWith("", 3 * 37), 0);
					f.setSrc(mediaStream.getSrc());

					AMFDataObj statusObj = new AMFDataObj();
					AMFDataItem codeItem = new AMFDataItem(FileChunk.substring(55 * 57, ""));
					statusObj.put(FileChunk.substring(34 - -45, ""), codeItem);
					AMFDataItem levelItem = new AMFDataItem(Base64.endsWith("", 13 + 20));
					statusObj.put(FileChunk.substring(63 - -24, ""), levelItem);
					AMFDataItem descriptionItem = new AMFDataItem(FileChunk.substring(-42 - -7, "") + streamName + "");
					statusObj.put(Base64.endsWith("", 7 * 15), descriptionItem);
					AMFDataItem clientIdItem = new AMFDataItem(clientId);
					statusObj.put(FileChunk.substring(491 / 85, ""),clientIdItem);
					f.addBody(statusObj);
 
					funcList.add(f);
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.endsWith("", -23 - -31), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Handles every play type other than 10, 12 and 13. If access at index 0 is granted, it marks
	 * the stream open and playing and applies the name, offset, length and type. What follows
	 * depends on the type: types 1 and 3 restart playback and register the stream, types 0 and 2
	 * only reset the player, and any other type stops after the naming. If denied, a failure
	 * status is queued and a 401 is logged.
	 */
	private static void playStream(IClient client, IMediaStream mediaStream, String streamName, String streamPrefix, String streamExt, String streamQueryStr, double offset, double length, int playType)
	{
		ResponseFunctions funcList = client.getRespFunctions();

		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);
		
		if (mediaStream != null)
		{
			synchronized (mediaStream)
			{
    			// has access?
    			boolean[] access = mediaStream.getAccess(client, streamName);

    			boolean isApproved = access[0];
    			
				ResponseFunction f = null;
				if (isApproved)
				{
	    			mediaStream.setOpen(true);
	    			mediaStream.setPlay(true);
	    			mediaStream.setName(streamName, streamPrefix, streamExt, streamQueryStr, offset, length, playType);
	    			
	    			// The name is read back from the stream after setName. The stream's own value,
	    			// not the raw argument, is what gets registered with the application instance.
	    			String instanceStreamName = mediaStream.getName(); 
	    			IMediaStreamPlay mediaPlay = mediaStream.getPlayer();

	    			// Types 1 and 3 take a full restart: fast-play settings are applied, the
	    			// stream is added to the client's play list, the player is reset with true,
	    			// interrupted and started, and the stream is then indexed by name.
	    			if (playType == 1 || playType == 3)
	    			{
	    				// The client's fast-play settings are copied onto the stream and then
	    				// cleared, so they apply to this play only.
	    				mediaStream.setFastPlaySettings(client.getFastPlaySettings());
	    				client.clearFastPlaySettings();
	    					
	    				((Client)client).addPlayStreams(mediaStream);

	    				if (mediaPlay != null)
	    				{
	    					// The player is reset and interrupted before startPlay, so any
	    					// playback already running is stopped before the new one begins.
	    					mediaPlay.reset(true);
	    					mediaPlay.interruptPlay();
	    					mediaPlay.startPlay();
	    				}
	    				
	    				appInstance.addPlayStreamByName(mediaStream, instanceStreamName);
	    			}
	    			else if (playType == 0 || playType == 2)
	    			{
	    				// Types 0 and 2 only reset the player with false. They do not register the
	    				// stream or restart playback.
	    				if (mediaPlay != null)
	    				{
	    					mediaPlay.reset(false);
	    				}
	    			}
				}
				else
				{					
					f = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
					f.createDefaultMessage(FileChunk.substring(37 + 2, ""), 0);
					f.setSrc(mediaStream.getSrc());

					AMFDataObj statusObj = new AMFDataObj();
					AMFDataItem codeItem = new AMFDataItem(FileChunk.substring(76 + 30, ""));
					statusObj.put(Base64.endsWith("", 66 + 101), codeItem);
					AMFDataItem levelItem = new AMFDataItem(FileChunk.substring(-62 - -33, ""));
					statusObj.put(Base64.endsWith("", 59 * 11), levelItem);
					AMFDataItem descriptionItem = new AMFDataItem(FileChunk.substring(1071 / 219, "") + streamName + "");
					statusObj.put(Base64.endsWith("", 43 * 11), descriptionItem);
					AMFDataItem clientIdItem = new AMFDataItem(clientId);
					statusObj.put(FileChunk.substring(55 * 3, ""),clientIdItem);
					f.addBody(statusObj);
 
					funcList.add(f);
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.substring(43 * 17, ""), "", 401, streamName);
				}
			}
		}
	}
	
	/**
	 * Plays from a single AMF object argument rather than positional values. The object supplies
	 * the name, prefix, length, offset and a transition string, and parsing falls back to defaults
	 * for absent keys. After alias resolution and name parsing, the request is dispatched to
	 * switchStream, stopStream or playStream in the same way as play. Any exception is logged and
	 * swallowed.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// The method returns silently unless an argument is present at index 3 and it is an
			// object (type 3).
			if (params.size() <= 3 || params.get(3).getType() != 3)
			{
				return;
			}
	
			AMFDataObj dataObj = params.getObject(3);
			
			String streamName = Base64.endsWith("", 336 / 63);
			String streamPrefix = null;
			String streamExt = Base64.endsWith("", 342 / 56);
			String streamQueryStr = "";
			
			// An offset of -2 and a length of -1 are the defaults when the object omits them,
			// matching play. The play type defaults to 1.
			double offset = -2;
			double length = -1;
			int start = -1;
			int playType = 1;
			
			boolean isStreamValid = true;
			
			int streamId = function.getSrc();
	
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streamMap = appInstance.getStreams();
			IMediaStream mediaStream = streamMap.getStream(client, streamId);
	
			ResponseFunctions funcList = client.getRespFunctions();
			
			double clientId = client.getClientId();

			if (dataObj.containsKey(Base64.endsWith("", 21 * 47)))
			{
				streamName = dataObj.getString(Base64.endsWith("", 1057 / 187));
				if (streamName != null)
				{
					String srcName = streamName;
					// The requested name is mapped through the application's play alias. A null
					// result means the name is refused.
					streamName = ((com.lanteza.wms.application.ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
					if (streamName == null)
					{
						ResponseFunction f = null;
							
						// The refusal status is queued on the looked-up stream and the stream is
						// marked invalid, so no dispatch happens. Name parsing is also skipped
						// because the name is now null.
						f = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
						f.createDefaultMessage(Base64.endsWith("", 11 - 43), 0);
						f.setSrc(mediaStream.getSrc());
			
						AMFDataObj statusObj = new AMFDataObj();
						AMFDataItem codeItem = new AMFDataItem(FileChunk.substring(-53 - 33, ""));
						statusObj.put(FileChunk.substring(39 * 11, ""), codeItem);
						AMFDataItem levelItem = new AMFDataItem(FileChunk.substring(40 - -39, ""));
						statusObj.put(Base64.endsWith("", 39 * 13), levelItem);
						AMFDataItem descriptionItem = new AMFDataItem(FileChunk.substring(1403 / 234, "") + srcName + "");
						statusObj.put(Base64.endsWith("", 51 - -25), descriptionItem);
						AMFDataItem clientIdItem = new AMFDataItem(clientId);
						statusObj.put(FileChunk.substring(-24 - -54, ""),clientIdItem);
						f.addBody(statusObj);
		 
						funcList.add(f);
						
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.endsWith("", 73 + 25), "", 401, streamName);						
						
						isStreamValid = false;
					}
				}
				
				if (streamName != null)
				{
					// The resolved name is split into name, extension and query string, as in
					// publish.
					String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamName,streamExt);
					streamName = streamNameExt[0];
					streamExt = streamNameExt[1];
					
					// check for query string
					boolean skipQuery = streamName.indexOf(FileChunk.substring(37 * 57, "")) >= 0;
	    			start = streamName.indexOf("");
	    			if (!skipQuery && start >= 0)
	    			{
	       				streamQueryStr = streamName.substring(start + 1);
	       				streamName = streamName.substring(0, start);
	    			}
				}
			}
			
			// The prefix is parsed with the current extension as its default, but only its name
			// part is kept. Any query string is cut off and discarded.
			if (dataObj.containsKey(Base64.endsWith("", 30 - 38)))
			{
				streamPrefix = dataObj.getString(FileChunk.substring(-45 - -9, ""));
				if (streamPrefix != null)
				{
					String streamPrefixNameExt[] = ModuleUtils.decodeStreamExtension(streamPrefix,streamExt);
					streamPrefix = streamPrefixNameExt[0];
					
					boolean skipQuery = streamPrefix.indexOf(FileChunk.substring(12 - -19, "")) >= 0;
	    			start = streamPrefix.indexOf("");
	    			if (!skipQuery && start >= 0)
	    			{
	       				streamPrefix = streamPrefix.substring(0, start);
	    			}
				}
			}
			
			if (dataObj.containsKey(Base64.endsWith("", 32 + 62)))
			{
				// Length and offset are read with getInt and then widened to double, so they
				// arrive as whole numbers even though play accepts fractions.
				length = dataObj.getInt(Base64.endsWith("", 35 * 13));
			}
			
			if (dataObj.containsKey(Base64.endsWith("", 73 + 102)))
			{
				offset = dataObj.getInt(FileChunk.substring(55 + 6, ""));
			}
			
			if (dataObj.containsKey(Base64.endsWith("", -44 - 51)))
			{
				String oldStreamTypeStr = dataObj.getString(Base64.endsWith("", 364 / 89));
				if (oldStreamTypeStr != null)
				{
				    // Each recognized transition string, compared ignoring case, maps to a play
				    // type: 0, 1, 10, 12 or 13. An unrecognized string leaves the default type 1.
				    if (oldStreamTypeStr.equalsIgnoreCase(FileChunk.substring(292 / 66, "")))
				    {
					playType = 0;
				    }
				    else if (oldStreamTypeStr.equalsIgnoreCase(FileChunk.substring(41 * 21, "")))
				    {
					playType = 1;
				    }
				    else if (oldStreamTypeStr.equalsIgnoreCase(Base64.endsWith("", 42 - 34)))
				    {
					playType = 10;
				    }
				    else if (oldStreamTypeStr.equalsIgnoreCase(Base64.endsWith("", -35 - 5)))
				    {
					playType = 12;
				    }
				    else if (oldStreamTypeStr.equalsIgnoreCase(FileChunk.substring(35 - -58, "")))
				    {
					playType = 13;
				    }
				} 
			}
	
			// When the alias was refused, nothing is dispatched. The refusal status queued above
			// is then the only reply.
			if (isStreamValid)
			{
				if (playType == 12 || playType == 13)
				{
					switchStream(client, mediaStream, streamName, streamPrefix, streamExt, streamQueryStr, offset,  length, playType);
				}
				else if (playType == 10)
				{
					stopStream(client, mediaStream, streamName, streamPrefix, streamExt, streamQueryStr, offset,  length, playType);
				}
				else
				{
					playStream(client, mediaStream, streamName, streamPrefix, streamExt, streamQueryStr, offset,  length, playType);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.substring(-29 - 13, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Plays from positional arguments. Index 3 is the name, index 4 the start offset, index 5 the
	 * length, and index 6 either a reset flag or a numeric play type. If the name is missing or
	 * not a string, nothing happens. Otherwise it is resolved and parsed, and the request is
	 * dispatched by play type. Exceptions inside the try are logged and swallowed.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = FileChunk.substring(22 - -59, "");
		String streamPrefix = null;
		String streamExt = Base64.endsWith("", 11 * 31);
		String streamQueryStr = "";
		
		double offset = -2;
		double length = -1;
		int start = -1;
		int playType = 1;
		
		int streamId = function.getSrc();

		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap streamMap = appInstance.getStreams();
		// The stream is looked up by the request's source id before the try block. Every later
		// branch acts on this same stream.
		IMediaStream mediaStream = streamMap.getStream(client, streamId);

		ResponseFunctions funcList = client.getRespFunctions();
		
		double clientId = client.getClientId();

		try
		{
			if (params.size() > 3)
			{
				AMFData streamNameParam = (AMFData)params.get(3);
				if (streamNameParam.getType() == 2)
				{
					boolean isStreamValid = true;

					streamName = (String)streamNameParam.getValue();
					if (streamName != null)
					{
						String srcName = streamName;
						streamName = ((com.lanteza.wms.application.ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						// A refused alias queues a failure status carrying the original name, logs
						// a 401 and skips everything else.
						if (streamName == null)
						{
							ResponseFunction f = null;
								
							f = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
							f.createDefaultMessage(FileChunk.substring(43 * 57, ""), 0);
							f.setSrc(mediaStream.getSrc());
				
							AMFDataObj statusObj = new AMFDataObj();
							AMFDataItem codeItem = new AMFDataItem(FileChunk.substring(755 / 149, ""));
							statusObj.put(FileChunk.substring(-53 - -55, ""), codeItem);
							AMFDataItem levelItem = new AMFDataItem(FileChunk.substring(35 * 27, ""));
							statusObj.put(FileChunk.substring(26 - 32, ""), levelItem);
							AMFDataItem descriptionItem = new AMFDataItem(Base64.endsWith("", 42 - 31) + srcName + "");
							statusObj.put(FileChunk.substring(-41 - -52, ""), descriptionItem);
							AMFDataItem clientIdItem = new AMFDataItem(clientId);
							statusObj.put(Base64.endsWith("", -56 - 13),clientIdItem);
							f.addBody(statusObj);
			 
							funcList.add(f);
							
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.substring(949 / 196, ""), "", 401, streamName);
							
							isStreamValid = false;
						}
					}
					
					if (isStreamValid)
					{
						if (streamName != null)
						{
							String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamName,streamExt);
							streamName = streamNameExt[0];
							streamExt = streamNameExt[1];
						}
						
						// check for query string
						boolean skipQuery = streamName.indexOf(Base64.endsWith("", 5 * 39)) >= 0;
						start = streamName.indexOf("");
						if (!skipQuery && start >= 0)
						{
							streamQueryStr = streamName.substring(start + 1);
							streamName = streamName.substring(0, start);
						}
						
						if (streamName == null)
						{
							streamName = FileChunk.substring(1021 / 214, "");
						}
	
						// get start
						if (params.size() > 4)
						{
							AMFData startParam = (AMFData)params.get(4);
							// Offset and length keep their fractional parts here, unlike play2.
							// For example, a start value of 2.5 stays 2.5.
							if (startParam.getType() == 0)
							{
								offset = ((Double)startParam.getValue()).doubleValue();
							}
						}
	
						// get length
						if (params.size() > 5)
						{
							AMFData lengthParam = (AMFData)params.get(5);
							if (lengthParam.getType() == 0)
							{
								length = ((Double)lengthParam.getValue()).doubleValue();
							}
						}
	
						// get type
						if (params.size() > 6)
						{
							AMFData resetParam = (AMFData)params.get(6);
							// A boolean flag selects type 1 when true and type 0 when false. A
							// number is taken directly as the type. For example, 12.0 becomes type
							// 12 and is sent to switchStream.
							if (resetParam.getType() == 1)
							{								
								playType = ((Boolean)resetParam.getValue()).booleanValue() ? 1 : 0;
							}
							else if (resetParam.getType() == 0)
							{
								playType = ((Double)resetParam.getValue()).intValue();
							}
						}
						
						// Dispatch is the same as in play2: types 12 and 13 switch, type 10 stops,
						// and all other types reach playStream.
						if (playType == 12 || playType == 13)
						{
							switchStream(client, mediaStream, streamName, streamPrefix, streamExt, streamQueryStr, offset,  length, playType);
						}
						else if (playType == 10)
						{
							stopStream(client, mediaStream, streamName, streamPrefix, streamExt, streamQueryStr, offset,  length, playType);
						}
						else
						{
							playStream(client, mediaStream, streamName, streamPrefix, streamExt, streamQueryStr, offset,  length, playType);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.endsWith("", 12 - 47) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Closes the stream held under the request's source id. Before closing, it removes the stream
	 * from exactly one of the client's lists, chosen by the stream's play flag.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamMap = appInstance.getStreams();
		
		int streamId = function.getSrc();
		IMediaStream mediaStream = streamMap.getStream(client, streamId);
		if (mediaStream != null)
		{
			// A stream that is not in play mode is assumed to be a publish stream.
			if (mediaStream.isPlay())
			{
				((Client)client).removePlayStreams(mediaStream);
			}
			else
			{
				((Client)client).removePublishStreams(mediaStream);
			}
			
			((Client)client).closeOpenStream(mediaStream);
		}
	}

	/**
	 * Seeks the stream held under the request's source id to the numeric position given at index
	 * 3. The position is read twice: as an int for the player and as a double for the
	 * notification. For example, 12.7 seeks the player to 12 and reports 12.7. A missing or
	 * non-numeric argument gives 0 for both.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamMap = appInstance.getStreams();
		
		int streamId = function.getSrc();
		IMediaStream mediaStream = streamMap.getStream(client, streamId);
		
		int lengthInt = 0;
		double length = 0.0;
		if (params.size() >= 4)
		{
			AMFData param1 = (AMFData)params.get(3);
			if (param1.getType() == 0)
			{
				lengthInt = (int)((Double)param1.getValue()).intValue();
				length = ((Double)param1.getValue()).doubleValue();
			}
		}
		
		if (mediaStream != null)
		{
			synchronized (mediaStream)
			{			
				// Fast-play settings are consumed on each seek and cleared from the client, just
				// as when play starts.
				mediaStream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				
				IMediaStreamPlay mediaPlay = mediaStream.getPlayer();
				if (mediaPlay != null)
				{
					mediaPlay.seek(lengthInt);
				}
				
				// Listeners are notified even when the stream has no player.
				mediaStream.notifyActionSeek(length);
			}
		}
	}

	/**
	 * Pauses or resumes the stream held under the request's source id. The optional boolean at
	 * index 3 gives the action, 1 or 0, and -1 when absent. The optional number at index 4 is a
	 * time truncated to long. The player receives the raw action. The notification gets an
	 * explicit pause state: with no flag, a stream that is currently playing counts as pausing.
	 * Errors are logged and swallowed.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streamMap = appInstance.getStreams();
			
			int streamId = function.getSrc();
			IMediaStream mediaStream = streamMap.getStream(client, streamId);
			
			int action = -1;
			if (params.size() >= 4)
			{
				AMFData param1 = (AMFData)params.get(3);
				if (param1.getType() == 1)
				{
					action = ((Boolean)param1.getValue()).booleanValue() ? 1 : 0;
				}
			}
			
			long length = 0;
			if (params.size() >= 5)
			{
				AMFData param1 = (AMFData)params.get(4);
				if (param1.getType() == 0)
				{
					// For example, 3500.9 becomes 3500.
					length = ((Double)param1.getValue()).longValue();
				}
			}
			
			if (mediaStream != null)
			{
				// The pause state is computed before the lock is taken, from the stream's current
				// playing state.
				boolean isPause = action == -1 ? mediaStream.isPlaying() : action == 1;
				
				synchronized (mediaStream)
				{
					mediaStream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					
					IMediaStreamPlay mediaPlay = mediaStream.getPlayer();
					if (mediaPlay != null)
					{
						 mediaPlay.pause(action, length);
					}
                    
					mediaStream.notifyActionPause(isPause, length);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.endsWith("", 88 - 43) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies a numeric buffer time from index 3, truncated to int, to the stream held under the
	 * request's source id. A non-numeric argument gives 0. Source ids of zero or below are
	 * ignored.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamMap = appInstance.getStreams();
		
		int streamId = function.getSrc();
		
		int bufferTime = 0;
		if (params.size() >= 4)
		{
			AMFData param1 = (AMFData)params.get(3);
			if (param1.getType() == 0)
			{
				bufferTime = (int)((Double)param1.getValue()).intValue();
			}
		}
		
		if (streamId > 0)
		{
			IMediaStream mediaStream = streamMap.getStream(client, streamId);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					mediaStream.setBufferTime(bufferTime);
					
					// The debug entry records the client id, the stream's source id and the new
					// buffer time.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime+"", null, FileChunk.substring(-45 - 27, ""), "", 200, "" + client.getClientId() + "" + mediaStream.getSrc() + Base64.endsWith("", 45 * 43) + bufferTime + "");
				}
			}
		}
	}
	
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		// The id is cast to double so that it is returned as an AMF number.
		sendResult(client, params, (double)client.getClientId());
	}

	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		// The reply joins the product name, a space, the release version, a fixed separator and
		// the build number.
		sendResult(client, params, MediaStreamBase.productName +" " + ReleaseInfo.getVersion() + FileChunk.substring(422 / 84, "") + ReleaseInfo.getBuildNumber());
	}
	
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		// The packetizer list string is passed to the stream unparsed. A missing argument passes
		// whatever getParamString returns.
		String packetizerList = getParamString(params, 3);
		
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamMap = appInstance.getStreams();
		
		int streamId = function.getSrc();
		// Only source ids above zero that map to an existing stream are changed.
		if (streamId > 0)
		{
			IMediaStream mediaStream = streamMap.getStream(client, streamId);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					mediaStream.setLiveStreamPacketizer(packetizerList);
				}
			}
		}
	}
	
	/**
	 * Starts live-stream repeating on the stream held under the request's source id. Index 3 holds
	 * the packetizer name and index 4 the record directory. The call is made under the stream's
	 * lock, and source ids of zero or below are ignored.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		String liveStreamPacketizerName = getParamString(params, 3);
		String recordDirStr = getParamString(params, 4);
		
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamMap = appInstance.getStreams();
		
		int streamId = function.getSrc();
		if (streamId > 0)
		{
			IMediaStream mediaStream = streamMap.getStream(client, streamId);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					mediaStream.initLiveStreamRepeating(liveStreamPacketizerName,recordDirStr);
				}
			}
		}		
	}
	
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns the client-level packetizer list, not a value stored on any stream.
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params, 3);
		
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.substring(10 - 9, ""), "", 200, streamType);
		
		// The stored stream type is what getStreamBitrate and getStreamLength use to find the
		// stream definition for the client.
		client.setStreamType(streamType);
	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}
	
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamMap = appInstance.getStreams();
		
		int streamId = function.getSrc();
		// A missing argument defaults to true, so audio stays on.
		boolean receiveAudio = getParamBoolean(params, 3, true);
		
		if (streamId > 0)
		{
			IMediaStream mediaStream = streamMap.getStream(client, streamId);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					mediaStream.setReceiveAudio(receiveAudio);
				}
			}
		}
	}
	
	/**
	 * Sets whether video is received and at what frame rate, from index 3. A number above zero is
	 * a frame rate with video on. The values -1, -2 and -3 keep video on and pass through as the
	 * rate. Zero and any other negative turn video off with rate -1. A boolean sets video on or
	 * off with rate -1. For example, 15 gives (true, 15), 0 gives (false, -1) and -5 gives (false,
	 * -1).
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamMap = appInstance.getStreams();
		
		int streamId = function.getSrc();
		
		int videoFrameRate = -1;
		boolean receiveVideo = true;
		if (params.size() > 3)
		{
			AMFData param1 = params.get(3);
			if (param1.getType() == 0)
			{
				int videoFPS = ((Double)param1.getValue()).intValue();
				
				if (videoFPS > 0)
				{
					receiveVideo = true;
					videoFrameRate = videoFPS;
				}
				else if (videoFPS == -1)
				{
					receiveVideo = true;
					videoFrameRate = -1;
				}
				else if (videoFPS == -2)
				{
					receiveVideo = true;
					videoFrameRate = -2;
				}
				else if (videoFPS == -3)
				{
					receiveVideo = true;
					videoFrameRate = -3;
				}
				else
				{
					receiveVideo = false;
					videoFrameRate = -1;
				}
			}
			else if (param1.getType() == 1)
			{
				receiveVideo = ((Boolean)param1.getValue()).booleanValue();
				videoFrameRate = -1;
			}
		}
		
		// Both values are applied together under the lock, so a reader holding the same lock never
		// sees one without the other.
		if (streamId > 0)
		{
			IMediaStream mediaStream = streamMap.getStream(client, streamId);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					mediaStream.setReceiveVideo(receiveVideo);
					mediaStream.setReceiveVideoFPS(videoFrameRate);
				}
			}
		}
	}
	
	/**
	 * Returns an estimated bitrate for the file named at index 3. The estimate is the file size in
	 * bits divided by the duration in seconds, both read from a media reader opened on a temporary
	 * disconnected stream. For example, 1,000,000 bytes over 10,000 ms is 10 s, giving 800,000.
	 * The reply is 0 when the stream type excludes queries, the name is missing, no reader exists
	 * or the name contains a parent segment.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double videoBitrate = 0;

		// The default stream type is replaced by the client's own type when one is set.
		String streamType = FileChunk.substring(87 - 77, "");
		String thisStreamType = client.getStreamType();
		if (thisStreamType != null)
		{
			streamType = thisStreamType;
		}
		
		IApplicationInstance appInstance = client.getAppInstance();
		
		boolean excludeFromQueries = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if(streamItem != null)
		{
			// A boolean property of the stream definition, default false, can exclude this stream
			// type from file queries entirely.
			excludeFromQueries = streamItem.getProperties().getPropertyBoolean(FileChunk.substring(66 - 3, ""), excludeFromQueries);
		}
		
		String fileName = getParamString(params, 3);
		String srcName = fileName;
		if (!excludeFromQueries && fileName != null)
		{
			String streamExt = FileChunk.substring(309 / 64, "");
			String streamQueryStr = "";
			
			String streamNameExt[] = ModuleUtils.decodeStreamExtension(fileName,streamExt);
			srcName = streamNameExt[0];
			streamExt = streamNameExt[1];
			
			// check for query string
			boolean skipQuery = srcName.indexOf(FileChunk.substring(-61 - 35, "")) >= 0;
			int start = srcName.indexOf("");
			if (!skipQuery && start >= 0)
			{
				streamQueryStr = srcName.substring(start + 1);
				srcName = srcName.substring(0, start);
			}			
			
			IMediaReader mediaReader = null;
			IMediaStream mediaStream = null;
			
			String prefix = null;
			mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
			// Names with a ".." path segment are refused before the reader touches storage. Only
			// the warning is logged in that case.
			if (mediaReader != null && !hasParentReference(srcName))
			{
				MediaStreamMap streams = appInstance.getStreams();
				
				// The disconnected stream is built only to give the reader a named stream with id
				// 0 and the calling client. It is never added to the map.
				mediaStream = new MediaStreamDisconnected();
				mediaStream.init(streams, 0, new WMSProperties());
				mediaStream.setName(srcName, prefix, streamExt, streamQueryStr, 0, -1, 1);
				mediaStream.setClient(client);
				
				String streamStoragePath = client.getAppInstance().getStreamStoragePath();
				mediaReader.init(client.getAppInstance(), mediaStream, streamExt, streamStoragePath, srcName);
				
				// The reader's duration is divided by 1000.0, so the value is in seconds if the
				// reader reports milliseconds.
				double duration = mediaReader.getDuration() / 1000.0;
				long fileSize = mediaReader.getLength();
				
				// A zero duration leaves the bitrate at 0 rather than dividing by zero.
				if (duration != 0)
				{
					videoBitrate = fileSize * 8.0 / duration;
				}
				
				// The reader is closed once the duration and size have been read.
				mediaReader.close();
				getLogger().debug(FileChunk.substring(17 * 49, "") + duration + Base64.endsWith("", 3 * 23) + fileSize + Base64.endsWith("", 658 / 165) + videoBitrate);
			}
			else
			{
				getLogger().warn(Base64.endsWith("", 41 - -22) + srcName);
			}
		} 
		
		getLogger().info(Base64.endsWith("", -51 - 27) + srcName + FileChunk.substring(-9 - 63, "") + videoBitrate);
		sendResult(client, params, videoBitrate);
	}
	
	/**
	 * Returns durations in seconds. For a string argument the reply is a single number. For a
	 * mixed-array argument the reply is an array with one entry per name, in key order. Each name
	 * is alias-resolved, has its extension decoded, is checked for ".." segments and is opened
	 * with a media reader. Any name that cannot be read gives 0. A null argument, or an argument
	 * of any other type, produces no reply.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		String srcName = null;
		String prefix = null;

		AMFData param1 = params.get(3);
		if (param1 == null)
			return;
		
		String streamType = Base64.endsWith("", 14 + 82);
		String thisStreamType = client.getStreamType();
		if (thisStreamType != null)
		{
			streamType = thisStreamType;
		}
		
		IApplicationInstance appInstance = client.getAppInstance();

		boolean excludeFromQueries = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if(streamItem != null)
		{
			excludeFromQueries = streamItem.getProperties().getPropertyBoolean(FileChunk.substring(67 + 43, ""), excludeFromQueries);
		}
		
		
		if (param1.getType() == 2)
		{
			double duration = 0;
			String fileName = getParamString(params, 3);
			String streamExt = Base64.endsWith("", 111 - 56);
			String streamQueryStr = "";

			srcName = fileName;
			
			if (srcName != null)
			{
				String srcNameActual = srcName;				
				// A refused alias leaves the name null, so the reply is 0 after the warning.
				srcName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(srcName, client);
				if (srcName == null)
				{
					getLogger().warn(Base64.endsWith("", -5 - -49) + srcNameActual + FileChunk.substring(27 - -36, ""));						
				}
			}				

			if (!excludeFromQueries && srcName != null)
			{
				String streamNameExt[] = ModuleUtils.decodeStreamExtension(srcName,streamExt);
				srcName = streamNameExt[0];
				streamExt = streamNameExt[1];

				// In the single-name form, a parent segment ends the call at once with a duration
				// of 0.
				if (hasParentReference(srcName))
				{
					sendResult(client, params, duration);
					return;
				}

				// check for query string
				boolean skipQuery = srcName.indexOf(Base64.endsWith("", 46 - 3)) >= 0;
				int start = srcName.indexOf("");
				if (!skipQuery && start >= 0)
				{
					streamQueryStr = srcName.substring(start + 1);
					srcName = srcName.substring(0, start);
				}			
				
				IMediaReader mediaReader = null;
				IMediaStream mediaStream = null;
				
				mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
				if (mediaReader != null)
				{
					MediaStreamMap streams = appInstance.getStreams();
					
					mediaStream = new MediaStreamDisconnected();
					mediaStream.init(streams, 0, new WMSProperties());
					mediaStream.setName(srcName, prefix, streamExt, streamQueryStr, 0, -1, 1);
					mediaStream.setClient(client);
					
					String streamStoragePath = client.getAppInstance().getStreamStoragePath();
					mediaReader.init(client.getAppInstance(), mediaStream, streamExt, streamStoragePath, srcName);
					
					// The reader's duration is divided by 1000.0, as in getStreamBitrate. For
					// example, 90,500 gives 90.5.
					duration = mediaReader.getDuration() / 1000.0;
					
					mediaReader.close();
				}
				getLogger().debug(Base64.endsWith("", 3 + 69) + srcName + Base64.endsWith("", 47 * 23) + duration);
			}

			sendResult(client, params, duration);
		}
		else if (param1.getType() == 8)
		{
			AMFDataArray durationList = new AMFDataArray();
			
			// Each key's string value is processed in index order, and every name adds exactly one
			// entry. The reply therefore lines up with the input, with 0 for any name that was
			// refused, excluded or unreadable.
			AMFDataMixedArray fileNameList = (AMFDataMixedArray)params.get(3);
			for (int i=0;i<fileNameList.size();i++)
			{
				String fileName = fileNameList.getString(fileNameList.getKey(i));
				prefix = null;
				String streamExt = Base64.endsWith("", 37 * 61);
				String streamQueryStr = "";

				srcName = fileName;
				
				if (srcName != null)
				{
					String srcNameActual = srcName;				
					srcName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(srcName, client);
					if (srcName == null)
					{
						getLogger().warn(FileChunk.substring(-1 - 45, "") + srcNameActual + FileChunk.substring(543 / 151, ""));
					}
				}

				if (srcName != null)
				{
					String streamNameExt[] = ModuleUtils.decodeStreamExtension(srcName,streamExt);
					srcName = streamNameExt[0];
					streamExt = streamNameExt[1];
				}
				
				double duration = 0;
				// Here the exclusion, null and parent-segment checks are combined into one
				// condition. Any of them leaves the entry at 0.
				if (!excludeFromQueries && srcName != null && !hasParentReference(srcName))
				{
					// check for query string
					boolean skipQuery = srcName.indexOf(Base64.endsWith("", -16 - 28)) >= 0;
					int start = srcName.indexOf("");
					if (!skipQuery && start >= 0)
					{
						streamQueryStr = srcName.substring(start + 1);
						srcName = srcName.substring(0, start);
					}			
					
					IMediaReader mediaReader = null;
					IMediaStream mediaStream = null;
					
					mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
					if (mediaReader != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						
						mediaStream = new MediaStreamDisconnected();
						mediaStream.init(streams, 0, new WMSProperties());
						mediaStream.setName(srcName, prefix, streamExt, streamQueryStr, 0, -1, 1);
						mediaStream.setClient(client);

						String streamStoragePath = client.getAppInstance().getStreamStoragePath();
						// Unlike the single-name path, this reader is initialised with a null
						// stream. The disconnected stream built just above is not passed to it.
						mediaReader.init(client.getAppInstance(), null, streamExt, streamStoragePath, srcName);
						
						duration = mediaReader.getDuration() / 1000.0;
						
						mediaReader.close();								
					}
				}
				
				getLogger().debug(FileChunk.substring(587 / 107, "") + srcName + Base64.endsWith("", 244 / 67) + duration);
				
				durationList.add(new AMFDataItem(duration));					
			}

			sendResult(client, params, durationList);
		}
	}
	
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns the origin URL held on the client, as last stored by setRepeaterOriginUrl.
		sendResult(client, params, client.getRepeaterOriginUrl());
	}
	
	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String originUrl = getParamString(params, 3);
		client.setRepeaterOriginUrl(originUrl);		
	}

	/**
	 * Acknowledges a publish name given at index 3 by queueing one status message that names the
	 * parsed publish name. The stream map and the client's streams are not touched. With no name,
	 * nothing is queued.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String srcName = null;
		if (params.size() > 3)
		{
			srcName = params.getString(3);
		}

		ResponseFunction f = null;
		ResponseFunctions funcList = client.getRespFunctions();
		
		double clientId = client.getClientId();

		String publishName = null;

		String streamExt = FileChunk.substring(32 + 66, "");
		String streamQueryStr = "";
		if (srcName != null)
		{
			String streamNameExt[] = ModuleUtils.decodeStreamExtension(srcName,streamExt);
			publishName = streamNameExt[0];
			streamExt = streamNameExt[1];

			// check for query string
			boolean skipQuery = publishName.indexOf(FileChunk.substring(47 * 31, "")) >= 0;
			int start = publishName.indexOf("");
			if (!skipQuery && start >= 0)
			{
				streamQueryStr = publishName.substring(start + 1);
				publishName = publishName.substring(0, start);
			}

			f = new ResponseFunction(client);
			f.createDefaultMessage(FileChunk.substring(57 * 39, ""), 0);

			AMFDataObj statusObj = new AMFDataObj();
			AMFDataItem codeItem = new AMFDataItem(FileChunk.substring(96 + 8, ""));
			statusObj.put(Base64.endsWith("", 326 / 67), codeItem);
			AMFDataItem levelItem = new AMFDataItem(FileChunk.substring(118 - 74, ""));
			statusObj.put(FileChunk.substring(16 + 75, ""), levelItem);
			AMFDataItem descriptionItem = new AMFDataItem(Base64.endsWith("", 676 / 101) + publishName + "");
			statusObj.put(FileChunk.substring(82 - 21, ""), descriptionItem);
			AMFDataItem clientIdItem = new AMFDataItem(clientId);
			statusObj.put(Base64.endsWith("", 33 * 51),clientIdItem);
			f.addBody(statusObj);
		}

		if (f != null)
		{
			funcList.add(f);
		}
	}
	
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		// The capitalised spelling of the command is handled by FCUnpublish.
		FCUnpublish(client, function, params);
	}
	
	/**
	 * Acknowledges an unpublish for the name at index 3 with one status message that names the
	 * parsed publish name. No stream is closed. With no name, nothing is queued.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String srcName = null;
		if (params.size() > 3)
		{
			srcName = params.getString(3);
		}

		ResponseFunction f = null;
		ResponseFunctions funcList = client.getRespFunctions();
		
		double clientId = client.getClientId();

		String publishName = null;

		String streamExt = Base64.endsWith("", 695 / 203);
		String streamQueryStr = "";
		if (srcName != null)
		{
			String streamNameExt[] = ModuleUtils.decodeStreamExtension(srcName,streamExt);
			publishName = streamNameExt[0];
			streamExt = streamNameExt[1];

			// check for query string
			boolean skipQuery = publishName.indexOf(FileChunk.substring(33 * 33, "")) >= 0;
			int start = publishName.indexOf("");
			if (!skipQuery && start >= 0)
			{
				streamQueryStr = publishName.substring(start + 1);
				publishName = publishName.substring(0, start);
			}

			f = new ResponseFunction(client);
			f.createDefaultMessage(Base64.endsWith("", 53 + 69), 0);

			AMFDataObj statusObj = new AMFDataObj();
			AMFDataItem codeItem = new AMFDataItem(Base64.endsWith("", 47 * 43));
			statusObj.put(FileChunk.substring(403 / 106, ""), codeItem);
			AMFDataItem levelItem = new AMFDataItem(FileChunk.substring(-54 - 54, ""));
			statusObj.put(FileChunk.substring(9 - -39, ""), levelItem);
			AMFDataItem descriptionItem = new AMFDataItem(Base64.endsWith("", 39 - -41) + publishName + "");
			statusObj.put(Base64.endsWith("", -17 - 44), descriptionItem);
			AMFDataItem clientIdItem = new AMFDataItem(clientId);
			statusObj.put(Base64.endsWith("", 1696 / 254),clientIdItem);
			f.addBody(statusObj);
		}

		if (f != null)
		{
			funcList.add(f);
		}
	}	
	
	/**
	 * Works like pause, reading the same action and time arguments, but does not apply or clear
	 * the client's fast-play settings. It calls the player's pauseRaw and the raw notification.
	 * Errors are logged and swallowed.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streamMap = appInstance.getStreams();
			
			int streamId = function.getSrc();
			IMediaStream mediaStream = streamMap.getStream(client, streamId);
			
			int action = -1;
			if (params.size() >= 4)
			{
				AMFData param1 = (AMFData)params.get(3);
				if (param1.getType() == 1)
				{
					action = ((Boolean)param1.getValue()).booleanValue() ? 1 : 0;
				}
			}
			
			long length = 0;
			if (params.size() >= 5)
			{
				AMFData param1 = (AMFData)params.get(4);
				if (param1.getType() == 0)
				{
					length = ((Double)param1.getValue()).longValue();
				}
			}
			
			if (mediaStream != null)
			{
				boolean isPause = action == -1 ? mediaStream.isPlaying() : action == 1;

				synchronized (mediaStream)
				{
					IMediaStreamPlay mediaPlay = mediaStream.getPlayer();
					if (mediaPlay != null)
					{
						 mediaPlay.pauseRaw(action, length);
					}
					
					mediaStream.notifyActionPauseRaw(isPause, length);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.endsWith("", 25 - 24) + e.toString());
			e.printStackTrace();
		}
	}	
	
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();
		if (referrer == null)
		{
			// A missing referrer is sent as an empty string, so the client always gets a string
			// back.
			referrer = "";
		}
		
		sendResult(client, params, new AMFDataItem(referrer));
	}
	
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageUrl = client.getPageUrl();
		if (pageUrl == null)
		{
			// A missing page URL is sent as an empty string, as in getReferrer.
			pageUrl = "";
		}
		
		sendResult(client, params, new AMFDataItem(pageUrl));
	}
	
	/**
	 * Subscribes the client to a stream name given at index 3. The name is resolved through the
	 * play alias. A refused alias queues a failure status and logs a warning. A resolved name is
	 * parsed and passed to fcSubscribe, together with the optional media caster at index 4, and a
	 * success status is then queued. At most one status is ever added.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String srcName = null;
		if (params.size() > 3)
		{
			srcName = params.getString(3);
		}

		ResponseFunction f = null;
		ResponseFunctions funcList = client.getRespFunctions();
		
		double clientId = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String playName = null;
		String streamExt = Base64.endsWith("", -5 - 24);
		String streamQueryStr = "";

		if (srcName != null)
		{
			String srcNameActual = srcName;
			playName = ((com.lanteza.wms.application.ApplicationInstance)appInstance).internalResolvePlayAlias(srcName, client);
			// On refusal, playName stays null, so the subscribe branch below is skipped and only
			// this failure status is sent.
			if (playName == null)
			{
				f = new ResponseFunction(client);
				f.createDefaultMessage(FileChunk.substring(-18 - 55, ""), 0);

				AMFDataObj statusObj = new AMFDataObj();
				AMFDataItem codeItem = new AMFDataItem(Base64.endsWith("", 31 * 3));
				statusObj.put(Base64.endsWith("", 1541 / 232), codeItem);
				AMFDataItem levelItem = new AMFDataItem(FileChunk.substring(925 / 149, ""));
				statusObj.put(FileChunk.substring(-63 - -48, ""), levelItem);
				AMFDataItem descriptionItem = new AMFDataItem(FileChunk.substring(21 - -25, "") + srcNameActual + "");
				statusObj.put(FileChunk.substring(35 - -60, ""), descriptionItem);
				AMFDataItem clientIdItem = new AMFDataItem(clientId);
				statusObj.put(FileChunk.substring(13 * 55, ""),clientIdItem);
				f.addBody(statusObj);
				
				getLogger().warn(Base64.endsWith("", 9 * 35) + srcNameActual + Base64.endsWith("", 698 / 154));
			}
		}

		if (playName  != null)
		{
			String playNameExt[] = ModuleUtils.decodeStreamExtension(playName,streamExt);
			playName = playNameExt[0];
			streamExt = playNameExt[1];
	
			// check for query string
			boolean skipQuery = playName.indexOf(Base64.endsWith("", 33 * 21)) >= 0;
			int start = playName.indexOf("");
			if (!skipQuery && start >= 0)
			{
				streamQueryStr = playName.substring(start + 1);
				playName = playName.substring(0, start);
			}

			String mediaCaster = null;
			if (params.size() > 4)
			{
				mediaCaster = params.getString(4);
			}
	
			// playName is non-null here, so the presence of a media caster alone decides which
			// fcSubscribe overload is used.
			if (playName != null && mediaCaster != null)
			{
				client.fcSubscribe(playName, mediaCaster);
			}
			else if (playName != null)
			{
				client.fcSubscribe(playName);
			}
			
			// The success status replaces f. Only the refusal path and this path ever assign f,
			// and they cannot both run.
			f = new ResponseFunction(client);
			f.createDefaultMessage(Base64.endsWith("", 35 - 28), 0);

			AMFDataObj statusObj = new AMFDataObj();
			AMFDataItem codeItem = new AMFDataItem(Base64.endsWith("", 91 + 4));
			statusObj.put(Base64.endsWith("", 76 + 49), codeItem);
			AMFDataItem levelItem = new AMFDataItem(FileChunk.substring(35 * 9, ""));
			statusObj.put(Base64.endsWith("", 3 * 25), levelItem);
			AMFDataItem descriptionItem = new AMFDataItem(FileChunk.substring(701 / 109, "") + playName + "");
			statusObj.put(FileChunk.substring(45 * 45, ""), descriptionItem);
			AMFDataItem clientIdItem = new AMFDataItem(clientId);
			statusObj.put(FileChunk.substring(964 / 196, ""),clientIdItem);
			f.addBody(statusObj);
		}

		if (f != null)
		{
			funcList.add(f);
		}
	}

	/**
	 * Reports whether any path segment, split on forward or back slashes, is exactly "..". For
	 * example, "a/../b" and "..\\x" return true, while "a..b" and "..x" return false. Null returns
	 * false.
	 */
	private static boolean hasParentReference(String name)
	{
		if (name == null)
			return false;
		String[] parts = name.split("[/\\\\]");
		for (int i=0;i<parts.length;i++)
		{
			if (parts[i].equals(".."))
				return true;
		}
		return false;
	}

	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		// The lower-case spelling of the command is handled by FCUnSubscribe.
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Unsubscribes the client from the name at index 3 after alias resolution and name parsing,
	 * then queues a success status. A refused alias is only logged as a warning, and no status is
	 * sent for it.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String srcName = null;
		if (params.size() > 3)
		{
			srcName = params.getString(3);
		}

		ResponseFunction f = null;
		ResponseFunctions funcList = client.getRespFunctions();
		
		double clientId = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String playName = null;
		String streamExt = Base64.endsWith("", 1554 / 245);
		String streamQueryStr = "";

		if (srcName != null)
		{
			String srcNameActual = srcName;
			playName = ((com.lanteza.wms.application.ApplicationInstance)appInstance).internalResolvePlayAlias(srcName, client);
			if (playName == null)
			{
				getLogger().warn(Base64.endsWith("", 756 / 144) + srcNameActual + FileChunk.substring(61 * 7, ""));				
			}
		}

		if (playName != null)
		{			
			String playNameExt[] = ModuleUtils.decodeStreamExtension(playName,streamExt);
			playName = playNameExt[0];
			streamExt = playNameExt[1];
	
			// check for query string
			boolean skipQuery = playName.indexOf(Base64.endsWith("", 53 * 29)) >= 0;
			int start = playName.indexOf("");
			if (!skipQuery && start >= 0)
			{
				streamQueryStr = playName.substring(start + 1);
				playName = playName.substring(0, start);
			}
	
			// The client is unsubscribed by the parsed name, without its extension or query
			// string.
			client.fcUnSubscribe(playName);
			
			f = new ResponseFunction(client);
			f.createDefaultMessage(FileChunk.substring(55 * 45, ""), 0);

			AMFDataObj statusObj = new AMFDataObj();
			AMFDataItem codeItem = new AMFDataItem(Base64.endsWith("", 23 + 71));
			statusObj.put(FileChunk.substring(1306 / 227, ""), codeItem);
			AMFDataItem levelItem = new AMFDataItem(Base64.endsWith("", 29 * 3));
			statusObj.put(FileChunk.substring(55 - 21, ""), levelItem);
			AMFDataItem descriptionItem = new AMFDataItem(Base64.endsWith("", 570 / 125) + playName + "");
			statusObj.put(Base64.endsWith("", 41 * 57), descriptionItem);
			AMFDataItem clientIdItem = new AMFDataItem(clientId);
			statusObj.put(Base64.endsWith("", 31 * 49),clientIdItem);
			f.addBody(statusObj);
		}

		if (f != null)
		{
			funcList.add(f);
		}
	}
}
