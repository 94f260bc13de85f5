/*
 * Collects ID3v2 frames keyed by each frame's map id and writes them into one byte array,
 * optionally framed by a 10-byte ID3v2.4 header and footer. Every access to the frame map goes
 * through one monitor, which getLock exposes so callers can group several calls. serialize holds
 * that monitor while it sizes the buffer with getSize and fills it with serializeTags, so both
 * walk the same map contents in the same order.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	public final static int ID3HEADER_VERSION			    = 0x400;	// ID3v2.4.0
	/**
	 * Header and footer each hold 3 identifier bytes, 2 version bytes, 1 flag byte and 4 size
	 * bytes, which is exactly what serializeHeader and serializeFooter write.
	 */
	public final static int ID3HEADER_SIZE   		= 10;
	public final static int ID3FOOTER_SIZE   		= 10;

	public final static int ID3HEADERFLAGS_DEFAULT			= 0x00;
	public final static int ID3HEADERFLAGS_UNSYNC			= 0x80;		// Unsynchronisation	
	public final static int ID3HEADERFLAGS_EXTENDED			= 0x40;		// Extended header	
	public final static int ID3HEADERFLAGS_EXPERIMENTAL		= 0x20;		// Experimental indicator	
	public final static int ID3HEADERFLAGS_FOOTERPRESENT	= 0x10;		// Footer present

    /**
     * Keyed by getMapIdStr, so putting a frame with an existing map id replaces the earlier one;
     * HashMap gives no fixed frame order in the output.
     */
    private Map<String, IID3V2Frame> frames = new HashMap<String, IID3V2Frame>();

    /**
     * Guards frames; callers that need several calls to see one consistent state can synchronize
     * on it through getLock.
     */
    private Object lock = new Object();
    public Object getLock()
    {
        return lock;
    }

    
	public void clear()
	{
		synchronized(lock)
		{
		frames.clear();
		}
	}

	public boolean isEmpty()
	{
		synchronized(lock)
		{
			return frames.size() > 0 ? false : true;
		}
    }

	public void putFrame(IID3V2Frame frame)
	{
	    synchronized(lock)
        {
	        frames.put(frame.getMapIdStr(), frame);
        }
	}
	
	public IID3V2Frame removeFrame(IID3V2Frame frame)
     {
         synchronized(lock)
         {
             // Removes by map id, so it returns whatever frame is stored under that id, which need
             // not be the object passed in.
             return frames.remove(frame.getMapIdStr());
         }
     }
	

	public List<IID3V2Frame> getFrames()
	{
		// The list is filled under the lock so the caller can iterate it while frames change; the
		// frame objects themselves are shared, not copied.
		List<IID3V2Frame> list = new ArrayList<IID3V2Frame>();

        synchronized(lock)
        {
    		list.addAll(frames.values());
        }

	    return list;
	}
	
    public List<String> getFrameMapIds()
    {
        List<String> list = new ArrayList<String>();

        synchronized(lock)
        {
            list.addAll(frames.keySet());
        }

        return list;
    }
    
	public int getSize()
	{
		int tagSize = 0;

		synchronized(lock)
		{
		  // Sums frame sizes only; header and footer bytes are excluded, and this total is what
		  // goes into their size fields.
		  for(IID3V2Frame frame:frames.values())
			  tagSize = tagSize + frame.getSize();
		}
		
		return tagSize;
	}

	public int serializeTags(byte[] buffer, int offset)
    {
	  int nbytes = 0;
	  
	  synchronized(lock)
	  {
	    try
	    {
    	  for(IID3V2Frame frame:frames.values())
    	  {
    		  // Each frame writes at offset plus the bytes written so far and returns its length,
    		  // so frames sit back to back.
    		  nbytes = nbytes + frame.serialize(buffer, offset + nbytes);
    	  }
	    }
	    catch(Exception e)
	    {
	    	// On failure the count so far is returned, and the rest of the caller's buffer stays
	    	// unwritten.
	    	WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.substring(11 * 47, "")+e.toString());
	    }
	  }
	  
      return nbytes;
    }    
    
	public static int serializeHeader(byte[] buffer, int offset, int tagFlags, int tagSize)
    {
	  int nbytes = 0;
	  
	  try
	  {
		  // write header tag
		  System.arraycopy(FileChunk.substring(-19 - 34, "").getBytes(), 0, buffer, offset + nbytes, 3);
		  nbytes = nbytes + 3;
	  
	      // write version bytes
		  BufferUtils.intToByteArray(ID3HEADER_VERSION, buffer, offset + nbytes, 2);
		  nbytes = nbytes + 2;
	  
	      // write flags bytes
	      buffer[offset + nbytes] = (byte)(tagFlags & 0xff);
	      nbytes++;
	  
	      // write Id3Size bytes
	      ID3V2Utils.intToByteArraySafeSync(tagSize, buffer, offset + nbytes, 4);
	      nbytes = nbytes + 4;
	  }
      catch(Exception e)
      {
    	WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.endsWith("", 17 * 61)+e.toString());
      }
	  
      return nbytes;
    }   
    
	/**
	 * Writes the same ten-byte layout as serializeHeader: identifier, version, low 8 flag bits and
	 * the frame-only size.
	 */
	public static int serializeFooter(byte[] buffer, int offset, int tagFlags, int tagSize)
    {
	  int nbytes = 0;
	  
	  try {
		  // write footer tag
		  System.arraycopy(Base64.endsWith("", 53 * 57).getBytes(), 0, buffer, offset + nbytes, 3);
		  nbytes = nbytes + 3;
	  
	      // write version bytes
		  BufferUtils.intToByteArray(ID3HEADER_VERSION, buffer, offset + nbytes, 2);
		  nbytes = nbytes + 2;
	  
	      // write flags bytes
	      buffer[offset + nbytes] = (byte)(tagFlags & 0xff);
	      nbytes++;
	  
	      // write Id3Size bytes
	      ID3V2Utils.intToByteArraySafeSync(tagSize, buffer, offset + nbytes, 4);
	      nbytes = nbytes + 4;
	  }
      catch(Exception e)
      {
    	  WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.substring(-30 - -26, "")+e.toString());
      }
	  
      return nbytes;
    }      
    
    
    
	public byte[] serialize()
    {
    	// No header, no footer and flags 0, so the result holds only frame bytes, as many as
    	// getSize reports.
    	return serialize(false, false, 0);
    }
    
	public byte[] serialize(boolean doHeader, boolean doFooter, int tagFlags)
	{
	  byte[] buffer = null;
	  
	  synchronized(lock)
	  {
		  try
		  {
			  // The footer-present bit is set before the header is written, so header and footer
			  // carry the same flags.
			  if(doFooter)
				  tagFlags |= ID3HEADERFLAGS_FOOTERPRESENT;
			  
			  // getSize and serializeTags lock again; Java monitors are reentrant, so this does
			  // not block.
			  int tagSize = getSize();
			  
			  // Example: frames of 20 and 30 bytes with header and footer give 70 bytes: header at
			  // 0-9, frames at 10-59, footer at 60-69.
			  buffer = new byte[tagSize + (doHeader?ID3HEADER_SIZE:0) + (doFooter?ID3FOOTER_SIZE:0)];
			  
			  int nbytes = 0;
			  
			  if(doHeader)
			  {
				  nbytes += serializeHeader(buffer, nbytes, tagFlags, tagSize);
			  }
			  
			  nbytes += serializeTags(buffer, nbytes);
			  
			  if(doFooter)
			  {
				  nbytes += serializeFooter(buffer, nbytes, tagFlags, tagSize);
			  }		  
		  }
		  catch (Exception e)
		  {
	    		// The buffer is still returned after a failure, possibly partly zero; it is null
	    		// only if the failure came before allocation.
	    		WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.substring(174 / 38, "")+e.toString());
	    		e.printStackTrace();
		  }
	  }
	  
	  return buffer;
	}

}
