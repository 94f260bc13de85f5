/*
 * Shares helpers between the server start tests. loopback() hands out a loopback HostPort on a
 * port the system reported free. LogLines is a log4j appender that records each event's level and
 * message from the moment it is built until close() is called.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.vhost.HostPort;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/*
 * What the start tests share: a free loopback host port, and the log lines the server writes
 * (its messages are hidden, so the lines carry what the code appends to them: exceptions, names).
 */
public class StartTestSupport
{
	public static HostPort loopback() throws IOException
	{
		// Port 0 lets the system choose the port. The socket is closed before returning, so the
		// server under test can bind the port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(port);
		return hostPort;
	}

	/**
	 * Each line is the level, a space, and the rendered message, which contains() searches by
	 * substring.
	 */
	public static class LogLines extends AppenderSkeleton
	{
		public final List<String> lines = new ArrayList<String>();

		public LogLines()
		{
			// Constructing the appender attaches it to the root logger. Every instance must be
			// closed, or it keeps collecting lines.
			Logger.getRootLogger().addAppender(this);
		}

		/**
		 * Server threads can append while a test reads, so append and contains lock the same
		 * instance.
		 */
		protected synchronized void append(LoggingEvent event)
		{
			lines.add(event.getLevel() + " " + event.getRenderedMessage());
		}

		public synchronized boolean contains(String part)
		{
			for (String line : lines)
				if (line.contains(part))
					return true;
			return false;
		}

		public void close()
		{
			Logger.getRootLogger().removeAppender(this);
		}

		public boolean requiresLayout()
		{
			return false;
		}
	}
}
