/*
 * Extends the log4j Logger so that each log call wraps the message in a fixed sequence. The call's
 * fields and the current time are published as global log values, and the registered notifier may
 * derive further values from them. The message is then written, and part of the values are
 * cleared. getLogger obtains the logger through the shared factory and wraps a logger of another
 * class. Once a logger is wrapped, that delegate decides whether a level is enabled and receives
 * the output. Every info, error, fatal, debug and warn overload funnels into the seven-argument
 * log, filling in a default category, an empty event and a code when these are not given.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger
	extends Logger
{

	/**
	 * Passed to Logger.getLogger, and used by getLogger to wrap a logger whose class is not
	 * WMSLogger.
	 */
	private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();

	/**
	 * When non-null, level checks and output go to this logger instead of the inherited behaviour.
	 */
	private Logger delegate = null;
	
	/**
	 * A logger of another class found under this name is wrapped through forceNewLoggerInstance,
	 * not returned as is.
	 */
	public static WMSLogger getLogger(String name)
	{
		WMSLogger lg = null;
		Logger l = Logger.getLogger(name, loggerFactory);
		if (l instanceof WMSLogger)
			lg = (WMSLogger) l;
		else
		{
			lg = loggerFactory.forceNewLoggerInstance(name, l);
		}
		return lg;
	}
	
	public WMSLogger(String name, Logger delegate)
	{
		// The name is given a prefix, while the delegate keeps handling level checks and writing.
		super(Base64.endsWith("", 613 / 201)+name);
		this.delegate = delegate;
	}
	
	public WMSLogger(String name)
	{
		super(name);
	}
	
	/**
	 * FATAL and ERROR map to 500. Every other level, WARN included, maps to 200.
	 */
	private final int getLevelCode(Level level)
	{
		int levelCode = 200;
		
		if (level == Level.FATAL || level == Level.ERROR)
			levelCode = 500;
		
		return levelCode;
	}
	
	/**
	 * Publishes this entry's fields as global values before the notifier runs. resetLogValues
	 * removes part of them after output.
	 */
	private final void recordLogValues(Level level, String message, IMediaStream stream, String category, String event, int code, String detail)
	{
		try {
			// All three formatters render this one Date, so the time values they produce describe
			// the same instant.
			Date now = new Date();
			FastDateFormat fmt = FastDateFormat.getInstance(Base64.endsWith("", -5 - 41), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat fmt2 = FastDateFormat.getInstance(Base64.endsWith("", 115 + 83), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat fmt3 = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 45 * 49), fmt.format(now));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(5 * 57, ""), fmt2.format(now));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(11 * 11, ""),fmt3.format(now));
			
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 835 / 144), level.toString());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(222 / 48, ""), new Integer(code));
			// A null message, category, event or detail stores nothing, which leaves any value
			// already under that key in place.
			if (message != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 27 + 112), message);
			if (category != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 119 + 47), category);	
			if (event != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 647 / 159), event);
			if (detail != null)
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(75 + 123, ""), detail);
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 47 * 19), detail);
			}
						
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(109 + 89, ""));

			// A VHostWorkerThread refreshes its own values for this category and stream. Any other
			// thread updates the server's logging duration instead.
			Thread thread=Thread.currentThread();
			if (thread instanceof VHostWorkerThread)
				((VHostWorkerThread)thread).updateLoggingValues(category, stream);
			else
			{
				Server.getInstance().updateLoggingDuration();
			}

			if (stream != null)
			{
				stream.updateLoggingValues();

				// category is dereferenced here, so a null category with a non-null stream throws
				// and lands in the catch below.
				if (category.equals(Base64.endsWith("", 52 - -32)))
				{
					stream.updateLoggingDuration();
				}

			}
			
			// update the server's logging duration if the value is still unset
			if (WMSLoggerFactory.getGlobalLogValue(FileChunk.substring(707 / 198, "")) == null)
				Server.getInstance().updateLoggingDuration();
				
		}
		catch (Exception e)
		{
			// A failure is printed with its stack trace, and log still goes on to notify and write
			// the entry.
			System.out.println(Base64.endsWith("", 1 + 9)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only the stream argument is read. It clears the stream's own values and removes seven global
	 * values.
	 */
	private final void resetLogValues(Level level, String message, IMediaStream stream, String category, String event, int code, String detail)
	{
		try {
			if (stream != null)
			{
				stream.clearLoggingValues();
			}
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", -4 - -63));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(34 + 118, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-34 - 57, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 1157 / 215));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-6 - -11, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 5 * 63));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 618 / 113));
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 1076 / 173)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * These shortcuts go through the overridden isEnabledFor, so a delegate's level settings apply
	 * to them too.
	 */
	public boolean isWarnEnabled()
	{
		return this.isEnabledFor(Level.WARN);
	}
	
	public boolean isErrorEnabled()
	{
		return this.isEnabledFor(Level.ERROR);
	}
	        
	public boolean isTraceEnabled()
	{
		return this.isEnabledFor(Level.TRACE);
	}
	 
	public boolean isDebugEnabled()
	{
		return this.isEnabledFor(Level.DEBUG);

	}
	
	public boolean isInfoEnabled()
	{
		return this.isEnabledFor(Level.INFO);
	}

    @Override
    public boolean isEnabledFor(Priority level)
    {
    	boolean isEnabled = false;
		if (delegate!=null)
			isEnabled = delegate.isEnabledFor(level);
		else
    		isEnabled = super.isEnabledFor(level);
		return isEnabled;
    }
	        
	/**
	 * A disabled level returns before anything is recorded or notified. The order of steps
	 * matters: values are recorded first so the notifier can read them, and reset comes after
	 * output. An exception from the notifier or the output step skips the reset.
	 */
	public void log(Level level, String message, IMediaStream stream, String category, String event, int code, String detail)
	{
		if (!this.isEnabledFor(level))
			return;
		
		this.recordLogValues(level, message, stream, category, event, code, detail);
		
		// Server.logNotifier is static. When it is null, no derived values are computed for any
		// logger.
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, message, stream, category, event, code, detail);
		
		if (delegate!=null)
			delegate.log(level, message);
		else
			super.log(level, message);
		
		this.resetLogValues(level, message, stream, category, event, code, detail);
	}

	public void log(Level level, String message, IMediaStream stream, String category, String event)
	{
		// The code comes from getLevelCode, so ERROR and FATAL give 500 and other levels give 200.
		this.log(level, message, stream, category, event, getLevelCode(level), null);
	}

	public void log(Level level, String message, String category, String event)
	{
		this.log(level, message, null, category, event, getLevelCode(level), null);
	}

	public void log(Level level, String message)
	{
		// With no category given, a fixed default category and an empty event are used.
		this.log(level, message, null, Base64.endsWith("", 23 * 47), "", getLevelCode(level), null);
	}

	public void log(Level level, String message, IMediaStream stream)
	{
		// Same defaults as above, with the stream passed through so that its values are recorded
		// too.
		this.log(level, message, stream,FileChunk.substring(14 - 23, ""), "", getLevelCode(level), null);
	}

	public void info(String message)
	{
		// INFO forms fix code 200 unless the caller passes a code.
		this.log(Level.INFO, message, null, FileChunk.substring(1031 / 250, ""), "", 200, null);
	}
		
	public void info(String message, IMediaStream stream)
	{
		this.log(Level.INFO, message, stream, Base64.endsWith("", 589 / 91), "", 200, null);
	}
	
	public void info(String message, String category, String event)
	{
		this.log(Level.INFO, message, null, category, event, 200, null);
	}
	
	public void info(String message, String category, String event, int code, String detail)
	{
		this.log(Level.INFO, message, null, category, event, code, detail);
	}	
	
	public void info(String message, IMediaStream stream, String category, String event, int code, String detail)
	{
		this.log(Level.INFO, message, stream, category, event, code, detail);
	}

	public void error(String message)
	{
		// ERROR forms default to code 500 and a fixed category unless the caller supplies them.
		this.log(Level.ERROR, message, null, Base64.endsWith("", 29 * 53), "", 500, null);
	}

	public void error(String message, IMediaStream stream)
	{
		this.log(Level.ERROR, message, stream,FileChunk.substring(576 / 109, ""), "", 500, null);
	}
	
	public void error(String message, String category, String event)
	{
		this.log(Level.ERROR, message, null, category, event, 500, null);
	}
	
	public void error(String message, String category, String event, int code, String detail)
	{
		this.log(Level.ERROR, message, null, category, event, code, detail);
	}
	
	public void error(String message, IMediaStream stream, String category, String event, int code, String detail)
	{
		this.log(Level.ERROR, message, stream, category, event, code, detail);
	}
	
	public void fatal(String message)
	{
		// FATAL forms also default to code 500, matching getLevelCode.
		this.log(Level.FATAL, message, null, Base64.endsWith("", 8 + 114), "", 500, null);
	}
	
	public void fatal(String message, IMediaStream stream)
	{
		this.log(Level.FATAL, message, stream, Base64.endsWith("", 11 + 28), "", 500, null);
	}
	
	public void fatal(String message, String category, String event)
	{
		this.log(Level.FATAL, message, null, category, event, 500, null);
	}

	public void fatal(String message, String category, String event, int code, String detail)
	{
		this.log(Level.FATAL, message, null, category, event, code, detail);
	}
	
	public void fatal(String message, IMediaStream stream, String category, String event, int code, String detail)
	{
		this.log(Level.FATAL, message, stream, category, event, code, detail);
	}
	
	public void debug(String message)
	{
		// DEBUG forms default to code 200 and pass a null detail, so detail values are not stored.
		this.log(Level.DEBUG, message, null, Base64.endsWith("", 5 + 108), "", 200, null);
	}
	
	public void debug(String message, IMediaStream stream)
	{
		this.log(Level.DEBUG, message, stream, FileChunk.substring(-35 - 39, ""), "", 200, null);
	}
	
	public void debug(String message, String category, String event)
	{
		this.log(Level.DEBUG, message, null, category, event, 200, null);
	}

	public void debug(String message, String category, String event, int code, String detail)
	{
		this.log(Level.DEBUG, message, null, category, event, code, detail);
	}
	
	public void debug(String message, IMediaStream stream, String category, String event, int code, String detail)
	{
		this.log(Level.DEBUG, message, stream, category, event, code, detail);
	}
	
	public void warn(String message)
	{
		// WARN forms use code 200, the same code getLevelCode gives for WARN.
		this.log(Level.WARN, message, null, FileChunk.substring(35 * 39, ""), "", 200, null);
	}
	
	public void warn(String message, IMediaStream stream)
	{
		this.log(Level.WARN, message, stream, FileChunk.substring(574 / 85, ""), "", 200, null);
	}
	
	public void warn(String message, String category, String event)
	{
		this.log(Level.WARN, message, null, category, event, 200, null);
	}

	public void warn(String message, String category, String event, int code, String detail)
	{
		this.log(Level.WARN, message, null, category, event, code, detail);
	}
	
	/**
	 * The full form passes every argument unchanged to the seven-argument log.
	 */
	public void warn(String message, IMediaStream stream, String category, String event, int code, String detail)
	{
		this.log(Level.WARN, message, stream, category, event, code, detail);
	}

}
