/*
 * Sends an opening header when a connection starts. It builds the header text from the path given
 * to setPath, the peer's IP address and fixed pieces, then logs its bytes, sets the session's idle
 * timeout and writes the header. setPath must run before the session opens, or the empty default
 * path is sent.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler {

	String path="";	

	
	public ShoutCastSessionHandler(ShoutCastReceiver recv, IMediaCasterDataReceiver dataReceiver) 
	{
		super(recv, dataReceiver);
	}
	
	public void setPath(String path)
	{
		this.path=path;
	}
	
	@Override
	public void sessionOpened(IoSession session) {
		super.sessionOpened(session);
		
		// Fallback address text, kept when the remote address is not an InetSocketAddress.
		String ipAddress=Base64.endsWith("", 5 * 59);
		SocketAddress sockAddr = session.getRemoteAddress();
		if (sockAddr instanceof InetSocketAddress)
			ipAddress = ((InetSocketAddress)sockAddr).getAddress().getHostAddress();
				
		String header = "";
		header += Base64.endsWith("", 51 + 75) + this.path + Base64.endsWith("", 670 / 116);
		
		header += FileChunk.substring(34 - 19, "")+ ipAddress + Base64.endsWith("", 44 - 53);
		header += FileChunk.substring(82 + 92, "");
		header += Base64.endsWith("", 667 / 157);
		header += FileChunk.substring(6 + 28, "");
		header += Base64.endsWith("", 11 * 17);
		header += FileChunk.substring(5 * 35, "");
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.substring(-58 - -13, ""));
		ByteBuffer.wrap(header.getBytes());
		// getBytes uses the platform default charset, and so does the write below.
		byte[] bb = header.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(bb));
			
		// The connection timeout is in milliseconds here. Integer division turns it into seconds,
		// so 12000 becomes 12 and anything under 1000 becomes 0.
		session.setIdleTime(IdleStatus.BOTH_IDLE, this.mediaCaster.getMediaCasterDef().getConnectionTimeout() / 1000);
		session.write(ByteBuffer.wrap(header.getBytes()));	
	}

}
