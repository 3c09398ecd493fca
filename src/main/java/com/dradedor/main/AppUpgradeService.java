/*
 * Downloads and installs a newer APK of this app. onStart reads a download URL and file name from
 * the intent. If that file already sits in the external storage root and checkApkFile accepts it,
 * the file is installed at once. Otherwise a progress notification is posted and AppUpgradeThread
 * downloads the file. The download listener posts progress, success and failure to mHandler, whose
 * handleMessage updates the notification, shows toasts and starts the install.
 */
package com.dradedor.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.anjoyo.utils.DownloadUtils;
import com.calnorex.dradedor.R;
import com.dradedor.utils.BusinessUtils;

import java.io.File;

public class AppUpgradeService extends Service {
	public static final int APP_VERSION_LATEST = 0;
	
	public static final int APP_VERSION_OLDER = 1;

	/**
	 * The what codes used between the download thread and mHandler.
	 */
	private static final int DOWNLOAD_SUCCESS = 0;

	private static final int DOWNLOAD_ING = 1;
	
	private static final int DOWNLOAD_FAIL = -1;

	private String mDownloadUrl = null;
	
	private String apkFileName = "";

	/**
	 * One id shared by every notify and cancel call, so each update replaces the same
	 * notification.
	 */
	public static final int mNotificationId = 100;

	private NotificationManager mNotificationManager = null;

	private Notification mNotification = null;

	private PendingIntent mPendingIntent = null;

	private File destDir = null;

	/**
	 * Set by AppUpgradeThread before downloading. The listener and the success branch of mHandler
	 * read it.
	 */
	private File destFile = null;

	private Handler mHandler;

