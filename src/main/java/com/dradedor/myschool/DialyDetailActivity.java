/*
 * Shows one daily log's attendance counts and event text, lets them be edited within a time
 * window, and posts the edits. onCreate reads the log id, its creation time and a server time from
 * the Intent, starts loading the log, and decides editability from those two times. The loaded
 * DialyDetailBean fills the fields and supplies the title that the update sends back. The commit
 * click checks the four counts against the class size before posting, and a successful post closes
 * the screen.
 */
package com.dradedor.myschool;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.bean.ErrorBean;
import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.Userinfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DialyDetailActivity extends MyBaseActivity implements View.OnClickListener{

	/**
	 * editClassNum is not looked up in findViewById; onCreate looks it up separately.
	 */
	private EditText editClassNum,editWorkNum,editIllNum,editAffairNum,editLateNum,editEvent;
	private TextView textViewDate,textCommit,textBack;
	/**
	 * Null until findbyid.do returns a parsed log; the commit branch checks it before building the
	 * update.
	 */
	private DialyDetailBean mDialyDetailBean;
	private String id;
	private String userId;
	private String createDate;
	/**
	 * Server time carried over from the list screen's tap; 0 when the extra is missing.
	 */
	private long lg;
	/**
	 * Milliseconds between the log's creation and lg, set in setyesornoEditor.
	 */
	private long endlg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.activity_dialy_detail);
		// Must run before setyesornoEditor, which uses the EditTexts and textCommit that these
		// lookups set.
		findViewById();
		id = getIntent().getStringExtra("id");
		userId = Userinfo.getInstance().userid;
		createDate = getIntent().getStringExtra("startTime");
		lg = getIntent().getLongExtra("lg", 0);
		editClassNum = (EditText)findViewById(R.id.editClassNum);
		getDataFromeServer(id);
		setyesornoEditor();
	}
	
	/**
	 * Each call also sets textCommit's visibility, so the five calls in a row leave it shown.
	 */
	private void setTrue(EditText editText) {
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		textCommit.setVisibility(View.VISIBLE);
	}

	private void setFalse(EditText editText) {
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
		textCommit.setVisibility(View.GONE);
	}

	private void setyesornoEditor() {
		// createDate must match this pattern exactly; a parse failure skips both branches, leaving
		// the fields as the layout made them and textCommit with no listener.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			long timeStart = sdf.parse(createDate).getTime();
			endlg = lg - timeStart;
			System.out.println("<---timeStart--->" + timeStart);
			System.out.println("<---endlg--->" + endlg);
			// 创建后6天内可编辑
			if (endlg <= 518400000) {
				// editClassNum is never made editable here; the class size it shows comes from the
				// server.
				setTrue(editWorkNum);
				setTrue(editIllNum);
				setTrue(editAffairNum);
				setTrue(editLateNum);
				setTrue(editEvent);
				textCommit.setOnClickListener(this);
			} else {
				Toast.makeText(this, "超过期限，不可编辑~", Toast.LENGTH_LONG).show();
				setFalse(editWorkNum);
				setFalse(editIllNum);
				setFalse(editAffairNum);
				setFalse(editLateNum);
				setFalse(editEvent);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public void findViewById() {
		textBack = (TextView) findViewById(R.id.textBack);
		textBack.setOnClickListener(this);
		textViewDate = (TextView) findViewById(R.id.textViewDate);
		editWorkNum = (EditText) findViewById(R.id.editWorkNum);
		editIllNum = (EditText) findViewById(R.id.editIllNum);
		editAffairNum = (EditText) findViewById(R.id.editAffairNum);
		editLateNum = (EditText) findViewById(R.id.editLateNum);
		editEvent = (EditText) findViewById(R.id.editEvent);
		textCommit = (TextView) findViewById(R.id.textCommit);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textBack:
			finish();
			break;
		case R.id.textCommit:
			// The update names the loaded log's day: until the log has come there is nothing to update.
			if (mDialyDetailBean == null) {
				break;
			}
			String editWorkNumString = editWorkNum.getText().toString().trim();
			String editIllNumString = editIllNum.getText().toString().trim();
			String editAffairNumString = editAffairNum.getText().toString().trim();
			String editLateNumString = editLateNum.getText().toString().trim();
			String editEventString = editEvent.getText().toString().trim();
			// Only the four counts are required; the event text may be empty.
			if(editWorkNumString.length() == 0){
				Toast.makeText(this, "请输入出勤人数", Toast.LENGTH_SHORT).show();
				return;
			}else if(editIllNumString.length() == 0){
				Toast.makeText(this, "请输入病假人数", Toast.LENGTH_SHORT).show();
				return;
			}else if(editAffairNumString.length() == 0){
				Toast.makeText(this, "请输入事假人数", Toast.LENGTH_SHORT).show();
				return;
			}else if(editLateNumString.length() == 0){
				Toast.makeText(this, "请输入迟到人数", Toast.LENGTH_SHORT).show();
				return;
			}
			// Each count must parse as an int, and the sum is checked against the class size in
			// Userinfo, not the loaded log: 30 present, 1 sick, 1 on leave and 0 late make 32,
			// which must equal a schoolnum of 32.
			if((Integer.parseInt(editWorkNumString)+Integer.parseInt(editIllNumString)
					+Integer.parseInt(editAffairNumString) + Integer.parseInt(editLateNumString)) == Integer.parseInt(Userinfo.getInstance().schoolnum)){
				System.out.println("---schoolnum--->"+Userinfo.getInstance().schoolnum+"--->"+mDialyDetailBean.schoolnum);
				// The log id comes from the Intent; the title comes from the loaded log.
				getUpdateDataFromeServer(userId, id, mDialyDetailBean.dailyTitle, editEventString, editWorkNumString, editIllNumString, editAffairNumString , editLateNumString);
			}else{
				Toast.makeText(this, "出勤 病假 事假 迟到 人数总和必需等于班级总人数", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	private void getDataFromeServer(String id){
		// 请求参数
				RequestParams requestParams = new RequestParams();
				requestParams.put("dailyId", id);
				// type "1" is sent with every lookup.
				requestParams.put("type", "1");
				AsyncHttpClient client = new AsyncHttpClient();
				client.get(HttpUtils.BASEURL+"SchoolDaily/findbyid.do", requestParams,
						new JsonHttpResponseHandler() {
							@Override
							public void onStart() {
								super.onStart();
								// showMyDialog and closeDiaolg bracket the request, one in onStart
								// and the other in onFinish, which runs after either success or
								// failure.
								showMyDialog();
							}
							@Override
							public void onSuccess(JSONObject response) {
								super.onSuccess(response);
								DialyDetailHandler mDialyDetailHandler = new DialyDetailHandler();
								// parseJSON gives a DialyDetailBean, an ErrorBean, or null when
								// the reply lacks a key; null matches neither branch and leaves
								// the fields empty.
								Object mObject = mDialyDetailHandler.parseJSON(response);
								if(mObject instanceof DialyDetailBean){
									mDialyDetailBean = (DialyDetailBean) mObject;
									editClassNum.setText(mDialyDetailBean.schoolnum);
									textViewDate.setText(mDialyDetailBean.dailyTitle);
									editWorkNum.setText(mDialyDetailBean.attendanceNum);
									editIllNum.setText(mDialyDetailBean.sickNum);
									editAffairNum.setText(mDialyDetailBean.casualNum);
									editLateNum.setText(mDialyDetailBean.lateNum);
									editEvent.setText(mDialyDetailBean.dailyContent);
								}else if(mObject instanceof ErrorBean){
									ErrorBean mErrorBean = (ErrorBean) mObject;
									Toast.makeText(getApplicationContext(), mErrorBean.error_message, Toast.LENGTH_SHORT).show();
								}	
							}

							@Override
							public void onFailure(Throwable e, JSONObject errorResponse) {
								// A network failure shows nothing; the fields stay empty and
								// mDialyDetailBean stays null, so commit does nothing.
								super.onFailure(e, errorResponse);
							}

							@Override
							public void onFinish() {
								super.onFinish();
								closeDiaolg();
							}													
						});
	}
	
	/**
	 * All values go as strings in a POST form to classDaily/update.do.
	 */
	private void getUpdateDataFromeServer(String userid,String dailyId,String dailytitle,String dailycontent,String attnum,String sicknum,String casualnum,String latenum){
		// 请求参数
				RequestParams requestParams = new RequestParams();
				requestParams.put("userid", userid);
				requestParams.put("dailyId", dailyId);
				requestParams.put("dailytitle", dailytitle);
				requestParams.put("dailycontent", dailycontent);
				requestParams.put("attnum", attnum);
				requestParams.put("sicknum", sicknum);
				requestParams.put("casualnum", casualnum);
				requestParams.put("latenum", latenum);
				AsyncHttpClient client = new AsyncHttpClient();
				client.post(HttpUtils.BASEURL+"classDaily/update.do", requestParams,
						new JsonHttpResponseHandler() {
							@Override
							public void onStart() {
								super.onStart();
								showMyDialog();
							}
							@Override
							public void onSuccess(JSONObject response) {
								super.onSuccess(response);
								try {
									if (response.getBoolean("success")) {
										Toast.makeText(getApplicationContext(), "编辑成功", Toast.LENGTH_SHORT).show();
										// Success closes the screen; otherwise the server's msg is
										// shown and the edits stay for another try.
										finish();
									} else {
										Toast.makeText(getApplicationContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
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
