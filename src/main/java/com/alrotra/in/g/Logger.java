package com.alrotra.in.g;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs through android.util.Log at or above the level set by setLogLevel (an android.util.Log
 * priority). While logging to a file is on, each line is also appended to a file on external
 * storage. Every method works before init; the file is written only after it.
 * The short names d, i, w, e are debug, info, warn, error.
 */
public final class Logger {

	private static final String PREFS_NAME = "logger";
	private static final String KEY_LOG_TO_FILE = "logToFile";

	private static volatile int logLevel = Log.DEBUG;
	private static volatile boolean logToFile = false;
	private static volatile File logFile = null;
	private static final Object fileLock = new Object();

	private Logger() {
	}

	/** Loads the kept log-to-file flag. */
	public static void init(Context context) {
		logFile = new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "/log.txt");
		logToFile = getPrefs(context).getBoolean(KEY_LOG_TO_FILE, false);
	}

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static boolean isLogToFileEnabled() {
		return logToFile;
	}

	public static void setLogToFile(Context context, boolean enabled) {
		if (logFile == null) {
			init(context);
		}
		logToFile = enabled;
		getPrefs(context).edit().putBoolean(KEY_LOG_TO_FILE, enabled).commit();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Where the caller of this method was called from: the depth frames above the caller, the
	 * outermost first, each preceded by sep. Depth 1 gives the caller's caller alone.
	 */
	public static String getCallerInfo(int depth, char sep) {
		final StackTraceElement[] stack = new Throwable().getStackTrace();
		final StringBuilder sb = new StringBuilder();
		for (int i = Math.min(depth + 1, stack.length - 1); i >= 2; i--) {
			sb.append(sep).append(stack[i].getClassName()).append('.').append(stack[i].getMethodName())
					.append('(').append(stack[i].getFileName()).append(':').append(stack[i].getLineNumber()).append(')');
		}
		return sb.toString();
	}

	public static String getStackTraceString(Throwable tr) {
		return Log.getStackTraceString(tr);
	}

	private static void println(int priority, String tag, String msg, Throwable tr) {
		if (priority < logLevel) {
			return;
		}
		String text = String.valueOf(msg);
		if (tr != null) {
			text = text + '\n' + Log.getStackTraceString(tr);
		}
		Log.println(priority, tag, text);
		if (logToFile && logFile != null) {
			writeToFile(priority, tag, text);
		}
	}

	private static void writeToFile(int priority, String tag, String text) {
		synchronized (fileLock) {
			FileWriter writer = null;
			try {
				logFile.getParentFile().mkdirs();
				writer = new FileWriter(logFile, true);
				writer.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " "
						+ android.os.Process.myPid() + " " + "??VDIWEA".charAt(priority) + "/" + tag + ": " + text + "\n");
			} catch (IOException e) {
				Log.w("Logger", "log file: " + e);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						Log.w("Logger", "log file: " + e);
					}
				}
			}
		}
	}

	public static void verbose(String tag, String msg) {
		println(Log.VERBOSE, tag, msg, null);
	}

	public static void debug(String tag, String msg) {
		println(Log.DEBUG, tag, msg, null);
	}

	public static void info(String tag, String msg) {
		println(Log.INFO, tag, msg, null);
	}

	public static void info(String tag, String msg, Throwable tr) {
		println(Log.INFO, tag, msg, tr);
	}

	public static void warn(String tag, String msg) {
		println(Log.WARN, tag, msg, null);
	}

	public static void warn(String tag, String msg, Throwable tr) {
		println(Log.WARN, tag, msg, tr);
	}

	public static void error(String tag, String msg) {
		println(Log.ERROR, tag, msg, null);
	}

	public static void error(String tag, String msg, Throwable tr) {
		println(Log.ERROR, tag, msg, tr);
	}

	public static void d(String tag, String msg) {
		debug(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		println(Log.DEBUG, tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		info(tag, msg);
	}

	public static void w(String tag, String msg) {
		warn(tag, msg);
	}

	public static void e(String tag, String msg) {
		error(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		error(tag, msg, tr);
	}
}
