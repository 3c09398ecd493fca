/*
 * Lists the school's transfer summaries (date, student count, class count) ten rows per page in a
 * pull-to-refresh XListView. Tapping a row opens ChangesDetailActivity with that row's occurdate.
 * num is the page last requested: onRefresh clears list and resets num to 1, and onLoadMore
 * increments num before asking for that page. Each successful response appends to list, which
 * ChangesAdapter reads, and enables load-more only when a full page of 10 came back. The page
 * string a request was made with decides which list animation onFinish stops.
 */
package com.dradedor.attendance;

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

/**
 * 异动
 */
public class ChangesFragment extends Fragment implements XListView.IXListViewListener {
	private ChangesAdapter changesadpter;
	private XListView changestlist;
	/**
	 * The page last requested, 1-based; the failure callback steps it back.
	 */
	private int num=1;
	private ProgressDialog pd;
	/**
	 * All rows loaded so far, across pages, in request order.
	 */
	private List<Map<String,String>> list = new ArrayList<Map<String,String>>();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The dialog cannot be cancelled by the user; it is shown in onStart and dismissed in
		// onFinish for every request.
		pd = new ProgressDialog(getActivity());
		pd.setMessage("加载中，请稍候。。");
		pd.setCancelable(false);
		View messageLayout = inflater.inflate(R.layout.layout_changesact,
				container, false);
		changestlist = (XListView) messageLayout
				.findViewById(R.id.changes_list);
		// The first page asks for 10 rows. The response fills list and is shown through the
		// adapter set below. A re-created view starts again from page 1.
		list.clear();
		num=1;
		getDataFromeServer(Userinfo.getInstance().schoolid,"1","10");
		changesadpter = new ChangesAdapter();
		changestlist.setAdapter(changesadpter);
		changestlist.setPullRefreshEnable(true);
		changestlist.setXListViewListener(this);
		// Load-more stays off until a response returns a full page.
		changestlist.setPullLoadEnable(false);
		changestlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {//点击异动

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent();
				// position 包含下拉刷新头部，需减一
				Map<String, String> m = list.get(position-1);
				i.putExtra("occurdate", m.get("occurdate"));
				i.putExtra("studentnum", m.get("studentnum"));
				i.setClass(getActivity(), ChangesDetailActivity.class);
				startActivity(i);
			}
			
		});

		return messageLayout;
	}

	
	/**
	 * 根据网络请求获取相应的数据（分页）
	 */
	private  void getDataFromeServer(String schoolid ,final String page,String rows){
		RequestParams params = new RequestParams();
		params.put("schoolId", schoolid);
		params.put("page", page);
		params.put("rows", rows);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL+"schooltransfer/findPageList.do",params,new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error,
							String content) {
						super.onFailure(error, content);
						// 加载更多失败时退回页码，下次重新请求这一页
						if (!page.equals("1")) {
							num--;
						}
					}
					@Override
					public void onFinish() {
						super.onFinish();
						// A page "1" request is a refresh, so it updates the refresh time and
						// stops the refresh header; any other page stops the load-more footer.
						if (page.equals("1")) {
							changestlist.setRefreshTime(PubF.getTime1());
							changestlist.stopRefresh();
						} else {
							changestlist.stopLoadMore();
						}
						pd.dismiss();
					}

					@Override
					public void onStart() {
						super.onStart();
						pd.show();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							if(response.getBoolean("success")){
								// Rows are read from data.rows of the response.
								JSONArray ja = response.getJSONObject("data").getJSONArray("rows");
								List<Map<String, String>> list1 = new ArrayList<Map<String, String>>();
								int n = ja.length();
								for (int i = 0; i < n; i++) {
									Map<String, String> m = new HashMap<String, String>();
									JSONObject  jo1 = (JSONObject)  ja.opt(i);
									m.put("studentnum", jo1.getString("studentnum"));
									m.put("classnum", jo1.getString("classnum"));
									m.put("occurdate", jo1.getString("occurdate"));
									list1.add(m);
								}
								// With 10 rows per page, a page of 7 rows turns load-more off and
								// shows 没有更多数据. A full page of 10 keeps it on, even if the next
								// page later returns 0 rows.
								if(list1.size()<10){
									changestlist.setPullLoadEnable(false);
									Toast.makeText(getActivity(), "没有更多数据", Toast.LENGTH_LONG).show();
								}else{
									changestlist.setPullLoadEnable(true);
								}
								// Rows are appended because onRefresh has already cleared list.
								list.addAll(list1);
								changesadpter.notifyDataSetChanged();
							}else{
								Toast.makeText(getActivity(), response.getString("msg"),
										Toast.LENGTH_LONG).show();
							}
								
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				});
	}

	@Override
	public void onRefresh() {
		// Clearing and notifying first empties the view while the new first page loads.
		list.clear();
		changesadpter.notifyDataSetChanged();
		num=1;
		getDataFromeServer(Userinfo.getInstance().schoolid,"1","10");
	}

	@Override
	public void onLoadMore() {
		// num is raised before the request, so the request asks for the next page; for example, 1
		// becomes 2.
		num++;
		getDataFromeServer(Userinfo.getInstance().schoolid,""+num,"10");
	}


	public class ChangesAdapter extends BaseAdapter {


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
			// Every item reports id 0, so the click listener locates rows by position in list.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when one is given, and only rebinds its three text
			// fields.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.layout_changesact_item, null);
			}
			TextView textdata = (TextView) convertView.findViewById(R.id.changesact_item_data);
			TextView textsnum = (TextView) convertView.findViewById(R.id.changesact_item_snum);			
			TextView textcnum = (TextView) convertView.findViewById(R.id.changesact_item_cnum);
			Map<String, String> m= list.get(position);
			textdata.setText(m.get("occurdate"));
			textsnum.setText(m.get("studentnum"));
			textcnum.setText(m.get("classnum"));
			return convertView;
		}

	}

	

}
