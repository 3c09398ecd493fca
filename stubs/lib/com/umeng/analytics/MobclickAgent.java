// Plain stand-in for the Umeng analytics SDK (an outside analytics service, not rebuilt): records nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	/**
	 * All three ignore the context and return at once, whereas Umeng's agent times the session
	 * between onResume and onPause and saves its data on onKillProcess.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onKillProcess(Context context) {
	}
}
