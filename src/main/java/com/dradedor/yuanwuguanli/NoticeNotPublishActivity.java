/*
 * Lists the current user's unpublished notices. Each onResume fetches page 1 with 20 rows,
 * GongGaoNoPublishHandler parses the reply, and a GongGaoInfoList result gets a fresh adapter.
 * Tapping a row hands that item to NotPublishEditActivity, and coming back runs onResume again, so
 * the list is reloaded.
 */
package com.dradedor.yuanwuguanli;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.Userinfo;

import org.json.JSONObject;

public class NoticeNotPublishActivity extends MyBaseActivity implements View.OnClickListener{
	private TextView textBack;
	private String userid;
	private GongGaoInfoList data;
	private ListView listNoticeNotPublish;
	/**
	 * Holds the last parsed list. The click handler indexes it by position, which matches the rows
	 * because the adapter is built from this same object.
	 */
	private GongGaoInfoList mGongGaoInfoList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.activity_notice_notpublish);
		textBack = (TextView)findViewById(R.id.textBack);
		textBack.setOnClickListener(this);
		listNoticeNotPublish = (ListView)findViewById(R.id.listNoticeNotPublish);
		listNoticeNotPublish.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent mIntent = new Intent();
				mIntent.putExtra("item", mGongGaoInfoList.mGongGaoInfoItems.get(position));
				mIntent.setClass(NoticeNotPublishActivity.this, NotPublishEditActivity.class);
				startActivity(mIntent);
			}
		});
		// Read once here and reused by every request onResume makes.
		userid = Userinfo.getInstance().userid;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, including back from the edit screen, so changes
		// made there are shown.
		getNuPublishNoticeListDataFromeServer(userid,"1","20");
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.textBack:
			finish();
			break;
		}
		
	}
	
	private void getNuPublishNoticeListDataFromeServer(String userid,String page,String rows)
    {
    	RequestParams requestParams = new RequestParams();
    	requestParams.put("userId", userid);
    	requestParams.put("page", page);
    	requestParams.put("rows", rows);
    	
    	AsyncHttpClient client = new AsyncHttpClient(); 
    	  
    	client.get(HttpUtils.BASEURL+"classNotice/findnobyid.do", requestParams,new JsonHttpResponseHandler()
    	{
    		
    		@Override
    		public void onStart()
    		{
    			super.onStart();
    			showMyDialog();
    		}
    		
    		@Override
    		public void onSuccess(JSONObject response)
    		{
    			super.onSuccess(response);
    			System.out.println("---response---"+response.toString());
    			GongGaoNoPublishHandler mGongGaoNoPublishHandler = new  GongGaoNoPublishHandler();
				Object mObject = mGongGaoNoPublishHandler.parseJSON(response);
				// parseJSON returns a plain Object. Only a GongGaoInfoList replaces the list and
				// adapter; any other result leaves the earlier rows on screen.
				if (mObject instanceof GongGaoInfoList) {
					mGongGaoInfoList = (GongGaoInfoList)mObject;
					NoticeNotPublishAdapter mAdapter = new NoticeNotPublishAdapter(NoticeNotPublishActivity.this, mGongGaoInfoList);
					listNoticeNotPublish.setAdapter(mAdapter);
				}
    		}
    		
    		@Override
    		public void onFailure(Throwable error, JSONObject errorResponse)
    		{
    			super.onFailure(error, errorResponse);
    			
    		}
    		
    		@Override
    		public void onFinish()
    		{
    			super.onFinish();
    			// Runs after success or failure, so the dialog opened in onStart is always closed.
    			closeDiaolg();
    		}
    		
    	});
    }
}
