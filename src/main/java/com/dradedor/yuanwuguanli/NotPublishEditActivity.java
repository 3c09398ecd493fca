/*
 * Edits an unpublished notice passed in the launching Intent under "item": its title and digest
 * fill two text fields, and each of the two action controls sends one request keyed by the current
 * user id and the notice's id. Publishing posts the trimmed field text, while the other action
 * sends a delete request for the record. Each request shows the base class's progress dialog from
 * start to finish. The screen closes only when the server's JSON reports success; otherwise its
 * "msg" is shown as a toast.
 */
package com.dradedor.yuanwuguanli;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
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

import org.json.JSONObject;

/**
 * 未发布的公告编辑
 */
public class NotPublishEditActivity extends MyBaseActivity implements
		OnClickListener {
	private TextView textBack, textSave, textPublish;
	private EditText editTitle, editContent;
	private String uid, mTitle, mContent;
	private GongGaoInfoList.GongGaoInfoItem mGongGaoInfoItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.layout_notpublish_edit);
		// Must be present, because onCreate reads its fields below without a null check and both
		// requests reuse its id.
		mGongGaoInfoItem = (GongGaoInfoList.GongGaoInfoItem) getIntent()
				.getSerializableExtra("item");
		// Keeps the soft keyboard hidden on entry even though the edit fields are already filled
		// in.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		textBack = (TextView) findViewById(R.id.textBack);
		textBack.setOnClickListener(this);
		textSave = (TextView) findViewById(R.id.textSave);
		textPublish = (TextView) findViewById(R.id.textPublish);
		editTitle = (EditText) findViewById(R.id.editTitle);
		editContent = (EditText) findViewById(R.id.editContent);
		textSave.setOnClickListener(this);
		textPublish.setOnClickListener(this);
		// Read once here; both requests send this value as the user id.
		uid = Userinfo.getInstance().userid;
		editTitle.setText(mGongGaoInfoItem.noticeTitle);
		editContent.setText(mGongGaoInfoItem.noticedigest);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textBack:
			this.finish();
			break;
		case R.id.textPublish:
			// Trimmed, so a title of "  A  " is sent as "A"; empty fields are still sent, since
			// nothing checks them.
			mTitle = editTitle.getText().toString().trim();
			mContent = editContent.getText().toString().trim();
			//进行网络请求-----发布公告
			getDataFromeServer(uid, mGongGaoInfoItem.id, mTitle, mContent);
			break;
		case R.id.textSave:
			getDelDataFromeServer(uid, mGongGaoInfoItem.id);//进行网络请求-----删除公告
			break;

		default:
			break;
		}

	}

	/**
	 * Posts the edited title and content for the existing record id; the parameter names are the
	 * keys the release endpoint receives.
	 */
	private void getDataFromeServer(String userid, String recordid,
			String noticetitle, String noticecontent) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("userid", userid);
		requestParams.put("id", recordid);
		requestParams.put("noticetitle", noticetitle);
		requestParams.put("noticecontent", noticecontent);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(HttpUtils.BASEURL + "Notice/releasenotice.do",
				requestParams, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						showMyDialog();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						// optBoolean yields false when "success" is missing, so a reply without
						// that key counts as a failure and shows "msg", which is empty when
						// absent.
						if (!response.optBoolean("success")) {
							showToast(response.optString("msg"));
							return;
						}
						Toast.makeText(getApplicationContext(), "公告发布成功", Toast.LENGTH_SHORT).show();
						// Finishing only on success leaves the edited text on screen after a
						// rejected request.
						NotPublishEditActivity.this.finish();
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Runs after both success and failure, pairing with showMyDialog in
						// onStart.
						closeDiaolg();
					}

				});

	}

	/**
	 * Sends the record id under "noticeId" rather than "id", and uses GET where the release
	 * request uses POST.
	 */
	private void getDelDataFromeServer(String userid, String recordid) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("userid", userid);
		requestParams.put("noticeId", recordid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL + "Notice/delete.do", requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						showMyDialog();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						// Same success check as the release request: a missing flag counts as
						// failure.
						if (!response.optBoolean("success")) {
							showToast(response.optString("msg"));
							return;
						}
						Toast.makeText(getApplicationContext(), "公告删除成功", Toast.LENGTH_SHORT).show();
						NotPublishEditActivity.this.finish();
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						closeDiaolg();
					}

				});

	}
}
