/*
 * Forwards each call to the matching android.util.Log level only while the static flag is set. The
 * flag is process-wide, so one setEnabled call turns logging on or off for every caller.
 */
package com.meldavex.jet;

import android.util.Log;

/**
 * android.util.Log behind one switch: nothing is written until setEnabled(true).
 */
public class LogWrap {
	private static boolean enabled = false;

	public static void setEnabled(boolean enable) {
		enabled = enable;
	}

	public static void verbose(String tag, String message) {
		if (enabled) {
			Log.v(tag, message);
		}
	}

	public static void debug(String tag, String message) {
		if (enabled) {
			Log.d(tag, message);
		}
	}

	public static void info(String tag, String message) {
		if (enabled) {
			Log.i(tag, message);
		}
	}

	public static void error(String tag, String message) {
		if (enabled) {
			Log.e(tag, message);
		}
	}
}
