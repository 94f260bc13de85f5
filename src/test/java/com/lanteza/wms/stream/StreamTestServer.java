/*
 * Brings up vhost v1 with application a1 and instance i1 under a given home, and shuts it down by
 * the same fixed name, so tests call start first and stop in their teardown. captureLog and logged
 * share one synchronized list: the appender fills it from any logging thread, and logged locks it
 * while scanning.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/*
 * One vhost and one application instance, made through VHostSingleton as the start makes them
 * after the licence check, for the stream tests.
 */
public class StreamTestServer
{
	public static IApplicationInstance start(File home)
	{
		// Both home arguments get the same folder, so each test run starts from the empty
		// temporary folder that JUnit made.
		Bootstrap.setHomes(home.getPath(), home.getPath(), null);
		VHostSingleton.getInstance("v1", true);
		VHostSingleton.init("v1", home.getPath() + File.separator);
		new File(home, "a1").mkdirs();
		IVHost vhost = VHostSingleton.getInstance("v1");
		return vhost.getApplication("a1").getAppInstance("i1");
	}

	// what a stream type entry of the vhost config gives: a stream class and its player class
	public static void addStreamType(IApplicationInstance appInstance, String type, Class<?> streamClass, Class<?> playClass)
	{
		// A null player class becomes a null player name, which the record test uses for a stream
		// type with no player.
		appInstance.getVHost().getStreamTypes().put(type, new StreamItem(type, streamClass.getName(), playClass == null ? null : playClass.getName()));
	}

	// the messages that the server logs from now on
	public static List<String> captureLog()
	{
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		// The appender is never removed, so each call adds one more, and every later message
		// reaches every list made so far.
		Logger.getRootLogger().addAppender(new AppenderSkeleton()
		{
			protected void append(LoggingEvent event)
			{
				// Only the message text is kept, without any attached throwable, so logged can
				// match only class names written into the message.
				messages.add(event.getRenderedMessage());
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		});
		return messages;
	}

	public static boolean logged(List<String> messages, Class<?> exceptionClass)
	{
		// Iterating a synchronized list needs the list's own lock, because the appender may add to
		// it from another thread during the scan.
		synchronized (messages)
		{
			for (String message : messages)
				if (message != null && message.contains(exceptionClass.getName()))
					return true;
		}
		return false;
	}

	public static void stop()
	{
		VHostSingleton.shutdown("v1");
	}
}
