/*
 * Shows a paged list of attendance summaries. Each request to schoolStudent/findPageList.do asks
 * for ten rows of one page, and onSuccess appends the parsed rows to list before notifying the
 * adapter. The field num tracks the last requested page: pull-to-refresh clears list and restarts
 * at page 1, while load-more increments num and asks for the next page. A page with fewer than ten
 * rows turns load-more off. Tapping a row opens AttendanceDetailActivity, passing the row title as
 * "data" and the five summary counts as extras.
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
 * 考勤列表Fragment
 * 
 */
public class AttendanceFragment extends Fragment implements
		XListView.IXListViewListener {

	private XListView adactlist;
	private AttendanceAdapter adadpter;
	/**
	 * The last requested page number, counted from 1. onLoadMore raises it before requesting, and
	 * the failure handler lowers it again for any page other than 1.
	 */
	private int num = 1;
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/**
	 * A non-cancelable progress dialog, shown in onStart and dismissed in onFinish of each
	 * request.
	 */
	private ProgressDialog pd;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		this.pd = new ProgressDialog(this.getActivity());
		this.pd.setMessage("加载中，请稍候。。");
		this.pd.setCancelable(false);
		View messageLayout = inflater.inflate(R.layout.layout_attendanceact,
				container, false);
		adactlist = (XListView) messageLayout.findViewById(R.id.adactlist);
		// The response arrives asynchronously, so the adapter set just below exists before
		// onSuccess uses it. A re-created view starts again from page 1.
		list.clear();
		num = 1;
		getDataFromeServer(Userinfo.getInstance().schoolid, "1", "10");
		adadpter = new AttendanceAdapter();
		adactlist.setAdapter(adadpter);
		adactlist.setPullRefreshEnable(true);
		adactlist.setXListViewListener(this);
		// Load-more stays off until a page comes back with ten rows.
		adactlist.setPullLoadEnable(false);
		adactlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent();
				// The code treats the first data row as position 1, so position 1 reads
				// list.get(0).
				Map<String, String> m = list.get(position - 1);
				// The title is sent as "data", and the detail screen uses it as its date
				// parameter.
				i.putExtra("data", m.get("title"));
				i.putExtra("s_attendancenum", m.get("s_attendancenum"));
				i.putExtra("s_schoolnum", m.get("s_schoolnum"));
				i.putExtra("s_sicknum", m.get("s_sicknum"));
				i.putExtra("s_casualnum", m.get("s_casualnum"));
				i.putExtra("s_latenum", m.get("s_latenum"));
				i.setClass(AttendanceFragment.this.getActivity(),
						AttendanceDetailActivity.class);
				startActivity(i);
			}
		});
		return messageLayout;
	}

	/**
	 * 获取数据
	 */
	private void getDataFromeServer(String schoolid, final String page,
			String rows) {
		RequestParams params = new RequestParams();
		params.put("recordId", schoolid);
		params.put("page", page);
		params.put("rows", rows);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL + "schoolStudent/findPageList.do", params,
				new JsonHttpResponseHandler() {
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
						// The page string tells which gesture started the request: page 1 ends a
						// refresh and stamps its time, and any other page ends a load-more.
						if (page.equals("1")) {
							adactlist.setRefreshTime(PubF.getTime1());
							adactlist.stopRefresh();
						} else {
							adactlist.stopLoadMore();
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
							if (response.getBoolean("success")) {
								JSONArray ja1 = response.getJSONObject("data")
										.getJSONArray("rows");
								List<Map<String, String>> list1 = new ArrayList<Map<String, String>>();
								int n = ja1.length();
								for (int i = 0; i < n; i++) {
									Map<String, String> m = new HashMap<String, String>();
									JSONObject jo1 = (JSONObject) ja1.opt(i);
									m.put("title", jo1.getString("title"));
									m.put("s_attendancenum",
											jo1.getString("attendanceNum"));
									m.put("s_schoolnum",
											jo1.getString("schoolNum"));
									m.put("s_sicknum", jo1.getString("sickNum"));
									m.put("s_casualnum",
											jo1.getString("casualNum"));
									m.put("s_latenum", jo1.getString("lateNum"));
									list1.add(m);
								}
								// Ten matches the rows value that every caller passes. For
								// example, a page returning 7 rows turns load-more off and shows
								// the no-more-data toast, while exactly 10 rows keeps it on even
								// if the next page turns out to be empty.
								if (list1.size() < 10) {
									adactlist.setPullLoadEnable(false);
									Toast.makeText(
											AttendanceFragment.this
													.getActivity(), "没有更多数据",
											Toast.LENGTH_LONG).show();
								} else {
									adactlist.setPullLoadEnable(true);
								}
								// New rows go after the existing ones. Only onRefresh and
								// onCreateView clear list first.
								list.addAll(list1);
								adadpter.notifyDataSetChanged();
							} else {
								Toast.makeText(
										AttendanceFragment.this.getActivity(),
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
	public void onRefresh() {
		// Clearing and notifying before the request empties the visible list at once, so the first
		// page is never shown after stale rows.
		list.clear();
		adadpter.notifyDataSetChanged();
		num = 1;
		getDataFromeServer(Userinfo.getInstance().schoolid, "1", "10");
	}

	@Override
	public void onLoadMore() {
		// For example, after page 1, num becomes 2 and page "2" is requested.
		num++;
		getDataFromeServer(Userinfo.getInstance().schoolid, String.valueOf(num),
				"10");
	}

	public class AttendanceAdapter extends BaseAdapter {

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
			// Rows reuse convertView when one is given, and only the title is shown.
			if (convertView == null) {
				convertView = LayoutInflater.from(AttendanceFragment.this.getActivity())
						.inflate(R.layout.layout_attendanceact_item, null);
			}
			TextView textTitle = (TextView) convertView
					.findViewById(R.id.attendance_title);
			textTitle.setText(list.get(position).get("title"));
			return convertView;
		}

	}

}
