/*
 * Base activity that the app's screens extend to share a progress dialog, a network check, toasts,
 * back-key handling and analytics lifecycle calls. The dialog is created only in setNoTitle. A
 * subclass must therefore call setNoTitle in onCreate, before setContentView and before any
 * showMyDialog or closeDiaolg call. onResume and onPause forward to MobclickAgent after the
 * superclass call.
 */
package com.dradedor.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

public class MyBaseActivity extends Activity{
	/**
	 * Null until setNoTitle runs; both showMyDialog overloads and closeDiaolg use this one
	 * instance.
	 */
	private ProgressDialog baseDialog;

	/** 显示进度栏 */
	public void showMyDialog(String msg) {
		this.baseDialog.setMessage(msg);
		// Not cancelable, so the back key cannot dismiss it and only closeDiaolg closes it.
		this.baseDialog.setCancelable(false);
		this.baseDialog.show();
	}

	/** 显示进度栏 */
	public void showMyDialog() {
		this.baseDialog.setMessage("加载中,请稍候。。。");
		this.baseDialog.setCancelable(false);
		this.baseDialog.show();
	}

	/** 关闭进度栏 */
	public void closeDiaolg() {
		this.baseDialog.cancel();
	}

	/**
	 * 是否联网 <br>
	 * true-有链接 <br>
	 * false-无链接
	 */
	public boolean isOpenNetwork() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false when no network is active; otherwise it reports whether the active network
		// is available.
		if (connManager.getActiveNetworkInfo() != null) {
			return connManager.getActiveNetworkInfo().isAvailable();
		}
		return false;
	}

//	点击返回键关闭Activity
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// Returns false for every key, including back after finish has been called.
		return false;
	}

//	隐藏标题栏
	protected void setNoTitle(Activity act) {
		// Window features must be requested before setContentView, which is why subclasses call
		// this first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.baseDialog = new ProgressDialog(act);
	}

//	Toast
	protected void showToast(String str) {
		Toast.makeText(this.getBaseContext(), str, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
