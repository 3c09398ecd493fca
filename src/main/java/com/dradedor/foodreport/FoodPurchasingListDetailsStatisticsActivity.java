/*
 * Shows every purchase entry for one date and one purchase type, which arrive as the "date" and
 * "purchase_type" extras set by the previous screen and are sent in one request to
 * purchase/purchasedetailallList.do. Each returned row becomes a Bundle in list, and MyAda shows
 * its title, creation time and total price. Tapping a row hands that whole Bundle to
 * FoodDetailsAct. The progress dialog is shown in onStart and closed in onFinish around the
 * request.
 */
package com.dradedor.foodreport;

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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodPurchasingListDetailsStatisticsActivity extends MyBaseActivity{

	private TextView back;
	private TextView titleView;
	private ListView lv;
	private List<Bundle> list = new ArrayList<Bundle>();
	
	private String date;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.layout_foodpurchasedetails);
		lv=(ListView) findViewById(R.id.foodpurchasedetails_list);
		back=(TextView) findViewById(R.id.textBack_foodpurchasedetails);
		titleView=(TextView) findViewById(R.id.texttitle_foodpurchasedetails);
		// Used only for the title; getData reads both filters from the intent again.
		date=getIntent().getStringExtra("date");
		titleView.setText(date);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(FoodPurchasingListDetailsStatisticsActivity.this,FoodDetailsAct.class);
				// Only the row's Bundle is forwarded, so FoodDetailsAct receives exactly the keys
				// copied in onSuccess, such as createDate and title, and no separate date extra.
				i.putExtras(list.get(position));
				startActivity(i);
			}
		});
		getData();
	}
	
	private void getData() {
		
		// No page or rows parameter is sent, so this request sets no row limit on the client side.
		RequestParams params = new RequestParams();
		params.put("schoolId", Userinfo.getInstance().schoolid);
		params.put("purchaseDate", getIntent().getStringExtra("date"));
		// purchase_type comes from the row Bundle that FoodPurchaseDetailsActivity put into the
		// intent; if the intent lacks it, getStringExtra yields null.
		params.put("purchaseType",getIntent().getStringExtra("purchase_type"));

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL + "purchase/purchasedetailallList.do",
				params, new JsonHttpResponseHandler() {
					public void onFailure(Throwable error, JSONObject errorResponse) {
						super.onFailure(error, errorResponse);
					};

					public void onFinish() {
						super.onFinish();
						closeDiaolg();
					};

					public void onStart() {
						super.onStart();
						showMyDialog();
					};

					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							if (response.getBoolean("success")) {
								// Unlike the daily list, this endpoint returns the rows as a plain
								// array directly under data.
								JSONArray ja = response.getJSONArray("data");
								int n = ja.length();
								for (int i = 0; i < n; i++) {
									JSONObject jo1 = (JSONObject) ja.opt(i);
									Bundle b = new Bundle();
									// All thirteen keys are read with getString; a row lacking any
									// of them throws JSONException, which stops parsing before the
									// adapter is set, so nothing is shown.
									b.putString("supplierQu", jo1.getString("supplierQu"));
									b.putString("purchaseDate", jo1.getString("purchaseDate"));
									b.putString("num", jo1.getString("num"));
									b.putString("price", jo1.getString("price"));
									b.putString("unit", jo1.getString("unit"));
									b.putString("typeName", jo1.getString("typeName"));
									b.putString("signer", jo1.getString("signer"));
									b.putString("purchaser", jo1.getString("purchaser"));
									b.putString("supplier", jo1.getString("supplier"));
									b.putString("totalPrice", jo1.getString("totalPrice"));
									b.putString("createDate", jo1.getString("createDate"));
									b.putString("purchase_type", jo1.getString("purchase_type"));
									b.putString("title", jo1.getString("title"));
									list.add(b);
								}
								lv.setAdapter(new MyAda());
							} else {
								Toast.makeText(FoodPurchasingListDetailsStatisticsActivity.this,
										response.getString("msg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private class MyAda extends BaseAdapter{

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
			// Views are reused when offered, and all three texts are overwritten on each call, so
			// recycled rows show only the current entry.
			if(convertView==null){
				LayoutInflater inflater = LayoutInflater.from(FoodPurchasingListDetailsStatisticsActivity.this);
				convertView = inflater.inflate(R.layout.item_foodpurchasinglistdetailsstatistics_act, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.food_type);
			TextView tv_time = (TextView) convertView.findViewById(R.id.food_time);
			TextView price=(TextView) convertView.findViewById(R.id.food_price);
			// Unlike the previous screen's item, the first line shows the row's title rather than
			// its typeName, and a second line shows createDate.
			tv.setText("名称："+list.get(position).getString("title"));
			tv_time.setText("发布时间："+list.get(position).getString("createDate"));
			price.setText("￥"+list.get(position).getString("totalPrice"));
			return convertView;
		}
		
	}
}
