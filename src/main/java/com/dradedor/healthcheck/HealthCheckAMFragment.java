/*
 * Shows a pull-to-refresh list of morning health-check totals, one row per exam date, fetched ten
 * rows at a time from the school's paged endpoint. onCreateView shows a blocking progress dialog
 * and asks for page "1". onRefresh and onLoadMore call getDataFromeServer again, using the page
 * counter num. Each reply's rows become maps appended to list, the one store that the adapter
 * draws and the item click indexes into. Tapping a row opens the per-class view for that date.
 */
package com.dradedor.healthcheck;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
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

public class HealthCheckAMFragment extends Fragment implements XListView.IXListViewListener {
	
	private XListView hc_list;
	
	private HealthCheckAMAdapter amadpter;

	private ProgressDialog  pd;
	
	/**
	 * Appended to by each successful reply and cleared only by onRefresh, so a refresh must clear
	 * it before page 1 returns or rows would show twice.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String,String>>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Not cancelable, so the list can't be used before the first page lands; every onFinish
		// dismisses it, after success or failure.
		pd = new ProgressDialog(getActivity());
        pd.setMessage("加载中，请稍候。。");
        pd.setCancelable(false);
        pd.show();
		
		View messageLayout = inflater.inflate(R.layout.layout_healthcheck_am,
				container, false);
		hc_list = (XListView) messageLayout.findViewById(R.id.hc_am_list);
		getDataFromeServer(Userinfo.getInstance().schoolid, "1", "10");
		amadpter = new HealthCheckAMAdapter();
		hc_list.setAdapter(amadpter);
		hc_list.setPullRefreshEnable(true);
		hc_list.setXListViewListener(HealthCheckAMFragment.this);
		hc_list.setPullLoadEnable(false);
		
		
		hc_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent();
				// position 0 is the list header
				Map<String, String> m = list.get(position-1);
				// HealthCheckAllClassActivity reads this date as "data" and uses it both in its
				// title and as the examinedate filter.
				i.putExtra("data", m.get("time"));
				i.putExtra("examinetype", "1");
				System.out.println("---time---"+m.get("time"));
				i.setClass(getActivity(), HealthCheckAllClassActivity.class);
				startActivity(i);
				
			}
		});
		
		return messageLayout;
	}

	/**
	 * Binds each map in list to one row layout; the keys read here must match the ones onSuccess
	 * writes.
	 */
	public class HealthCheckAMAdapter extends BaseAdapter {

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
			
			if (convertView==null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_healthcheck_item, null);
			}
			
			TextView date = (TextView) convertView.findViewById(R.id.healthcheck_item_date);
			TextView should = (TextView) convertView.findViewById(R.id.healthcheck_item_should);
			TextView normal = (TextView) convertView.findViewById(R.id.healthcheck_item_normal);
			TextView abnormal = (TextView) convertView.findViewById(R.id.healthcheck_item_abnormal);
			TextView absence = (TextView) convertView.findViewById(R.id.healthcheck_item_absence);
			
			Map<String, String> m = list.get(position);
			date.setText(m.get("time"));
			should.setText(m.get("should"));
			normal.setText(m.get("normal"));
			abnormal.setText(m.get("abnormal"));
			absence.setText(m.get("absence"));
			
			return convertView;
		}
		
	}
	
	/**
	 * Last requested page: a refresh sets it to 1, each load-more adds one and a failed load-more
	 * takes it back.
	 */
	private int num =1;
	
	/**
	 * onFinish treats page "1" as a refresh and any other page as a load-more.
	 */
	private void getDataFromeServer(String schoolId, final String page, String rows) {
		
		// page stays final so every callback can tell a refresh ("1") from a load-more;
		// examinetype "1" asks for the morning check.
		RequestParams params = new RequestParams();
		params.put("schoolId", schoolId);
		params.put("page", page);
		params.put("rows", rows);
		params.put("examinetype", "1");
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL+"examine/schoolpageList.do", params,
				new JsonHttpResponseHandler() {
					
					@Override
					public void onFailure(Throwable e, String errorResponse) {
						super.onFailure(e, errorResponse);
						// A failed load-more gives its page back, so the next one asks for it again.
						if (!page.equals("1")) {
							num--;
						}
						Toast.makeText(hc_list.getContext(), "获取失败，请重试", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						if (page.equals("1")) {
							hc_list.setRefreshTime(PubF.getTime1());
							hc_list.stopRefresh();
						}else {
							hc_list.stopLoadMore();
						}
						pd.dismiss();
					}

					@Override
					public void onStart() {
						super.onStart();
						
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						// The user left the screen before the reply came: nothing is left to show it in.
						if (!isAdded()) {
							return;
						}
						try {
							if (response.getBoolean("success")) {
								// Rows sit under data.rows; abnormal is taken from dcount and
								// absence from ccount, not in letter order.
								JSONArray ja = response.getJSONObject("data").getJSONArray("rows"); 
								List<Map<String, String>> list1 = new ArrayList<Map<String,String>>();
								int n = ja.length();
								for (int i = 0; i < n; i++) {
									Map<String, String> m = new HashMap<String, String>();
									JSONObject jo1 = (JSONObject) ja.opt(i);
									m.put("time", jo1.getString("examinedate"));
									m.put("should",jo1.getString("acount"));
									m.put("normal",jo1.getString("bcount"));
									m.put("abnormal",jo1.getString("dcount"));
									m.put("absence",jo1.getString("ccount"));
									
									list1.add(m);
								}
								// Must match the rows value "10" sent by every caller: a page of
								// 10 keeps load-more on, a page of 7 turns it off and says there
								// is no more. A full last page leaves it on, and the next
								// load-more gets 0 rows and turns it off.
								if (list1.size()<10) {
									hc_list.setPullLoadEnable(false);
									Toast.makeText(getActivity(), "没有更多数据", Toast.LENGTH_LONG).show();
								}else {
									hc_list.setPullLoadEnable(true);
								}
								// Added only after the whole page parsed, so a JSONException on
								// any row drops the entire page.
								list.addAll(list1);
								
								amadpter.notifyDataSetChanged();
								
							}else {
								Toast.makeText(getActivity(),response.getString("msg"), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onRefresh() {
		// Cleared and redrawn first so stale rows vanish at once; num goes back to 1 so the next
		// load-more asks for page 2.
		list.clear();
		amadpter.notifyDataSetChanged();
		num=1;
		getDataFromeServer(Userinfo.getInstance().schoolid,num+"", "10");
	}

	@Override
	public void onLoadMore() {
		// Raised before the call: with pages 1 and 2 loaded, this asks for page 3.
		num++;
		getDataFromeServer(Userinfo.getInstance().schoolid,num+"", "10");
	}
	
}
