/*
 * A form that publishes a new log entry from a type spinner, a title and a content field, posting
 * them with the user id to busdaily/save.do. Submit checks, in order, that a type other than the
 * first spinner entry is chosen and that the trimmed title and content are not empty, and it shows
 * a toast for the first check that fails. The base class's showMyDialog and closeDiaolg wrap the
 * request, and a successful reply sets a result code chosen by the type before the activity
 * finishes.
 */
package com.dradedor.personallog;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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

@SuppressLint("ShowToast") public class PublishPersonalLogActivity extends MyBaseActivity {
	
	private TextView back;
	private Button surebtn;
	private EditText ed_title;
	private EditText ed_content;
	/**
	 * Label of the chosen spinner entry; it is only printed.
	 */
	private String data;
	/**
	 * Index of the chosen spinner entry. 0 means no type is chosen and blocks submit.
	 */
	private int typePosition;
	private Spinner spinner;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.publishpersonallog);
		back = (TextView) findViewById(R.id.textBack_publishpersonallog);
		surebtn = (Button) findViewById(R.id.publishpersonallog_surebtn);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				PublishPersonalLogActivity.this, R.array.log_types,
				R.layout.splayout);
		spinner = (Spinner) findViewById(R.id.publishpersonallog_type_spinner);
		spinner.setAdapter(adapter);
		// Starts on entry 0, which the submit check treats as no type chosen.
		spinner.setSelection(0, true);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					typePosition=0;
				} else {
					((TextView) spinner.getSelectedView())
							.setTextColor(Color.BLUE);
					// Selecting entry 0 again resets typePosition to 0 but leaves data as it was.
					data = (String) spinner.getItemAtPosition(position);
					typePosition = spinner.getSelectedItemPosition();
					System.out.println(data + "---tvshow---" + typePosition
							+ "---spinner.getSelectedItemPosition()---");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				typePosition=0;
				System.out.println("---0---onNothingSelected---");
			}
		});
		
		ed_title=(EditText)findViewById(R.id.publishpersonallog_title);
		ed_content=(EditText)findViewById(R.id.publishpersonallog_content);
		
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PublishPersonalLogActivity.this.finish();
			}
		});
		
		surebtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure. Title and content are trimmed
				// only for the check; the text is sent untrimmed.
				if(typePosition==0){
					Toast.makeText(PublishPersonalLogActivity.this, "请选择日志类型", Toast.LENGTH_LONG).show();
				}
				else if(ed_title.getText().toString().trim().equals("")){
					Toast.makeText(PublishPersonalLogActivity.this, "日志标题不能为空", Toast.LENGTH_LONG).show();
				}
				else if(ed_content.getText().toString().trim().equals("")){
					Toast.makeText(PublishPersonalLogActivity.this, "日志内容不能为空", Toast.LENGTH_LONG).show();
				}
				else{
					System.out.println("---i--->"+typePosition);
					// Spinner position 1 is sent as daily type "2", position 2 as "1"
					if(typePosition==1){
						getDataForServer(Userinfo.getInstance().userid, ed_title.getText().toString(),ed_content.getText().toString(),
								"2");
					}else if(typePosition==2) {
						getDataForServer(Userinfo.getInstance().userid, ed_title.getText().toString(),ed_content.getText().toString(),
								"1");
					}
					
				}
			}
		});
		
	}
	
	/**
	 * dailyType is final so the callback below can choose the result code from it.
	 */
	private void getDataForServer(String userid,String title,String content,final String dailyType){
		
		RequestParams requestParams=new RequestParams();
		requestParams.put("userid", userid);
		requestParams.put("title", title);
		requestParams.put("content", content);
		requestParams.put("dailyType", dailyType);
		AsyncHttpClient client=new AsyncHttpClient();
		client.post(HttpUtils.BASEURL + "busdaily/save.do", requestParams,
				new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				System.out.println("--------sys---requestParams----->"
						+ requestParams);
				showMyDialog();
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				// Only a reply whose success flag is true counts as saved; otherwise its msg is shown
				// and the form stays open. Type "2" returns result 10001 and any other type returns 10002.
				if (!response.optBoolean("success")) {
					// A missing success flag counts as false, and a missing msg shows as an empty
					// toast.
					showToast(response.optString("msg"));
					return;
				}
				if(dailyType.equals("2")){
					Toast.makeText(PublishPersonalLogActivity.this, "计划上传成功", Toast.LENGTH_LONG).show();
					setResult(10001);
				}else{
					Toast.makeText(PublishPersonalLogActivity.this, "总结上传成功", Toast.LENGTH_LONG).show();
					setResult(10002);
				}
				
				finish();
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				// Both failure overloads show the same message, whether the error body parsed as
				// JSON or arrived as text.
				showToast("上传失败，请稍候再试");
			}

			@Override
			public void onFailure(Throwable e, String content) {
				super.onFailure(e, content);
				showToast("上传失败，请稍候再试");
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				// This also runs after a failure; the form then stays open with the typed text.
				closeDiaolg();
			}
			
		});
		
	}

}
