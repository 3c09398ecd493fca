// Plain stand-in for the Baidu push SDK (an outside push service, not rebuilt): starts nothing.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	/**
	 * Unlike Baidu's PushManager.startWork, which binds the app to its push service and reports
	 * the result to the app's push receiver, this returns at once with no binding and no callback.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
	}
}
