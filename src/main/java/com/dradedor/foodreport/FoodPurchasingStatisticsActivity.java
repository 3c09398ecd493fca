/*
 * Shows a pull-to-refresh list of daily purchase reports for the user's school, fetched from
 * purchase/purchaseList.do ten per page. getDataFromeServer appends each successful page to list,
 * and its page string decides whether the callbacks end a refresh or a load-more. num tracks the
 * last requested page: onRefresh resets it, onLoadMore advances it, and a failed later page steps
 * it back. Tapping a report opens FoodPurchaseDetailsActivity for its purchaseDate. Users whose
 * role type is not "2" also get a publish button, and its result can trigger a refresh.
 */
package com.dradedor.foodreport;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.PubF;
import com.dradedor.utils.Userinfo;
import com.lj.listview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodPurchasingStatisticsActivity extends MyBaseActivity implements
		XListView.IXListViewListener {
	private TextView back, tv_show;
	private TextView textViewPublish;
	private XListView food_list;
	private FoodListAdapter foodlistadapter;
	/**
	 * Page number of the latest request; onCreate loads page 1, so the first onLoadMore asks for
	 * page 2.
	 */
	private int num = 1;
	
	/**
	 * Holds every page loaded since the last refresh, in request order; each entry keeps
	 * purchaseDate, creator and total_price.
	 */
	private List<Map<String,String>>list = new ArrayList<Map<String,String>>();
	protected void onCreate(Bundle savedInstanceState) {
		setNoTitle(this);
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		setContentView(R.layout.layout_foodpurchasingstatistics);
		back = (TextView) findViewById(R.id.textBack_foodpurchasingstatistics);
		food_list = (XListView) findViewById(R.id.foodlist);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		textViewPublish = (TextView) findViewById(R.id.textViewPublish_foodpurchasingstatistics);
		// Reads userRoletype directly, so Userinfo must already hold it when this screen starts,
		// or equals would throw.
		if(Userinfo.getInstance().userRoletype.equals("2")) {
			textViewPublish.setVisibility(View.GONE);
		}else{
			textViewPublish.setVisibility(View.VISIBLE);
			textViewPublish.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i=new Intent(FoodPurchasingStatisticsActivity.this,FoodPurchaseDailyReportActivity.class);
					// Request code 1000 is matched in onActivityResult, together with result code
					// 1000, before the list reloads.
					startActivityForResult(i, 1000);
				}
			});
		}
		foodlistadapter = new FoodListAdapter();
		food_list.setAdapter(foodlistadapter);
		getDataFromeServer(Userinfo.getInstance().schoolid,"1","10");

		food_list.setPullRefreshEnable(true);
		food_list.setXListViewListener(this);
		// Load-more starts off and is switched on by onSuccess only when a page comes back full.
		food_list.setPullLoadEnable(false);
		food_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent();
				// The listener's position is one ahead of the list index here: clicking position 1
				// opens the entry at index 0.
				i.putExtra("date", list.get(position-1).get("purchaseDate"));
				i.setClass(FoodPurchasingStatisticsActivity.this,FoodPurchaseDetailsActivity.class);
				startActivity(i);
			}
		});
	}

	/**
	 * page is compared with "1" inside the callbacks, so a first-page call ends as a refresh and
	 * any other page ends as a load-more.
	 */
	private void getDataFromeServer(String schoolid,String page,String rows) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("schoolId", schoolid);
		requestParams.put("page", page);
		requestParams.put("rows", rows);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL + "purchase/purchaseList.do",
				requestParams, new JsonHttpResponseHandler() {
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						// 加载更多失败时退回页码，下次重新请求这一页
						if(!page.equals("1")){
							num--;
						}
					};

					public void onFinish() {
						super.onFinish();
						if(page.equals("1")){
							// Only a first-page load stamps the refresh time; other pages just
							// stop the load-more footer.
							food_list.setRefreshTime(PubF.getTime1());
							food_list.stopRefresh();
						}else{
							food_list.stopLoadMore();
						}
						closeDiaolg();
					};

					public void onStart() {
						super.onStart();
						showMyDialog();
					};

					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						System.out.println("-------response------->"+response);
						try {
							if (response.getBoolean("success")) {
								JSONArray ja = response.getJSONObject("data").getJSONArray("rows");
								List<Map<String, String>> list1 = new ArrayList<Map<String, String>>();
								int n = ja.length();
								for (int i = 0; i < n; i++) {
									Map<String,String>m = new HashMap<String,String>();
									JSONObject jo1 = (JSONObject) ja.opt(i);
									m.put("purchaseDate", jo1.getString("purchaseDate"));
									m.put("creator", jo1.getString("creator"));
									m.put("total_price", jo1.getString("total_price"));
									list1.add(m);
								}
								// A page shorter than 10 rows is taken as the last one. For
								// example, a page 2 with 4 rows turns load-more off and shows the
								// no-more-data toast, while a full page of 10 keeps it on. This
								// threshold must match the rows value every caller passes.
								if(list1.size()<10){
									food_list.setPullLoadEnable(false);
									Toast.makeText(FoodPurchasingStatisticsActivity.this, "没有更多数据", Toast.LENGTH_LONG).show();
								}else{
									food_list.setPullLoadEnable(true);
								}
								// Rows are appended only after the whole page has parsed, so a
								// JSONException partway through adds none of that page.
								list.addAll(list1);
								foodlistadapter.notifyDataSetChanged();
							} else {
								Toast.makeText(FoodPurchasingStatisticsActivity.this,
										response.getString("msg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1000 from the publish screen reloads the list; any other result leaves
		// it unchanged.
		if(requestCode==1000&&resultCode==1000){
			onRefresh();
		}
	}
	@Override
	public void onRefresh() {
		// Because the list is cleared before the request, it stays empty until page 1 arrives, and
		// a failed refresh leaves it empty.
		list.clear();
		foodlistadapter.notifyDataSetChanged();
		num=1;
		getDataFromeServer(Userinfo.getInstance().schoolid,"1","10");
	}

	@Override
	public void onLoadMore() {
		num=num+1;
		// num+"" turns the page number into the string form that getDataFromeServer compares with
		// "1".
		getDataFromeServer(Userinfo.getInstance().schoolid,num+"","10");
	}

	public class FoodListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(FoodPurchasingStatisticsActivity.this)
						.inflate(R.layout.food_item_fragmnt, null);
			}
			// Going by the code rather than the ids, the "Title" view shows the date and the
			// "Time" view shows the price.
			TextView dateText = (TextView) convertView.findViewById(R.id.food_item_fragmnt_textViewTitle);
			TextView priceText = (TextView) convertView.findViewById(R.id.food_item_fragmnt_textViewTime);
			TextView creatorText= (TextView) convertView.findViewById(R.id.food_item_fragmnt_textViewUserName);
			Map<String,String> m = list.get(position);
			dateText.setText("填写日期："+m.get("purchaseDate"));
			creatorText.setText("发布者："+m.get("creator"));
			priceText.setText("￥"+m.get("total_price"));
			return convertView;
		}
	}
}
