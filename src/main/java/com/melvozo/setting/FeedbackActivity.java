/*
 * Sends user feedback to the server. Tapping submit trims the text; if nothing is left, a toast
 * asks for input, otherwise the user id and text are posted to the feedback endpoint. A dialog is
 * shown when the request starts and closed when it ends. On any successful JSON response the input
 * is cleared and a thank-you toast is shown.
 */
package com.melvozo.setting;

import android.os.Bundle;
import android.view.View;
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

public class FeedbackActivity extends MyBaseActivity implements View.OnClickListener{
	private TextView rt,textViewSubmit;
	private EditText editTextContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.activity_feedback);
		rt = (TextView) findViewById(R.id.feedback_rt);
		rt.setOnClickListener(this);
		textViewSubmit = (TextView) findViewById(R.id.textViewSubmit);
		textViewSubmit.setOnClickListener(this);
		editTextContent = (EditText) findViewById(R.id.editTextContent);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.feedback_rt:
			finish();
			break;
		case R.id.textViewSubmit:
			// Trimming means input made only of whitespace counts as empty.
			String nr = editTextContent.getText().toString().trim();
			if (nr.length() > 0) {
				getSubmitFeedbackFromeServer(Userinfo.getInstance().userid,nr);
			}else {
				Toast.makeText(getApplicationContext(), "输入点什么呗", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}
	/**
	 * 提交意见反馈
	 */
	private void getSubmitFeedbackFromeServer(String uid,String feedbackcontent) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("userid", uid);
		requestParams.put("feedbackcontent", feedbackcontent);
		AsyncHttpClient client = new AsyncHttpClient();
		String url = HttpUtils.BASEURL+"Feedback/savafback.do";
		client.post(url,requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				showMyDialog();
			}

			@Override
			public void onSuccess(JSONObject response) {
				// The response body is not checked, so any response that parses as JSON counts as
				// accepted.
				super.onSuccess(response);
				editTextContent.setText("");
				Toast.makeText(getApplicationContext(), "感谢提交意见", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(Throwable error,JSONObject errorResponse) {
				super.onFailure(error,errorResponse);
				// onFinish also closes the dialog, so this handler closes it a second time.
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
