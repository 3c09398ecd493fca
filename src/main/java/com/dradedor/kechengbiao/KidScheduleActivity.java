/*
 * Shows the class schedule for the current user's school, fetched once in onCreate. The request
 * callbacks show a progress dialog, parse the reply with ClassKeChenHandler and add one TextView
 * per item to either the morning or the afternoon layout. They close the dialog when the request
 * finishes. The back text view finishes the activity.
 */
package com.dradedor.kechengbiao;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.Userinfo;

import org.json.JSONObject;

//儿童课程表界面
public class KidScheduleActivity extends MyBaseActivity implements View.OnClickListener{




	private ClassKeChengBean mClassKeChengBean;
	private LinearLayout linearLayoutShangWu1,linearLayoutXiaWu1;
	private TextView textBack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.activity_kid_schedule);
		linearLayoutShangWu1 = (LinearLayout) findViewById(R.id.linearLayoutShangWu);
		linearLayoutXiaWu1 = (LinearLayout) findViewById(R.id.linearLayoutXiaWu);
		 getClassDataFromServer(Userinfo.getInstance().schoolid);
		 textBack = (TextView) findViewById(R.id.textBack);
		 textBack.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textBack:
			finish();
			break;

		default:
			break;
		}
	}

 	//获取课程表信息
	private void getClassDataFromServer(String schoolId){
		RequestParams mRequestParams = new RequestParams();
		mRequestParams.put("schoolId", schoolId);
		
		AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
		mAsyncHttpClient.get(
				HttpUtils.BASEURL + "SchoolTimes/findAllList.do",mRequestParams,new JsonHttpResponseHandler(){

					@Override
					public void onStart() {
						super.onStart();
						showMyDialog();
					}

					@Override
					public void onSuccess(JSONObject json) {
						super.onSuccess(json);
						System.out.println("-------a--------"+json);
						ClassKeChenHandler mClassKeChenHandler = new ClassKeChenHandler();
						Object mObject = mClassKeChenHandler.parseJSON(json);
						// An ErrorBean result fails this check, so a server-side failure adds no
						// rows and shows nothing to the user.
						if(mObject instanceof ClassKeChengBean){
							mClassKeChengBean = (ClassKeChengBean) mObject;
							// Items are added in the order the server returned them; the code does
							// no sorting by time.
							for (int i = 0; i < mClassKeChengBean.mClassKeChenItems.size(); i++) {
								
								TextView mTextView = new TextView(KidScheduleActivity.this);
								mTextView.setText(mClassKeChengBean.mClassKeChenItems.get(i).startTime+" "+
										mClassKeChengBean.mClassKeChenItems.get(i).content);
								// 开始时间的小时数不超过12的算上午
								if(Integer.parseInt(mClassKeChengBean.mClassKeChenItems.get(i).startTime.substring(0, 2))<=12){
									// startTime must begin with a two-digit hour. For example,
									// "09:30" parses to 9 and "12:30" to 12, so both land here,
									// while "14:00" gives 14 and goes to the afternoon layout.
									linearLayoutShangWu1.addView(mTextView);
								}else{
									linearLayoutXiaWu1.addView(mTextView);
								}
								
							}
							
							
						}
					}

					@Override
					public void onFailure(Throwable error, JSONObject json) {
						super.onFailure(error, json);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Closes the dialog that onStart opened.
						closeDiaolg();
					}
				}
				);
	}
	
}
