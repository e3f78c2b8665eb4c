/*
 * Wraps android.util.Log with two filters: a level threshold kept in a shared Logger, and static
 * switches. debug gates the verbose, debug and info methods, and trace gates printStackTrace. The
 * error methods pass only the level check.
 */
package cn.zenrevik.offprint.util;

import android.os.Looper;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static logging helpers over android.util.Log.
 */
public final class AppLog {

	public static class Logger {
		/**
		 * The VERBOSE default is the lowest priority, so every message passes until setLevel
		 * raises it.
		 */
		private int level = Log.VERBOSE;

		public void setLevel(int level) {
			this.level = level;
		}

		/**
		 * Passes priorities at or above the level: after setLevel(Log.INFO), v and d are dropped
		 * while i and e pass.
		 */
		boolean isLoggable(int priority) {
			return priority >= level;
		}
	}

	private static final String TAG = "AppLog";
	private static final Logger logger = new Logger();
	/**
	 * Turning debug off silences v, d and i, but not e.
	 */
	private static boolean debug = true;
	private static boolean trace = true;

	private AppLog() {
	}

	public static Logger getLogger() {
		return logger;
	}

	public static void setDebug(boolean isDebug) {
		debug = isDebug;
	}

	public static void trace(boolean isTrace) {
		trace = isTrace;
	}

	public static void v(String tag, String msg) {
		if (debug && logger.isLoggable(Log.VERBOSE)) {
			// String.valueOf turns a null message into the text "null" before it reaches Log.
			Log.v(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (debug && logger.isLoggable(Log.DEBUG)) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (debug && logger.isLoggable(Log.INFO)) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (logger.isLoggable(Log.ERROR)) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	/**
	 * The stack trace goes through the level check but not the trace switch.
	 */
	public static void e(String tag, Throwable t) {
		e(tag, throwable2String(t));
	}

	public static void printStackTrace(Throwable t) {
		if (trace) {
			Log.e(TAG, throwable2String(t));
		}
	}

	public static String throwable2String(Throwable t) {
		// A null Throwable gives an empty string, so callers can append the result without
		// checking.
		if (t == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	public static void classicAssert(boolean cond, String msg) {
		if (!cond) {
			Log.e(TAG, "assert failed: " + msg);
		}
	}

	public static void mustNotMainThread() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// Only logs with a fresh Throwable, whose stack shows the caller; execution goes on.
			Log.e(TAG, "must not run on the main thread", new Throwable());
		}
	}
}
