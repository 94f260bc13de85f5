/*
 * Writes a diagnostic dump of one request packet to a new text file under the virtual host's home
 * path. The file holds labelled lines about the vhost, and about the client, stream and AMF
 * transaction object when each is present. These are followed by the length, index and title, then
 * a hex listing of the packet in which the row holding the index is marked. Errors are logged and
 * not rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{

	public static void dumpRequestPacket(String command, byte[] rawPacket, int length, int index, IVHost vhost, Client client, IMediaStream stream, AMFObj amfTransObj, String title)
	{
		try
		{
			String baseDir = vhost.getHomePath();
			Date dt = new Date();
			FastDateFormat formatter = FastDateFormat.getInstance(FileChunk.substring(-16-(-49),""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			final String fileNameBase = baseDir + FileChunk.substring(100-47,"") + command + Base64.endsWith("", 53+90) + formatter.format(dt);
			int suffix = 0;
			// mkdir creates only a single directory level under baseDir.
			File folder = new File(baseDir+Base64.endsWith("", -27-13));
			if (!folder.exists())
				folder.mkdir();
			// Pick the first file name that does not exist yet
			File file = new File(fileNameBase + Base64.endsWith("", 83+60));
			while (file.exists())
				file = new File(fileNameBase + (++suffix) + Base64.endsWith("", 11*33));

			PrintWriter out = new PrintWriter(new FileOutputStream(file, false));
			out.println(Base64.endsWith("", 31*7) + vhost.getName());
			if (client != null)
			{
				// Application and instance names are written only when the client has an app
				// instance.
				if(client.getAppInstance() != null)
				{
					out.println(Base64.endsWith("", -41-(-20))+client.getApplication().getName());
					out.println(FileChunk.substring(15-(-21),"")+client.getAppInstance().getName());
				}
				out.println(FileChunk.substring(14-1,"")+client.getClientId());
			}
			if (stream != null)
			{
				out.println(Base64.endsWith("", 41+49)+stream.getSrc());
				out.println(FileChunk.substring(89-20,"")+stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());
				out.println(Base64.endsWith("", 15*51)+stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());
				out.println(Base64.endsWith("", 47*31)+stream.getDataSize()+""+stream.getDataMissing()+""+stream.getDataTC());
			}
			if (amfTransObj != null)
				out.println(FileChunk.substring(58-(-17),"") + amfTransObj.toString());
			out.println(FileChunk.substring(37+115,"")+length);
			out.println(Base64.endsWith("", 1281/191)+index);
			out.println(Base64.endsWith("", 65+101)+title);
			out.println(""); // append empty line

			byte[] headerBytes = new byte[length];
			// Only the first length bytes are dumped; a length above rawPacket.length makes
			// arraycopy throw, which is caught and logged, and nothing more is written.
			System.arraycopy(rawPacket, 0, headerBytes, 0, length);

			// rIndex is the 16-byte row holding index: index 37 gives row 2, and that row is
			// prefixed with the hex column 5 (37 % 16), while the other rows get a fixed prefix.
			int rIndex = index / 16;
			String fmtBytesString = DebugUtils.formatBytes(headerBytes);
			String[] fmtBytesSplit = fmtBytesString.split("\n");
			for (int i = 0; i < fmtBytesSplit.length; i++)
			{
				String intend = ((i == rIndex) ? "" + Integer.toHexString(index % 16) + "" : FileChunk.substring(110+120,""));
				out.println(intend + fmtBytesSplit[i]);
			}
			out.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.substring(15*47,"") + e.toString());
			e.printStackTrace();
		}

	}
}
