/*
 * Writes debug, warning and error messages to the Android log under one tag, but only while
 * GISettings.mDebugLogging is on; otherwise all three calls do nothing.
 */
package com.elravo.giservices.utils;

import android.util.Log;

import com.elravo.giservices.settings.GISettings;

public class GILogger {

	public static final String LOG_TAG = ""; //$NON-NLS-1$

	public static void d(String message) {
		if (GISettings.mDebugLogging) {
			Log.d(LOG_TAG, message);
		}
	}

	public static void w(String message) {
		if (GISettings.mDebugLogging) {
			Log.w(LOG_TAG, message);
		}
	}

	public static void e(String message) {
		if (GISettings.mDebugLogging) {
			Log.e(LOG_TAG, message);
		}
	}
}
