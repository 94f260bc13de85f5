/*
 * Writes QuickTime/MP4-style files as nested, size-prefixed atoms on a RandomAccessFile, and
 * reopens such files for appending. startAtom reserves an 8-byte header. Each writer then emits
 * its payload and calls stopAtom, which seeks back to fill in the size and type. Containers span
 * several calls, so writeStart/writeStop pairs push and pop start positions through
 * QTWriterContext and close in reverse order of opening. loadForAppend copies an old file's moov
 * atom into rafMem, parses it, and truncates the file after its media data. flushForAppend patches
 * the media size and parses the copy again so the table writers can include the old entries.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Holds only static helpers. Positions, buffers and per-track tables live in QTWriterContext and
 * QTWriterContextTrack, which every method receives directly or reaches through
 * track.getContext().
 */
public class QTWriterUtils
{	
	/**
	 * Selects the pass for the loadForAppendParse* methods. loadForAppend parses with
	 * PARSETEMP_OPEN, which reads header values plus the STTS, STSC and codec-config data.
	 * flushForAppend parses with PARSETEMP_CLOSE, which records where the old STSS, STSZ, CTTS and
	 * STCO tables sit.
	 */
	public static final int PARSETEMP_OPEN = 0;
	public static final int PARSETEMP_CLOSE = 1;

	/**
	 * Chunk size used when copying the moov atom, and the size of the STSC read buffer in
	 * loadForAppendParseSTBL: 49152 is exactly 4096 entries of 12 bytes, the largest block that
	 * loop reads at once.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 49152;

	/**
	 * Closes an atom opened by startAtom. startLoc is the first payload byte, so atomSize counts
	 * only the payload, and the header sits in the 8 bytes before it. Example: startLoc 100 and
	 * pointer 140 give atomSize 40, and bytes 92..99 receive size 48 plus the type. In every
	 * branch the pointer ends at the atom's end, so the next atom follows directly.
	 */
	public static void stopAtom(RandomAccessFile raf, QTWriterContext qtContext, String type, long startLoc)
	{
		try
		{
			// The caller must invoke this with the pointer exactly at the end of the payload,
			// because anything written past the payload would be counted into the size.
			long atomSize = raf.getFilePointer()-startLoc;
			// Reuses the context's shared work buffer for the header bytes; the 64-bit form needs
			// at least 16 bytes of it.
			byte[] buff = qtContext.getWorkBuffer();

			// handle the atom headers 
			if (atomSize+8 > 0x00000000FFFFFFFFL)
			{	
				// read the atom type
				raf.seek(raf.getFilePointer()-atomSize-16+4);
				// A size above 32 bits needs a 16-byte header (size field 1, type, 64-bit size),
				// but only 8 bytes were reserved. The code therefore reuses an 8-byte atom assumed
				// to end at startLoc-8. It moves to startLoc-12 to read that atom's 4-byte type,
				// which leaves the pointer at startLoc-8.
				byte[] tmp = new byte[4];
				raf.read(tmp, 0, 4);
				// Fallback type value. The decode below looks up a named charset, and any
				// exception from it is swallowed so that the comparison still runs with this
				// value.
				String fourcc = FileChunk.substring(45 * 55, "");
				try
				{
					fourcc = new String(tmp,FileChunk.substring(96 - 37, ""));
				}
				catch(Exception e) {}
				// Steps back 8 bytes from startLoc-8 to startLoc-16, the start of the two 8-byte
				// headers that one 16-byte header would replace.
				raf.seek(raf.getFilePointer()-8);				
				// The bytes are overwritten only when the preceding atom has one of the two
				// accepted types. writeNewFileHeader puts the empty atom from writeAtomWIDE
				// directly before the media-data atom, which provides these 8 spare bytes.
				if (fourcc.equals(FileChunk.substring(1 + 91, "")) || fourcc.equals(FileChunk.substring(514 / 108, "")))
				{
					// correct the size
					BufferUtils.intToByteArray(1,buff,0,4);	
					// set the type
					System.arraycopy(type.getBytes(), 0, buff, 4, 4);	
					// 64bit size
					BufferUtils.longToByteArray(atomSize+16, buff, 8,8);
					// update the file
					raf.write(buff,0,16);
					// put the file pointer back
					raf.seek(raf.getFilePointer()+atomSize);
				}
				else
				{				
					// Otherwise the reserved header stays zero, and the pointer moves from
					// startLoc-16 forward by atomSize+16 back to the atom's end before the
					// warning, so later writes land in the right place.
					raf.seek(raf.getFilePointer()+atomSize+16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.substring(72 - 52, "") + qtContext.getOutPath() + Base64.endsWith("", 3 * 15) + fourcc);					
				}
			}
			else
			{
				// correct atom size
				raf.seek(raf.getFilePointer()-atomSize-8);			
				// The int cast keeps the full value, because this branch runs only when atomSize+8
				// is at most 0xFFFFFFFF.
				BufferUtils.intToByteArray((int)(atomSize+8),buff,0,4);
				// set the type
				System.arraycopy(type.getBytes(), 0, buff, 4, 4);
				// update the file
				raf.write(buff,0,8);
				// put the file pointer back
				raf.seek(raf.getFilePointer()+atomSize);
			}
		}
		catch(Exception e)
		{
			// Errors are logged and dropped, so callers carry on; the pointer is left wherever the
			// failing seek or write put it.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(614 / 168, "")+qtContext.getOutPath()+FileChunk.substring(113 - 4, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens an atom by writing 8 zero bytes as its header and returns the position right after
	 * them. stopAtom or a context push later uses that position as startLoc. If the write fails,
	 * the error is logged and 0 is returned.
	 */
	public static long startAtom(RandomAccessFile raf, QTWriterContext qtContext)
	{
		long startLoc = 0;
		try
		{
			// writeLong writes exactly 8 bytes, the room for a 32-bit size field plus a 4-byte
			// type.
			raf.writeLong(0);
			startLoc = raf.getFilePointer();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 10 - 41)+qtContext.getOutPath()+Base64.endsWith("", -30 - -32)+e.toString());
			e.printStackTrace();
		}		
		return startLoc;
	}

