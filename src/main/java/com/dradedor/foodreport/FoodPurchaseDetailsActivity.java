/*
 * Shows the purchase entries recorded for one date, which arrives as the "date" intent extra and
 * serves as both the title and the purchaseDate filter of a single request to
 * purchase/purchasedetailList.do. Each returned row is stored as a Bundle of strings in list, and
 * MyAda shows its type name and total price. Tapping a row forwards that row's Bundle, plus the
 * same date, to FoodPurchasingListDetailsStatisticsActivity. Only the success callback fills list,
 * so the adapter is attached after parsing rather than in onCreate.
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

public class FoodPurchaseDetailsActivity  extends MyBaseActivity{

	private TextView back;
	private TextView titleView;
	private ListView lv;
	/**
	 * Holds one Bundle per returned row, in server order; the click handler indexes it directly by
	 * position, so its order must match the adapter's rows.
	 */
	private List<Bundle> list = new ArrayList<Bundle>();
	
	private String date;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.layout_foodpurchasedetails);
		lv=(ListView) findViewById(R.id.foodpurchasedetails_list);
		back=(TextView) findViewById(R.id.textBack_foodpurchasedetails);
		titleView=(TextView) findViewById(R.id.texttitle_foodpurchasedetails);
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
				Intent i = new Intent(FoodPurchaseDetailsActivity.this,FoodPurchasingListDetailsStatisticsActivity.class);
				// The date is read again from this activity's intent and sent along with the row's
				// own fields, including purchase_type, which the next screen uses as its second
				// filter.
				i.putExtra("date", getIntent().getStringExtra("date"));
				i.putExtras(list.get(position));
				startActivity(i);
			}
		});
		// Called last so the list view and its click listener exist before any response can
		// arrive.
		getData();
	}
	
	/**
	 * Asks only for page 1 with up to 100 rows, so rows past the hundredth for this date are never
	 * fetched.
	 */
	private void getData() {
		
		RequestParams params = new RequestParams();
		params.put("schoolId", Userinfo.getInstance().schoolid);
		params.put("page", "1");
		params.put("rows", "100");
		params.put("purchaseDate", date);

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL + "purchase/purchasedetailList.do",
				params, new JsonHttpResponseHandler() {
					public void onFailure(Throwable error, JSONObject errorResponse) {
						super.onFailure(error, errorResponse);
					};

					public void onFinish() {
						super.onFinish();
						// Closes the dialog opened in onStart; this runs after either success or
						// failure.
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
								// This endpoint nests the rows under data.rows. Every field is
								// read with getString, so a row missing any key throws, the
								// setAdapter call is skipped and the screen stays empty.
								JSONArray ja = response.getJSONObject("data").getJSONArray("rows");
								int n = ja.length();
								for (int i = 0; i < n; i++) {
									JSONObject jo1 = (JSONObject) ja.opt(i);
									Bundle b = new Bundle();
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
									b.putString("purchase_type", jo1.getString("purchase_type"));
									list.add(b);
								}
								lv.setAdapter(new MyAda());
							} else {
								Toast.makeText(FoodPurchaseDetailsActivity.this,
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
			// Rows are recycled: a view is inflated only when none is offered, and both texts are
			// rewritten on every call, so a reused row never keeps an earlier entry's values.
			if(convertView==null){
				LayoutInflater inflater = LayoutInflater.from(FoodPurchaseDetailsActivity.this);
				convertView = inflater.inflate(R.layout.item_foodpurchasedetails, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.food_type);
			TextView price=(TextView) convertView.findViewById(R.id.food_price);
			tv.setText("类别："+list.get(position).getString("typeName"));
			price.setText("￥"+list.get(position).getString("totalPrice"));
			return convertView;
		}
		
	}
}
