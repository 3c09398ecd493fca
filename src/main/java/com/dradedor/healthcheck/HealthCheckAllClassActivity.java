/*
 * Lists one exam day's results per class for the school, fetched once in onCreate from the unpaged
 * class-list endpoint. The caller passes the date as "data" and the check type as "examinetype",
 * and both set the title and the request. The reply fills list, which the adapter draws with the
 * date list's row layout. Tapping a class passes its date, type, id and name on to the class
 * detail screen.
 */
package com.dradedor.healthcheck;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.Userinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthCheckAllClassActivity extends MyBaseActivity implements View.OnClickListener {
	
	private ListView hcd_ListView;
	
	private HealthCheckDetailAdapter hcd_adapter;
	
	private TextView back,tv1,tv2,tv3,tv4,tv5,title;
	
	/**
	 * Check type from the launching intent, sent unchanged in the request and to each detail
	 * screen opened.
	 */
	private String type;
	
	/**
	 * Appended to and never cleared; only onCreate sends a request, so it holds a single reply.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String,String>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.layout_healthcheckallclass);
		showMyDialog();
		title = (TextView) findViewById(R.id.healthcheckallclass_title);
		
		// Required: a missing extra leaves type null and the equals call below throws. "1" gives
		// the morning title, any other value the midday one.
		type = getIntent().getStringExtra("examinetype");
		
		if (type.equals("1")) {
			title.setText(getIntent().getStringExtra("data")+"晨检详情");
		}else {
			title.setText(getIntent().getStringExtra("data")+"午检详情");
		}
		
		// The date shown in the title is also the examinedate filter, so the list covers only that
		// day.
		getDataFromeServer(Userinfo.getInstance().schoolid, type, getIntent().getStringExtra("data"));
		
		back = (TextView) findViewById(R.id.healthcheckallclass_textBack);
		back.setOnClickListener(this);
		
		hcd_ListView = (ListView) findViewById(R.id.healthcheckallclass_list);
			
		hcd_adapter = new HealthCheckDetailAdapter();
		hcd_ListView.setAdapter(hcd_adapter);
		hcd_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent();
				// No header here, so position indexes list directly, unlike the date list, which
				// subtracts one.
				Map<String, String> m = list.get(position);
				i.putExtra("time", m.get("time"));
				i.putExtra("examinetype", type);
				System.out.println("---type---"+type);
				i.putExtra("classid", m.get("classid"));
				System.out.println("---id---"+m.get("classid"));
				i.putExtra("class_name", m.get("class_name"));
				i.setClass(HealthCheckAllClassActivity.this,HealthCheckClassDetailActivity.class);
				startActivity(i);
			}
		});
	}

	/**
	 * 获取该学校所有班级的检查信息
	 */
	private void getDataFromeServer(String SchoolId, String type,String time) {
		
		RequestParams params = new RequestParams();
		params.put("schoolId",SchoolId);
		params.put("examinetype", type);
		params.put("examinedate",time);
		System.out.println("---examinedate--->>>"+time);
		
		AsyncHttpClient client = new AsyncHttpClient();
		// Unlike the paged date list, this endpoint takes no page or rows and returns data as a
		// flat array.
		client.get(HttpUtils.BASEURL+"examine/querpageList.do", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, JSONObject errorResponse) {
						super.onFailure(error, errorResponse);
						Toast.makeText(HealthCheckAllClassActivity.this, "获取失败，请重试", Toast.LENGTH_SHORT).show();
						
					}

					@Override
					public void onFinish() {
						super.onFinish();
						closeDiaolg();
					}

					@Override
					public void onStart() {
						super.onStart();
						// Shown again as each request starts and closed in onFinish after success
						// or failure.
						showMyDialog();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						System.err.println("-------response------->"+response);
						try {
							if (response.getBoolean("success")) {
								JSONArray ja = response.getJSONArray("data");
								int n = ja.length();
								for (int i = 0; i < n; i++) {
									Map<String, String> m = new HashMap<String, String>();
									JSONObject jo1 = (JSONObject) ja.opt(i);
									// Keys keep the server's field names; classid and class_name
									// go to the detail screen, the counts to the adapter.
									m.put("classid",jo1.getString("id"));
									m.put("class_name",jo1.getString("class_name"));
									m.put("bcount",jo1.getString("bcount"));
									m.put("acount",jo1.getString("acount"));
									m.put("dcount",jo1.getString("dcount"));
									m.put("ccount", jo1.getString("ccount"));
									m.put("time", jo1.getString("examinedate"));
									// Rows are added one by one, so if a later row lacks a field
									// the catch below ends the loop with earlier rows kept in list
									// and notifyDataSetChanged not called.
									list.add(m);
								}
								hcd_adapter.notifyDataSetChanged();
							}else {
								Toast.makeText(HealthCheckAllClassActivity.this,"操作失败", Toast.LENGTH_SHORT).show();
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
	}
	
	
	
	/**
	 * Reuses the date list's row layout, putting the class name in the date slot and mapping
	 * acount, bcount, dcount and ccount to should, normal, abnormal and absence, as the date list
	 * does.
	 */
	public class HealthCheckDetailAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView==null) {
				convertView = LayoutInflater.from(HealthCheckAllClassActivity.this).inflate(R.layout.layout_healthcheck_item, null);
			}
			
			TextView classname = (TextView) convertView.findViewById(R.id.healthcheck_item_date);
			TextView should = (TextView) convertView.findViewById(R.id.healthcheck_item_should);
			TextView normal = (TextView) convertView.findViewById(R.id.healthcheck_item_normal);
			TextView abnormal = (TextView) convertView.findViewById(R.id.healthcheck_item_abnormal);
			TextView absence = (TextView) convertView.findViewById(R.id.healthcheck_item_absence);
			
			Map<String, String> m = list.get(position);
			classname.setText(m.get("class_name"));
			should.setText(m.get("acount"));
			normal.setText(m.get("bcount"));
			abnormal.setText(m.get("dcount"));
			absence.setText(m.get("ccount"));
			
			return convertView;
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.healthcheckallclass_textBack:
			finish();
			break;

		default:
			break;
		}
		
	}
	
}
