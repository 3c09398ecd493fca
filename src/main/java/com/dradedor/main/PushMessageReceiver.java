/*
 * Ignores the message contents: every push it receives sets the shared audit flag on Userinfo and
 * then sends a plain broadcast with no extras.
 */
package com.dradedor.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradedor.utils.Userinfo;

/**
 * Receives the push service's messages. A message means something waits for audit: the 待审核
 * tile gets its dot, and MainActivity is told through "dradedor.getMsg".
 */
public class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Set before the broadcast so that whoever handles it already sees the flag.
		Userinfo.getInstance().haveShenhe = true;
		context.sendBroadcast(new Intent("dradedor.getMsg"));
	}

}
