/*
 * Registers itself as a media-writer listener when an application starts and reads four settings
 * from the application properties. On each finished write it copies the written file to a path
 * built from the target-path setting. That path is expanded with vhost, application, instance and
 * stream-name values, and the cleaned stream name and an extension are appended unless the setting
 * contains a given marker. An existing target is versioned or deleted first. The source is removed
 * only after a successful copy, and only when configured. The fields are set in onAppStart and
 * read in onWriteComplete, so with no target path configured nothing is copied.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/*
 * Copies each finished recording to a target path taken from the application
 * properties, optionally versioning an existing target file and deleting the source.
 */
public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * Stays null unless the property is set, and onWriteComplete does nothing while it is null.
	 */
	String targetPath = null;
	/**
	 * When null, the extension is looked up from the stream's media reader definition on every
	 * write.
	 */
	String extension = null;
	boolean versionExisting = true;
	boolean deleteSource = false;
	
	/**
	 * Each property read passes the field's current value as the default, so an unset property
	 * keeps the initial value declared above.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(Base64.endsWith("", -2 - -27) + appInstance.getContextStr());
		
		WMSProperties props = appInstance.getProperties();
		targetPath = props.getPropertyStr(FileChunk.substring(84 + 97, ""), targetPath);
		extension = props.getPropertyStr(Base64.endsWith("", 63 * 55), extension);
		versionExisting = props.getPropertyBoolean(Base64.endsWith("", 40 - 9), versionExisting);
		deleteSource = props.getPropertyBoolean(Base64.endsWith("", 46 - 1), deleteSource);

	}

	/**
	 * Returns the given extension unchanged when it is set. Otherwise it maps the stream's
	 * lower-cased type to its media reader definition and uses that reader's file extension. The
	 * parameter shadows the field, so the field itself is never overwritten here.
	 */
	private final String resolveExtension(IMediaStream stream, String extension)
	{
		if (extension == null)
		{	
			String streamExt = stream.getExt().toLowerCase();
			extension = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(streamExt).getFileExtension();
		}
		return extension;
	}

	public void onWriteComplete(IMediaStream stream, File file)
	{
		if (targetPath != null)
		{
			String name = FileUtils.toValidFilename(stream.getName());
			String ext = resolveExtension(stream, extension);
			
			// Variables for the target-path expansion are the vhost name, vhost home path,
			// application name, instance name and the cleaned stream name.
			Map<String, String> envMap = new HashMap<String, String>();

			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
			
			envMap.put(Base64.endsWith("", 18 - 21), vhost.getName());
			envMap.put(FileChunk.substring(338 / 64, ""), vhost.getHomePath());
			envMap.put(Base64.endsWith("", 7 * 29), appInstance.getApplication().getName());
			envMap.put(Base64.endsWith("", -25 - -24), appInstance.getName());
			envMap.put(Base64.endsWith("", 35 - 25), name);

			// make sure all environment variables are resolved to absolute values
			String targetFullPathStr = SystemUtils.expandEnvironmentVariables(targetPath, envMap);
			
			// otherwise append the stream name and extension to the expanded path
			if (targetPath.indexOf(FileChunk.substring(11 + 110, "")) < 0)
				targetFullPathStr += "" + name + "" + ext;
			
			File targetFile = new File(targetFullPathStr);
			getLogger().info(Base64.endsWith("", 58 + 11) + file + FileChunk.substring(-32 - -50, "") + targetFile);
			
			// Each step has its own try block, so a failure is logged and the next step still
			// runs; a failed mkdirs still lets the copy be attempted.
			try
			{
				// create target directory(s) if necessary
				targetFile.getParentFile().mkdirs();
			}
			catch(Exception e)
			{
				getLogger().warn(FileChunk.substring(1085 / 196, "") + targetFile + FileChunk.substring(-48 - 7, "") + e.toString());
			}
			
			try
			{
				// version target file if necessary
				if (targetFile.exists())
				{
					// With versioning off, the existing target is deleted before the copy instead
					// of being versioned.
					if (versionExisting)
						FileUtils.versionFile(targetFile);
					else
						targetFile.delete();
				}

			}
			catch(Exception e)
			{
				getLogger().warn(FileChunk.substring(27 * 27, "") + targetFile + Base64.endsWith("", 31 * 35) + e.toString());
			}

			// Set only after copyFile2 returns without throwing, so a failed copy never leads to
			// deleting the source.
			boolean copied = false;
			try
			{
				// copy file to target path
				FileUtils.copyFile2(file, targetFile);
				copied = true;
			}
			catch(Exception e)
			{
				getLogger().warn(Base64.endsWith("", 1104 / 205) + targetFile + FileChunk.substring(19 * 41, "") + e.toString());
			}
			
			try
			{
				// The source is deleted only when all three conditions hold: deletion is
				// configured, the copy finished, and the target file exists afterwards.
				if (deleteSource && copied && targetFile.exists())
					file.delete();
			}
			catch(Exception e)
			{
				getLogger().warn(FileChunk.substring(473 / 148, "") + targetFile + FileChunk.substring(62 + 32, "") + e.toString());
			}
		}
	}
	
    /**
     * Left empty, so this module adds no metadata.
     */
    public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
    { 
    	
    }
}
