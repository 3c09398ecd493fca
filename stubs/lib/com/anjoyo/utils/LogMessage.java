// Replacement for the app's missing log helper: hands on to android.util.Log.
package com.anjoyo.utils;

import android.util.Log;

public class LogMessage {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
