/*
 * Keeps a static reference to the Application, set in onCreate, plus a list of registered
 * activities that exit finishes together.
 */
package com.dradedor.utils;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
	private static MyApplication instance;
	private List<Activity> activityList = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static MyApplication getInstance() {
		return instance;
	}

	// 保存Activity，退出时统一关闭
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	// 关闭所有保存的Activity
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Cleared so that a later exit does not finish the same activities again.
		activityList.clear();
	}
}
