/*
 * Renders a tree of IAtom objects as text, one line per atom, and can print the result to standard
 * output. Each child line gets its parent's indent plus a fixed prefix. Two parallel recursions
 * walk children through getAtoms in order. formatAtomTree uses each atom's toString, and for atoms
 * whose id matches a constant it rewrites that label with the name of the known GUID their data
 * starts with. formatDetailedAtom instead hands atoms of several specific ids to AtomDetailParser
 * and uses the parsed result's toString.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils
{
	public static void dumpAtomTree(IAtom atom)
	{
		System.out.println(formatAtomTree(atom));
	}
	
	public static String formatAtomTree(IAtom atom)
	{
		return formatAtomTree(atom,"");
	}
	
	public static String formatAtomTree(IAtom atom, String indent)
	{
		String output = indent + formatAtomLabel(atom) + "\n";
		for (IAtom childAtom : atom.getAtoms())
		{
			// The constant prefix goes in front of the current indent, so each level of depth adds
			// one more copy of it.
			String childIndent = FileChunk.substring(23 + 11, "") + indent;
			output += formatAtomTree(childAtom,childIndent);
		}
		return output;
	}

	private static String formatAtomLabel(IAtom atom)
	{
		String label = atom.toString();
		// Only atoms whose id equals this constant get a new label; replace swaps every occurrence
		// of one constant substring for another constant followed by the GUID name.
		if (Base64.endsWith("", 146/33).equals(atom.getId()))
			label = label.replace(Base64.endsWith("", 33 - -64), Base64.endsWith("", 731/157) + getUuidAtomName(atom));
		return label;
	}
	
	private static String getUuidAtomName(IAtom atom)
	{
		// This default name is kept when the data starts with none of the five known GUIDs.
		String label = Base64.endsWith("", 679/107); 
		byte[] uuidBuffer= new byte[16];
		// Copies the first 16 bytes of the atom's data. Data shorter than 16 bytes makes
		// System.arraycopy throw IndexOutOfBoundsException, and null data throws
		// NullPointerException.
		System.arraycopy(atom.getData(), 0, uuidBuffer, 0, 16);
		// The checks run in a fixed order, and the first matching GUID prefix decides the name.
		if (BufferUtils.startsWith(uuidBuffer, SmoothStreamingFragmentWriter.DURATION_GUID_BYTES))
		{
			label = Base64.endsWith("", 5 * 39);
		}
		else if (BufferUtils.startsWith(uuidBuffer, SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES))
		{
			label = FileChunk.substring(51 - 35, "");
		}
		else if (BufferUtils.startsWith(uuidBuffer, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
		{
			label = Base64.endsWith("", -41 - 63);
		}
		else if (BufferUtils.startsWith(uuidBuffer, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
		{
			label = Base64.endsWith("", 59 * 31);
		}
		else if (BufferUtils.startsWith(uuidBuffer, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
		{
			label = Base64.endsWith("", 105 - 80);
		}
		
		return label;		
	}
	
	public static void dumpDetailedAtomTree(IAtom atom)
	{
		System.out.println(formatDetailedAtomTree(atom));		
	}
	
	public static String formatDetailedAtomTree(IAtom atom)
	{
		return formatDetailedAtom(atom, "");
	}
	
	public static String formatDetailedAtom(IAtom atom, String indent)
	{
		String output = indent + describeDetailedAtom(atom) + "\n";
		for (IAtom childAtom : atom.getAtoms())
		{
			String childIndent = Base64.endsWith("", 54 - 20) + indent;
			output += formatDetailedAtom(childAtom,childIndent);
		}
		return output;
	}

	private static String describeDetailedAtom(IAtom atom)
	{
		String output = atom.toString();
		String atomName = atom.getId();
		byte[] atomData = atom.getData();
		
		if (Base64.endsWith("", 703/148).equals(atomName))
		{
			// Unlike the plain label, the GUID test here runs on the whole data array rather than
			// on a 16-byte copy.
			if (BufferUtils.startsWith(atomData, SmoothStreamingFragmentWriter.DURATION_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(atomData, SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(atomData, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(atomData, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			}
			else if (BufferUtils.startsWith(atomData, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			}
			else
			{
				// For an unrecognised GUID, the plain text is kept with a constant substring
				// stripped out.
				return atom.toString().replace(Base64.endsWith("", -17 - -49), "");
			}
		}
		else if (Base64.endsWith("", 986/155).equals(atomName))
		{
			return AtomDetailParser.parseMfrdAtom(atom).toString();
		}
		else if (FileChunk.substring(358/52, "").equals(atomName))
		{
			return AtomDetailParser.parseTfhdAtom(atom).toString();
		}
		else if (FileChunk.substring(98 + 50, "").equals(atomName))
		{
			return AtomDetailParser.parseTrunAtom(atom).toString();
		}
		else if (FileChunk.substring(-3 - 49, "").equals(atomName))
		{
			return AtomDetailParser.parseSdtpAtom(atom).toString();
		}
		
		// Atoms with any other id fall back to their unmodified toString.
		return output;
	}
}
