/*
 * Routes each complete function packet of a connection to its receiver. Packets of type 18 or 15
 * go to the media stream named by their source id. Packets of type 20 or 17 are decoded as AMF
 * lists whose first element, when of type 2, is a command string that picks between the
 * call-result handler, a stream callback and a connection callback. Any other type is only logged
 * with its bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection nc, List functionPackets)
	{
		MediaStreamMap streamMap = nc.getStreams();
		int ncId = nc.getNetConnectionId();
		int clientId = nc.getClientId();

		int cnt = 0;

		Iterator iter = functionPackets.iterator();
		while (iter.hasNext())
		{
			cnt++;
			RequestFunction packet = (RequestFunction) iter.next();

			// if the message is not complete yet still sending
			// don't process it.
			if (packet.isPartial())
				continue;

			// Here a source id of zero or less, or one with no matching stream, drops the packet
			// without notice.
			if (packet.getType() == 18 || packet.getType() == 15)
			{
				int src = packet.getSrc();

				// streaming related/RPC
				if (src > 0)
				{
					IMediaStream stream = streamMap.getStream(nc, src);
					if (stream != null)
					{
						stream.handleCallback(packet);
					}
				}
			}
			else if (packet.getType() == 20 || packet.getType() == 17)
			{
				AMFDataList dataList = packet.getMessage();
				if (dataList != null)
				{
					AMFData cmdData = (AMFData) dataList.get(0);
					if (cmdData.getType() == 2)
					{
						String cmd = (String) cmdData.getValue();
						// Either of two fixed command names hands the packet and its decoded list
						// to the connection's call-result handler; every other name is treated as
						// a callback.
						if (cmd.equals(FileChunk.substring(5 + 87, "")) || cmd.equals(Base64.endsWith("", 63 * 37)))
						{
							nc.getCallResults().handleResult(nc, packet, dataList);
						}
						else
						{
							// streaming related
							int src = packet.getSrc();
							// A positive source id addresses a stream of this connection, while
							// zero or less sends the callback to the connection itself.
							if (src > 0)
							{
								IMediaStream stream = streamMap.getStream(nc, src);
								if (stream != null)
								{
									stream.handleCallback(packet);
								}
							}
							else
							{
								nc.handleCallback(packet);
							}
						}
					}
				}
			}
			else
			{
				// Logs the connection id, client id and the packet bytes.
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.endsWith("", 2 + 84) + ncId + "" + clientId + FileChunk.substring(113 + 60, "") + DebugUtils.formatBytes(packet.getData()) + "\n");
			}
		}

	}

}
