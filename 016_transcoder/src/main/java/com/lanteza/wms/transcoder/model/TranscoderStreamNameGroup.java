package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a backing {@link MediaStreamMapGroup} object that is registered with the
 * application's streams and holds the renditions list of its members.
 */
public class TranscoderStreamNameGroup
{	
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;

	protected Object lock = new Object();
	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList = new MediaList();
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	protected boolean isSent = false;
	
	/**
	 * Default constructor
	 */
	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}
	
	/**
	 * Expands the group name, validates the members and activates the group.
	 * 
	 * @param liveStreamTranscoder the {@link LiveStreamTranscoder} to understand encoding parameters
	 * @param transcodingStream an encoding ladder {@link TranscoderStream} to validate used video/audio members against 
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;

		Map<String, String> vhostConstants = new HashMap<String, String>();
		vhostConstants.put(Base64.endsWith("", 61 * 3), liveStreamTranscoder.getStreamName());
		
		name = SystemUtils.expandEnvironmentVariables(name, vhostConstants);

		validateMembers(liveStreamTranscoder, transcodingStream);

		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}
	
	/**
	 * Registers the current object with the application's streams via {@link LiveStreamTranscoder} object
	 * @param liveStreamTranscoder the transcoder object that is currently active
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		// Catch cases when init wasn't performed or shutdown has already happened 
		synchronized(lock)
		{
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}

		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());
		
		int memberCount = 0;
		synchronized(lock)
		{
			memberCount = members.size();
		}
		
		if (memberCount > 0)
		{
			boolean isRemove = false;

			addInternal(liveStreamTranscoder);

			// Confirm that shutdown didn't happened in the mean time between addInternal and now 
			synchronized(lock)
			{
				if (lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					isRemove = true; 
			}
			
			if (isRemove)
				removeInternal(liveStreamTranscoder);
		}
		else
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.endsWith("", 19 * 3) + liveStreamTranscoder.getContextStr() + Base64.endsWith("", -6 - -17) + this.getName());
	}

	/**
	 * Add the alternative renditions group to the application's streams
	 * 
	 * @param liveStreamTranscoder liveStreamTranscoder the transcoder object that is currently active
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup liveStreamNameGroup = new MediaStreamMapGroup();
		liveStreamNameGroup.setName(this.name);
		liveStreamNameGroup.setMediaList(mediaList);

		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			members.addAll(this.members);
		}

		for(TranscoderStreamNameGroupMember liveStreamNameGroupMember : members)
		{
			liveStreamNameGroup.add(liveStreamNameGroupMember.getName());
		}

		streams.addNameGroup(liveStreamNameGroup);
		
		synchronized(lock)
		{
			this.nameGroup = liveStreamNameGroup;
		}
		
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);

		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.substring(27 * 47, "") + liveStreamTranscoder.getContextStr() + FileChunk.substring(1354 / 228, "") + liveStreamNameGroup.getName());
	}
	
	/**
	 * Remove the published alternative rendition group from the application's streams
	 * 
	 * @param liveStreamTranscoder the transcoder object that is currently active before shutdown
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup nameGroup = null;
		synchronized(lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}

		if (nameGroup != null)
		{
			streams.removeNameGroup(nameGroup);
			
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);

			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.endsWith("", 3 - 40) + liveStreamTranscoder.getContextStr() + FileChunk.substring(85 + 80, "") + nameGroup.getName());
		}
	}
	
	/**
	 * Removes the renditions group from media map if published
	 * 
	 * @param liveStreamTranscoder the transcoder object that is currently active before shutdown
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean isRemove = false;

		synchronized(lock)
		{
			lifecycle = STATE_SHUTDOWN;
			if (isSent)
			{
				isRemove = true;
				isSent = false;
			}
		}

		if (isRemove)
			removeInternal(liveStreamTranscoder);
	}

	/**
	 * Goes over all the members to determine if they are ready
	 * 
	 * @param rediness rediness callback object
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> members = null;
		
		synchronized(lock)
		{
			if (isSent == false)
			{
				members = new ArrayList<TranscoderStreamNameGroupMember>();
				members.addAll(this.members);
			}
		}			

		if (members != null && members.size() > 0)
			for(TranscoderStreamNameGroupMember member : members)
				member.checkRediness(rediness, this.liveStreamTranscoder, this.transcodingStream);
	}
	
	/**
	 * Goes over the rendition codecs in encoding ladder and compares them to the current encoding codec
	 * @param liveStreamTranscoder the transcoder object that is currently active
	 * @param transcoderStream the transcoding stream object
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
    {
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			members.addAll(this.members);
		}

		for(TranscoderStreamNameGroupMember member : members)
		{
			boolean isRemove = false;
			if (member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
				String audioCodecId = member.getMediaListRendition().getAudioCodecId();
				if (audioCodecId == null)
					audioCodecId = Base64.endsWith("", 101 + 11);
				
				// only AAC (10) and MP3 (2) are accepted
				if (audioCodec != 10 && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.endsWith("", 56 + 41) + liveStreamTranscoder.getContextStr() + Base64.endsWith("", 79 + 1) + member.getName() + FileChunk.substring(44 - 29, "") + FLVUtils.audioCodecToString(audioCodec) + Base64.endsWith("", -20 - -61) + audioCodecId + "");
					isRemove = true;
				}
				else if (audioCodec == 2 && !Base64.endsWith("", 769 / 143).equals(audioCodecId))
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.endsWith("", 120 / 32) + liveStreamTranscoder.getContextStr() + Base64.endsWith("", 454 / 81) + member.getName() + FileChunk.substring(-6 - 54, "") + FLVUtils.audioCodecToString(audioCodec) + Base64.endsWith("", 45 * 27) + audioCodecId + "");
					isRemove = true;
				}
			}
			if (member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
				String videoCodecId = member.getMediaListRendition().getVideoCodecId();
				if (videoCodecId == null)
					videoCodecId = FileChunk.substring(55 * 61, "");
				
				// only H.264 (7) is accepted
				if (videoCodec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.substring(51 * 51, "") + liveStreamTranscoder.getContextStr() + Base64.endsWith("", -29 - 63) + member.getName() + FileChunk.substring(119 - 95, "") + FLVUtils.videoCodecToString(videoCodec) + Base64.endsWith("", 19 + 98) + videoCodecId + "");
					isRemove = true;
				}
			}
			if (isRemove)
				removeMember(member);
		}
    }

	/**
	 * Goes to the members list and validates if they exist in encoding ladder
	 * @param liveStreamTranscoder the active transcoder
	 * @param transcoderStream the transcoding stream object
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
    {
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			members.addAll(this.members);
		}

		for(TranscoderStreamNameGroupMember member : members)
		{
			String destName = member.getName();
			TranscoderStreamDestination transcoderStreamDestination = transcoderStream.getDestination(destName);
			TranscoderSessionDestination transcoderSessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(destName);

			if (transcoderStreamDestination != null && transcoderStreamDestination.isEnable() == false)
			{
				removeMember(member);
				continue;
			}

			if (transcoderStreamDestination == null || transcoderSessionDestination == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.substring(-2 - 29, "") + liveStreamTranscoder.getContextStr() + Base64.endsWith("", 80 + 40) + destName);
				removeMember(member);
				continue;
			}

			synchronized(lock)
			{
				if (transcoderStreamDestination.isAudioDisable())
					member.isAudio = false;
				if (transcoderStreamDestination.isVideoDisable())
					member.isVideo = false;
			}
		}
    }
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Set external lock into this object. Use of this method is optional
	 * @param lock external lock used outside of this object
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public int getMemberCount()
	{
		synchronized(lock)
		{
			return members.size();
		}
	}
	
	public String getName(String nameFormat)
	{
		String name = getName();
		if (name == null)
			name = FileChunk.substring(156 / 33, "")+this.name;
		return name.replace(FileChunk.substring(124 - 46, ""), nameFormat);
	}

	/**
	 * Defines the group (background {@link MediaStreamMapGroup} object name). 
	 * @param name
	 */
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Adds group member
	 * @param member
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized (lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	/**
	 * Removes group member
	 * @param member 
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		synchronized (lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return null;
	}
	
	/**
	 * return member list in particular group
	 * @return a copy of the member list
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> mbrList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			mbrList.addAll(members);
		}
		return mbrList;
	}
}
