/*
 * Lets the logged-in user change the password. Tapping finish checks the three fields in a fixed
 * order, and the first failing check shows its toast and stops. The checks are: old password
 * present and at least 6 characters, both new entries present and at least 6 characters, the two
 * entries equal, and the new password different from the old one. Only when every check passes is
 * the change posted with the user id. If the server returns success true, the saved login name and
 * password are blanked, the login screen is opened and this screen finishes.
 */
package com.melvozo.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.main.LoginAct;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.Userinfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends MyBaseActivity implements View.OnClickListener{
	private TextView rt,password_finish;
	private EditText editTextOld,editTextNewOne,editTextNewTwo;
	/**
	 * Assigned only when a change succeeds.
	 */
	private SharedPreferences mSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.activity_password);
		rt = (TextView) findViewById(R.id.password_rt);
		rt.setOnClickListener(this);
		password_finish = (TextView) findViewById(R.id.password_finish);
		password_finish.setOnClickListener(this);
		editTextOld = (EditText) findViewById(R.id.editTextOld);
		editTextNewOne = (EditText) findViewById(R.id.editTextNewOne);
		editTextNewTwo = (EditText) findViewById(R.id.editTextNewTwo);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.password_rt:
			finish();
			break;
		case R.id.password_finish:
			// Trimmed values are both validated and sent, so leading and trailing spaces never
			// reach the server.
			String oldPwd = editTextOld.getText().toString().trim();
			String newPwdOne = editTextNewOne.getText().toString().trim();
			String newPwdTwo = editTextNewTwo.getText().toString().trim();
			if (oldPwd.length() == 0) {
				Toast.makeText(getApplicationContext(), "请输入旧密码", Toast.LENGTH_SHORT).show();
			}else if (oldPwd.length() < 6) {
				Toast.makeText(getApplicationContext(), "密码长度不合法 6位以上", Toast.LENGTH_SHORT).show();
			}else if (newPwdOne.length() == 0) {
				Toast.makeText(getApplicationContext(), "请输入新密码", Toast.LENGTH_SHORT).show();
			}else if (newPwdOne.length() < 6) {
				Toast.makeText(getApplicationContext(), "新密码长度不合法 6位以上", Toast.LENGTH_SHORT).show();
			}else if (newPwdTwo.length() == 0) {
				Toast.makeText(getApplicationContext(), "请再次输入新密码", Toast.LENGTH_SHORT).show();
			}else if (newPwdTwo.length() < 6) {
				Toast.makeText(getApplicationContext(), "新密码长度不合法 6位以上", Toast.LENGTH_SHORT).show();
			}else if (!newPwdOne.equals(newPwdTwo)) {
				Toast.makeText(getApplicationContext(), "两次新密码不一致", Toast.LENGTH_SHORT).show();
			}else if (newPwdOne.length()<=5) {
				Toast.makeText(getApplicationContext(), "密码长度必须大于5", Toast.LENGTH_SHORT).show();
			}else if (newPwdOne.equals(oldPwd)) {
				Toast.makeText(getApplicationContext(), "请检查修改新旧密码是否变更", Toast.LENGTH_SHORT).show();
			}else {
				// newPwdTwo is equal to newPwdOne at this point, so sending either one gives the
				// same request.
				getDataFromeServer(Userinfo.getInstance().userid,oldPwd,newPwdTwo);
			}
			break;

		default:
			break;
		}
	}
	/**
	 * 修改密码
	 */
	private void getDataFromeServer(String uid,String oldPassword,String newPassword) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("userid", uid);
		requestParams.put("oldPassword", oldPassword);
		requestParams.put("newPassword", newPassword);
		AsyncHttpClient client = new AsyncHttpClient();
		String url = HttpUtils.BASEURL+"User/updatePassword.do";
		client.post(url,requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				showMyDialog();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					// If success is missing, getBoolean throws and the catch only logs. The user
					// then sees no toast, but onFinish still closes the dialog.
					if (response.getBoolean("success")) {
						// Blanking the stored username and password means
						// the login screen does not reuse the old credentials.
						mSharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
						mSharedPreferences.edit().putString("username", "").commit();
						mSharedPreferences.edit().putString("password", "").commit();
						Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
						// Opens LoginAct and finishes this screen, so back does not return to the
						// password form.
						Intent mIntent = new Intent();
						mIntent.setClass(PasswordActivity.this, LoginAct.class);
						startActivity(mIntent);
						finish();
					}else {
						// The server's msg is shown only when it is present and not JSON null.
						// Otherwise a failed change shows nothing.
						if (!response.isNull("msg")) {
							Toast.makeText(getApplicationContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error,JSONObject errorResponse) {
				super.onFailure(error,errorResponse);
				closeDiaolg();
				error.printStackTrace();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				closeDiaolg();
			}
		});
	}
}