	/**
	 * Writes the file-type atom: the major brand bytes, its version as a 4-byte int, then each
	 * compatible brand. Strings go out as raw getBytes() output with no length or padding, so each
	 * one must already be four single-byte characters for the layout to hold.
	 */
	public static void writeAtomFTYP(RandomAccessFile raf, QTWriterContext qtContext)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);
			String majorBrand = qtContext.getMajorBrand();
			int majorBrandVersion = qtContext.getMajorBrandVersion();
			raf.write(majorBrand.getBytes());
			raf.write(BufferUtils.intToByteArray(majorBrandVersion));
			String[] compatibleBrands = qtContext.getCompatibleBrands();
			int count = compatibleBrands.length;
			for(int i=0;i<count;i++)
				raf.write(compatibleBrands[i].getBytes());
			stopAtom(raf, qtContext, FileChunk.substring(1603 / 232, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(4 - 14, "")+qtContext.getOutPath()+FileChunk.substring(49 * 39, "")+e.toString());
		}
	}

	/**
	 * Writes a header-only atom of 8 bytes. writeNewFileHeader places it directly before the
	 * media-data atom, and stopAtom and writeAppendMDAT overwrite it when the media data outgrows
	 * a 32-bit size.
	 */
	public static void writeAtomWIDE(RandomAccessFile raf, QTWriterContext qtContext)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);
			stopAtom(raf, qtContext, FileChunk.substring(59 * 53, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 13 - -50)+qtContext.getOutPath()+FileChunk.substring(72 - 2, "")+e.toString());
		}
	}
	
	/**
	 * Opens the media-data atom and leaves it open. The start position goes to the context for
	 * writeStopMDAT, and setMdatLocation records where sample data begins, which is the same
	 * position as startLoc.
	 */
	public static void writeStartMDAT(RandomAccessFile raf, QTWriterContext qtContext)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);
			qtContext.pushStartLoc(startLoc);
			qtContext.setMdatLocation(raf.getFilePointer());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 57 * 61)+qtContext.getOutPath()+Base64.endsWith("", -35 - -17)+e.toString());
		}
	}

	/**
	 * Append-mode counterpart of writeStopMDAT. The media atom of the reopened file, found by
	 * loadForAppend, now extends to the current end, so its size is rewritten in place. Here
	 * atomSize = endLoc - offset includes the header. The code handles three cases: an existing
	 * 64-bit header, a new size too large for 32 bits, and a plain 32-bit update. Finally the
	 * pointer returns to endLoc so writing can continue.
	 */
	public static void writeAppendMDAT(RandomAccessFile raf, QTWriterContext qtContext)
	{
		try
		{
			long endLoc = raf.getFilePointer();
			QTAtom mdatAtom = qtContext.getMdatAppendAtom();
			if (mdatAtom != null)
			{
				long atomSize = endLoc-mdatAtom.getOffset();
				
				// A header longer than 8 bytes already holds a 64-bit size at offset+8. Only those
				// 8 bytes change, and the stored total stays atomSize because the header is
				// already counted.
				if (mdatAtom.getHeaderSize() > 8)
				{
					// atom was already 64-bit
					raf.seek(mdatAtom.getOffset()+8);
					byte[] tmpSize = new byte[8];
					BufferUtils.longToByteArray(atomSize,tmpSize,0,8);
					raf.write(tmpSize);
				}
				else if (atomSize > 0x00000000FFFFFFFFL)
				{
					// As in stopAtom, a 16-byte header needs 8 more bytes. The type of an 8-byte
					// atom ending at the media atom's offset is read from offset-4, and the
					// pointer then moves back to offset-8.
					raf.seek(mdatAtom.getOffset()-4);
					byte[] tmp = new byte[4];
					raf.read(tmp, 0, 4);
					String fourcc = FileChunk.substring(-22 - -18, "");
					try
					{
						fourcc = new String(tmp,FileChunk.substring(457 / 148, ""));
					}
					catch(Exception e) {}
					// The new 16-byte header starts at offset-8, so the stored size is atomSize+8
					// because the atom now begins 8 bytes earlier. Example: an atomSize of
					// 5,000,000,000 is stored as 5,000,000,008.
					byte[] buff = new byte[16];
					raf.seek(raf.getFilePointer()-8);
					if (fourcc.equals(Base64.endsWith("", 63 + 104)) || fourcc.equals(Base64.endsWith("", -41 - -11)))
					{
						// update the size
						BufferUtils.intToByteArray(1,buff,0,4);	
						// set the type
						System.arraycopy(Base64.endsWith("", 1074 / 190).getBytes(), 0, buff, 4, 4);	
						// 64-bit size
						BufferUtils.longToByteArray(atomSize+8, buff, 8,8);
						// update the file
						raf.write(buff,0,16);
					}
					else
					{
						// When the preceding atom has neither accepted type, nothing is written
						// and the old 32-bit size is left as it was.
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith("", 889 / 185)+qtContext.getOutPath()+Base64.endsWith("", 47 * 33)+fourcc);						
					}
				}
				else
				{
					// normal update
					raf.seek(mdatAtom.getOffset());
					// The size fits in 32 bits, so only the 4-byte size field at the atom's offset
					// is overwritten and the type stays.
					byte[] tmp = new byte[4];
					BufferUtils.longToByteArray(atomSize,tmp,0,4);
					raf.write(tmp);
				}					
			}
			// return to end
			raf.seek(endLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(288 / 83, "")+qtContext.getOutPath()+Base64.endsWith("", 23 - -6)+e.toString());
		}
	}
	
	/**
	 * Closes the media-data atom opened by writeStartMDAT. The popped position must be that one,
	 * so every Start pushed after it must already be stopped.
	 */
	public static void writeStopMDAT(RandomAccessFile raf, QTWriterContext qtContext)
	{
		try
		{
			long startLoc = qtContext.popStartLoc();
			stopAtom(raf, qtContext, FileChunk.substring(52 + 23, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 15 * 7)+qtContext.getOutPath()+Base64.endsWith("", 51 - 49)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Opens the moov container and pushes its payload start for writeStopMOOV. writeMOOVAtom calls
	 * this pair around the movie header and all track atoms.
	 */
	public static void writeStartMOOV(RandomAccessFile raf, QTWriterContext qtContext)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);
			qtContext.pushStartLoc(startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(127 + 42, "")+qtContext.getOutPath()+FileChunk.substring(100 + 69, "")+e.toString());
		}
	}

	/**
	 * Pops the position pushed by writeStartMOOV; by this point every TRAK, MDIA, MINF and STBL
	 * start pushed inside it has been popped.
	 */
	public static void writeStopMOOV(RandomAccessFile raf, QTWriterContext qtContext)
	{
		try
		{
			long startLoc = qtContext.popStartLoc();
			stopAtom(raf, qtContext, Base64.endsWith("", 931 / 234), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 218 / 40)+qtContext.getOutPath()+FileChunk.substring(895 / 139, "")+e.toString());
		}
	}

	/**
	 * Writes the movie header. Version 0 stores times and duration in 4 bytes each. Version 1,
	 * chosen once the duration reaches 0x100000000, stores them in 8 bytes. Example: a duration of
	 * 5,000,000,000 gives version 1. updateHighestAtomVersion lets writeMOOVAtom log a single
	 * warning if any header needed version 1.
	 */
	public static void writeAtomMVHD(RandomAccessFile raf, QTWriterContext qtContext)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);

			long time = qtContext.getTime();
			long duration = qtContext.getDuration();
			int version = duration < 0x0000000100000000L ? 0x00 : 0x01;
			qtContext.updateHighestAtomVersion(version);
		
			raf.write(version);
			raf.write(BufferUtils.intToByteArray(0,3));		// flags
			
			if(version > 0)
			{
				raf.write(BufferUtils.longToByteArray(time));	// creation time
				raf.write(BufferUtils.longToByteArray(time));	// modify time
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(time, 4));	// creation time (short)
				raf.write(BufferUtils.longToByteArray(time, 4));	// modify time (short)
			}
			
			// The context timescale is cast to int for the 32-bit field; the duration written next
			// is expected in these units.
			raf.write(BufferUtils.intToByteArray((int)qtContext.getTimescale()));	// timescale
			
			if(version > 0)
				raf.write(BufferUtils.longToByteArray(duration));
			else
				raf.write(BufferUtils.longToByteArray(duration, 4));	// duration (short)

			// 16.16 fixed-point value 1.0, the normal playback rate.
			int preferredRateDot16 = 0x00010000;
			raf.write(BufferUtils.intToByteArray(preferredRateDot16));

			// 8.8 fixed-point value 1.0, full volume.
			int preferredVolumeDot8 = 0x0100;
			raf.write(BufferUtils.intToByteArray(preferredVolumeDot8, 2));

			raf.write(BufferUtils.intToByteArray(0,2));		// reserved

			raf.write(BufferUtils.intToByteArray(0));		// reserved
			raf.write(BufferUtils.intToByteArray(0));		// reserved

			// Identity transform: a and d are 16.16 values of 1.0, w is the 2.30 value 1.0
			// (0x40000000), and all other entries are zero.
			raf.write(BufferUtils.intToByteArray(0x00010000));	// matrix a
			raf.write(BufferUtils.intToByteArray(0x00000000));	// matrix b
			raf.write(BufferUtils.intToByteArray(0x00000000));	// matrix u

			raf.write(BufferUtils.intToByteArray(0x00000000));	// matrix c
			raf.write(BufferUtils.intToByteArray(0x00010000));	// matrix d
			raf.write(BufferUtils.intToByteArray(0x00000000));	// matrix v

			raf.write(BufferUtils.intToByteArray(0x00000000));	// matrix tx
			raf.write(BufferUtils.intToByteArray(0x00000000));	// matrix ty
			raf.write(BufferUtils.intToByteArray(0x40000000));	// matrix w

			raf.write(BufferUtils.intToByteArray(0));	// Mac QuickTime: preview time
			raf.write(BufferUtils.intToByteArray(0));	// Mac QuickTime: preview duration
			raf.write(BufferUtils.intToByteArray(0));	// Mac QuickTime: presentation time
			raf.write(BufferUtils.intToByteArray(0));	// Mac QuickTime: poster time
			raf.write(BufferUtils.intToByteArray(0));	// Mac QuickTime: selection time
			raf.write(BufferUtils.intToByteArray(0)); 	// Mac QuickTime: selection duration
			// Next free track id as held by the context; the header stores it unchanged.
			raf.write(BufferUtils.intToByteArray(qtContext.getNextTrackId()));	// next track id

			stopAtom(raf, qtContext, FileChunk.substring(33 + 55, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(14 - -8, "")+qtContext.getOutPath()+FileChunk.substring(59 * 39, "")+e.toString());
		}
	}

	/**
	 * Opens a track container and pushes its start; the track argument is not read.
	 */
	public static void writeStartTRAK(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);
			qtContext.pushStartLoc(startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 45 - -35)+qtContext.getOutPath()+FileChunk.substring(33 * 59, "")+e.toString());
		}
	}

	/**
	 * Pops the start pushed by writeStartTRAK, after the MDIA pair inside it has closed.
	 */
	public static void writeStopTRAK(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = qtContext.popStartLoc();
			stopAtom(raf, qtContext, Base64.endsWith("", 11 - 24), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(9 + 41, "")+qtContext.getOutPath()+FileChunk.substring(45 * 37, "")+e.toString());
		}
	}

	/**
	 * Writes the track header. The duration is requested in the movie timescale, so the version
	 * choice, made as in writeAtomMVHD, compares that converted value.
	 */
	public static void writeAtomTKHD(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track, int trackNumber)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);

			long time = qtContext.getTime();
			long duration = track.getDuration(qtContext.getTimescale());
			int version = duration < 0x0000000100000000L ? 0x00 : 0x01;
			qtContext.updateHighestAtomVersion(version);

			raf.write(version);

			// Flag bit 1 enables the track. Video and audio tracks also get bits 2 and 4 (in
			// movie, in preview), giving 0x7, while other tracks keep 0x1.
			int flags = 0x00000001;
			if(track.getTrackType() == QTWriterContextTrack.TRACKTYPE_VIDEO || track.getTrackType() == QTWriterContextTrack.TRACKTYPE_AUDIO)
				flags = flags | 0x00000004 |0x00000002;
			raf.write(BufferUtils.intToByteArray(flags,3));	// version / flags
			
			if(version > 0)
			{
				raf.write(BufferUtils.longToByteArray(time));		// creation time
				raf.write(BufferUtils.longToByteArray(time));		// modify time
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(time, 4));		// creation time (short)
				raf.write(BufferUtils.longToByteArray(time, 4));		// modify time (short)
			}

			// Track ids are 1-based. writeMOOVAtom passes a counter that starts at 0 and rises
			// only for tracks it writes, so ids run 1, 2, 3 without gaps.
			raf.write(BufferUtils.intToByteArray(trackNumber+1)); 	// track id
			raf.write(BufferUtils.intToByteArray(0));	 	// reserved
			
			if(version > 0)
				raf.write(BufferUtils.longToByteArray(duration));	// duration
			else
				raf.write(BufferUtils.longToByteArray(duration, 4));	// duration (short)

			raf.write(BufferUtils.intToByteArray(0));	// reserved
			raf.write(BufferUtils.intToByteArray(0));	//
			raf.write(BufferUtils.intToByteArray(0));	//
			
			// The 8.8 value 1.0 is written for every track type, video included.
			int volume  = 0x0100;
			raf.write(BufferUtils.intToByteArray(volume,2));	// audio volume
			raf.write(BufferUtils.intToByteArray(0,2));		// reserved

			// lay out the transform matrix
			raf.write(BufferUtils.intToByteArray(0x00010000));	// matrix a
			raf.write(BufferUtils.intToByteArray(0x00000000));	// matrix b
			raf.write(BufferUtils.intToByteArray(0x00000000));	// matrix u

			raf.write(BufferUtils.intToByteArray(0x00000000));	// matrix c
			raf.write(BufferUtils.intToByteArray(0x00010000));	// matrix d
			raf.write(BufferUtils.intToByteArray(0x00000000));	// matrix v

			raf.write(BufferUtils.intToByteArray(0x00000000));	// matrix tx
			raf.write(BufferUtils.intToByteArray(0x00000000));	// matrix ty
			raf.write(BufferUtils.intToByteArray(0x40000000));	// matrix w
			
			// width & height are fixed dot 16
			if(track.getTrackType() == QTWriterContextTrack.TRACKTYPE_VIDEO)
			{
				// Width and height are stored as 16.16 fixed point by shifting left 16 bits, so
				// 640 becomes 0x02800000. loadForAppendParseTRAK reverses this with >>16.
				int width = track.getWidth();
				int height = track.getHeight();
				raf.write(BufferUtils.intToByteArray(width << 16));
				raf.write(BufferUtils.intToByteArray(height << 16));
			}
			else
			{
				raf.write(BufferUtils.intToByteArray(0));
				raf.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(raf, qtContext, Base64.endsWith("", 56 + 39), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(39 * 25, "")+qtContext.getOutPath()+Base64.endsWith("", 61 * 57)+e.toString());
		}
	}

	/**
	 * Opens the media container for the track and pushes its start for writeStopMDIA.
	 */
	public static void writeStartMDIA(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);
			qtContext.pushStartLoc(startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 53 * 35)+qtContext.getOutPath()+FileChunk.substring(78 - 13, "")+e.toString());
		}
	}

	/**
	 * Pops the start pushed by writeStartMDIA once the media information atom inside it has
	 * closed.
	 */
	public static void writeStopMDIA(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = qtContext.popStartLoc();
			stopAtom(raf, qtContext, Base64.endsWith("", 125 + 106), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 26 + 7)+qtContext.getOutPath()+FileChunk.substring(48 - 23, "")+e.toString());
		}
	}

	/**
	 * Writes the media header with the track's own timescale and duration, not the movie's, so the
	 * version test runs in track units. For example, at 90000 units per second the duration
	 * reaches 0x100000000 after about 13.3 hours.
	 */
	public static void writeAtomMDHD(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);

			long time = qtContext.getTime();
			long duration = track.getDuration();
			int version = duration < 0x0000000100000000L ? 0x00 : 0x01;
			qtContext.updateHighestAtomVersion(version);

			raf.write(version);
			raf.write(BufferUtils.intToByteArray(0,3));		// version / flags

			if(version > 0)
			{
				raf.write(BufferUtils.longToByteArray(time));				// creation time
				raf.write(BufferUtils.longToByteArray(time));				// modify time
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(time, 4));		// creation time (short)
				raf.write(BufferUtils.longToByteArray(time, 4));		// modify time (short)			
			}
		
			raf.write(BufferUtils.intToByteArray((int)track.getTimescale()));	// timescale

			if(version > 0)
				raf.write(BufferUtils.longToByteArray(duration));		// duration
			else
				raf.write(BufferUtils.longToByteArray(duration, 4));	// duration (short)
			
			// Packed three-letter language code, followed by a zero quality field.
			raf.write(BufferUtils.intToByteArray(0x15c7,2));	// language
			raf.write(BufferUtils.intToByteArray(0,2));		// quality

			stopAtom(raf, qtContext, Base64.endsWith("", 558 / 167), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(103 - 38, "")+qtContext.getOutPath()+FileChunk.substring(29 * 25, "")+e.toString());
		}
	}

	/**
	 * Writes the handler atom: a component subtype chosen from the track type (video, audio,
	 * anything else), zeroed manufacturer and flag fields, then a component name ended by a zero
	 * byte.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);

			raf.write(0);									// version
			raf.write(BufferUtils.intToByteArray(0,3));		// flags

			raf.write(BufferUtils.intToByteArray(0));			// component type (Mac only?)

			// loadForAppendParseMDIA reads this subtype back to set the track type of a reopened
			// file.
			switch(track.getTrackType())
			{
				case QTWriterContextTrack.TRACKTYPE_VIDEO:
					raf.write(FileChunk.substring(55 * 9, "").getBytes());
					break;
				case QTWriterContextTrack.TRACKTYPE_AUDIO:
					raf.write(Base64.endsWith("", -54 - 62).getBytes());
					break;
				default:
					raf.write(FileChunk.substring(82 + 74, "").getBytes());
					break;
			}

			raf.write(BufferUtils.intToByteArray(0));			// component manufacturer (Mac only?)
			raf.write(BufferUtils.intToByteArray(0));			// component flags (Mac only?)
			raf.write(BufferUtils.intToByteArray(0));			// component flags mask (Mac only?)

			raf.write(Base64.endsWith("", 1182 / 179).getBytes());	// component name
			raf.write(0);									// terminating null

			stopAtom(raf, qtContext, FileChunk.substring(913 / 206, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 11 * 41)+qtContext.getOutPath()+Base64.endsWith("", 25 * 63)+e.toString());
		}
	}

	/**
	 * Opens the media information container and pushes its start for writeStopMINF.
	 */
	public static void writeStartMINF(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);
			qtContext.pushStartLoc(startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(105 + 68, "")+qtContext.getOutPath()+FileChunk.substring(7 + 106, "")+e.toString());
		}
	}

	/**
	 * Pops the start pushed by writeStartMINF after the sample table inside it has closed.
	 */
	public static void writeStopMINF(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = qtContext.popStartLoc();
			stopAtom(raf, qtContext, FileChunk.substring(56 - -30, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(-23 - -34, "")+qtContext.getOutPath()+Base64.endsWith("", 23 * 11)+e.toString());
		}
	}

	/**
	 * Sound media header: version and flags, then an 8.8 balance of 0 (centre) and 2 reserved
	 * bytes.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);

			raf.write(0);									// version
			raf.write(BufferUtils.intToByteArray(0,3));		// flags

			int balance  = 0x0000;
			raf.write(BufferUtils.intToByteArray(balance,2));	// balance
			raf.write(BufferUtils.intToByteArray(0,2));		// reserved

			stopAtom(raf, qtContext, Base64.endsWith("", 326 / 61), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(79 + 125, "")+qtContext.getOutPath()+Base64.endsWith("", 21 + 5)+e.toString());
		}
	}

	/**
	 * Video media header with flags 1, a zero graphics mode and a zero opcolor.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);

			raf.write(0);									// version
			raf.write(BufferUtils.intToByteArray(1,3));		// flags

			raf.write(BufferUtils.intToByteArray(0,2));		// graphics mode
			raf.write(BufferUtils.intToByteArray(0,2));		// opcolor r
			raf.write(BufferUtils.intToByteArray(0,2));		// opcolor g
			raf.write(BufferUtils.intToByteArray(0,2));		// opcolor b

			stopAtom(raf, qtContext, Base64.endsWith("", -28 - 43), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(57 * 51, "")+qtContext.getOutPath()+FileChunk.substring(311 / 53, "")+e.toString());
		}
	}

	/**
	 * Null media header that holds only version and flags; writeMOOVAtom uses it for data tracks.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);
	
			raf.write(0);									// version
			raf.write(BufferUtils.intToByteArray(0,3));		// flags
			
			stopAtom(raf, qtContext, FileChunk.substring(-8 - 33, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 37 * 35)+qtContext.getOutPath()+FileChunk.substring(643 / 133, "")+e.toString());
		}
	}

	/**
	 * Writes three nested atoms in one call: the outer one, a table inside it with entry count 1,
	 * and that single entry with flags 1. Their starts are kept in locals rather than on the
	 * context, and they close innermost first so each size covers its children.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);
			long startLocTable = startAtom(raf, qtContext);
			
			raf.write(0);									// version
			raf.write(BufferUtils.intToByteArray(0,3));		// flags
			raf.write(BufferUtils.intToByteArray(1));		// entry count

				long startLocEntry = startAtom(raf, qtContext);

				raf.write(0);								// version
				// In this data-reference entry, flag 1 means the media lives in this same file, so
				// no location follows.
				raf.write(BufferUtils.intToByteArray(1,3));	// flags
			
				stopAtom(raf, qtContext, FileChunk.substring(-48 - 3, ""), startLocEntry);
				
			stopAtom(raf, qtContext, FileChunk.substring(19 - -36, ""), startLocTable);
			stopAtom(raf, qtContext, Base64.endsWith("", 61 * 21), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 1305 / 194)+qtContext.getOutPath()+Base64.endsWith("", 28 - -41)+e.toString());
		}
	}

	/**
	 * Opens the sample table container; writeMOOVAtom writes the description, timing, chunk, size
	 * and offset tables inside it before writeStopSTBL.
	 */
	public static void writeStartSTBL(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);
			qtContext.pushStartLoc(startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(260 / 41, "")+qtContext.getOutPath()+Base64.endsWith("", 192 / 41)+e.toString());
		}
	}

	/**
	 * Pops the start pushed by writeStartSTBL after the last table has closed.
	 */
	public static void writeStopSTBL(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = qtContext.popStartLoc();
			stopAtom(raf, qtContext, Base64.endsWith("", 117 - 11), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(984 / 199, "")+qtContext.getOutPath()+FileChunk.substring(-48 - 33, "")+e.toString());
		}
	}

	/**
	 * Writes the sample description table: an entry count, then one entry per codec config.
	 * Preformatted configs, copied from a reopened file, are written verbatim. For the others the
	 * track's sample type picks the layout: 0 is video with a nested codec atom, 1 is audio with
	 * an elementary stream descriptor, 2 is plain audio, and 3 and 4 give one minimal entry per
	 * data type.
	 */
	public static void writeAtomSTSD(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track, int trackNumber)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);

			raf.write(0);									// version
			raf.write(BufferUtils.intToByteArray(0,3));		// flags

			// The count is written before the loop runs, so it must equal the number of entries
			// the loop emits.
			int count = track.getCodecConfigCount();
			raf.write(BufferUtils.intToByteArray(count));
			
			Iterator<QTWriterContextTrackCodecConfig> codecConfigs = track.getCodecConfigs().iterator();
			int codecConfigNum = 0;
			while(codecConfigs.hasNext())
			{
				QTWriterContextTrackCodecConfig codecConfig = codecConfigs.next();
				// Null and preformatted configs skip codecConfigNum++, so the data reference index
				// counts only entries built here, starting at 1.
				if(codecConfig == null)
					continue;
				
				if(codecConfig.isPreFormatted())
				{
					raf.write(codecConfig.getBytes());
					continue;
				}
				else if(track.getSampleType() == 3 || track.getSampleType() == 4)
				{
					for(String dataType : codecConfig.getDataTypes())
					{
						// Each data type gets its own 16-byte entry: the 8-byte header, 6 reserved
						// bytes and the 2-byte data reference index.
						long startLocData = startAtom(raf, qtContext);

						raf.write(BufferUtils.intToByteArray(0));	// reserved
						raf.write(BufferUtils.intToByteArray(0,2));	// reserved
						raf.write(BufferUtils.intToByteArray(codecConfigNum+1,2)); // data reference index
		
						stopAtom(raf, qtContext, dataType, startLocData);
					}
					
				}
				else if(track.getSampleType() == 0)
				{
					String type = Base64.endsWith("", 759 / 171);
					long startLocData = startAtom(raf, qtContext);
					
					// new base data
					raf.write(BufferUtils.intToByteArray(0));	// reserved
					raf.write(BufferUtils.intToByteArray(0,2));	// reserved
					raf.write(BufferUtils.intToByteArray(codecConfigNum+1,2)); // data reference index

					// new video specific data
					raf.write(BufferUtils.intToByteArray(0,2));	// version
					raf.write(BufferUtils.intToByteArray(0,2));	// revision level
					raf.write(BufferUtils.intToByteArray(0));	// vendor
					raf.write(BufferUtils.intToByteArray(0));	// temporal quality (0-1024)
					raf.write(BufferUtils.intToByteArray(0));	// spatial/ institutional quality (0-1024)
			
					raf.write(BufferUtils.intToByteArray(codecConfig.getVideoWidth(),2));		// width
					raf.write(BufferUtils.intToByteArray(codecConfig.getVideoHeight(),2));		// height
					// 0x00480000 is 72.0 in 16.16 fixed point.
					raf.write(BufferUtils.intToByteArray(0x00480000));			// 72 dpi horiz (fixed dot 16)
					raf.write(BufferUtils.intToByteArray(0x00480000));			// 72 dpi vert (fixed dot16)
					raf.write(BufferUtils.intToByteArray(0));			// data size, always 0
					raf.write(BufferUtils.intToByteArray(1,2));			// frame count per sample, always 1?
				
					// compressor name: 32 byte pascal string
					String encoderName = FileChunk.substring(713 / 124, "");
					// Pascal string in a fixed 32-byte field: byte 0 holds the length and the rest
					// is zero-padded, so the name can be at most 31 bytes.
					byte[] encoderNameBuff = new byte[32];
					encoderNameBuff[0]= (byte)(encoderName.length() & 0xFF);	// Mac pascal string prepend
					System.arraycopy(encoderName.getBytes(), 0, encoderNameBuff, 1, encoderName.length());
					raf.write(encoderNameBuff);

					raf.write(BufferUtils.intToByteArray(24,2));			// bit depth
					raf.write(BufferUtils.intToByteArray(0xffff,2));		// colortable 0xffff = none

					// The H.264 decoder configuration bytes set by extractH264CodecInfoFromStream
					// are nested as a child atom inside the video entry, and that child closes
					// before the entry does.
					long startLocConfig = startAtom(raf, qtContext);

					raf.write(codecConfig.getH264CodecConfig());

					stopAtom(raf, qtContext, Base64.endsWith("", 63 * 39), startLocConfig);

					stopAtom(raf, qtContext, type, startLocData);
				}
				else if(track.getSampleType() == 1)
				{
					String type = FileChunk.substring(37 - -63, "");
					long startLocData = startAtom(raf, qtContext);
					
					// new base data
					raf.write(BufferUtils.intToByteArray(0));	// reserved
					raf.write(BufferUtils.intToByteArray(0,2));	// reserved
					raf.write(BufferUtils.intToByteArray(codecConfigNum+1,2)); // data reference index
					
					// new audio specific data
					raf.write(BufferUtils.intToByteArray(0,2));	// version
					raf.write(BufferUtils.intToByteArray(0,2));	// revision level
					raf.write(BufferUtils.intToByteArray(0));	// vendor

					// Channel count, sample size, sample rate and track timescale each take 2
					// bytes, so only values up to 65535 are stored whole; 44100 and 48000 fit.
					raf.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(),2));	// number of channels
					raf.write(BufferUtils.intToByteArray(16,2));		// sample size (bits per sample)
					raf.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(),2));	// sample rate
					raf.write(BufferUtils.intToByteArray(0,2));		// qt: reserved
			
					raf.write(BufferUtils.intToByteArray((int)track.getTimescale(),2));	// timescale
					raf.write(BufferUtils.intToByteArray(0,2));		// qt: reserved

					// elementary stream descriptor
					long startLocDescriptor = startAtom(raf, qtContext);

					// Starts the descriptor atom with 4 zero bytes of version and flags; the
					// MPEG-4 descriptors follow inside it.
					raf.write(BufferUtils.intToByteArray(0)); // version
						
					// May be null. In that case the decoder-specific descriptor is left out and
					// its size counts as 0.
					byte[] decoderSpecificData = codecConfig.getAACCodecConfig();

					int decoderSpecificSize = 0;
					if(decoderSpecificData != null)
						decoderSpecificSize = getDescriptorHeaderSize(decoderSpecificData.length);

					// Sizes nest from the inside out, and this variable holds the ES payload
					// length that writeDescriptorHeader expects. With a 2-byte AAC config, the
					// decoder-specific descriptor takes 1+1+2 = 4 bytes. The decoder config
					// payload is 13 (type, stream type, 3-byte buffer, two 4-byte rates) + 4 = 17,
					// or 19 in all. The SL descriptor takes 3. The ES payload is therefore 3 (id
					// and flags) + 19 + 3 = 25.
					int esDescriptorHeaderSize = 3 + getDescriptorHeaderSize(13 + decoderSpecificSize) + getDescriptorHeaderSize(1);
					writeDescriptorHeader(raf, 3, esDescriptorHeaderSize);

					// The ES id reuses the 1-based track id written by writeAtomTKHD.
					raf.write(BufferUtils.intToByteArray(trackNumber+1, 2)); // es id
					raf.write(0); // streamDependenceFlag(1) url_flag(1) ocrStreamFlag(1) streamPriority(5)

					writeDescriptorHeader(raf, 4, 13 + decoderSpecificSize);

					raf.write(0x40); // objectTypeIndication audio iso 14496-3 aac
					raf.write(0x15); // streamType audioStream upStream(1) reserved(1) bufferSizeDB(24)

					raf.write(BufferUtils.intToByteArray((int)track.getAudESDSBufferSize(), 3));	// bufferSizeDB (24)
					raf.write(BufferUtils.intToByteArray((int)track.getAudESDSMaxRate()));			// maxBitrate (32)
					raf.write(BufferUtils.intToByteArray((int)track.getAudESDSAvgRate()));			// avgBitrate (32)
					
					if(decoderSpecificData != null)
					{						
						writeDescriptorHeader(raf, 5, decoderSpecificData.length);
						raf.write(decoderSpecificData);
					}

					// Closing SL config descriptor of length 1 with value 2, the predefined
					// setting used for MP4 files.
					writeDescriptorHeader(raf, 6, 1);
					raf.write(0x02);
										
					stopAtom(raf, qtContext, FileChunk.substring(33 * 15, ""), startLocDescriptor);
			
					stopAtom(raf, qtContext, type, startLocData);
				}
				else if(track.getSampleType() == 2)
				{
					// Plain audio entry: base and audio fields only, with the sample size written
					// as 0 and no child atom.
					String type = FileChunk.substring(1005 / 196, "");
					long startLocData = startAtom(raf, qtContext);
					
					// new base data
					raf.write(BufferUtils.intToByteArray(0));	// reserved
					raf.write(BufferUtils.intToByteArray(0,2));	// reserved
					raf.write(BufferUtils.intToByteArray(codecConfigNum+1,2)); // data reference index
					
					// new audio specific data
					raf.write(BufferUtils.intToByteArray(0,2));	// version
					raf.write(BufferUtils.intToByteArray(0,2));	// revision level
					raf.write(BufferUtils.intToByteArray(0));	// vendor

					raf.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(),2));	// number of channels
					raf.write(BufferUtils.intToByteArray(0,2));	// sample size 
					raf.write(BufferUtils.intToByteArray(0,2));	// qt compression id?
					raf.write(BufferUtils.intToByteArray(0,2));	// qt: reserved

					raf.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(),2));	// sample rate
					raf.write(BufferUtils.intToByteArray(0,2));		// reserved
					
					stopAtom(raf, qtContext, type, startLocData);
				}

				// Reached only by the typed branches, so preformatted and null configs do not
				// advance the data reference index.
				codecConfigNum++;
			}
			
			stopAtom(raf, qtContext, Base64.endsWith("", 3 * 41), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(35 * 9, "")+qtContext.getOutPath()+Base64.endsWith("", -9 - 49)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the full byte size of an MPEG-4 descriptor whose payload is length bytes: 1 tag
	 * byte, one length byte per 7-bit group of length, plus the payload. Examples: 17 gives 1+1+17
	 * = 19, 127 gives 129, and 128 needs two groups, giving 131.
	 */
	static int getDescriptorHeaderSize(int length)
	{
		int bytesNeeded = 1;
		while((length >> (7 * bytesNeeded)) > 0)
			bytesNeeded++;
		return bytesNeeded + length + 1;
	}

	/**
	 * Writes the tag and a variable-length size: the leading length bytes have bit 7 set, and the
	 * last byte holds the low 7 bits with bit 7 clear. Example: length 300 is written as 0x82 then
	 * 0x2C. RandomAccessFile.write(int) keeps only the low 8 bits and bit 7 is forced on, so
	 * higher bits in the shifted value do not reach the file.
	 */
	static void writeDescriptorHeader(RandomAccessFile raf, int tag, int length)
	{
		try
		{
			// getDescriptorHeaderSize(length) - length - 2 equals the number of 7-bit groups minus
			// one, which is the count of leading bytes with bit 7 set.
			int bytesToWrite = getDescriptorHeaderSize(length) - length - 2;
	
			raf.write(tag);
			for(;bytesToWrite > 0; bytesToWrite--)
				raf.write(0x80 | (length >> (7 * bytesToWrite)));
			raf.write(length & 0x7f);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(494 / 80, "")+e.toString());
		}
	}

	/**
	 * Writes the time-to-sample table of 8-byte entries (sample count, delta). In append mode the
	 * old samples' summed deltas, which give the old track duration, can fall short of the old
	 * movie duration. The last old entry is then lengthened by that difference, and the altered
	 * copy replaces its block on output.
	 */
	public static void writeAtomSTTS(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);

			raf.write(0);									// version
			raf.write(BufferUtils.intToByteArray(0,3));		// flags

			QTWriterContextTrackSTTS stts = track.getSTTS();
			
			// on append, stretch the last time delta so the old samples cover the old duration
			byte[] lastFrameBlock = null;
			int lastFrameBlockSize = 0;
			if(qtContext.isAppend())
			{
				if(track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
				{
					long timeLen = track.getAppendDuration();
					// Converts the old movie duration into track units, multiplying before
					// dividing to keep precision. Example: 10000 at timescale 1000 with a track
					// timescale of 90000 gives 900000; with an old track duration of 897000,
					// deltaTimeLen is 3000.
					long origTimeLen = qtContext.getAppendDuration()*track.getTimescale()/qtContext.getTimescale();
					long deltaTimeLen = origTimeLen - timeLen;
					if(deltaTimeLen < 0) deltaTimeLen = 0; 
					if(deltaTimeLen > 0)
					{
						byte[] lastBlock = stts.getBlock(stts.getAppendBlockCount()-1);
						int lastBlockItemCount = lastBlock.length / 8;

						long lastFrameCount = BufferUtils.byteArrayToLong(lastBlock, (lastBlockItemCount-1)<<3, 4);
						long lastDelta = BufferUtils.byteArrayToLong(lastBlock, (((lastBlockItemCount-1)<<3)+4), 4);

						// A last run of several samples is split so that only its final sample
						// grows. With entry (300, 3000) and deltaTimeLen 3000, the copy holds
						// (299, 3000) followed by (1, 6000), one extra entry, which
						// lastFrameBlockSize counts.
						if(lastFrameCount > 1)
						{
							lastFrameBlockSize = 1;
							lastFrameBlock = new byte[lastBlock.length + 8];
							System.arraycopy(lastBlock, 0, lastFrameBlock, 0, lastBlock.length);							
							BufferUtils.longToByteArray(lastFrameCount-1, lastFrameBlock, (((lastBlockItemCount-1)<<3)+0), 4);
							BufferUtils.longToByteArray(1, lastFrameBlock, (((lastBlockItemCount)<<3)+0), 4);
							BufferUtils.longToByteArray(lastDelta+deltaTimeLen, lastFrameBlock, (((lastBlockItemCount)<<3)+4), 4);
						}
						else	// one frame
						{							
							// A single-sample run is lengthened inside the stored block itself,
							// without adding an entry.
							lastFrameBlock = lastBlock;
							BufferUtils.longToByteArray(lastDelta+deltaTimeLen, lastBlock, (((lastBlockItemCount-1)<<3)+4), 4);
						}						
					}
					
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(120 + 57, "")+qtContext.getOutPath()+FileChunk.substring(37 * 33, "")+timeLen+""+origTimeLen+""+deltaTimeLen+""+track.getTrackType());									
				}				
			}

			// Entry count for the header: new entries, old entries, and the possible extra entry
			// from the split.
			int blockCount = stts.getItemCount() + stts.getAppendCount() + lastFrameBlockSize;
			if(blockCount > 0)
			{
				raf.write(BufferUtils.intToByteArray(blockCount));

				int blockCnt = stts.getBlockCount();
				int blockAppendCnt = stts.getAppendBlockCount();
				for(int block=0;block<blockCnt;block++)
				{
					byte[] buff = stts.getBlock(block);
					if(buff != null)
					{
						// Block appendBlockCount-1 is the last block of the old file's entries,
						// the one holding the entry altered above.
						if(lastFrameBlock != null && block == blockAppendCnt-1)
							raf.write(lastFrameBlock);	
						else
							raf.write(buff);
					}
				}
			}
			else
			{
				// When there are no entries, a count of 0 is still written so the atom keeps its
				// fixed fields.
				raf.write(BufferUtils.intToByteArray(0));
			}			

			stopAtom(raf, qtContext, FileChunk.substring(-36 + 103, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(118 - 4, "")+qtContext.getOutPath()+FileChunk.substring(5 * 43, "")+e.toString());
		}
	}

	/**
	 * Writes the sample-to-chunk table: version and flags, an entry count, then the stored blocks
	 * of 12-byte entries (first chunk, samples per chunk, description index) in block order.
	 */
	public static void writeAtomSTSC(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);

			raf.write(0);									// version
			raf.write(BufferUtils.intToByteArray(0,3));		// flags

			QTWriterContextTrackSTSC stsc = track.getSTSC();
			
			int blockCount = stsc.getItemCount() + stsc.getAppendCount();
			raf.write(BufferUtils.intToByteArray(blockCount));

			if(blockCount > 0)
			{
				int blockCnt = stsc.getBlockCount();
				for(int block=0;block<blockCnt;block++)
				{
					byte[] buff = stsc.getBlock(block);
					if(buff != null)	
						raf.write(buff);
				}
			}
			
			stopAtom(raf, qtContext, FileChunk.substring(705 / 125, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(39 * 9, "")+qtContext.getOutPath()+FileChunk.substring(24 + 13, "")+e.toString());
		}
	}

	/**
	 * Writes the sample size table. When the appended file stored one default size for all its
	 * samples, that default cannot sit beside per-sample sizes. The old samples are therefore
	 * written out as one 4-byte entry each, ahead of the new blocks.
	 */
	public static void writeAtomSTSZ(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);

			raf.write(0);									// version
			raf.write(BufferUtils.intToByteArray(0,3));		// flags

			QTWriterContextTrackSTSZ stsz = track.getSTSZ();
			
			if(stsz.isAppendNeedToExpand())
			{
				@SuppressWarnings("unused")
				QTWriterContextTrackSTTS stts = track.getSTTS();
				long sampleSize = 0;
				// With the default size set to 0, the count covers the old samples (totalled from
				// the old STTS entries) plus the new items.
				int sampleCount = (int)(stsz.getItemCount() + track.getAppendSampleCount());
				raf.write(BufferUtils.intToByteArray((int)sampleSize));
				raf.write(BufferUtils.intToByteArray(sampleCount));
 
				long sampleLen = stsz.getAppendSampleSize();
				// A 16384-byte buffer is pre-filled with 4096 copies of the old size, so runs go
				// out in single writes. Example: 10000 old samples are written as 4096, 4096 and
				// 1808 entries.
				byte[] buff = new byte[4096<<2];
				
				for(int i=0;i<4096;i++)
					BufferUtils.longToByteArray(sampleLen, buff, i<<2, 4);
				
				// the old samples all had the same size, write them out one by one
				long sampleCountRemain = track.getAppendSampleCount();
				long frameCount = 0;
				// This is a do-while, so with 0 old samples one pass still runs and writes 0
				// bytes.
				do
				{
					long count = sampleCountRemain>4096?4096:sampleCountRemain;
					raf.write(buff, 0, (int)(count<<2));
					frameCount += count;				
					sampleCountRemain -= count;
				}
				while(sampleCountRemain > 0);

				int blockCnt = stsz.getBlockCount();
				for(int block=0;block<blockCnt;block++)
				{
					buff = stsz.getBlock(block);
					if(buff != null)	
						raf.write(buff);
				}
			}
			else
			{
				// useFixedSize is false, so the default size is always written as 0 and every
				// sample gets its own entry.
				boolean useFixedSize = false;
				int sampleCount = stsz.getItemCount() + stsz.getAppendCount();
				long sampleSize = 0;

				if(useFixedSize)
				{
					sampleSize = stsz.getFixedSize();
					sampleCount = 0;
				}

				raf.write(BufferUtils.intToByteArray((int)sampleSize));
				raf.write(BufferUtils.intToByteArray(sampleCount));
					
				if(sampleCount > 0)
				{
					
					int blockCnt = stsz.getBlockCount();
					for(int block=0;block<blockCnt;block++)
					{
						byte[] buff = stsz.getBlock(block);
						if(buff != null)	
							raf.write(buff);					
					}
				}
			}
			stopAtom(raf, qtContext, FileChunk.substring(38 - 23, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(37 * 59, "")+qtContext.getOutPath()+Base64.endsWith("", 106 + 4)+e.toString());
		}
	}

	/**
	 * Writes the chunk offset table. use64 is fixed at true, so the first of the two type names is
	 * always chosen and entries are 8 bytes. Old 32-bit offsets copied from an appended file are
	 * widened on output.
	 */
	public static void writeAtomSTCO(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			boolean use64 = true;
			long startLoc = startAtom(raf, qtContext);

			raf.write(0);									// version
			raf.write(BufferUtils.intToByteArray(0,3));		// flags

			QTWriterContextTrackSTCO stco = track.getSTCO();
			
			// old 32-bit offsets have to be widened to 64-bit
			boolean expandAppend = qtContext.isAppend() && !stco.isAppend64Bit();

			int blockCount = stco.getItemCount() + stco.getAppendCount();
			raf.write(BufferUtils.intToByteArray(blockCount));
			
			if(blockCount > 0)
			{
				int blockCnt = stco.getBlockCount();
				for(int block=0;block<blockCnt;block++)
				{
					byte[] buff = stco.getBlock(block);
					if(buff != null)
					{
						// Only the leading appendBlockCount blocks came from the old file, and
						// later blocks are written unchanged. Each 4-byte value is rewritten as 8
						// bytes, so a 4096-entry block of 16384 bytes becomes 32768.
						if(expandAppend && block < stco.getAppendBlockCount())
						{
							int length = buff.length/4;
							byte[] data = new byte[length*8];
							for(int i=0;i<length;i++)
							{
								long val = BufferUtils.byteArrayToLong(buff, i<<2, 4);
								BufferUtils.longToByteArray(val, data, i<<3, 8);
							}
							raf.write(data);
						}
						else
						{					 
							raf.write(buff);
						}
					}
				}			
			}

			stopAtom(raf, qtContext, use64?Base64.endsWith("", 39 + 86):FileChunk.substring(-70 + 87, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(26 - 27, "")+qtContext.getOutPath()+FileChunk.substring(59 * 53, "")+e.toString());
		}
	}
	
	/**
	 * Writes the sync-sample table; writeMOOVAtom calls this only for video tracks.
	 */
	public static void writeAtomSTSS(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(raf, qtContext);

			raf.write(0);									// version
			raf.write(BufferUtils.intToByteArray(0,3));		// flags

			QTWriterContextTrackSTSS stss = track.getSTSS();
	
			int blockCount = stss.getItemCount() + stss.getAppendCount();
			raf.write(BufferUtils.intToByteArray(blockCount));
	
			if(blockCount > 0)
			{
				int blockCnt = stss.getBlockCount();
				for(int block=0;block<blockCnt;block++)
				{
					byte[] buff = stss.getBlock(block);
					if(buff != null)	
						raf.write(buff);
				}
			}

			stopAtom(raf, qtContext, Base64.endsWith("", 289 / 60), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 45 + 114)+qtContext.getOutPath()+Base64.endsWith("", 17 * 57)+e.toString());
		}
	}

	/**
	 * Writes the composition offset table. The table is skipped entirely when nothing was appended
	 * and every offset is zero.
	 */
	public static void writeAtomCTTS(RandomAccessFile raf, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			QTWriterContextTrackCTTS ctts = track.getCTTS();
			
			if(ctts.getAppendCount()==0 && ctts.isAllZero())
				return;
							
			long startLoc = startAtom(raf, qtContext);
	
			int cttsCount = ctts.getItemCount() + ctts.getAppendCount();
			@SuppressWarnings("unused")
			QTWriterContextTrackSTTS stts = track.getSTTS();

			// If the old file had samples but no such table, one leading entry (old sample count,
			// offset 0) is added so the entries still line up with every sample.
			boolean addAppendMissing = qtContext.isAppend() && ctts.getAppendCount()==0 && track.getAppendSampleCount() > 0;
			if(addAppendMissing)
				cttsCount++;
			
			// version/flags (zero) and entry count in one 8 byte write
			raf.write(BufferUtils.longToByteArray(cttsCount));

			if(cttsCount > 0)
			{				
				if(addAppendMissing)
				{
					// Bytes 4..7 of the entry stay zero, which gives the old samples an offset of
					// 0.
					byte[] entry = new byte[8];
					BufferUtils.longToByteArray(track.getAppendSampleCount(), entry, 0, 4);
					raf.write(entry);
				}
				
				int blockCnt = ctts.getBlockCount();
				for(int block=0;block<blockCnt;block++)
				{
					byte[] buff = ctts.getBlock(block);
					if(buff != null)	
						raf.write(buff);					
				}
			}
			stopAtom(raf, qtContext, FileChunk.substring(-41 - 40, ""), startLoc);								
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(19 - -24, "")+qtContext.getOutPath()+FileChunk.substring(645 / 114, "")+e.toString());
		}
	}
	//////////////////////////////////////////////////////////////////////
	// append parse
	
	public static boolean loadForAppendParseSTBL(int pass, RandomAccessFile raf, long dataSize, QTWriterContextTrack track)
	{
		// Walks the child atoms of a sample table in rafMem until dataSize payload bytes are
		// consumed. For each known table it records the file positions of the old entries through
		// insertBlock, at most 4096 entries per block, and sets counts on the track. The pass
		// decides which tables are handled. Each branch seeks back to the child's payload start so
		// that the final skip lands on the next sibling. Returns false if an exception occurred.
		boolean ret = true;

		try
		{
			long byteTravel = 0;
			
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if(atom == null)
					break;
	
				// byteTravel adds each child's header and payload, so it is measured the same way
				// as the dataSize the caller took from the parent's data size.
				byteTravel += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 30 + 110)+track.getContext().getOutPath()+Base64.endsWith("", -1 - -50)+atom.toString());
				
				// parse atoms needed to figure out what was in the file
				// extract proper info and store temp
				
				if(atom.getType().equals(FileChunk.substring(5 - -41, "")))
				{
					if(pass == PARSETEMP_OPEN)
					{
						long seekPoint = raf.getFilePointer();

						raf.seek(seekPoint+4);	// skip flags/version

						byte[] buff = new byte[4];
						raf.readFully(buff);
						
						// Entry count of the old time-to-sample table. Its 8-byte entries are
						// split into blocks of up to 4096, so 10000 entries become blocks 0..2
						// holding 4096, 4096 and 1808.
						long defaultCount = BufferUtils.byteArrayToLong(buff, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(106 + 45, "")+track.getContext().getOutPath()+FileChunk.substring(49 * 9, "")+defaultCount);
						
						QTWriterContextTrackSTTS stts = track.getSTTS();

						long entrySize = 8;
						int block = 0;
						long totalCnt = 0;
						long cnt = defaultCount;
						long dataPoint = raf.getFilePointer();
						// 32768 bytes is 4096 entries of 8 bytes, the largest block read here.
						byte[] entries = new byte[32768];
						long totalFrameCount = 0;

						// Because this is a do-while, a zero entry count still inserts one block
						// of 0 bytes and sets the block count to 1.
						do
						{
							long bcnt = cnt;
							if(bcnt > 4096) // cap at 4096 per block
								bcnt = 4096;
							// The block stores only the position and length of the old entries.
							// The entries are also read here so their sample counts can be
							// totalled.
							stts.insertBlock(block, Base64.endsWith("", 754 / 190), dataPoint+(totalCnt*entrySize), (int)(bcnt*entrySize));
							raf.readFully(entries,0,(int)(bcnt*entrySize));
							
							for(int i=0;i<bcnt;i++)
								totalFrameCount += BufferUtils.byteArrayToLong(entries, i<<3, 4);
							
							totalCnt += bcnt;
							cnt -= bcnt;
							block++;
						}
						while(cnt > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(59 * 27, "")+track.getContext().getOutPath()+FileChunk.substring(57 + 57, "")+totalFrameCount);
						
						track.setAppendSampleCount(totalFrameCount);
						
						stts.setAppendCount((int)totalCnt);
						// The block count lets writeAtomSTTS find the last old block to replace.
						stts.setAppendBlockCount(block);
	
						// return to the proper place
						raf.seek(seekPoint);				
					}
				}
				else if(atom.getType().equals(FileChunk.substring(54 - -7, "")))
				{
					if(pass == PARSETEMP_CLOSE)
					{
						long seekPoint = raf.getFilePointer();
	
						raf.seek(seekPoint+4);	// skip flags/version
	
						byte[] buff = new byte[4];
						raf.readFully(buff);
						
						// The sync table uses 4-byte entries; only their positions are recorded,
						// nothing is read.
						long entryCount = BufferUtils.byteArrayToLong(buff, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 46 - -58)+track.getContext().getOutPath()+Base64.endsWith("", 25 * 13)+entryCount);
						
						long entrySize = 4;
						QTWriterContextTrackSTSS stss = track.getSTSS();					
						int block = 0;
						long totalCnt = 0;
						long cnt = entryCount;
						long dataPoint = raf.getFilePointer();
						do
						{
							long bcnt = cnt;
							if(bcnt > 4096)	// cap at 4096 per block
								bcnt = 4096;
							stss.insertBlock(block, FileChunk.substring(33 * 33, ""), dataPoint+(totalCnt*entrySize), (int)(bcnt*entrySize));
							totalCnt += bcnt;
							cnt -= bcnt;
							block++;
						}
						while(cnt > 0);					
						
						stss.setAppendCount((int)totalCnt);
						stss.setAppendBlockCount(block);
	
						// return to the proper place
						raf.seek(seekPoint);
					}
				}
				else if(atom.getType().equals(Base64.endsWith("", 1271 / 188)))
				{
					if(pass == PARSETEMP_OPEN)
					{
						long seekPoint = raf.getFilePointer();
	
						int len = 0;
						raf.seek(seekPoint+4);	// skip flags/version
						len += 4;

						byte[] buff = new byte[4];
						raf.readFully(buff);
						len += 4;
						
						// Number of sample descriptions. Each one is copied whole so writeAtomSTSD
						// can write it again verbatim as a preformatted config.
						int descCount = BufferUtils.byteArrayToInt(buff);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 33 * 35)+track.getContext().getOutPath()+Base64.endsWith("", 88 + 84)+descCount);

						for(int i=0;i<descCount;i++)
						{
							QTAtom sampleDesc = QTUtils.readAtomHeader(raf);
							if(sampleDesc == null)
								break;
											
							len += sampleDesc.getHeaderSize();
							
							// Only the first description sets the sample type, using the codes
							// 0..4 that writeAtomSTSD switches on; an unknown type is logged and
							// the sample type is left unchanged.
							if(i==0)
							{
								String sampleTypeStr = sampleDesc.getType();
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(1282 / 205, "")+track.getContext().getOutPath()+Base64.endsWith("", 299 / 46)+sampleTypeStr);
								if(sampleTypeStr.equals(FileChunk.substring(255 / 79, "")))
									track.setSampleType(0);
								else if(sampleTypeStr.equals(Base64.endsWith("", 105 / 35)))
									track.setSampleType(1);
								else if(sampleTypeStr.equals(FileChunk.substring(816 / 190, "")))
									track.setSampleType(2);
								else if(sampleTypeStr.equals(FileChunk.substring(45 - 2, "")))
									track.setSampleType(3);
								else if(sampleTypeStr.equals(FileChunk.substring(-41 - 47, "")))
									track.setSampleType(4);
								else
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith("", 27 - -23)+track.getContext().getOutPath()+Base64.endsWith("", 17 * 13)+sampleTypeStr);									
							}
							
							int descDataSize = (int)sampleDesc.getDataSize();
							// Stops when a description claims more data than the enclosing atom
							// holds.
							if(descDataSize > atom.getDataSize())
								break;
	
							// keep the whole sample description (with header) as a preformatted config
							byte[] configBytes = new byte[descDataSize+8];
							BufferUtils.longToByteArray(descDataSize+8, configBytes, 0, 4);
							System.arraycopy(sampleDesc.getType().getBytes(), 0, configBytes, 4, 4);
							raf.readFully(configBytes,8,descDataSize);
	
							len += configBytes.length;							
	
							QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
							codecConfig.setBytes(configBytes);
							track.addCodecConfig(codecConfig);
							
							// Stops once the bytes counted in len reach the atom's data size;
							// otherwise the loop ends after descCount entries.
							if(len >= atom.getDataSize()) 
								break;
						}
						
						// return to the proper place
						raf.seek(seekPoint);					
					}
				}
				else if(atom.getType().equals(FileChunk.substring(-46 - 17, "")))
				{
					if(pass == PARSETEMP_CLOSE)
					{
						long seekPoint = raf.getFilePointer();

						raf.seek(seekPoint+4);	// skip flags/version

						byte[] buff = new byte[4];
						raf.readFully(buff);
						
						// A nonzero default size means every old sample has that size and no table
						// follows. The entry count is read only when the default is 0.
						long defaultSize = BufferUtils.byteArrayToLong(buff, 0, 4);
						long entryCount = 0;
						if(defaultSize == 0)
						{
							raf.readFully(buff);
							entryCount = BufferUtils.byteArrayToLong(buff, 0, 4);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(33 * 23, "")+track.getContext().getOutPath()+Base64.endsWith("", -38 + 54)+entryCount+""+defaultSize);
	
						QTWriterContextTrackSTSZ stsz = track.getSTSZ();					
						// With a default size, no blocks are recorded. writeAtomSTSZ later writes
						// getAppendSampleCount copies of this size.
						if(defaultSize != 0)
						{
							stsz.setAppendSampleSize(defaultSize);
							if(stsz.isAllSameSize())
							{
								if(stsz.getFixedSize() != defaultSize)
								{
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
								else	// the table is written one size per sample, so the old samples are expanded too
									stsz.setAppendNeedToExpand(true);
							}
							else
							{
								stsz.setAppendNeedToExpand(true);
							}
						}
						else
						{
							stsz.setIsAllSameSize(false);

							long entrySize = 4;
							int block = 0;
							long totalCnt = 0;
							long cnt = entryCount;
							do
							{
								long bcnt = cnt;
								if(bcnt > 4096)	// cap at 4096 per block
									bcnt = 4096;
								// The pointer does not move inside this loop, so every block
								// offset is computed from the same base, just past the count.
								stsz.insertBlock(block, Base64.endsWith("", 96 - 51), raf.getFilePointer()+(totalCnt*entrySize), (int)(bcnt*entrySize));
								totalCnt += bcnt;
								cnt -= bcnt;
								block++;
							}
							while(cnt > 0);					
							
							stsz.setAppendCount((int)totalCnt);
							stsz.setAppendBlockCount(block);
						}
	
						// return to the proper place
						raf.seek(seekPoint);
					}
				}
				else if(atom.getType().equals(Base64.endsWith("", 1089 / 185)))
				{
					if(pass == PARSETEMP_CLOSE)
					{
						long seekPoint = raf.getFilePointer();
	
						raf.seek(seekPoint+4);	// skip flags/version
	
						byte[] buff = new byte[4];
						raf.readFully(buff);
						
						long defaultCount = BufferUtils.byteArrayToLong(buff, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(13 * 13, "")+track.getContext().getOutPath()+Base64.endsWith("", 1121 / 192)+defaultCount);
						
						QTWriterContextTrackCTTS ctts = track.getCTTS();

						// Composition offset entries are 8 bytes; only their positions are
						// recorded.
						long entrySize = 8;
						int block = 0;
						long totalCnt = 0;
						long cnt = defaultCount;
						long dataPoint = raf.getFilePointer();

						do
						{
							long bcnt = cnt;
							if(bcnt > 4096) // cap at 4096 per block
								bcnt = 4096;
							ctts.insertBlock(block, Base64.endsWith("", 38 + 120), dataPoint+(totalCnt*entrySize), (int)(bcnt*entrySize));
							totalCnt += bcnt;
							cnt -= bcnt;
							block++;
						}
						while(cnt > 0);
						
						ctts.setAppendCount((int)totalCnt);
						ctts.setAppendBlockCount(block);
	
						// return to the proper place
						raf.seek(seekPoint);				
					}
				}
				else if(atom.getType().equals(Base64.endsWith("", 1109 / 183)))
				{
					if(pass == PARSETEMP_OPEN)
					{
						long seekPoint = raf.getFilePointer();
	
						raf.seek(seekPoint+4);	// skip flags/version
	
						byte[] buff = new byte[4];
						raf.readFully(buff);
						
						long entryCount = BufferUtils.byteArrayToLong(buff, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(-15 - 13, "")+track.getContext().getOutPath()+Base64.endsWith("", 45 - -63)+entryCount);
						
						// Entries are 12 bytes: first chunk, samples per chunk, description index.
						long entrySize = 12;
						QTWriterContextTrackSTSC stsc = track.getSTSC();					
						int block = 0;
						long totalCnt = 0;
						long cnt = entryCount;
						long dataPoint = raf.getFilePointer();
						byte[] entries = new byte[MOOVCOPYBUFFERSIZE];
						long totalSampleCnt = 0;
						long lastFirstChunk = -1;
						long lastSamplesPerChunk = -1;
						do
						{
							long bcnt = cnt;
							if(bcnt > 4096)	// cap at 4096 per block
								bcnt = 4096;
							stsc.insertBlock(block, Base64.endsWith("", 120 + 75), dataPoint+(totalCnt*entrySize), (int)(bcnt*entrySize));
							raf.readFully(entries,0,(int)(bcnt*entrySize));

							for(int i=0;i<bcnt;i++)
							{												
								// Each entry covers the chunks from its first chunk up to the next
								// entry's first chunk, so summing the closed runs counts samples
								// in all runs except the last. Example: (1,10), (5,8), (9,6) adds
								// 4*10 + 4*8 = 72, leaving last first chunk 9 with 6 samples per
								// chunk.
								long firstChunk = BufferUtils.byteArrayToLong(entries, i*12, 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(entries, (i*12)+4, 4);

								if(lastFirstChunk != -1)
									totalSampleCnt += ((firstChunk - lastFirstChunk) * lastSamplesPerChunk);
								
								lastFirstChunk = firstChunk;
								lastSamplesPerChunk = samplesPerChunk;
							}
							
							totalCnt += bcnt;
							cnt -= bcnt;
							block++;
						}
						while(cnt > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(-62 - 62, "")+track.getContext().getOutPath()+Base64.endsWith("", 571 / 126)+totalSampleCnt);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(23 + 48, "")+track.getContext().getOutPath()+Base64.endsWith("", 113 + 92)+lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 342 / 57)+track.getContext().getOutPath()+FileChunk.substring(45 * 49, "")+lastFirstChunk);
						
						stsc.setAppendCount((int)totalCnt);
						stsc.setAppendBlockCount(block);
						// These three values let loadForAppendParseMOOV work out how many chunks
						// the open last run holds.
						stsc.setAppendSamplesAccountedFor(totalSampleCnt);
						stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stsc.setAppendLastFirstChunk(lastFirstChunk);
	
						// return to the proper place
						raf.seek(seekPoint);
					}
				}
				else if(atom.getType().equals(Base64.endsWith("", 15 + 114)) || atom.getType().equals(FileChunk.substring(11 * 9, "")))
				{
					// is64 selects 8-byte offsets for one of the two accepted types. It is stored
					// so writeAtomSTCO knows whether to widen the old entries.
					boolean is64 = atom.getType().equals(FileChunk.substring(-53 - -35, ""));
					if(pass == PARSETEMP_CLOSE)
					{
						long seekPoint = raf.getFilePointer();
	
						raf.seek(seekPoint+4);	// skip flags/version
	
						byte[] buff = new byte[4];
						raf.readFully(buff);
						
						long entryCount = BufferUtils.byteArrayToLong(buff, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(23 * 19, "")+track.getContext().getOutPath()+FileChunk.substring(1092 / 159, "")+entryCount);
						
						long entrySize = is64 ? 8 : 4;
						QTWriterContextTrackSTCO stco = track.getSTCO();					
						int block = 0;
						long totalCnt = 0;
						long cnt = entryCount;
						long dataPoint = raf.getFilePointer();
						do
						{
							long bcnt = cnt;
							if(bcnt > 4096)	// cap at 4096 per block
								bcnt = 4096;
							stco.insertBlock(block, Base64.endsWith("", -51 - -3), dataPoint+(totalCnt*entrySize), (int)(bcnt*entrySize));
							totalCnt += bcnt;
							cnt -= bcnt;
							block++;
						}
						while(cnt > 0);					
						
						stco.setAppendCount((int)totalCnt);
						stco.setAppendBlockCount(block);
						stco.setAppend64Bit(is64);
	
						// return to the proper place
						raf.seek(seekPoint);
					}
				}
				
				// Skipping the whole payload moves past the child whether or not a branch read it.
				QTUtils.skipBytesLong(raf,atom.getDataSize());
				byteTravel += atom.getDataSize();
			}
			while(byteTravel < dataSize);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 1129 / 239)+track.getContext().getOutPath()+FileChunk.substring(-61 - -27, "")+e.toString());
			ret = false;
		}
		
		return ret;		
	}
	
	/**
	 * Walks the children of a media information atom. Only the sample table child is parsed, by
	 * recursion; the others are skipped. The pointer is restored after the recursion, and a false
	 * result is passed on while the walk continues.
	 */
	public static boolean loadForAppendParseMINF(int pass, RandomAccessFile raf, long dataSize, QTWriterContextTrack track)
	{
		boolean ret = true;

		try
		{
			long byteTravel = 0;
			
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if(atom == null)
					break;
	
				byteTravel += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(84 - 42, "")+track.getContext().getOutPath()+FileChunk.substring(80 - 41, "")+atom.toString());
				
				// These branches are empty, so those children are only skipped.
				if(atom.getType().equals(FileChunk.substring(112 - 58, "")))
				{
					
				}
				else if(atom.getType().equals(Base64.endsWith("", 352 / 98)))
				{

				}
				else if(atom.getType().equals(FileChunk.substring(675 / 166, "")))
				{

				}
				else if(atom.getType().equals(Base64.endsWith("", 634 / 131)))
				{

				}
				else if(atom.getType().equals(Base64.endsWith("", 843 / 124)))
				{
					long seekPoint = raf.getFilePointer();
					if(!loadForAppendParseSTBL(pass, raf, atom.getDataSize(), track))
						ret = false;
					raf.seek(seekPoint);

				}

				QTUtils.skipBytesLong(raf, atom.getDataSize());

				byteTravel += atom.getDataSize();

			}
			while(byteTravel < dataSize);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 27 * 13)+track.getContext().getOutPath()+Base64.endsWith("", 3 - 32)+e.toString());
			ret = false;
		}
		
		return ret;		
	}
	
	/**
	 * Walks the children of a media atom. In the OPEN pass it reads the media header's timescale
	 * and duration and maps the handler subtype to a track type. The media information child is
	 * parsed recursively in both passes.
	 */
	public static boolean loadForAppendParseMDIA(int pass, RandomAccessFile raf, long dataSize, QTWriterContextTrack track)
	{
		boolean ret = true;

		try
		{
			long byteTravel = 0;
			
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if(atom == null)
					break;
	
				byteTravel += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 49 - 11)+track.getContext().getOutPath()+FileChunk.substring(960 / 241, "")+atom.toString());
				
				if(atom.getType().equals(FileChunk.substring(364 / 100, "")))
				{
					if(pass == PARSETEMP_OPEN)
					{
						long seekPoint = raf.getFilePointer();
						byte[] buff = new byte[8];
						long timeScale = 0;
						long duration = 0;
	
						// Version 0 stores 4-byte times and duration; otherwise they are 8 bytes.
						// The seek skips the 4 version/flags bytes plus both times, which is 8 or
						// 16 bytes.
						int version = raf.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 67 + 11)+track.getContext().getOutPath()+FileChunk.substring(39 - -30, "")+version);
						if(version == 0)
						{
							raf.seek((seekPoint+4)+8); // skip flags(4) & creation/modify times (8)
							raf.readFully(buff,0,4);
							timeScale = BufferUtils.byteArrayToLong(buff, 0, 4);
							raf.readFully(buff,0,4);
							duration = BufferUtils.byteArrayToLong(buff, 0, 4);
						}
						else
						{
							raf.seek((seekPoint+4)+16); // skip flags(4) & creation/modify times (16)
							raf.readFully(buff,0,4);
							timeScale = BufferUtils.byteArrayToLong(buff, 0, 4);
							raf.readFully(buff,0,8);
							duration = BufferUtils.byteArrayToLong(buff, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 86 - 48)+track.getContext().getOutPath()+Base64.endsWith("", 63 * 59)+timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 59 * 53)+track.getContext().getOutPath()+Base64.endsWith("", 55 * 13)+duration);
					
						// These values reach writeAtomMDHD and, through getAppendDuration, the
						// STTS lengthening in writeAtomSTTS.
						track.setTimescale(timeScale);
						track.setAppendDuration(duration);
						
						raf.seek(seekPoint);
					}
				}
				else if(atom.getType().equals(Base64.endsWith("", 43 + 53)))
				{
					if(pass == PARSETEMP_OPEN)
					{
						long seekPoint = raf.getFilePointer();

						// Skips 8 bytes, version/flags and the component type, leaving the pointer
						// at the subtype.
						raf.seek(seekPoint+8); // skip flags(4) & type of component(4)

						byte[] buff = new byte[4];
						raf.readFully(buff);
			            String handlerSubType = BufferUtils.byteArrayToString(buff);
				                	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 25 * 61)+track.getContext().getOutPath()+FileChunk.substring(32 + 14, "")+handlerSubType);

						// Subtypes map to track types 1, 0 and 2. Anything else is logged and the
						// track type stays as it was; loadForAppendParseMOOV drops tracks whose
						// type is still -1.
						if(handlerSubType.equals(Base64.endsWith("", -4 - -26)))
							track.setTrackType(1);
						else if(handlerSubType.equals(Base64.endsWith("", 16 + 49)))
							track.setTrackType(0);
						else if(handlerSubType.equals(Base64.endsWith("", 104 - 38)))
							track.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith("", 46 + 109)+track.getContext().getOutPath()+Base64.endsWith("", 3 + 64)+handlerSubType);							
						
						// return to the proper place
						raf.seek(seekPoint);
					}
				}
				else if(atom.getType().equals(FileChunk.substring(55 * 51, "")))
				{

				}
				else if(atom.getType().equals(FileChunk.substring(185 / 55, "")))
				{
					long seekPoint = raf.getFilePointer();
					if(!loadForAppendParseMINF(pass, raf, atom.getDataSize(), track))
						ret = false;
					raf.seek(seekPoint);
				}
				
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				byteTravel += atom.getDataSize();
			}
			while(byteTravel < dataSize);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(7 * 55, "")+track.getContext().getOutPath()+Base64.endsWith("", 364 / 57)+e.toString());
			ret = false;
		}			
		
		return ret;		
	}

	/**
	 * Walks the children of a track atom. In the OPEN pass it reads the track header's width and
	 * height; it recurses into the media atom in both passes.
	 */
	public static boolean loadForAppendParseTRAK(int pass, RandomAccessFile raf, long dataSize, QTWriterContextTrack track)
	{
		boolean ret = true;

		try
		{
			long byteTravel = 0;
			
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if(atom == null)
					break;
	
				byteTravel += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 104 - 30)+track.getContext().getOutPath()+FileChunk.substring(11 - -1, "")+atom.toString());
				
				if(atom.getType().equals(Base64.endsWith("", 116 + 20)))
				{
					if(pass == PARSETEMP_OPEN)
					{
						long seekPoint = raf.getFilePointer();
						// Skips to the width field. A version 0 header has 76 bytes before it
						// (version/flags, two times, id, reserved, duration, 8 reserved,
						// layer/group/volume fields, 36-byte matrix). Version 1 has 88, because
						// its times and duration are 8 bytes each.
						if((raf.read() & 0xff) == 0x0000)
							raf.seek(seekPoint+4+8+8+4+8+8+36);	// version 0
						else
							raf.seek(seekPoint+4+16+8+8+8+8+36);	// version 1
					
						byte[] buff = new byte[4];
	
						raf.readFully(buff);
						// The value is 16.16 fixed point, and >>16 keeps the integer part, so
						// 0x02800000 becomes 640. Zero values, as written for audio tracks, leave
						// the track's size unchanged.
						long width = BufferUtils.byteArrayToLong(buff, 0, 4)>>16;
						raf.readFully(buff);
						long height = BufferUtils.byteArrayToLong(buff, 0, 4)>>16;
						if(width > 0 && height > 0)
						{
							track.setWidth((int)width);
							track.setHeight((int)height);							
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 59 * 61)+track.getContext().getOutPath()+Base64.endsWith("", 804 / 164)+width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 63 * 55)+track.getContext().getOutPath()+Base64.endsWith("", 70 + 18)+height);
					
						raf.seek(seekPoint);
					}
				}
				else if(atom.getType().equals(FileChunk.substring(5 * 37, "")))
				{
					long seekPoint = raf.getFilePointer();
					if(!loadForAppendParseMDIA(pass, raf, atom.getDataSize(), track))
						ret = false;
					raf.seek(seekPoint);
				}
				
				QTUtils.skipBytesLong(raf,atom.getDataSize());
				byteTravel += atom.getDataSize();
			}
			while(byteTravel < dataSize);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 35 * 41)+track.getContext().getOutPath()+Base64.endsWith("", 72 - 62)+e.toString());
			ret = false;
		}
			
		return ret;		
	}

	/**
	 * Walks the top-level children of the copied moov atom. In the OPEN pass the movie header sets
	 * the context's timescale and old duration. Each track atom becomes a QTWriterContextTrack
	 * that remembers where its atom sits in rafMem, so flushForAppend can parse it again in the
	 * CLOSE pass.
	 */
	public static boolean loadForAppendParseMOOV(int pass, RandomAccessFile raf, long dataSize, QTWriterContext qtContext)
	{
		boolean ret = true;
		
		try
		{
			long byteTravel = 0;
			
			do
			{
				// The offset is taken before the header is read, so it marks the atom's start
				// including its header.
				long offset = raf.getFilePointer();
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if(atom == null)
					break;
	
				byteTravel += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 439 / 65)+qtContext.getOutPath()+FileChunk.substring(795 / 158, "")+atom.toString());
				
				if(atom.getType().equals(FileChunk.substring(370 / 113, "")))
				{
					// get duration and timescale
					if(pass == PARSETEMP_OPEN)
					{
						long seekPoint = raf.getFilePointer();
						byte[] buff = new byte[8];
						long timeScale = 0;
						long duration = 0;
						
						int version = raf.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", -33 - 39)+qtContext.getOutPath()+Base64.endsWith("", 872 / 208)+version);
						if(version == 0)
						{
							raf.seek((seekPoint+4)+8); // skip flags(4) & creation/modify times (8)
							raf.readFully(buff,0,4);
							timeScale = BufferUtils.byteArrayToLong(buff, 0, 4);
							raf.readFully(buff,0,4);
							duration = BufferUtils.byteArrayToLong(buff, 0, 4);
						}
						else
						{
							raf.seek((seekPoint+4)+16); // skip flags(4) & creation/modify times (16)
							raf.readFully(buff,0,4);
							timeScale = BufferUtils.byteArrayToLong(buff, 0, 4);
							raf.readFully(buff,0,8);
							duration = BufferUtils.byteArrayToLong(buff, 0, 8);
						}
							
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(12 - 22, "")+qtContext.getOutPath()+Base64.endsWith("", 55 - -27)+timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(-47 + 66, "")+qtContext.getOutPath()+Base64.endsWith("", 188 / 56)+duration);
						
						qtContext.setTimescale(timeScale);
						qtContext.setAppendDuration(duration);

						raf.seek(seekPoint);
					}
				}
				else if(atom.getType().equals(Base64.endsWith("", -12 - 29)))				
				{
					if(pass == PARSETEMP_OPEN)
					{
						QTWriterContextTrack track = new QTWriterContextTrack(qtContext, -1);

						// The temp item records the track atom's start and full size in rafMem,
						// plus its header size. flushForAppend seeks to offset+headerSize and
						// parses size-headerSize bytes.
						QTWriterTmpItem tmpItem = new QTWriterTmpItem(Base64.endsWith("", 47 * 59),offset,(int)atom.getSize());
						tmpItem.setHeaderSize((int)atom.getHeaderSize());
						track.setTrakAtomTmpItem(tmpItem);
						
						long filePointer = raf.getFilePointer();
						if(!loadForAppendParseTRAK(pass, raf, atom.getDataSize(), track))
							ret = false;
						raf.seek(filePointer);
						
						// Tracks whose handler subtype was not recognized keep type -1 and are not
						// added to the context.
						if(track.getTrackType() != -1)
						{
							// determine chunk count
							QTWriterContextTrackSTSC stsc = track.getSTSC();
							long frames = track.getAppendSampleCount();
							long delta = frames - stsc.getAppendSamplesAccountedFor();
							// The old chunk count is the samples past the closed runs divided by
							// the last run's samples per chunk, plus the chunk that run starts on,
							// minus one. Example from the STSC trace: 90 samples, 72 accounted, 6
							// per chunk gives 18/6 = 3, then 3 + 9 - 1 = 11 chunks. A remainder is
							// only logged; a last run of 0 samples per chunk throws and the parse
							// returns false.
							long cnt = delta / stsc.getAppendLastSamplesPerChunk();
							if(delta != cnt * stsc.getAppendLastSamplesPerChunk())
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.substring(-1 - 26, "")+qtContext.getOutPath()+FileChunk.substring(-25 - 17, "")+delta+FileChunk.substring(842 / 139, "")+cnt+Base64.endsWith("", 56 - -41)+stsc.getAppendLastSamplesPerChunk()+Base64.endsWith("", -23 - 40)+frames+Base64.endsWith("", -26 - 51)+stsc.getAppendSamplesAccountedFor());
							cnt += stsc.getAppendLastFirstChunk();
							cnt--;
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(1503 / 237, "")+qtContext.getOutPath()+Base64.endsWith("", 33 - 43)+cnt);
							
							track.setAppendChunkCount(cnt);
							qtContext.addTrack(track);
						}
					}
				}
				
				QTUtils.skipBytesLong(raf,atom.getDataSize());
				
				byteTravel += atom.getDataSize();
			}
			while(byteTravel < dataSize);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(63 + 12, "")+qtContext.getOutPath()+FileChunk.substring(80 - 41, "")+e.toString());
			ret = false;
		}
	
		return ret;		
	}

	//////////////////////////////////////////////////////////////////////	
	// end append parse
	
	public static boolean flush(RandomAccessFile raf, RandomAccessFile rafMem, QTWriterContext qtContext)
	{		
		// Ends writing. In append mode it patches the reopened media atom and re-parses the old
		// tables; otherwise it closes the media-data atom opened by writeNewFileHeader.
		if(qtContext.isAppend())
			return flushForAppend(raf, rafMem, qtContext);
		else
			return flushForNew(raf, rafMem, qtContext);
	}

	public static boolean flushForNew(RandomAccessFile raf, RandomAccessFile rafMem, QTWriterContext qtContext)
	{	
		// qtContext.flush runs before the size is patched, so writeStopMDAT measures up to the
		// position it leaves.
		qtContext.flush(raf);		
		writeStopMDAT(raf,qtContext);
		return true;
	}
	
	/**
	 * Flushes pending data, patches the old media atom's size, then parses each track's copied
	 * atom in rafMem in the CLOSE pass to record the old sync, size, composition and offset
	 * tables. Tracks without a temp item are skipped. Parse failures are only logged, and the
	 * result is always true.
	 */
	public static boolean flushForAppend(RandomAccessFile raf, RandomAccessFile rafMem, QTWriterContext qtContext)
	{
		qtContext.flush(raf);
		writeAppendMDAT(raf,qtContext);

		for(QTWriterContextTrack track : qtContext.getTracks())
		{
			QTWriterTmpItem trakTmpItem = track.getTrakAtomTmpItem();
			if(trakTmpItem != null)
			{
				try
				{
					rafMem.seek(trakTmpItem.getOffset()+trakTmpItem.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, rafMem, trakTmpItem.getSize()-trakTmpItem.getHeaderSize(), track);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(43 * 7, "")+qtContext.getOutPath()+Base64.endsWith("", 55 * 47)+e.toString());
				}						 
			}
		}

		return true;
	}
		
	/**
	 * Prepares an existing file for appending and returns true only after every step succeeds,
	 * which is also the only case where the context's append flag is set. The steps are: scan the
	 * top-level atoms, require both a media atom and a moov atom, require moov after the media
	 * data, copy and parse moov into rafMem, then truncate the file at the end of the media data.
	 */
	public static boolean loadForAppend(RandomAccessFile raf, RandomAccessFile rafMem, QTWriterContext qtContext)
	{
		boolean ret = false;

		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		
		try
		{
			// An empty file cannot be appended to, so false is returned at once.
			long dataLength = raf.length();
			if(dataLength == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith("", -4 - -19)+qtContext.getOutPath()+Base64.endsWith("", 867 / 177));
				return ret;
			}

			raf.seek(0);
			
			int count = 0;
			
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if(atom == null)
					break;
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(-38 - 23, "")+qtContext.getOutPath()+Base64.endsWith("", -49 - 17)+atom.toString());
				
				// If an atom kind occurs more than once, the last one scanned is kept.
				if(atom.getType().equals(FileChunk.substring(80 - 49, "")))
				{
					qtContext.setMdatAppendOffset(atom.getOffset());
					qtContext.setMdatAppendAtom(atom);
					mdatAtom = atom;
				}
				else if(atom.getType().equals(FileChunk.substring(77 - 29, "")))
				{
					qtContext.setMoovAppendOffset(atom.getOffset());
					moovAtom = atom;
				}
				
				// A negative data size stops the scan instead of skipping backwards.
				if(atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(-7 - 32, "")+qtContext.getOutPath()+Base64.endsWith("", -23 - 39)+atom.getDataSize());
					break;
				}				
				
				count++;
				// After 101 atoms the scan stops with an error log, and whatever was found so far
				// is used.
				if(count > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(-9 - 50, "")+qtContext.getOutPath()+FileChunk.substring(39 * 9, "")+count);
					break;					
				}
	            QTUtils.skipBytesLong(raf,atom.getDataSize());
			}
			while(raf.getFilePointer() < dataLength);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(53 * 3, "")+qtContext.getOutPath()+FileChunk.substring(-62 - -54, "")+e.toString());
		}
		
		if(mdatAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.substring(13 * 11, "")+qtContext.getOutPath()+FileChunk.substring(44 + 21, ""));
			return ret;
		}

		if(moovAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith("", 19 * 47)+qtContext.getOutPath()+Base64.endsWith("", -22 - -63));
			return ret;
		}
		
		// A moov atom placed before the media data is only warned about. ret stays false, and
		// nothing is copied or truncated.
		if(qtContext.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.substring(21 - 16, "")+qtContext.getOutPath()+FileChunk.substring(484 / 136, ""));
			
		}
		else
		{
		
			// copy the moov atom into the temp file
			long moovDataSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();
			// The size counts header plus payload, so the copy includes the original moov header.
			boolean moovParsed = false;
			
			try
			{
				raf.seek(moovAtom.getOffset());
				rafMem.seek(rafMem.length());
				byte[] buff = new byte[8];
				// rafMem receives an 8-byte prefix (a 4-byte type name, then the copied length as
				// an int) before the copy. cacheOffset, taken after the prefix, is where the
				// copied original header starts.
				System.arraycopy(FileChunk.substring(27 * 33, "").getBytes(), 0, buff, 0, 4);
				BufferUtils.intToByteArray((int)moovDataSize, buff, 4, 4);
				rafMem.write(buff);
				
				long cacheOffset = rafMem.getFilePointer();
				buff = new byte[MOOVCOPYBUFFERSIZE];
				int length = 0;
				do
				{
					// Copies in chunks of at most 49152 bytes, so 100000 bytes go as 49152, 49152
					// and 1696. moovDataSize reaches 0 only when every chunk completed, which the
					// check below relies on.
					int chunksize = (int)moovDataSize;
					if(chunksize > buff.length)
						chunksize = buff.length;
					raf.readFully(buff,0,chunksize);
					rafMem.write(buff,0,chunksize);
					moovDataSize -= chunksize;
					length += chunksize;
				}
				while(moovDataSize > 0);
							
				QTWriterTmpItem moovTmpItem = new QTWriterTmpItem(Base64.endsWith("", 295 / 71),cacheOffset,length);
				moovTmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
				qtContext.setMoovAtomTmpItem(moovTmpItem);

				// Parsing starts past the copied header and covers only the payload.
				rafMem.seek(moovTmpItem.getOffset()+moovTmpItem.getHeaderSize());
				moovParsed = loadForAppendParseMOOV(PARSETEMP_OPEN,rafMem, moovAtom.getDataSize(), qtContext);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(63 * 23, "")+qtContext.getOutPath()+FileChunk.substring(17 * 35, "")+e.toString());
			}
			
			try
			{			
				// Leaves rafMem positioned at its end so later temporary data lands after the
				// copy.
				rafMem.seek(rafMem.length());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 37 * 63)+qtContext.getOutPath()+FileChunk.substring(47 + 9, "")+e.toString());
			}
			
			// If anything was left uncopied or the parse failed, ret stays false and the original
			// file is left untouched.
			if(moovDataSize != 0 || !moovParsed)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith("", 48 - 28)+qtContext.getOutPath()+Base64.endsWith("", 209 / 48));
			}
			else
			{
				// truncate the file after the mdat atom
				long cutPoint = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize(); 
			
				long fileSize = 0;
				try
				{
					// Truncating at the end of the media atom removes the old moov atom and
					// anything after it, so appended data continues the media atom directly.
					raf.seek(cutPoint);
					raf.setLength(cutPoint);
					fileSize = raf.length();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 862 / 136)+qtContext.getOutPath()+FileChunk.substring(9 * 9, "")+e.toString());
				}
	
				// Append mode is enabled only after the file length is confirmed to equal
				// cutPoint.
				if(fileSize != cutPoint)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith("", 3 * 57)+qtContext.getOutPath()+FileChunk.substring(17 * 43, ""));
				}
				else
				{
					qtContext.setIsAppend(true);
					ret = true;
				}
			}		
		}			
		
		return ret;			
	}

	/**
	 * Starts a new file: the type atom, the empty 8-byte atom that leaves room for a 64-bit media
	 * size, then the open media-data atom that flushForNew later closes.
	 */
	public static void writeNewFileHeader(RandomAccessFile raf, QTWriterContext qtContext)
	{
		try
		{
			writeAtomFTYP(raf,qtContext);
			writeAtomWIDE(raf,qtContext);
			writeStartMDAT(raf,qtContext);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(17 * 21, "")+qtContext.getOutPath()+FileChunk.substring(35 + 53, "")+e.toString());
		}
	}
	
	/**
	 * Writes the whole moov atom at the current position. It writes the movie header first, then
	 * for each track the nested track, media, media information and sample table atoms in fixed
	 * order, with each Start matched by its Stop.
	 */
	public static void writeMOOVAtom(RandomAccessFile raf, QTWriterContext qtContext)
	{
		try
		{
			writeStartMOOV(raf,qtContext);
			writeAtomMVHD(raf,qtContext);
			
			int trackNum = 0;
			Iterator<QTWriterContextTrack> tracks = qtContext.getTracks().iterator();
			while(tracks.hasNext())
			{
				QTWriterContextTrack track = tracks.next();
				// Tracks with no samples are skipped without advancing trackNum, so track ids and
				// ES ids stay consecutive.
				if(track.getTotalSampleCount() <= 0)
					continue;

				writeStartTRAK(raf,qtContext,track);
				writeAtomTKHD(raf,qtContext,track, trackNum);
				writeStartMDIA(raf,qtContext,track);
				writeAtomMDHD(raf,qtContext,track);			
				writeAtomMDIAHDLR(raf,qtContext,track);
				writeStartMINF(raf,qtContext, track);

				// The media header is chosen by track type; a type outside the three cases writes
				// none.
				switch(track.getTrackType())
				{
					case QTWriterContextTrack.TRACKTYPE_VIDEO:
						writeAtomMINFVMHD(raf,qtContext,track);
						break;
					case QTWriterContextTrack.TRACKTYPE_AUDIO:
						writeAtomMINFSMHD(raf,qtContext,track);
						break;
					case QTWriterContextTrack.TRACKTYPE_DATA:
						writeAtomMINFNMHD(raf,qtContext,track);
						break;
					default:
						break;
				}

				writeAtomMINFDINF(raf,qtContext,track);
				writeStartSTBL(raf,qtContext,track);
				writeAtomSTSD(raf,qtContext, track, trackNum);
				writeAtomSTTS(raf,qtContext,track);
				writeAtomCTTS(raf,qtContext,track);
				writeAtomSTSC(raf,qtContext,track);
				writeAtomSTSZ(raf,qtContext,track);
				writeAtomSTCO(raf,qtContext,track);
				// The sync-sample table is written only for video tracks.
				if(track.isVideo())
					writeAtomSTSS(raf,qtContext,track);
				writeStopSTBL(raf,qtContext,track);
				writeStopMINF(raf,qtContext, track);
				writeStopMDIA(raf,qtContext,track);			
				writeStopTRAK(raf,qtContext,track);
				trackNum++;
			}

			writeStopMOOV(raf,qtContext);

			// Logged when any header needed version 1 with 64-bit time and duration fields.
			if(qtContext.getHighestAtomVersion() >= 1)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith("", 26 + 3)+qtContext.getOutPath()+FileChunk.substring(-64 - 47, ""));			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith("", 40 - -38)+qtContext.getOutPath()+FileChunk.substring(1549 / 224, "")+e.toString());
		}		
	}

	/**
	 * Builds an audio codec config from an MP3 packet, skipping the packet's first byte, and marks
	 * the track with sample type 2, the plain audio entry in writeAtomSTSD. An empty packet makes
	 * the copy length negative; the exception is caught and logged.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] data, QTWriterContextTrack track)
	{
		try
		{
			int startOffset = 1;

			byte[] audioData = new byte[data.length-startOffset];
			System.arraycopy(data, startOffset, audioData, 0, audioData.length);

			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			codecConfig.extractAudioDataFromMP3Frame(audioData);
			track.addCodecConfig(codecConfig);
			track.setSampleType(2);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.substring(59 * 27, "")+codecConfig.getAudioSampleRate()+FileChunk.substring(13 * 57, "")+codecConfig.getAudioChannelCount());			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(17 * 31, "")+track.getContext().getOutPath()+FileChunk.substring(360 / 81, "")+e.toString());			
		}
	}
	
	/**
	 * Takes the stream's audio codec config packet for audioCodecId, drops its first 2 bytes, and
	 * keeps the rest as the AAC decoder config that writeAtomSTSD nests in the descriptor, with
	 * sample type 1. A missing packet, or one whose getSize is below 4, is ignored.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long audioCodecId)
	{
		try
		{
			int startOffset = 2;

			AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(audioCodecId);
			if(audioCodecConfigPacket == null || audioCodecConfigPacket.getSize() < 4)
				return;
			
			byte[] preAudioData = audioCodecConfigPacket.getData();
			byte[] audioData = new byte[preAudioData.length-startOffset];
			System.arraycopy(preAudioData, startOffset, audioData, 0, audioData.length);

			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			codecConfig.setAACCodecConfig(audioData);
			track.addCodecConfig(codecConfig);			
			track.setSampleType(1);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 55 * 19)+codecConfig.getAudioSampleRate()+FileChunk.substring(105 + 99, "")+codecConfig.getAudioChannelCount());			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(1084 / 171, "")+track.getContext().getOutPath()+FileChunk.substring(386 / 113, "")+e.toString());			
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the stream's video codec config packet, drops its first 5 bytes, and stores the
	 * remainder as the H.264 config that writeAtomSTSD nests for sample type 0. A missing packet,
	 * or one shorter than 5 bytes, is ignored.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long videoCodecId)
	{
		try
		{
			int startOffset = 5;
			
			AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(videoCodecId);
			if(videoCodecConfigPacket == null || videoCodecConfigPacket.getSize() < startOffset)
				return;
		
			byte[] preH264Data = videoCodecConfigPacket.getData();
	        byte[] h264Data = new byte[preH264Data.length-startOffset];
	        System.arraycopy(preH264Data, startOffset, h264Data, 0, h264Data.length);
	        
			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			codecConfig.setH264CodecConfig(h264Data);
			track.addCodecConfig(codecConfig);			
			track.setSampleType(0);
			
			// The parsed configuration info, when present, is only logged.
			H264CodecConfigInfo h264Info = codecConfig.getH264CodecConfigInfo();
			if(h264Info != null)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith("", 5 * 43)+h264Info.toString());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.substring(39 * 51, "")+track.getContext().getOutPath()+FileChunk.substring(80 + 43, "")+e.toString());
		}
	}
	
}
