/*
 * Streams queue themselves with addStreamResponse and the writer drains them with output; the list
 * lock guards both sides.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

/**
 * The play streams that have media to send to a client in this round.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public void addStreamResponse(IMediaStream stream)
	{
		synchronized (streams)
		{
			// A stream is listed at most once per round however often it asks.
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public boolean isPending()
	{
		synchronized (streams)
		{
			return streams.size() > 0;
		}
	}

	/**
	 * Lets each waiting stream's player write its packets on the stream's audio, video and data chunk streams;
	 * returns the bytes written.
	 */
	public int output(IFasterByteArrayOutputStream out, Client client)
	{
		List<IMediaStream> list = null;
		synchronized (streams)
		{
			// Copying and clearing under the lock lets streams queue again for the next round
			// while this one plays.
			list = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}

		int total = 0;
		for (IMediaStream stream : list)
		{
			IMediaStreamPlay player = stream.getPlayer();
			// A stream without a player is dropped from this round.
			if (player == null)
				continue;
			// A fresh counter array per stream; its values are not read here.
			long[] counters = new long[6];
			total += player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), counters);
		}
		return total;
	}
}
