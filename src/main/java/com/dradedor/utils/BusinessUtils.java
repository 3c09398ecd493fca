/*
 * Reads this app's versionCode from the package manager, returning 0 if the app's own package
 * cannot be found.
 */
package com.dradedor.utils;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class BusinessUtils {
	// 获取当前版本号(versionCode)
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
