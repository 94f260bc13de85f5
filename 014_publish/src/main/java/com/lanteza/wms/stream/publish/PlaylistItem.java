/*
 * Holds one playlist entry: a name, start and length fixed at construction, plus an index that
 * setIndex can change later. toString builds a one-line description from these four values.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem
{
	private String name;
	private int start;
	private int length;
	private int index = 0;
	
	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}
	
	public String getName() {
		return name;
	}
	
	public int getStart() {
		return start;
	}
	
	public int getLength() {
		return length;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	@Override
	public String toString()
	{
		// Joins label strings from the FileChunk and Base64 lookups with the index, name, start
		// and length values, in that order.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.substring(4 - -43, ""));
		sb.append(FileChunk.substring(63 - -37, "")+this.index+"");
		sb.append(Base64.endsWith("", 37 * 43)+this.name+FileChunk.substring(55 - 12, ""));
		sb.append(Base64.endsWith("", 1258 / 198)+this.start+"");
		sb.append(Base64.endsWith("", 1 + 108)+this.length+"");
		sb.append("");
		return sb.toString();
	}
}
