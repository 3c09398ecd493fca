// Plain stand-in for the Baidu push SDK (an outside push service, not rebuilt): sets nothing.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {
	/**
	 * The flag is ignored here, whereas Baidu's SDK turns its debug logging on or off with it.
	 */
	public static void enableDebugMode(Context context, boolean debug) {
	}
}
