/*
 * All three add methods share one list kept sorted by absolute timecode. addPacket and getPackets
 * are synchronized on the sorter, so packets can be added and taken on different threads.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

/*
 * Puts received packets back into timecode order: a packet is held until it has waited the
 * sort delay, then handed out behind every packet with an earlier timecode.
 */
public class LiveReceiverPacketSorter
{
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();

	class PacketHolder
	{
		AMFPacket packet = null;
		long receiveTime = 0;

		PacketHolder(AMFPacket packet, long receiveTime)
		{
			this.packet = packet;
			this.receiveTime = receiveTime;
		}
	}

	public void addAudio(AMFPacket packet, long currentTime)
	{
		addPacket(packet, currentTime);
	}

	public void addVideo(AMFPacket packet, long currentTime)
	{
		addPacket(packet, currentTime);
	}

	public void addData(AMFPacket packet, long currentTime)
	{
		addPacket(packet, currentTime);
	}

	public synchronized void addPacket(AMFPacket packet, long currentTime)
	{
		long timecode = packet.getAbsTimecode();
		int index = packets.size();
		// Walks back from the end past later timecodes, so equal timecodes keep arrival order:
		// adding 20 to the list 10, 30 gives 10, 20, 30, and a second 20 lands after the first.
		while (index > 0 && packets.get(index - 1).packet.getAbsTimecode() > timecode)
			index--;
		packets.add(index, new PacketHolder(packet, currentTime));
	}

	// the packets, in timecode order, that have waited at least delay milliseconds
	public synchronized List<AMFPacket> getPackets(long currentTime, int delay)
	{
		List<AMFPacket> sortedPackets = new ArrayList<AMFPacket>();
		// Stops at the first head packet that has not waited delay ms, even if later packets have:
		// a young packet with the lowest timecode holds back all the rest.
		while (packets.size() > 0 && currentTime - packets.get(0).receiveTime >= delay)
			sortedPackets.add(packets.remove(0).packet);
		return sortedPackets;
	}
}
