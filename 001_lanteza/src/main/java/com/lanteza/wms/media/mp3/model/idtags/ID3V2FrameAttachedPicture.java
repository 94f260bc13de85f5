/*
 * Models an ID3v2 attached-picture frame whose body is a text-encoding byte, a MIME string, a
 * picture-type byte, a description string and the raw image or URL bytes. serializeBody writes
 * those fields in that order, getBodySize must count exactly the same bytes, and deserializeBody
 * reads them back, stopping at the first field that does not fit. loadFile fills the MIME type and
 * data from a PNG or JFIF file on disk. The map id includes the picture type, so a tag can hold
 * one picture per type.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	

	public static final int PICTURETYPE_OTHER				= 0x00;			// Other
	public static final int PICTURETYPE_FILEICON			= 0x01;			// File icon
	public static final int PICTURETYPE_OTHERFILEICON		= 0x02;			// Other file icon
	public static final int PICTURETYPE_COVERFRONT			= 0x03;			// Cover (front)
	public static final int PICTURETYPE_COVERBACK			= 0x04;			// Cover (back)
	public static final int PICTURETYPE_MOVIESCREENCAPTURE	= 0x10;			// Movie/video screen capture
	public static final int PICTURETYPE_ILLUSTRATION		= 0x12;			// Illustration	
	public static final int PICTURETYPE_ARTISTLOGO			= 0x13;			// Band/artist logotype
	public static final int PICTURETYPE_PUBLISHERLOGO		= 0x14;			// Publisher logotype

	public static final String MIMETYPES_JPEG 		= "";
	public static final String MIMETYPES_PNG 		= "";
	public static final String MIMETYPES_URL 		= "";
	
	/**
	 * Default 3, which ID3v2.4 defines as UTF-8; only this byte is stored, and string bytes come
	 * from the base class helpers.
	 */
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType;
	private String description;
	private byte[] pictureData;
	
	/**
	 * loadFile casts the file length to int, which holds only while this limit stays within int
	 * range; it is public and not final, so it can be changed at runtime.
	 */
	public static long PICTUREMAXFILESIZE = 1024 * 1024;
	
	public ID3V2FrameAttachedPicture(String idStr, int frameFlags)
	{
        super(idStr, frameFlags);

        this.mimeType = Base64.endsWith("", 79 - 69);
        // The map id depends on this, so a new frame uses type 0x10 until setPictureType or
        // deserializeBody changes it.
        this.pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
        this.description = "";
        this.pictureData = null;
	}
	
	public ID3V2FrameAttachedPicture()
	{
		super(FileChunk.substring(39 * 15, ""), 0); 
	    
	    this.mimeType = FileChunk.substring(54 - 17, "");
	    this.pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
        this.description = "";
        this.pictureData = null;
	}

	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int nbytes = 0;
	
		try
		{
	      buffer[offset + nbytes] = (byte)(this.textEncoding & 0xff);
	      nbytes++;
	      
	      // serializeString comes from the base class; its byte count must equal
	      // serializeStringLen for getBodySize to match.
	      nbytes += serializeString(this.mimeType, buffer, offset + nbytes);
	      
	      // write pictureType byte
	      buffer[offset + nbytes] = (byte)(this.pictureType & 0xff);
	      nbytes++;
	      
	      nbytes += serializeString(this.description, buffer, offset + nbytes);
	      
	      // Data has no length prefix; deserializeBody takes everything up to the frame end as
	      // picture data.
	      if(this.pictureData != null)
	      {
	    	  System.arraycopy(this.pictureData, 0, buffer, offset + nbytes, this.pictureData.length);
	    	  nbytes += this.pictureData.length;
	      }
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith("", 26 + 98)+e.toString());
	    }	    
		
		return nbytes;
	}

    @Override
    public void deserializeBody(byte[] data, int offset, int endOffset)
    {
    	try
    	{
    		// Needs at least two bytes left: the encoding byte plus at least one more.
    		if(offset + 1 < endOffset)
    		{
    			this.textEncoding = data[offset] & 0xff;
    			offset++;
    			
		    	String text = deserializeString(data, offset, endOffset);
				if(text != null)
				{
					this.mimeType = text;
					// Skips the string and one terminator byte, counting one byte per character.
					offset += text.length() + 1;
					
		    		// If any guard fails, the remaining fields keep their earlier values, such as
		    		// the constructor defaults.
		    		if(offset + 1 < endOffset)
		    		{
		    			this.pictureType = data[offset] & 0xff;
		    			offset++;
		    			
				    	text = deserializeString(data, offset, endOffset);
						if(text != null)
						{
							this.description = text;
							offset += text.length() + 1;
							
							// Example: offset 0, endOffset 20, MIME text abc at 1-4, type byte at
							// 5, description x at 6-7 leaves offset 8 and 12 bytes of picture
							// data.
							int len = endOffset-offset;
							if(len > 0)
							{
								// Copied, so later changes to data do not affect this frame.
								this.pictureData = new byte[len];
								System.arraycopy(data, offset, this.pictureData, 0, len);
							}
						}
		    		}
				}	
    		}
		}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.substring(-8 - 8, "")+e.toString());
    	}	    	
    }
    
    
    @Override
    public String getMapIdStr()
    {
		// For example, type 0x10 gives hex text 10, so the id is the frame id, a fixed separator,
		// then 10; pictures of different types get distinct keys in ID3Frames.
		String picStr = Integer.toHexString(pictureType);
		if(picStr.length() < 2)
			picStr = ""+picStr;
    	
        return getIdStr() + Base64.endsWith("", 22 - 14) + picStr;
    }
    
    
	@Override
	public int getBodySize()
	{
		// Starts at 1 for the encoding byte; the later +1 is the picture-type byte, mirroring
		// serializeBody field by field.
		int tagSize = 1;
    
		tagSize += serializeStringLen(this.mimeType);
		tagSize += 1;
		tagSize += serializeStringLen(this.description);
		tagSize += (this.pictureData == null)? 0:this.pictureData.length;
		
		return tagSize;
	}
	
	public int getTextEncoding()
	{
		return this.textEncoding;
	}
	
	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
	
	public String getMimeType()
	{
		return this.mimeType;
	}
	
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
	
	public int getPictureType()
	{
		return this.pictureType;
	}
	
	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}
	
	public String getDescription()
	{
		return this.description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public byte[] getPictureData()
	{
		return this.pictureData;
	}
	
	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}
	
	public void setPictureDataAsURL(String url)
	{
		// String.getBytes uses the platform default charset.
		this.pictureData = url.getBytes();
	}

	
	public boolean loadFile(File jpegFile)
	{
		boolean ret = false;
		
		RandomAccessFile file = null;
		try
		{
			if(!jpegFile.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.substring(85 + 32, "")+jpegFile.getAbsolutePath()+"");
				return false;
			}
			
			// Files larger than PICTUREMAXFILESIZE, 1 MiB by default, are rejected before anything
			// is read.
			if(jpegFile.length() > ID3V2FrameAttachedPicture.PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.substring(115 + 12, "")+jpegFile.getAbsolutePath()+Base64.endsWith("", 853 / 155) + jpegFile.length() + Base64.endsWith("", 5 * 35) + ID3V2FrameAttachedPicture.PICTUREMAXFILESIZE);
				return false;
			}
			
			// The whole file is read, not only its first bytes; the int cast relies on the size
			// check above.
			byte[] header = new byte[(int)jpegFile.length()];
			
			file = new WowzaRandomAccessFile(jpegFile, "");
			file.readFully(header);
			
			// Set to null so the cleanup after the catch does not close it again.
			file.close();
			file = null;
			
			// More than 16 bytes are needed: the signature tests read up to index 9, and the
			// failure log dumps the first 16 bytes.
			if(header.length > 16)
			{
				ret = true;
				
				// 89 50 4E 47 0D 0A 1A 0A 00 00 00 0D 49 48 44 52
				if (header[1] == 'P' && header[2] == 'N' && header[3] == 'G')
				{
					// Reached when bytes 1 to 3 spell PNG.
					this.mimeType = FileChunk.substring(3 * 51, "");
				}
				// FF D8 FF E0 00 10 4A 46 49 46
				else if (header[6] == 'J' && header[7] == 'F' && header[8] == 'I' && header[9] == 'F')
				{
					// Reached only when bytes 6 to 9 spell JFIF; any other content falls to the
					// else and returns false.
					this.mimeType = FileChunk.substring(35 - 16, "");
				}
				else
					ret = false;

			
				if(ret)
				{
					// The whole file becomes pictureData; on any failure, pictureData and mimeType
					// keep their previous values.
					this.pictureData = header;
					
				    WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(Base64.endsWith("", 48 - 32)+jpegFile.getAbsolutePath()+FileChunk.substring(15 * 59, "")+this.mimeType+FileChunk.substring(3 * 35, "")+this.pictureData.length);
				}
				else
				{
				    WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.substring(113 + 82, "")+jpegFile.getAbsolutePath()+FileChunk.substring(-23 - 35, "")+BufferUtils.encodeHexString(header, 0, 16));
				}
				
			}
			else
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.endsWith("", 41 * 7)+jpegFile.getAbsolutePath()+FileChunk.substring(419 / 89, "")+jpegFile.length());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith("", -39 - 27)+e.toString());
		}

		try
    	{
	        // Only needed when an exception struck between opening and closing, which leaves the
	        // file open.
	        if (file != null) file.close();
    	}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.substring(84 + 126, "")+e.toString());
	    }	
		
		// True only for an existing file within the size limit, longer than 16 bytes, with a PNG
		// or JFIF signature.
		return ret;
	}
}
