/*
 * Wraps one handler method found by reflection so that server code can call it with a fixed set of
 * argument shapes, one overload per kind of event: client requests with AMF parameters, sessions
 * of three HTTP streaming types, chunk and key lookups, file data and a single plain object. Each
 * overload passes its arguments unchanged and in order to Method.invoke on the stored target,
 * throws away any return value and keeps every Exception from reaching the caller. On failure it
 * unwraps one level of cause, builds a short location from the top stack frame, logs that with the
 * stored function name, and prints the full trace. The fields are set in the constructor and no
 * method here changes them, so one instance can serve many calls.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction {
	Class targetClass = null;
	/**
	 * Called by every overload; its parameter list must match the order and types of the arguments
	 * the chosen overload passes, or Method.invoke throws IllegalArgumentException, which is then
	 * logged like any other failure.
	 */
	Method method = null;
	/**
	 * Shown in every error line; the first overload passes its own functionName argument to the
	 * handler but still logs this stored name.
	 */
	String functionName = null;
	/**
	 * Receiver for every overload except the one taking obj; for a static handler Method.invoke
	 * ignores it, while for an instance handler a null here fails with NullPointerException inside
	 * the try and is logged.
	 */
	Object target = null;

	/**
	 * Stores the values without checks, so a null method shows up only at the first call, as a
	 * NullPointerException caught and logged by that overload.
	 */
	public ModuleFunction(Class targetClass, Method method, String functionName, Object target) {
		this.targetClass = targetClass;
		this.method = method;
		this.functionName = functionName;
		this.target = target;
	}

	/**
	 * Sends the dispatched name as the first argument, so the handler must take four parameters: a
	 * String, then client, function and params.
	 */
	public void invoke(String functionName, IClient client, RequestFunction function, AMFDataList params) {
		// Only Exception is caught: anything the handler throws, even an Error, arrives wrapped in
		// InvocationTargetException, but an Error raised by Method.invoke itself, such as
		// ExceptionInInitializerError, still reaches the caller.
		try {
			method.invoke(target, functionName, client, function, params);
		} catch (Exception e) {
			// The wrapping exception adds nothing useful, so its cause, the handler's own
			// exception, is logged instead; failures of the reflective call itself, like wrong
			// arguments, usually have no cause and are kept as they are.
			Throwable e2 = e;
			if (e2.getCause() != null)
				e2 = e2.getCause();

			// Used when the throwable carries no stack frames, which the JVM can omit for some
			// exceptions.
			String traceInfo = Base64.endsWith("|d`bbya", -59 - 60);
			StackTraceElement[] stackTrace = e2.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0) {
				traceInfo = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "("
						+ stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			}
			// One line holds the stored name, the exception's toString and the location, enough to
			// find the failing handler without the full trace.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(
					Base64.endsWith("zzcy|}1", 63 * 13) + this.functionName + Base64.endsWith("(8#", 53 * 61)
							+ e2.toString() + FileChunk.substring(58 - -47, "sj") + traceInfo);
			// The full trace goes to standard error too; the caller gets no return value or other
			// sign that the call failed.
			e2.printStackTrace();
		}
	}

	// Invokes the method on the given object instead of the stored target
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object obj) {
		try {
			// obj must be an instance of the method's declaring class unless the method is static,
			// or the call fails with IllegalArgumentException and is logged.
			method.invoke(obj, client, function, params);
		} catch (Exception e) {
			Throwable e2 = e;
			if (e2.getCause() != null)
				e2 = e2.getCause();

			String traceInfo = Base64.endsWith("\"6244+3", 35 * 61);
			StackTraceElement[] stackTrace = e2.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0) {
				traceInfo = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "("
						+ stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(
					FileChunk.substring(-19 - -61, "cezbej8") + this.functionName + FileChunk.substring(1424 / 208, "/=(")
							+ e2.toString() + FileChunk.substring(41 * 63, "-8") + traceInfo);
			e2.printStackTrace();
		}
	}

	/**
	 * The compiler picks an overload from the static argument types at the call site, so this one
	 * runs for a Cupertino session with a request and response, and the handler must take those
	 * three values in this order.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp) {
		try {
			method.invoke(target, httpStreamerSession, req, resp);
		} catch (Exception e) {
			Throwable e2 = e;
			if (e2.getCause() != null)
				e2 = e2.getCause();

			String traceInfo = FileChunk.substring(6 - -62, "1+-)'>$");
			StackTraceElement[] stackTrace = e2.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0) {
				traceInfo = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "("
						+ stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(
					FileChunk.substring(1203 / 214, "lhqgbo#") + this.functionName + Base64.endsWith("/=(", 818 / 120)
							+ e2.toString() + FileChunk.substring(-44 - 10, "pk") + traceInfo);
			e2.printStackTrace();
		}
	}

	/**
	 * A byte array is not an Object array, so data reaches the handler as one trailing argument
	 * rather than being spread into many.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp,
			byte[] data) {
		try {
			method.invoke(target, httpStreamerSession, req, resp, data);
		} catch (Exception e) {
			Throwable e2 = e;
			if (e2.getCause() != null)
				e2 = e2.getCause();

			String traceInfo = FileChunk.substring(45 * 13, "<$ \"\"9!");
			StackTraceElement[] stackTrace = e2.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0) {
				traceInfo = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "("
						+ stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(
					FileChunk.substring(1 + 42, "bb{adu9") + this.functionName + Base64.endsWith("sa|", -27 + 117)
							+ e2.toString() + FileChunk.substring(109 - 82, "!<") + traceInfo);
			e2.printStackTrace();
		}
	}

	/**
	 * Same shape as the three-argument Cupertino overload, but for a San Jose session; errors are
	 * handled the same way.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, IHTTPRequest req, IHTTPResponse resp) {
		try {
			method.invoke(target, httpStreamerSession, req, resp);
		} catch (Exception e) {
			Throwable e2 = e;
			if (e2.getCause() != null)
				e2 = e2.getCause();

			String traceInfo = FileChunk.substring(49 + 14, "j.*,,3+");
			StackTraceElement[] stackTrace = e2.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0) {
				traceInfo = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "("
						+ stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(
					FileChunk.substring(663 / 100, "oi~fan$") + this.functionName + Base64.endsWith("/=(", 642 / 104)
							+ e2.toString() + Base64.endsWith("%`", -54 - 11) + traceInfo);
			e2.printStackTrace();
		}
	}

	/**
	 * Takes only the session and raw bytes, so the handler's second parameter must accept byte[].
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, byte[] data) {
		try {
			method.invoke(target, httpStreamerSession, data);
		} catch (Exception e) {
			Throwable e2 = e;
			if (e2.getCause() != null)
				e2 = e2.getCause();

			String traceInfo = Base64.endsWith("qkmig~d", 884 / 202);
			StackTraceElement[] stackTrace = e2.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0) {
				traceInfo = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "("
						+ stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(
					Base64.endsWith("mkphcl\"", 4 - -32) + this.functionName + FileChunk.substring(-27 - 20, "xhs")
							+ e2.toString() + Base64.endsWith("ql", 35 * 57) + traceInfo);
			e2.printStackTrace();
		}
	}

	/**
	 * Passes the index object and encryption info along with the chunk number and mode; the
	 * handler gets all five in this order.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPStreamerCupertinoIndex cupertinoIndex,
			CupertinoEncInfo encInfo, long chunkId, int mode) {
		try {
			// chunkId and mode are autoboxed here and unboxed by Method.invoke. The
			// handler must therefore declare long and int, or compatible wrapper types, or the
			// call fails with IllegalArgumentException.
			method.invoke(target, httpStreamerSession, cupertinoIndex, encInfo, chunkId, mode);
		} catch (Exception e) {
			Throwable e2 = e;
			if (e2.getCause() != null)
				e2 = e2.getCause();

			String traceInfo = FileChunk.substring(89 - 65, "mwqusjp");
			StackTraceElement[] stackTrace = e2.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0) {
				traceInfo = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "("
						+ stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class)
					.error(FileChunk.substring(50 - 1, "x|e{~s?") + this.functionName + Base64.endsWith("?-8", -33 + 55)
							+ e2.toString() + Base64.endsWith("up", -52 - -35) + traceInfo);
			e2.printStackTrace();
		}
	}

	/**
	 * San Jose match for the Cupertino session-and-bytes overload.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, byte[] data) {
		try {
			method.invoke(target, httpStreamerSession, data);
		} catch (Exception e) {
			Throwable e2 = e;
			if (e2.getCause() != null)
				e2 = e2.getCause();

			String traceInfo = FileChunk.substring(55 * 49, "rfbdd{c");
			StackTraceElement[] stackTrace = e2.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0) {
				traceInfo = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "("
						+ stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class)
					.error(Base64.endsWith("hluknc/", 37 * 45) + this.functionName
							+ FileChunk.substring(-43 - -63, "=/6") + e2.toString() + FileChunk.substring(5 * 47, "ql")
							+ traceInfo);
			e2.printStackTrace();
		}
	}

	/**
	 * filePath and data go through untouched; nothing here checks that the bytes belong to that
	 * file.
	 */
	public void invoke(IApplicationInstance appInstance, String filePath, byte[] data) {
		try {
			method.invoke(target, appInstance, filePath, data);
		} catch (Exception e) {
			Throwable e2 = e;
			if (e2.getCause() != null)
				e2 = e2.getCause();

			String traceInfo = Base64.endsWith("$<8::!9", 25 * 25);
			StackTraceElement[] stackTrace = e2.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0) {
				traceInfo = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "("
						+ stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(
					FileChunk.substring(94 + 71, "lhqgbo#") + this.functionName + FileChunk.substring(42 - 60, "gup")
							+ e2.toString() + FileChunk.substring(31 * 51, "7.") + traceInfo);
			e2.printStackTrace();
		}
	}

	/**
	 * Keyed by a live packetizer and an index name instead of a session and an index object; the
	 * remaining three arguments match the Cupertino chunk overload.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String liveIndexName, CupertinoEncInfo encInfo,
			long chunkId, int mode) {
		try {
			// chunkId and mode are boxed and unboxed just as in the chunk
			// overload above.
			method.invoke(target, liveStreamPacketizer, liveIndexName, encInfo, chunkId, mode);
		} catch (Exception e) {
			Throwable e2 = e;
			if (e2.getCause() != null)
				e2 = e2.getCause();

			String traceInfo = FileChunk.substring(63 * 21, "~bf``g\u007f");
			StackTraceElement[] stackTrace = e2.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0) {
				traceInfo = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "("
						+ stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(
					Base64.endsWith("40)ojg+", 47 - 50) + this.functionName + FileChunk.substring(21 * 37, " 0+")
							+ e2.toString() + Base64.endsWith("9$", 732 / 213) + traceInfo);
			e2.printStackTrace();
		}
	}

	/**
	 * Hands the Smooth Streaming session and its PlayReady key info to the handler.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo playReadyKeyInfo) {
		try {
			method.invoke(target, httpStreamerSession, playReadyKeyInfo);
		} catch (Exception e) {
			Throwable e2 = e;
			if (e2.getCause() != null)
				e2 = e2.getCause();

			String traceInfo = FileChunk.substring(825 / 199, "qkmig~d");
			StackTraceElement[] stackTrace = e2.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0) {
				traceInfo = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "("
						+ stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(
					FileChunk.substring(55 * 39, "(,5+.#o") + this.functionName + Base64.endsWith("*>%", 443 / 138)
							+ e2.toString() + Base64.endsWith("a|", 26 - 63) + traceInfo);
			e2.printStackTrace();
		}
	}

	/**
	 * Same key info as the previous overload, but addressed by application instance and stream
	 * name instead of a session.
	 */
	public void invoke(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo) {
		try {
			method.invoke(target, appInstance, streamName, playReadyKeyInfo);
		} catch (Exception e) {
			Throwable e2 = e;
			if (e2.getCause() != null)
				e2 = e2.getCause();

			String traceInfo = FileChunk.substring(-7 + 115, "9#%!?&<");
			StackTraceElement[] stackTrace = e2.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0) {
				traceInfo = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "("
						+ stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class)
					.error(FileChunk.substring(75 + 58, "lhqgbo#") + this.functionName + Base64.endsWith("\"6-", 95 + 76)
							+ e2.toString() + FileChunk.substring(29 * 39, "ql") + traceInfo);
			e2.printStackTrace();
		}
	}

	/**
	 * Like the first overload without the leading name, so the handler takes exactly client,
	 * function and params.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params) {
		try {
			method.invoke(target, client, function, params);
		} catch (Exception e) {
			Throwable e2 = e;
			if (e2.getCause() != null)
				e2 = e2.getCause();

			String traceInfo = FileChunk.substring(-8 - -60, "a{}ywnt");
			StackTraceElement[] stackTrace = e2.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0) {
				traceInfo = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "("
						+ stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(
					FileChunk.substring(954 / 147, "oi~fan$") + this.functionName + Base64.endsWith("/=(", 31 - 25)
							+ e2.toString() + Base64.endsWith(",7", 46 - 24) + traceInfo);
			e2.printStackTrace();
		}
	}

	/**
	 * obj has static type Object, so the compiler wraps it in a one-element array for
	 * Method.invoke; the handler gets one argument even when obj is itself an array or null.
	 */
	public void invoke(Object obj) {
		try {
			method.invoke(target, obj);
		} catch (Exception e) {
			Throwable e2 = e;
			if (e2.getCause() != null)
				e2 = e2.getCause();

			String traceInfo = Base64.endsWith(" 8<66-5", 25 * 29);
			StackTraceElement[] stackTrace = e2.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0) {
				traceInfo = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "("
						+ stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(
					Base64.endsWith("::#9<=q", 125 - 10) + this.functionName + Base64.endsWith(":.5", 42 - 23) + e2.toString()
							+ Base64.endsWith("nu", 26 - -58) + traceInfo);
			// Like every other overload, this returns normally after logging, so a failing handler
			// never stops the caller.
			e2.printStackTrace();
		}
	}
}
