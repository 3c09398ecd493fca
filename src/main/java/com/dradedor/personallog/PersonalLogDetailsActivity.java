/*
 * Shows one plan or summary entry passed in through intent extras and, for role "3" within six
 * days of creation, lets the user edit and save its title and content. onCreate reads the extras,
 * fills the fields and calls setyesornoEditor. That method compares the caller's time lg with
 * createDate and makes the fields editable or read-only. The confirm button sends the edited text
 * through getChangeDataFromeServer, which shows a dialog during the POST, closes it when the
 * request ends, and finishes the screen only on success.
 */
package com.dradedor.personallog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.Userinfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * 个人总结或计划详情
 * */

@SuppressLint({ "SimpleDateFormat", "ShowToast" })
public class PersonalLogDetailsActivity extends MyBaseActivity {

	private String title, content, createDate, id, dailyDate, creatorName,
			dailytype;

	// lg is the time passed in by the caller in milliseconds; endlg is lg minus the creation time,
	// both in milliseconds.
	private long lg, endlg;

	private TextView back, titleshow;
	private EditText titletv, contenttv;
	// title,info

	private Button changesurebtn;
	// 确定修改

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setNoTitle(this);
		setContentView(R.layout.personallogdetails);
		super.onCreate(savedInstanceState);

		title = getIntent().getStringExtra("Title");
		content = getIntent().getStringExtra("content");
		dailytype = getIntent().getStringExtra("dailytype");
		id = getIntent().getStringExtra("id");
		createDate = getIntent().getStringExtra("createDate");
		dailyDate = getIntent().getStringExtra("dailyDate");
		creatorName = getIntent().getStringExtra("creatorName");

		// lg is the current time in milliseconds. If the extra is
		// absent it defaults to 0, which makes endlg negative and passes the 6-day check.
		lg = getIntent().getLongExtra("lg", 0);

		back = (TextView) findViewById(R.id.textBack_personallogdetails);
		titleshow = (TextView) findViewById(R.id.texttitle_personallogdetails);
		titletv = (EditText) findViewById(R.id.personallogdetails_title);
		contenttv = (EditText) findViewById(R.id.personallogdetails_content);

		contenttv.setText(content);
		titletv.setText(title);
		changesurebtn = (Button) findViewById(R.id.personallogdetails_surebtn);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PersonalLogDetailsActivity.this.finish();
			}
		});
		// dailytype must be present in the intent; "2" titles the entry as a plan (计划), any other
		// value as a summary (总结).
		if (dailytype.equals("2")) {
			titleshow.setText(dailyDate + creatorName + "计划");
		} else {
			titleshow.setText(dailyDate + creatorName + "总结");
		}

		setyesornoEditor();
	}

	/* 是否能编辑 */
	private void setyesornoEditor() {
		// createDate must match this pattern; if parsing fails the stack trace is printed and no
		// branch runs, so the fields and button keep their layout settings.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			long timeStart = sdf.parse(createDate).getTime();

			// 当前时间减去创建日期结果
			endlg = lg - timeStart;
			if (Userinfo.getInstance().userRoletype.equals("3")) {// 仅角色3可编辑
				// 518400000 ms is 6 × 24 × 3600 × 1000; an entry 5 days old gives 432000000 and
				// stays editable, while one 7 days old gives 604800000 and is locked.
				if (endlg <= 518400000) {// 创建后6天内可编辑
					titletv.setFocusable(true);
					titletv.setFocusableInTouchMode(true);

					contenttv.setFocusable(true);
					contenttv.setFocusableInTouchMode(true);

					changesurebtn.setVisibility(View.VISIBLE);

					changesurebtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							System.out.println(titletv.getText().toString() + "---"
									+ contenttv.getText().toString());
							/*
							 * 内容及标题修改
							 */
							getChangeDataFromeServer(id, titletv.getText()
									.toString(), contenttv.getText().toString(),
									Userinfo.getInstance().userid, dailytype);
						}
					});

				} else {
					Toast.makeText(this, "超过期限，不可编辑~", Toast.LENGTH_LONG).show();
					changesurebtn.setVisibility(View.GONE);
					titletv.setFocusable(false);
					titletv.setFocusableInTouchMode(false);
					contenttv.setFocusable(false);
					contenttv.setFocusableInTouchMode(false);
				}
			} else {
				titletv.setFocusable(false);
				titletv.setFocusableInTouchMode(false);
				contenttv.setFocusable(false);
				contenttv.setFocusableInTouchMode(false);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/*
	 * 修改
	 */
	private void getChangeDataFromeServer(String id, String title,
			String content, String userid, String dailyType) {
		// Sends the entry id, the edited title and content, the current user's id and the entry
		// type as POST form parameters.
		RequestParams requestParams = new RequestParams();
		requestParams.put("id", id);
		requestParams.put("title", title);
		requestParams.put("content", content);
		requestParams.put("userid", userid);
		requestParams.put("dailyType", dailyType);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(HttpUtils.BASEURL + "busdaily/update.do", requestParams,
				new JsonHttpResponseHandler() {

					public void onStart() {
						super.onStart();
						System.out.println("---log---requestParams--->"
								+ requestParams);
						showMyDialog();
					};

					;
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						// optBoolean gives false when "success" is missing, so such a reply is
						// treated as a failure and its msg, or an empty string, is toasted.
						if (!response.optBoolean("success")) {
							showToast(response.optString("msg"));
							return;
						}
						Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT)
								.show();
						PersonalLogDetailsActivity.this.finish();
					}

					;

					// One overload handles JSON error bodies and the other plain-text ones; both
					// show the same toast and keep the screen open so the user can retry.
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						System.out.println("---error---changelog--->"
								+ errorResponse);
						showToast("修改失败，请稍候再试");
					}

					public void onFailure(Throwable e, String content) {
						super.onFailure(e, content);
						showToast("修改失败，请稍候再试");
					}

					// Runs after success or failure, so the dialog closes either way; the screen
					// finishes only on success.
					public void onFinish() {
						super.onFinish();
						closeDiaolg();
					}
				});
	}

}
