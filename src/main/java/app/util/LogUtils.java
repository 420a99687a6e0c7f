/*
 * Writes debug messages to Logcat only while AppConfig.debug is set; debug uses a fixed tag.
 */
package app.util;

import android.util.Log;

import app.core.AppConfig;

public class LogUtils {

	public static void debug(String message) {
		log("sampleapp", message);
	}

	public static void log(String tag, String message) {
		if (AppConfig.debug)
			Log.d(tag, message);
	}

}
