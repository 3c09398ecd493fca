/*
 * Shows the settings screen, where each row either opens another screen, asks the server whether a
 * newer build exists, closes this screen, or logs the user out. Tapping the update row calls
 * getUpdateDataFromServer. Its handler opens a progress dialog when the request starts. A reply
 * that parses to a CheckUpdateBean leads either to showUpdateDialog or to an up-to-date toast.
 * Confirming that dialog passes the download URL to AppUpgradeService. Logging out writes to the
 * "login" preferences held in sp, then opens LoginAct.
 */
package com.melvozo.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.main.AppUpgradeService;
import com.dradedor.main.CheckUpdateBean;
import com.dradedor.main.CheckUpdateHandler;
import com.dradedor.main.LoginAct;
import com.dradedor.utils.BusinessUtils;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;

import org.json.JSONObject;

public class SettingsAct extends MyBaseActivity {
	private RelativeLayout feedback;
	private RelativeLayout password;
	private RelativeLayout update;
	private TextView backView;
	private Button changeBtn;
	/**
	 * Handle to the "login" preferences file, opened in onCreate before any listener is set, so
	 * the log-out click can always write to it.
	 */
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setNoTitle(this);
		setContentView(R.layout.setting);
		sp=getSharedPreferences("login", Context.MODE_PRIVATE);
		feedback = (RelativeLayout) findViewById(R.id.setting_relativeFeedback);
		password = (RelativeLayout) findViewById(R.id.setting_relativePassword);
		update = (RelativeLayout) findViewById(R.id.setting_relativeUpdate);

		feedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				mIntent.setClass(SettingsAct.this, FeedbackActivity.class);
				startActivity(mIntent);
			}
		});

		password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				mIntent.setClass(SettingsAct.this, PasswordActivity.class);
				startActivity(mIntent);
			}
		});

		update.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The fixed type and platform strings go out as the "type" and "name" query
				// parameters of the version request.
				getUpdateDataFromServer("3", "andriod");
			}
		});
		
		 backView = (TextView) findViewById(R.id.textBack);
		 backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
               finish();
			}
		});
		 
		 changeBtn=(Button) this.findViewById(R.id.changeuser);
		 changeBtn.setShadowLayer(1f, 0f, 3f, Color.parseColor("#903a0c"));
		 changeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Overwrites the stored username and commits it synchronously before LoginAct
				// starts, then finishes so Back does not return to this screen.
				SharedPreferences.Editor ed = SettingsAct.this.sp.edit();
				ed.putString("username", "");
				ed.commit();
				startActivity(new Intent(SettingsAct.this,LoginAct.class));
				finish();
			}
		});
	}

	/**
	 * Sends an asynchronous GET to the version endpoint. The callbacks run as onStart, then
	 * onSuccess or onFailure, then onFinish, so the dialog opened in onStart is closed even when
	 * the request fails.
	 */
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
						// 在下载数据前，显示进度条
						showMyDialog("查询中。。。");
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						CheckUpdateHandler mCheckUpdateHandler = new CheckUpdateHandler();
						// parseJSON returns a plain Object, and only a CheckUpdateBean result is
						// acted on; any other result shows nothing beyond the dialog closing in
						// onFinish.
						Object object = mCheckUpdateHandler.parseJSON(response);
						if (object instanceof CheckUpdateBean) {
							CheckUpdateBean bean = (CheckUpdateBean) object;
							// This is string equality, so any mismatch offers the update: a server
							// version "5" against a local code 4 (turned into "4") shows the
							// dialog, while "4" against 4 shows the toast.
							if (!bean.version.equals(BusinessUtils.getVersionCode(SettingsAct.this) + "")) { // 表示底层的版本号和服务器端的版本号不一样
								showUpdateDialog(bean.message, bean.url);
							} else {
								Toast.makeText(getApplicationContext(),
										"当前是最新版本", Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						// Closes the progress dialog here as well, so it is shut as soon as the
						// failure arrives rather than waiting for onFinish.
						closeDiaolg();
						e.printStackTrace();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						closeDiaolg();
					}

				});
	}

	/**
	 * Builds a full-size dialog from the dialog_iphone layout and renders the server message as
	 * HTML. url is final so the yes listener can capture it.
	 */
	private void showUpdateDialog(String messsage, final String url) {
		final Dialog dialog = new Dialog(this, R.style.dialog);
		View view = getLayoutInflater().inflate(R.layout.dialog_iphone, null);
		dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		TextView message_view = (TextView) view
				.findViewById(R.id.dialog_message);
		message_view.setText(Html.fromHtml(messsage));
		view.findViewById(R.id.dialog_yes).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog is cancelled before the download starts. The service receives
						// the URL and a fixed APK file name as intent extras.
						dialog.cancel();
						Intent intent = new Intent(SettingsAct.this,
								AppUpgradeService.class);
						intent.putExtra("downloadUrl", url);
						intent.putExtra("apkFileName", "dradeDor.apk");
						startService(intent);
					}
				});

		view.findViewById(R.id.dialog_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});

		dialog.show();
	}
}
