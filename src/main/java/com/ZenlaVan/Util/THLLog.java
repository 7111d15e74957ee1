package com.ZenlaVan.Util;

import android.util.Log;

/**
 * The library's log: every call goes to android.util.Log under the caller's tag. Debug lines are
 * written only while DEBUG is on; errors are always written.
 */
public class THLLog {

	/**
	 * Switches the debug lines of the whole library on or off.
	 */
	public static boolean DEBUG = true;

	public static void d(String tag, String msg) {
		if (DEBUG) Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (DEBUG) Log.d(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
