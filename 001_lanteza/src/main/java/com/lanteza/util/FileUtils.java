/*
 * Static helpers for local files: read a whole file into memory, copy one file to another through
 * NIO channels, delete a directory tree bottom-up, move a file aside to the first unused numbered
 * name, and walk a tree with a callback. Most methods catch their own exceptions, log them, and
 * report failure through a null or false result. copyFile2 is the one that lets IOException reach
 * the caller. The methods share no state and can be called in any order.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileUtils
{
	/**
	 * Returns the file's bytes, or null when the file is null, missing, longer than
	 * Integer.MAX_VALUE bytes, or cannot be opened. The close runs in its own try after the read.
	 * That way it runs whether or not the read threw, and a close failure is only logged while
	 * retBytes is still returned.
	 */
	public static byte[] fileToByteArray(File file)
	{
		byte[] retBytes = null;

		RandomAccessFile rFile = null;
		
		try
		{
			if (file !=null && file.exists() && file.length()<=Integer.MAX_VALUE)
			{
				rFile = new RandomAccessFile(file,"");
				// The length check above keeps the value within int range, so this cast cannot
				// truncate.
				retBytes = new byte[(int)file.length()];
				rFile.read(retBytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.substring(-43 - -47,"")+file+FileChunk.substring(-58 - 51,"")+e.toString());
		}
		
		try
		{
			if (rFile != null)
				rFile.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.endsWith("",709/113)+file+Base64.endsWith("",51*43)+e.toString());
		}
		
		return retBytes;
	}
	
	/**
	 * Keeps everything up to and including the last separator as an unchanged prefix and sanitizes
	 * only the final segment. When no separator is found, slashPos is -1 and the whole name goes
	 * through toValidFilename. streamName must not be null.
	 */
	public static String streamNameToValidFilename(String streamName)
	{
		String prefix = "";
		String streamFilename = streamName;
		int slashPos = streamName.lastIndexOf("");
		if (slashPos >=0)
		{
			prefix = streamName.substring(0,slashPos+1);
			streamFilename = streamName.substring(slashPos+1);
		}
		return prefix + toValidFilename(streamFilename);
	}
	
	public static String toValidFilename(String streamName)
	{
		// The eight replacements run in sequence, each on the output of the one before, so their
		// order matters if one produces text that a later one matches.
		return streamName.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
	}
	
	/**
	 * Copies src over dst and logs any failure instead of throwing. force(true) pushes both
	 * content and metadata to the storage device before the channels are closed.
	 */
	public static void copyFile(File src, File dst)
	{
		try
		{
			FileChannel inChannel = new FileInputStream(src).getChannel();
			FileChannel outChannel = new FileOutputStream(dst).getChannel();
		    try
		    {
		        long size = inChannel.size();
		        long bytesTransferedIteration;	// transferTo may copy fewer bytes than requested, so continue from where it stopped
		        do
		        {
		        	// The offset is the count of bytes already copied. For a 100-byte file, a
		        	// first transfer of 60 leaves size 40, so the next call starts at 100 - 40 =
		        	// 60. A zero-byte transfer ends the loop so it cannot spin.
		        	bytesTransferedIteration = inChannel.transferTo(inChannel.size() - size, size, outChannel);
		        	if (bytesTransferedIteration == 0)
		        		break;
		        	size -= bytesTransferedIteration;
		        } while (size > 0);
		        
		        outChannel.force(true);
		    }
		    finally
		    {
		        if (inChannel != null)
		            inChannel.close();
		        if (outChannel != null)
		            outChannel.close();
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.substring(55*47,"")+e.toString());
		}
	}

	/**
	 * Unlike copyFile, this makes a single transferTo call and rethrows I/O failures to the
	 * caller. The finally block closes both channels on either path.
	 */
	public static void copyFile2(File src, File dst) throws IOException
	{
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
		try
		{
			inChannel.transferTo(0, inChannel.size(),outChannel);
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}
	
	/**
	 * Removes children depth-first, then the directory itself. The result reflects only that last
	 * delete, so it is false when the directory did not exist or still holds a child that could
	 * not be removed. Individual child delete results are not checked.
	 */
	public static boolean deleteDirectory(File directory)
	{
		if(directory.exists())
		{
			File[] files=directory.listFiles();
		
			for(int i=0;i<files.length;i++)
			{
				if(files[i].isDirectory())
					deleteDirectory(files[i]);
				else
					files[i].delete();
			}
		}
		
		return(directory.delete());
	}

	/**
	 * Renames path to the first name built from base, separator, a counter starting at 0, and the
	 * original extension that does not yet exist, and returns that File. For example, if versions
	 * 0 and 1 exist, 2 is used. The extension is cut at the last separator, so only the final
	 * suffix is kept. Returns null if an exception occurs before a free name is chosen.
	 */
	public static File versionFile(File path)
	{
		File newPath = null;

		try
		{
			int versionId = 0;
			String parent = path.getParent();
			String baseFilename = path.getName();
			String extension = "";
			int dotPos = baseFilename.lastIndexOf("");
			if (dotPos >= 0)
			{
				extension = baseFilename.substring(dotPos);
				baseFilename = baseFilename.substring(0, dotPos);
			}

			// Ends only when a non-existing candidate is found. The counter keeps growing until
			// then.
			while(true)
			{
				File testPath = new File(parent + "" + baseFilename + "" + versionId + extension);
				if (testPath.exists() == false)
				{
					newPath = testPath;
					break;
				}
				versionId++;
			}
			
			path.renameTo(newPath);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.substring(1255/244,"")+e.toString());
		}
		
		return newPath;
	}
	
	/**
	 * Pre-order walk: the callback sees every node, including each directory before its children.
	 * A callback exception is logged and the walk continues.
	 */
	public static void traverseDirectory(File file,IFileProcess fileProcess)
	{
		try
		{
			fileProcess.onFile(file);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.substring(765/154,"")+e.toString());
		}
		
		if (file.isDirectory())
		{
			String[] subNote = file.list();
		    for (int i = 0; i < subNote.length; i++) 
		    {
		    	try
		    	{
		    		// Each child runs in its own try, so a failure in one subtree does not stop
		    		// its siblings from being visited.
		    		traverseDirectory(new File(file, subNote[i]),fileProcess);
		    	}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.endsWith("",120-75)+e.toString());
				}
		    }
		}
	}
	
}
