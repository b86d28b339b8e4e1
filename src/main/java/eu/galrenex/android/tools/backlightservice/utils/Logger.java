/*
 * Thin wrappers over android.util.Log under one tag. Because DEBUG is a false constant, every call
 * does nothing.
 */
package eu.galrenex.android.tools.backlightservice.utils;

import android.util.Log;

public class Logger {
	public static final String TAG = "Backlight Manager"; 	
	private static final boolean DEBUG = false;
	
	public static void d(String log) {
		if(DEBUG) Log.d(TAG, log); 
	}
	
	public static void w(String log) {
		if(DEBUG) Log.w(TAG, log);
	}

	public static void i(String log) {
		if(DEBUG) Log.i(TAG, log);
	}

	public static void e(String log) {
		if(DEBUG) Log.e(TAG, log);
	}
}
