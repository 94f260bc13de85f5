/*
 * Runs live transcoding for one source stream. The constructor checks license options. init finds
 * a template, either as a file under the template directory or through the configuration URL, and
 * loads it into the TranscoderStream. It then reads tuning properties and initializes the
 * TranscoderSession and the TranscoderStream against this object. Afterwards, packets and metadata
 * go to the session only while the license holder reports valid, and resetStream and shutdown
 * forward to both objects. Registered listeners are called at each lifecycle step through the
 * notify methods, and each call works on a snapshot of the listener set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * Owns one session and one stream model and exposes the settings they read back through the
 * getters below.
 */
public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Created with the object, so getTranscodingSession never returns null, even before init. init
	 * wires it to this transcoder and to transcodingStream.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * Filled in by loadTemplate during init, then passed to both the session's and its own init.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();

	/**
	 * These four buffer counts keep their defaults unless init finds the matching property. A
	 * value set through a setter before init survives when the property is absent, because the
	 * current value is the fallback.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	
	/**
	 * Only init can change this value, since it has a getter and no setter.
	 */
	private long streamNameGroupDelayStartTimeout = 5000l;
	
	
	/**
	 * Packet sorting settings, read again from properties in init with the current values as
	 * fallbacks.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	/**
	 * Both are copied from the application context in init. templateDir then has its placeholders
	 * expanded, and templateName may hold several candidate names.
	 */
	private String templateName = null;
	private String templateDir = null;
	
	/**
	 * A HashSet, so registering the same listener twice keeps one entry. All access synchronizes
	 * on the set itself.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionNotifiers = new HashSet<ILiveStreamTranscoderActionNotify>();
	
	/**
	 * Source frame-rate settings, overridable through properties in init or through the setters.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80.0;
	
	/**
	 * Consulted on every packet and metadata call. While it reports invalid, input is dropped.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	/**
	 * Fails construction with a LicensingException unless the decoded license options contain both
	 * required markers.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		super();
		// both license options must be present, otherwise construction fails
		try
		{
			// Two entries from the shared MediaStreamBase.sinfo map are combined through
			// RTMPRequestAdapter.fS into the options string that both checks below search.
			String propName = (String)MediaStreamBase.sinfo.get("");
			String licenseOptions = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), propName);
			boolean bVIDEO = (licenseOptions.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.endsWith("", 3 * 25))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(137))) >= 0);
			if (!bVIDEO)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			boolean bAUDIO = (licenseOptions.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.endsWith("", 617/115))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(143))) >= 0);
			if (!bAUDIO)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			// Every exception in the try block is rethrown with the same message. That includes
			// the LicensingExceptions thrown above and any cast or null failure from missing
			// entries, so callers see a single failure type.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Same as the one-argument form with the warning turned on.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}

	/**
	 * Reads two system properties and returns true only when both are present and equal accepted
	 * values; otherwise it returns false and can log a warning.
	 */
	public static boolean isTranscoderAvailable(boolean printWarning)
	{
		boolean licensed = false;
		String onTrialSystem = System.getProperty(FileChunk.substring(448/75, ""));
		String osName = System.getProperty(Base64.endsWith("", 13*35));
		// When the OS property is unset, a value is picked from the SystemUtils platform flags. On
		// any platform other than the three tested, osName stays null and the result is false.
		if (osName == null)
		{
	        if (SystemUtils.IS_OS_WINDOWS)
	        {
	        	osName = FileChunk.substring(55+3, "");
	        }
	        else if (SystemUtils.IS_OS_LINUX)
	        {
	        	osName = Base64.endsWith("", 327/103);
	        }
	        else if (SystemUtils.IS_OS_MAC_OSX)
	        {
	        	osName = Base64.endsWith("", 1047/254);
	        } 
		}
		if (onTrialSystem != null && osName != null) 
		{
			// osName must equal one of two accepted values, and the trial property must equal a
			// third. A value derived above passes only if it is one of the two accepted ones.
			if ((osName.equals(Base64.endsWith("", 9*43)) || osName.equals(FileChunk.substring(13-(-28), "")))
					&& onTrialSystem.equals(Base64.endsWith("", 15*11)))
			{
				licensed = true;
			}
		}
		// Logged on every failing call when printWarning is true, and it includes both property
		// values, which may be null.
		if (printWarning && !licensed)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(FileChunk.substring(25*53, "")+osName+Base64.endsWith("", 23*35)+(onTrialSystem));
		}
		return licensed;
	}

	/**
	 * The order is fixed: listeners are told before the base class initializes, template loading
	 * is bracketed by its own notifications, properties are read after the template, and the
	 * session and stream are initialized last.
	 */
	@Override
	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem item) 
	{
		notifyInitStart(streamName, streamType, appInstance, item);
		super.init(streamName, streamType, appInstance, item);
		
		LiveStreamTranscoderApplicationContext appContext = appInstance.getTranscoderApplicationContext();
		templateName = appContext.getTemplateName();
		templateDir = appContext.getTemplateDir();
		
		IVHost vhost = appInstance.getVHost();
		
		// Four substitutions built from the vhost name, the vhost home path, the application name
		// and the instance name, used to expand placeholders in templateDir.
		Map<String, String> envVariables = new HashMap<String, String>();
		envVariables.put(FileChunk.substring(-45-6, ""), vhost.getName());
		envVariables.put(FileChunk.substring(59*11, ""), vhost.getHomePath());
		envVariables.put(FileChunk.substring(41-(-58), ""), appInstance.getApplication().getName());
		envVariables.put(FileChunk.substring(590/186, ""), appInstance.getName());
		
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, envVariables);
		
		notifyInitBeforeLoadTemplate();
		
		// Each piece is tried in order. The first one that resolves to a local file or a
		// config-URL template is loaded, and the rest are ignored.
		String templateNames[] = templateName.split("");
		for(int i=0;i<templateNames.length;i++)
		{
			String name = templateNames[i].trim();
			// Empty or whitespace-only entries are skipped, so separators left at the start or end
			// do no harm.
			if (name.length() <= 0)
				continue;
			
			// A placeholder in the name is replaced by the stream name, so a single template entry
			// can select a different file per stream.
			name = name.replace(Base64.endsWith("", 91+110), streamName);
			
			String path = templateDir+""+name;
			String templateURL = null;
			
			// Always null at this point. The local file under the expanded templateDir is tried
			// first.
			if (templateURL==null)
			{
				File templateFile = new File(path);
				if (templateFile.exists())
					templateURL = URLUtils.pathToFileURL(path);
			}

			// Reached only when no local file exists. The configuration URL is used only if
			// Bootstrap supplies one.
			if (templateURL==null)
			{
				String configURL = Bootstrap.getConfigURL();
				if (configURL != null)
				{
					String applicationName = appInstance.getApplication().getName();
					// The existence check and the URL kept for loading both carry the vhost,
					// application and template name as encoded parameters. A template is loaded
					// only after the config source confirms it.
					if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(configURL,
						FileChunk.substring(8-(44), "")+URLUtils.encodeValue(vhost.getName())
						+Base64.endsWith("", 55*59)+URLUtils.encodeValue(Base64.endsWith("", 61*47))
						+Base64.endsWith("", 1104/212)+URLUtils.encodeValue(applicationName)
						+FileChunk.substring(-8-(-28), "")+URLUtils.encodeValue(name))))
					{
						templateURL = URLUtils.appendParamsToUrl(configURL, 
							FileChunk.substring(567/90, "")+URLUtils.encodeValue(vhost.getName())
							+FileChunk.substring(799/137, "")+URLUtils.encodeValue(FileChunk.substring(542/178, ""))
							+FileChunk.substring(237/60, "")+URLUtils.encodeValue(applicationName)
							+Base64.endsWith("", 17*41)+URLUtils.encodeValue(name));
					}
				}
			}
			
			// If no candidate resolves, nothing is loaded, transcodingStream stays as constructed,
			// and init carries on.
			if (templateURL != null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.info(Base64.endsWith("", -61-(-1))+appInstance.getContextStr()+""+streamName+FileChunk.substring(80+60, "")+templateURL);

				TranscoderStreamUtils.loadTemplate(this,transcodingStream,templateURL);				
				break;
			}
		}
		
		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.endsWith("", 37-39)+appInstance.getContextStr()+""+streamName+FileChunk.substring(24+51, "")+transcodingStream.toString());
		
		// Read after the template is loaded, each with the current field value as fallback. A
		// value already in a field, whether from a setter or the template load, is therefore kept
		// when its property is absent.
		videoDecodingBuffers = super.properties.getPropertyInt(FileChunk.substring(35*15, ""), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(Base64.endsWith("", -57-(-54)), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(FileChunk.substring(-3-(-61), ""), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(Base64.endsWith("", 884/150), audioEncodingBuffers);
		sortPackets = super.properties.getPropertyBoolean(FileChunk.substring(59*9, ""), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(FileChunk.substring(49*51, ""), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(FileChunk.substring(882/213, ""), sortFlushInterval);
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(FileChunk.substring(39+42, ""), streamNameGroupDelayStartTimeout);
		sourceStreamFrameRate = super.properties.getPropertyDouble(FileChunk.substring(102+76, ""), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(Base64.endsWith("", 746/171), sourceStreamMaxFrameRate);
		
		// The session is initialized before the stream, and both receive the same stream model.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
		notifyInitStop();
	}
	
	/**
	 * The application instance's context string with this stream's name appended, used to tag log
	 * lines per stream.
	 */
	public String getContextStr()
	{
		return getAppInstance().getContextStr()+""+this.getStreamName();
	}
	
	/**
	 * The property name embeds the codec's string form from FLVUtils, so each audio codec can pick
	 * its own decoder implementation. The result is 0 when no property is set.
	 */
	public int getDecoderAudioImplementation(int codecId)
	{
		int implementation = 0;
		String option = Base64.endsWith("", 552/98)+FLVUtils.audioCodecToString(codecId)+Base64.endsWith("", 13*49);
		implementation = super.properties.getPropertyInt(option, implementation);
		
		return implementation;
	}

	/**
	 * The video counterpart of getDecoderAudioImplementation: a per-codec property name,
	 * defaulting to 0.
	 */
	public int getDecoderVideoImplementation(int codecId)
	{
		int implementation = 0;
		String option = FileChunk.substring(52-(-45), "")+FLVUtils.videoCodecToString(codecId)+Base64.endsWith("", 57*11);
		implementation = super.properties.getPropertyInt(option, implementation);
		
		return implementation;
	}

	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}

	/**
	 * Packets are dropped silently while the license holder is invalid. Nothing is queued for
	 * later.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfpacket)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream,amfpacket);
	}
	
	/**
	 * Metadata is dropped under the same license condition as packets. Otherwise it reaches the
	 * session with tcMax and isPlayback unchanged.
	 */
	public void handleOnMetadata(IMediaStream stream,AMFPacket amfpacket,long tcMax,boolean isPlayback)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream,amfpacket,tcMax,isPlayback);
	}

	/**
	 * Listeners are notified before the session resets, so they still see the pre-reset state.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}

	/**
	 * The stream model shuts down before the session. Listeners bracket the whole sequence with
	 * start and stop notifications.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}
	
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}
	
	/**
	 * No range check is made here, and init may replace the value when the property exists.
	 */
	public void setVideoDecodingBuffers(int value)
	{
		videoDecodingBuffers = value;
	}
	
	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}
	
	public void setVideoEncodingBuffers(int value)
	{
		videoEncodingBuffers = value;
	}
	
	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}
	
	public void setAudioDecodingBuffers(int value)
	{
		audioDecodingBuffers = value;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}
	
	public void setAudioEncodingBuffers(int value)
	{
		audioEncodingBuffers = value;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}
	
	public void setSortPackets(boolean value)
	{
		sortPackets = value;
	}

	public int getSortBufferSize() 
	{
		return sortBufferSize;
	}

	/**
	 * Takes effect only for code that reads the getter after the change.
	 */
	public void setSortBufferSize(int sortBufferSize) 
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval() 
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval) 
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 * Replaced by init with the application context value, so setting it before init has no
	 * lasting effect.
	 */
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	/**
	 * init overwrites this as well, then expands placeholders in it.
	 */
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	/**
	 * Synchronized so registration can happen while another thread takes a snapshot for
	 * notification.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify notify)
	{
		synchronized(actionNotifiers)
		{
			actionNotifiers.add(notify);
		}
	}
	
	/**
	 * Returns false when the listener was not registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify notify)
	{
		synchronized(actionNotifiers)
		{
			return actionNotifiers.remove(notify);
		}
	}

	/**
	 * Copies the set under the lock, so callbacks run without holding it and can add or remove
	 * listeners without disturbing the iteration. Returns null rather than an empty list when no
	 * one is registered, which lets the notify methods skip the loop.
	 */
	private final List<ILiveStreamTranscoderActionNotify> getActionNotifiers()
	{
		List<ILiveStreamTranscoderActionNotify> aList = null;
		
		synchronized(actionNotifiers)
		{
			if (actionNotifiers.size() > 0)
			{
				aList = new ArrayList<ILiveStreamTranscoderActionNotify>();
				aList.addAll(actionNotifiers);
			}
		}
		return aList;
	}
	
	/**
	 * Runs before super.init, so listeners get the raw arguments before any base state exists.
	 * Each listener's exception is logged as a warning and the remaining listeners are still
	 * called.
	 */
	public void notifyInitStart(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem item)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onInitStart(this, streamName, streamType, appInstance, item);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.endsWith("", 635/109)+e.toString());
				}
			}
		}
	}

	/**
	 * The last step of init, after the session and stream have been initialized.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.endsWith("", 27*59)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Called by shutdown before the stream or the session is touched.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.substring(749/110, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Called after both the stream and the session have shut down.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.endsWith("", 86-19)+e.toString());
				}
			}
		}
	}

	/**
	 * Called by resetStream before the session resets.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.substring(93-46, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Called after templateDir has been expanded and before any template candidate is tried, so a
	 * listener can still change the template name or directory through the setters.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.endsWith("", 1258/247)+e.toString());
				}
			}
		}
	}

	/**
	 * Runs whether or not a template was found, and before the buffer and sort properties are
	 * read.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.substring(-36-(-27), "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Passes the measured rate through unchanged. This class only relays it to listeners.
	 */
	public void notifyCalculateSourceVideoBitrate(long videoRate)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onCalculateSourceVideoBitrate(this, videoRate);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.endsWith("", 53*29)+e.toString());
				}
			}
		}
	}

	/**
	 * The audio counterpart of the video bitrate notification, with the same relay and failure
	 * handling.
	 */
	public void notifyCalculateSourceAudioBitrate(long audioRate)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onCalculateSourceAudioBitrate(this, audioRate);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.substring(112+49, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Notifies listeners when a session destination is created. As with every notify method, one
	 * failing listener does not stop the rest.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination destination)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onSessionDestinationCreate(this, destination);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.endsWith("", 54+27)+e.toString());
				}
			}
		}
	}

	/**
	 * The created, init and setup notifications for video, audio and data encoders all follow the
	 * same snapshot-and-catch pattern, differing only in the callback and the argument passed.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onSessionVideoEncodeCreate(this, videoEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.substring(104+81, "")+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onSessionAudioEncodeCreate(this, audioEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.substring(529/149, "")+e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onSessionDataEncodeCreate(this, dataEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.endsWith("", 55*19)+e.toString());
				}
			}
		}
	}

	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onSessionVideoEncodeInit(this, videoEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.endsWith("", 35-8)+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onSessionAudioEncodeInit(this, audioEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.substring(36+31, "")+e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onSessionDataEncodeInit(this, dataEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.substring(53-(-15), "")+e.toString());
				}
			}
		}
	}

	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onSessionVideoEncodeSetup(this, videoEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.endsWith("", 23*53)+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onSessionAudioEncodeSetup(this, audioEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.substring(-66-(-27), "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Passes both the encoder and its codec details, so a listener can match the info to a
	 * specific encode.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode videoEncode, MediaCodecInfoVideo mediaCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onSessionVideoEncodeCodecInfo(this, videoEncode, mediaCodecInfo);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.substring(409/63, "")+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode audioEncode, MediaCodecInfoAudio mediaCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onSessionAudioEncodeCodecInfo(this, audioEncode, mediaCodecInfo);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.endsWith("", 98-31)+e.toString());
				}
			}
		}
	}

	/**
	 * Decode-side codec info carries no encoder object, only the transcoder and the media info.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo mediaCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onSessionVideoDecodeCodecInfo(this, mediaCodecInfo);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.endsWith("", 860/184)+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio mediaCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onSessionAudioDecodeCodecInfo(this, mediaCodecInfo);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.substring(15*39, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Registration and unregistration of stream name groups are both relayed through the same
	 * snapshot pattern.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.endsWith("", -15-(-55))+e.toString());
				}
			}
		}
	}

	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> aList = getActionNotifiers();
		if (aList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : aList)
			{
				try
				{
					notify.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.endsWith("", 54-18)+e.toString());
				}
			}
		}
	}

	/**
	 * Holds the value read from properties in init, or the 5000 default when the property is
	 * absent.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	/**
	 * Returns the current source frame rate, which is 29.97 by default and may be replaced by init
	 * or the setter.
	 */
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	/**
	 * Returns the frame-rate ceiling, which is 80.0 by default and may be replaced by init or the
	 * setter.
	 */
	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

	/**
	 * Returns the same instance that handlePacket and handleOnMetadata consult, so a change to its
	 * state directly controls whether input reaches the session.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return this.licenseHolder;
	}
}
