/*
 * Turns running client and stream totals, read from the global log values, into amounts added
 * since the previous log entry for the same key. For each log call, onLog removes five global
 * values and then picks a branch by category. The branch reads the current byte and duration
 * totals and keeps the last totals per key in one of two maps. The first entry for a key publishes
 * zero increments, and later entries publish the difference through the setters of the two inner
 * holder classes. Since onLog is synchronized, calls to it on one instance run one at a time while
 * they touch the maps.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * Registered as an ILogNotify, it is called with the same arguments that WMSLogger.log receives,
 * before the message is written.
 */
public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";

	// used for the client level logging data
	Map<String, ClientLogInfo> clientInfoMap = new HashMap<String, ClientLogInfo>();

	// used for the stream level logging data
	Map<String, StreamLogInfo> streamInfoMap = new HashMap<String, StreamLogInfo>();

	// this function is called whenever log data is saved to the log files
	public synchronized void onLog(Level level, String message, IMediaStream stream, String category, String event, int code, String detail)
	{
		// Any exception, such as a ClassCastException or a NullPointerException from unboxing an
		// absent value, is swallowed by the empty catch. The entry then stops at the step that
		// failed.
		try
		{
			// These removals run before the category check, so nothing set under these keys by an
			// earlier entry remains when neither branch below publishes.
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-44 - -55, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 29 * 53));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(426 / 102, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-16 - 42, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(54 - 24, ""));

			// handle client level entries
			if (category.equals(Base64.endsWith("", 29 * 11)))
			{

				String clientId = (String)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith("", 1013 / 173));
				// The session value must be an Integer. If it is absent, toString throws and the
				// whole entry ends in the catch.
				String sessionId = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith("", -47 + 103))).toString();

				// The key joins client id and session id with an empty separator. For example,
				// client id "c7" and session 3 give the key "c73".
				String clientKey = clientId + "" + sessionId;

				// These are running totals so far, not per-entry amounts. The casts require Long,
				// Long and Double values to be present.
				long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.substring(11 * 35, ""));
				long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.substring(61 * 11, ""));
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith("", -4 - -59));

				ClientLogInfo cli = clientInfoMap.get(clientKey);
				// The first entry for a key only stores the totals as a baseline, so it publishes
				// zero increments instead of the whole total.
				if (cli == null)
				{
					cli = new ClientLogInfo(cs_bytes, sc_bytes, x_duration);
					clientInfoMap.put(clientKey, cli);
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 974 / 233), new Long(0));
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 32 - 17), new Long(0));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(21 - 19, ""), new Double(0));
				}
				else
				{
					// Each setter stores the new total and returns the growth since the previous
					// entry for this key. For example, totals of 1500 and then 4000 publish 2500.
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 974 / 233), new Long(cli.setCSBytes(cs_bytes)));
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 32 - 17), new Long(cli.setSCBytes(sc_bytes)));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(21 - 19, ""), new Double(cli.setDuration(x_duration)));
				}

				// On this event the key is dropped after its increments are published, so a later
				// entry with the same key starts again from a new baseline.
				if (event.equals(Base64.endsWith("", 19 * 51)))
					clientInfoMap.remove(clientKey);
			}
			// handle stream level entries
			else if (category.equals(Base64.endsWith("", 5 - 23)))
			{
				// Unlike the client branch, an absent client id or session falls back to a
				// default, so a stream entry still gets a key.
				String clientId = (String)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith("", 723 / 223));
				if (clientId == null)
					clientId = Base64.endsWith("", 100 + 82);

				String sessionId = Base64.endsWith("", 4 - 58);
				// sessionId is replaced only when the checked global value is present.
				if (WMSLoggerFactory.getGlobalLogValue(FileChunk.substring(111 + 3, "")) != null)
					sessionId = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith("", 3 - 1))).toString();

				// With no stream, a fixed default name is used. Otherwise the name is the text of
				// stream.getSrc().
				String streamName = FileChunk.substring(-41 - 42, "");
				if (stream != null)
					streamName = stream.getSrc() + "";

				// The stream key extends the client key with the stream name, so each stream of
				// one session has its own totals.
				String streamKey = clientId + "" + sessionId + "" + streamName;

				// Reading these stream totals still throws when a value is absent, even though the
				// key parts above have fallbacks.
				long cs_stream_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith("", 1128 / 164));
				long sc_stream_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.substring(123 + 117, ""));
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.substring(18 - 40, ""));

				StreamLogInfo sli = streamInfoMap.get(streamKey);
				// The first entry for a stream key stores its totals and publishes zeros, just as
				// the client branch does.
				if (sli == null)
				{
					sli = new StreamLogInfo(cs_stream_bytes, sc_stream_bytes, x_duration);
					streamInfoMap.put(streamKey, sli);
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 7 + 4), new Long(0));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(1177 / 245, ""), new Long(0));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(512 / 74, ""), new Double(0));
				}
				else
				{
					// Each published value is the non-negative growth since the previous entry for
					// the same stream key.
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 7 + 4), new Long(sli.setStreamCSBytes(cs_stream_bytes)));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(1177 / 245, ""), new Long(sli.setStreamSCBytes(sc_stream_bytes)));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(512 / 74, ""), new Double(sli.setDuration(x_duration)));
				}

				// Removing the key on this event makes the next entry for the same stream start
				// from a new baseline.
				if (event.equals(Base64.endsWith("", 149 / 36)))
					streamInfoMap.remove(streamKey);
			}

		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Holds the last totals seen for one client key. Each setter replaces a total and returns how
	 * much it grew.
	 */
	class ClientLogInfo
	{
		long cs_bytes = 0;
		long sc_bytes = 0;
		double x_duration = 0.0;

		/**
		 * The constructor values become the baseline that the first setter call subtracts from.
		 */
		public ClientLogInfo(long cs_bytes, long sc_bytes, double x_duration)
		{
			this.cs_bytes = cs_bytes;
			this.sc_bytes = sc_bytes;
			this.x_duration = x_duration;
		}

		/**
		 * A total lower than the stored one, such as 100 after 400, returns 0 instead of -300 but
		 * still becomes the new baseline.
		 */
		public long setCSBytes(long cs_bytes)
		{
			long inc = cs_bytes - this.cs_bytes;
			this.cs_bytes = cs_bytes;
			if (inc < 0)
				inc = 0;
			return inc;
		}

		public long setSCBytes(long sc_bytes)
		{
			long inc = sc_bytes - this.sc_bytes;
			this.sc_bytes = sc_bytes;
			if (inc < 0)
				inc = 0;
			return inc;
		}

		/**
		 * The increment is clamped at zero and rounded to three decimals. For example, 1.23456
		 * becomes Math.round(1234.56) = 1235, which gives 1.235.
		 */
		public double setDuration(double x_duration)
		{
			double inc = x_duration - this.x_duration;
			this.x_duration = x_duration;
			if (inc < 0.0)
				inc = 0.0;

			inc = ((double)Math.round(inc * 1000.0)) / 1000.0;
			return inc;
		}
	}

	/**
	 * The same increment logic as ClientLogInfo, applied to one client, session and stream
	 * combination.
	 */
	class StreamLogInfo
	{
		long cs_stream_bytes = 0;
		long sc_stream_bytes = 0;
		double x_duration = 0.0;

		public StreamLogInfo(long cs_stream_bytes, long sc_stream_bytes, double x_duration)
		{
			this.cs_stream_bytes = cs_stream_bytes;
			this.sc_stream_bytes = sc_stream_bytes;
			this.x_duration = x_duration;
		}

		/**
		 * The stored value is replaced even when the returned increment is clamped to 0.
		 */
		public long setStreamCSBytes(long cs_stream_bytes)
		{
			long inc = cs_stream_bytes - this.cs_stream_bytes;
			this.cs_stream_bytes = cs_stream_bytes;
			if (inc < 0)
				inc = 0;
			return inc;
		}

		public long setStreamSCBytes(long sc_stream_bytes)
		{
			long inc = sc_stream_bytes - this.sc_stream_bytes;
			this.sc_stream_bytes = sc_stream_bytes;
			if (inc < 0)
				inc = 0;
			return inc;
		}

		/**
		 * The result is rounded to three decimals after the clamp, so a negative difference gives
		 * exactly 0.0.
		 */
		public double setDuration(double x_duration)
		{
			double inc = x_duration - this.x_duration;
			this.x_duration = x_duration;
			if (inc < 0.0)
				inc = 0.0;

			inc = ((double)Math.round(inc * 1000.0)) / 1000.0;
			return inc;
		}
	}

}
