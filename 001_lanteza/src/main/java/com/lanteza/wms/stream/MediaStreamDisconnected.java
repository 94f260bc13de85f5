/*
 * A MediaStream whose setName only records the name and play window, and whose shutdown, publish
 * and trim do nothing.
 */
package com.lanteza.wms.stream;

/*
 * A stream that no connection publishes or plays: readers, indexers and media lists use it
 * to carry a name and properties. It is never entered in the stream map's name table.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public void setName(String name, String altFileName, String extension, String queryString, double start, double length, int reset)
	{
		// Stores straight into inherited fields; the reset argument goes into playTransition.
		this.name = name;
		this.ext = extension;
		this.playStart = start;
		this.playLen = length;
		this.playTransition = reset;
		this.queryStr = queryString;
	}

	public void shutdown()
	{
	}

	public void publish()
	{
	}

	public void trim()
	{
	}
}
