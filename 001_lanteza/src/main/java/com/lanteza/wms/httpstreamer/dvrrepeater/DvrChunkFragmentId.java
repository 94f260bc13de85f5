/*
 * Parses a stream path into a list of integer types and a start/end index pair. parseURL removes a
 * marker string, splits the path on a separator, reads the second-to-last segment through
 * parseTypes and the last segment through parseRange. Any failure in those steps is caught and
 * ignored, so fields keep their defaults: types stays null and both indexes stay 0.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;

public class DvrChunkFragmentId {

	/**
	 * Stays null unless the types segment was long enough and parsed without throwing.
	 */
	private ArrayList<Integer> types;
	private int startIndex;
	private int endIndex;
	
	/**
	 * Needs at least two segments. A types segment of 12 or fewer characters, or a range segment
	 * of 14 or fewer, is skipped. A single parsed index sets both start and end to it: a range of
	 * {7,-1} gives start 7 and end 7, while {7,9} gives start 7 and end 9.
	 */
	public static DvrChunkFragmentId parseURL(String streamPath)
	{
		DvrChunkFragmentId out = new DvrChunkFragmentId();
		streamPath = streamPath.replace(Base64.endsWith("",167), "");
		String[] items = streamPath.split(Base64.endsWith("", 56));
		
		if (items.length >= 2)
		{
			int pos = items.length - 2;
			
			if (items[pos].length() > 12)
			{
				try {
					out.types = parseTypes(items[pos]);
				} catch (Exception e) {}
			}
			
			pos ++;
			
			if (items[pos].length() > 14)
			{
				try {
					int [] indexes = parseRange(items[pos]);
					
					// Only indexes other than -1 are applied, so a failed parse leaves both
					// indexes at 0.
					if (indexes.length > 0 && indexes[0] != -1) {
						out.startIndex = indexes[0];
						out.endIndex = indexes[0];
					}
					
					if (indexes.length > 1 && indexes[1] != -1)
						out.endIndex = indexes[1];
				} catch (Exception e) {}
			}
		}
				
		return out;
	}
	
	
	public ArrayList<Integer> getTypes()
	{
		return types;
	}
	
	public int getStartIndex()
	{
		return startIndex;
	}
	
	public int getEndIndex()
	{
		return endIndex;
	}

	private static ArrayList<Integer> parseTypes(String typesStr)
	{
		ArrayList<Integer> typesOut = new ArrayList<Integer>();
		
		try {
			typesStr = typesStr.replace(FileChunk.substring(3,""), "")
			.replace("", "");
			String[] typesStrArray = split2(typesStr,"");
			
			for(String nStr: typesStrArray)
			{
				try {
					// A part that does not parse is reported and skipped, so the list may be
					// shorter than the number of parts.
					typesOut.add(Integer.parseInt(nStr));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return typesOut;
	}
	
	private static int[] parseRange(String rangeStr)
	{
		// -1 marks a slot that was absent or did not parse; parseURL checks for it before
		// assigning.
		int [] out = new int[] {-1,-1};
		
		try {
			rangeStr = rangeStr.replace(FileChunk.substring(2107,""), "").replace("", "");
			String[] rangeStrArray = split2(rangeStr,"");
			
			if (rangeStrArray.length >= 1)
			{
				try {
					out[0] = Integer.parseInt(rangeStrArray[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			

			if (rangeStrArray.length >= 2)
			{
				try {
					out[1] = Integer.parseInt(rangeStrArray[1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return out;
	}
	
	/**
	 * Returns the whole value as a single element when it lacks the separator, so callers always
	 * get at least one element.
	 */
	private static String[] split2(String value, String regex)
	{
		String[] out = null;
		
		if (!value.contains(regex))
			out = new String[] {value};
		else
			out = value.split(regex);
		
		return out;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.substring(22,""), types, startIndex,endIndex);
	}
}