	@Override
	public void onCreate() {
		super.onCreate();

		// Created in onCreate with no looper argument, so messages run on the thread that called
		// onCreate, not on the download thread.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case DOWNLOAD_SUCCESS:
					Toast.makeText(getApplicationContext(), "新版本下载成功,开始安裝。", Toast.LENGTH_LONG).show();
					install(destFile);
					break;
				case DOWNLOAD_ING:
					// arg1 is the download percent. It matches the bar maximum of 100: for
					// example, 42 fills the bar to 42 and shows "42%".
					mNotification.contentView.setProgressBar(
							R.id.app_upgrade_progressbar, 100, msg.arg1, false);
					mNotification.contentView.setTextViewText(
							R.id.app_upgrade_progresstext, msg.arg1 + "%");

					mNotificationManager.notify(mNotificationId, mNotification);
					break;
				case DOWNLOAD_FAIL:
					Toast.makeText(getApplicationContext(), "新版本下载失败,请稍候再试。", Toast.LENGTH_LONG).show();
					// A failure removes the progress notification entirely.
					mNotificationManager.cancel(mNotificationId);
					break;
				}
			}
		};
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// 被系统重启时 intent 为 null，没有要下载的地址
		if (intent == null) {
			stopSelf();
			return;
		}
		mDownloadUrl = intent.getStringExtra("downloadUrl");
		apkFileName = intent.getStringExtra("apkFileName");
		// Without mounted external storage no download starts.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			destDir = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/");
			if (destDir.exists()) {
				// This local destFile is separate from the field. The thread sets the field itself
				// before it downloads.
				File destFile = new File(destDir.getPath() + "/" + apkFileName);
				// A file with the same name that isn't this package, or isn't a higher version, is
				// treated as absent. The download is then written to that same path.
				if (destFile.exists() && destFile.isFile()
						&& checkApkFile(destFile.getPath())) {
					install(destFile);
					stopSelf();
					super.onStart(intent, startId);
				}
				else{
					showNotification();
				}
			}
		} else {
			super.onStart(intent, startId);
		}
		super.onStart(intent, startId);
	}

	/**
	 * Builds the notification at 0%, cancels any earlier one with the same id and posts the new
	 * one. It starts the thread last, because the listener callbacks use mNotification and
	 * mNotificationManager, which must be set first.
	 */
	private void showNotification() {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotification = new Notification();
		mNotification.contentView = new RemoteViews(getApplication()
				.getPackageName(), R.layout.upgrade_notification);
		Intent completingIntent = new Intent();
		completingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		completingIntent.setClass(getApplication().getApplicationContext(),
				AppUpgradeService.class);
		mPendingIntent = PendingIntent.getActivity(this, R.string.app_name,
				completingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		mNotification.icon = R.drawable.ic_launcher;
		mNotification.tickerText = "下载中";
		mNotification.contentIntent = mPendingIntent;
		mNotification.contentView.setProgressBar(R.id.app_upgrade_progressbar,
				100, 0, false);
		mNotification.contentView.setTextViewText(
				R.id.app_upgrade_progresstext, 0 + "%");

		mNotificationManager.cancel(mNotificationId);
		mNotificationManager.notify(mNotificationId, mNotification);
		new AppUpgradeThread().start();		
	}

	/**
	 * Repeats the storage check on its own thread and creates the directory when it is missing. It
	 * then installs an already valid file or downloads a new one. stopSelf runs when run returns,
	 * whichever branch was taken.
	 */
	class AppUpgradeThread extends Thread {

		public AppUpgradeThread() {
		}

		@Override
		public void run() {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				if (destDir == null)
					destDir = new File(Environment.getExternalStorageDirectory()
							.getPath() + "/");
				if (destDir.exists() || destDir.mkdirs()) {
					destFile = new File(destDir.getPath() + "/" + apkFileName);
					if (destFile.exists() && destFile.isFile()
							&& checkApkFile(destFile.getPath()))
						install(destFile);
					else {
						try {
							DownloadUtils.download(mDownloadUrl, destFile,
									false, downloadListener);
						} catch (Exception e) {
							// Any exception from the download posts DOWNLOAD_FAIL, so the handler
							// shows the failure toast and removes the notification.
							Message msg = mHandler.obtainMessage();
							msg.what = DOWNLOAD_FAIL;
							mHandler.sendMessage(msg);
							e.printStackTrace();
						}
					}
				}
			}
			stopSelf();
		}
	}

	// 判断apksdcard中是否是升级包
	public boolean checkApkFile(String apkFilePath) {
		boolean result = false;
		PackageInfo pInfo;
		try {
			pInfo = this.getPackageManager().getPackageArchiveInfo(
					apkFilePath, PackageManager.GET_ACTIVITIES);
			if (pInfo == null) {
				return false;
			}
			if (!getPackageName().equals(pInfo.packageName)) {
				return false;
			}
			int apkScard = pInfo.versionCode;
			if (apkScard > BusinessUtils.getVersionCode(getApplicationContext()))
				result = true;
			else
				result = false;

		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * downloading forwards progress through mHandler. downloaded changes the notification
	 * directly, then checks the file before asking mHandler to install it.
	 */
	private DownloadUtils.DownloadListener downloadListener = new DownloadUtils.DownloadListener() {

		@Override
		public void downloading(int percent) {
			Message msg = mHandler.obtainMessage();
			msg.what = DOWNLOAD_ING;
			msg.arg1 = percent;
			mHandler.sendMessage(msg);
		}

		@Override
		public void downloaded() {
			mNotification.contentView.setViewVisibility(
					R.id.app_upgrade_progressblock, View.GONE);
			mNotification.defaults = Notification.DEFAULT_SOUND;
			mNotification.contentIntent = mPendingIntent;
			mNotification.contentView.setTextViewText(
					R.id.app_upgrade_progresstext, "下载完成");
			mNotificationManager.notify(mNotificationId, mNotification);
			// A downloaded file that fails the check posts no message, so it is neither installed
			// nor reported as failed.
			if (destFile.exists() && destFile.isFile()
					&& checkApkFile(destFile.getPath())) {
				Message msg = mHandler.obtainMessage();
				msg.what = DOWNLOAD_SUCCESS;
				mHandler.sendMessage(msg);
			}
			// Runs whether or not the check passed, so the "download complete" notification is
			// removed right after it is posted.
			mNotificationManager.cancel(mNotificationId);
		}
	};

	/**
	 * Opens the file with the package-archive MIME type. FLAG_ACTIVITY_NEW_TASK is set because the
	 * activity is started from a Service context rather than from an activity.
	 */
	public void install(File apkFile) {
		Uri uri = Uri.fromFile(apkFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}
}
