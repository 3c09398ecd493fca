/*
 * Splash screen that decides where the app goes next: it reads a first-run flag from private
 * preferences, asks the server for the latest version, and then either offers an update dialog or
 * posts a delayed message to mHandler that opens the guide or the login screen. Every route away
 * from the splash ends in goHome or goGuide, which start the next activity and finish this one so
 * Back does not return here. init must run before the request, because every callback reads
 * isFirstIn.
 */
package com.dradedor.main;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.BusinessUtils;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends MyBaseActivity {

	/**
	 * Preference file holding the isFirstIn flag; this class only reads it, so a missing key
	 * counts as a first run.
	 */
	private static final String SHAREDPREFERENCES_NAME = "first_pref";

	private static final int GO_HOME = 1000;
	private static final int GO_GUIDE = 1001;

	/**
	 * Navigation delay used when no update is offered, so the splash stays up for three seconds.
	 */
	private static final long SPLASH_DELAY_MILLIS = 3000;

	boolean isFirstIn = false;

	/**
	 * Created on the UI thread, so it is bound to the main looper and goHome or goGuide run there
	 * even when posted from a network callback or after a delay.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case GO_HOME:
				goHome();
				break;
			case GO_GUIDE:
				goGuide();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.splash);

		init();
		getUpdateDataFromServer("3", "andriod");

	}

	private void init() {
		SharedPreferences preferences = getSharedPreferences(
				SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		isFirstIn = preferences.getBoolean("isFirstIn", true);

	}

	private void goHome() {
		Intent intent = new Intent(WelcomeActivity.this, LoginAct.class);
		startActivity(intent);
		finish();
	}

	private void goGuide() {
		Intent intent = new Intent(WelcomeActivity.this, GuideActivity.class);
		startActivity(intent);
		finish();
	}

	private void getUpdateDataFromServer(String type, String client_platform) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("type", type);
		requestParams.put("name", client_platform);

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL + "Version/version.do", requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						showMyDialog("正在验证版本。。。");
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							JSONObject jo = response.getJSONObject("data");
							// 服务器版本大于当前版本时弹出更新对话框，否则延时跳转
							int version = jo.getInt("version");
							if (version > BusinessUtils
									.getVersionCode(WelcomeActivity.this)) {
								showUpdateDialog(jo.getString("message"),
										jo.getString("url"));
							} else if (!isFirstIn) {
								// 3秒后跳转到登录界面
								mHandler.sendEmptyMessageDelayed(GO_HOME,
										SPLASH_DELAY_MILLIS);
							} else {
								mHandler.sendEmptyMessageDelayed(GO_GUIDE,
										SPLASH_DELAY_MILLIS);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable e, String content) {
						super.onFailure(e, content);
						// 版本检查失败时照常延时跳转
						mHandler.sendEmptyMessageDelayed(isFirstIn ? GO_GUIDE : GO_HOME,
								SPLASH_DELAY_MILLIS);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						closeDiaolg();
					}
				});
	}

	/**
	 * Builds a custom dialog from dialog_iphone and renders the message as HTML. The update button
	 * hands the download to AppUpgradeService and sends no navigation message. The cancel button
	 * navigates at once, skipping the splash delay.
	 */
	private void showUpdateDialog(String message, final String url) {
		final Dialog dialog = new Dialog(this, R.style.dialog);
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_iphone, null);
		dialog.setContentView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		TextView textView = (TextView) v.findViewById(R.id.dialog_message);
		textView.setText(Html.fromHtml(message));
		v.findViewById(R.id.dialog_yes).setOnClickListener(
				new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
						Intent in = new Intent(WelcomeActivity.this,
								AppUpgradeService.class);
						// The service gets the server's download URL and a fixed local file name
						// through these extras.
						in.putExtra("downloadUrl", url);
						in.putExtra("apkFileName", "dradeDor.apk");
						startService(in); // 开启service，在后台下载。

					}
				});
		v.findViewById(R.id.dialog_cancel).setOnClickListener(
				new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
						mHandler.sendEmptyMessage(isFirstIn ? GO_GUIDE : GO_HOME);
					}
				});
		dialog.show();
	}

}
