/*
 * Signs the user in against the server and then runs two more lookups before it opens the main
 * screen. login() posts the credentials. On success it stores the returned user id in the Userinfo
 * singleton and calls getSchoolDataFromeServer, whose first school id then feeds
 * getManagerDataFromeServer. That last step fills the remaining profile fields and the control
 * list, saves the credentials to the "login" preferences, starts MainActivity and finishes. Each
 * step reads singleton fields that the previous step wrote, so the calls must run in this order. A
 * saved username starts the same chain automatically.
 */
package com.dradedor.main;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.AsyncHttpResponseHandler;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.BusinessUtils;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyApplication;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.Userinfo;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginAct extends MyBaseActivity {

	private EditText usernameEd, passwordEd;
	private Button loginBtn;
	/**
	 * The "login" preferences file holding the saved username and password. It is read in onCreate
	 * and in the update dialog's cancel handler, and written only after all three requests have
	 * succeeded.
	 */
	public SharedPreferences sp;

	/**
	 * Credentials for the attempt in progress. They are filled either from preferences or from the
	 * edit boxes before each login() call, and written back to preferences only on full success.
	 */
	private String username, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setNoTitle(LoginAct.this);
		setContentView(R.layout.login);
		usernameEd = (EditText) findViewById(R.id.login_editTextUserName);
		passwordEd = (EditText) findViewById(R.id.login_editTextPassWord);
		sp = getSharedPreferences("login", MODE_PRIVATE);
		// A non-empty saved username means an earlier chain completed, so login starts before the
		// button is even wired. Unlike the button path, no network check is made here, and a
		// missing password falls back to "".
		if (!sp.getString("username", "").equals("")) {
			// 如果记住密码 则自动登录
			username = sp.getString("username", "");
			password = sp.getString("password", "");
			login();
		}
		loginBtn = (Button) findViewById(R.id.login_login);
		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both boxes must be non-empty before the network check runs. The fields are
				// copied only after isOpenNetwork passes, so a failed check leaves the previous
				// username and password as they were.
				if (!usernameEd.getText().toString().equals("")
						&& !passwordEd.getText().toString().equals("")) {
					if (isOpenNetwork()) {
						username = usernameEd.getText().toString();
						password = passwordEd.getText().toString();
						login();
					} else {
						Toast.makeText(LoginAct.this, "网络错误，请检查您的网络", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(LoginAct.this, "请输入账号和密码", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Creates a new client for each call and returns at once; the result arrives only through the
	 * callbacks below. clientType and clientVersion are sent as fixed literals.
	 */
	private void login() {
		RequestParams requestParams = new RequestParams();
		AsyncHttpClient client = new AsyncHttpClient();
		requestParams.put("userId", username);
		requestParams.put("password", password);
		requestParams.put("clientType", "1");
		requestParams.put("clientVersion", "1.2");
		client.post(HttpUtils.BASEURL + "app/Slogin.do", requestParams,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFinish() {
						super.onFinish();
						// The dialog opened in onStart is closed here even on success. The two
						// follow-up requests never reopen it; they only close it again.
						closeDiaolg();
					}

					@Override
					public void onStart() {
						super.onStart();
						showMyDialog("登录中");
					}

					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						try {
							JSONObject jo = new JSONObject(content);
							// A false "success" shows the wrong-credentials toast and ends the
							// chain. A missing "success", "data" or "userid" key throws
							// JSONException, which is only printed, so the user sees no message.
							if (jo.getBoolean("success")) {
								JSONObject jo1 = jo.getJSONObject("data");

								Userinfo.getInstance().userid = jo1
										.getString("userid");
								System.out
										.println("---userid---"
												+ jo1.getString("userid") + "/"
												+ Userinfo.getInstance().userid);
								// Starts the second step only after the user id is in Userinfo,
								// because that method reads the id from the singleton rather than
								// from its argument.
								getSchoolDataFromeServer(Userinfo.getInstance().userid);
							} else {

								showToast("账号或密码错误");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						closeDiaolg();
						System.out.println("---error--->" + content);
						error.printStackTrace();
					}
				});
	}

	/**
	 * Fetches the schools linked to the user id held in Userinfo via a GET to findschoolbyid.do.
	 */
	private void getSchoolDataFromeServer(String userid) {

		RequestParams requestParams = new RequestParams();
		AsyncHttpClient client = new AsyncHttpClient();
		requestParams.put("userId", Userinfo.getInstance().userid);
		client.get(HttpUtils.BASEURL + "schoolUser/findschoolbyid.do",
				requestParams, new AsyncHttpResponseHandler() {

					@Override
					public void onFinish() {
						super.onFinish();
						closeDiaolg();
					}

					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						try {
							JSONObject jo = new JSONObject(content);
							if (jo.getBoolean("success")) {
								JSONArray schools = jo.getJSONArray("data");
								// Only the first school in the array is used. An empty array ends
								// the chain with the not-an-administrator toast, while a false
								// "success" ends it silently.
								if (schools.length() > 0) {
									JSONObject jo2 = (JSONObject) schools.opt(0);
									Userinfo.getInstance().schoolid=jo2.getString("schoolId");
									Userinfo.getInstance().schoolname=jo2.getString("schoolName");
									Userinfo.getInstance().schoolnum=jo2.getString("schoolnum");
									getManagerDataFromeServer(
											Userinfo.getInstance().userid,
											Userinfo.getInstance().schoolid);
								} else {
									showToast("该用户不是管理员");
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						closeDiaolg();
					}
				});
	}

	/**
	 * Final step: a GET to findbyid.do using the user id and school id from Userinfo. On success
	 * it copies the profile fields and the control list into Userinfo and then leaves for the main
	 * screen.
	 */
	private void getManagerDataFromeServer(String userid, String schoolid) {

		RequestParams requestParams = new RequestParams();
		AsyncHttpClient client = new AsyncHttpClient();
		requestParams.put("userId", Userinfo.getInstance().userid);
		requestParams.put("schoolId", Userinfo.getInstance().schoolid);
		client.get(HttpUtils.BASEURL + "schoolUser/findbyid.do", requestParams,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFinish() {
						super.onFinish();
						closeDiaolg();
					}

					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						try {
							JSONObject jo = new JSONObject(content);
							if (jo.getBoolean("success")) {
								JSONObject jo1 = jo.getJSONObject("data");
								Userinfo.getInstance().userName = jo1
										.getString("userName");
								Userinfo.getInstance().uId = jo1
										.getString("uId");
								Userinfo.getInstance().userAge = jo1
										.getString("age");
								Userinfo.getInstance().userFileid = jo1
										.getString("fileid");
								Userinfo.getInstance().userRoletype = jo1
										.getString("roletype");
								Userinfo.getInstance().userSex = jo1
										.getString("sex");
								// MainActivity.getMenu builds its menu entries from this array, so
								// it must be set before MainActivity starts.
								Userinfo.getInstance().controllist = jo1
										.getJSONArray("controlList");
								// Credentials are persisted only here, after all three requests
								// have succeeded, so a later launch can auto-login through
								// onCreate.
								SharedPreferences.Editor ed = sp.edit();
								sp.edit()
										.putString("username",
												LoginAct.this.username)
										.commit();
								sp.edit().putString("password",
												LoginAct.this.password)
										.commit();
								ed.commit();
								System.out.println("---userFileid---"
										+ jo1.getString("fileid"));
								// finish() removes the login screen, so going back from the main
								// screen does not return here.
								startActivity(new Intent(LoginAct.this,
										MainActivity.class));
								finish();
							} else {
								showToast("该用户不是管理员");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						closeDiaolg();
					}
				});
	}

	/**
	 * Back kills the process through the analytics call and the application's exit(). Because true
	 * is returned for every key code, all other keys are consumed as well.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MobclickAgent.onKillProcess(LoginAct.this);
			MyApplication.getInstance().exit();
			finish();
		}

		return true;
	}

	/**
	 * Asks version.do for the latest version of the given type and platform name. An update dialog
	 * is shown when the server's version string differs from the installed version code turned
	 * into text; for example, code 5 matches "5" but not "5.0".
	 */
	private void getUpdateDataFromServer(String type, String client_platform) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("type", type);
		requestParams.put("name", client_platform);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL + "Version/" + "version.do",
				requestParams, new JsonHttpResponseHandler() {
					public void onStart() {
						super.onStart();
						showMyDialog("正在验证版本。。。");
					};

					public void onSuccess(org.json.JSONObject response) {
						super.onSuccess(response);
						CheckUpdateHandler mCheckUpdateHandler = new CheckUpdateHandler();
						Object mObject = mCheckUpdateHandler.parseJSON(response);
						if (mObject instanceof CheckUpdateBean) {
							CheckUpdateBean mCheckUpdateBean = (CheckUpdateBean) mObject;
							if (!mCheckUpdateBean.version.equals(""
									+ BusinessUtils.getVersionCode(LoginAct.this))) {
								showUpdateDialog(mCheckUpdateBean.message,
										mCheckUpdateBean.url);
							}
						}
					};

					public void onFailure(Throwable e,
							org.json.JSONObject errorResponse) {
						super.onFailure(e, errorResponse);

					}

					public void onFinish() {
						super.onFinish();
						closeDiaolg();
					};
				});
	}

	/**
	 * Renders the server message as HTML. "Yes" starts AppUpgradeService with the download URL and
	 * a fixed APK file name. "Cancel" resumes the same auto-login that onCreate performs.
	 */
	private void showUpdateDialog(String messsage, final String url) {
		// 提示框
		final Dialog dialog = new Dialog(LoginAct.this, R.style.dialog);
		View view = getLayoutInflater().inflate(R.layout.dialog_iphone, null);
		dialog
				.setContentView(view, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
		((TextView) view.findViewById(R.id.dialog_message)).setText(Html
				.fromHtml(messsage));

		view.findViewById(R.id.dialog_yes).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
						Intent intent = new Intent(LoginAct.this,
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
						if (!sp.getString("username", "").equals("")) {
							// 如果记住密码 则自动登录
							username = sp.getString("username", "");
							password = sp.getString("password", "");
							login();
						}
					}
				});
		dialog.show();
	}

}
