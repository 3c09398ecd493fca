/*
 * Shows a pull-to-refresh list of log entries fetched from the server ten per page, and opens a
 * detail screen when an entry is tapped. Users whose role type is "3" get their own entries
 * through getDataFromeServer; other users get the school's entries through getALLDataFromeServer.
 * Both methods feed the shared list that SummaryAdapter draws. onRefresh clears list and asks for
 * page 1, while onLoadMore raises num and asks for that page; if a later page fails, num is
 * lowered again. For role "3", a tap first reads a remote server's Date header on a worker thread,
 * and handler then opens the details with that time; other roles open the details at once.
 */
package com.dradedor.personallog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own XListView listener, so the list's pull gestures call onRefresh and onLoadMore
 * below.
 */
public class SummaryFragment extends Fragment implements XListView.IXListViewListener,
		View.OnClickListener {
	XListView SLlist;
	/**
	 * Rows shown in the list, one map per entry keyed by names such as "dailyTitle" and
	 * "creatorName". Both fetch methods fill it, only onRefresh clears it, and the adapter and
	 * both click paths read it.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private SummaryAdapter ada;
	/**
	 * Number of the last page asked for. onLoadMore raises it before the request, and the failure
	 * paths of a later page lower it back, so it stays the last page that loaded. For example,
	 * with pages 1 and 2 loaded, a failed load-more takes it to 3 and then back to 2.
	 */
	private int num = 1;
	/**
	 * Shared by every request: it is shown in onStart and dismissed in onFinish, and it is not
	 * cancelable, so the user waits for the reply.
	 */
	private ProgressDialog pd;
	/**
	 * Server time from the last Date header read; it is passed on as the "lg" extra.
	 */
	private long lg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pd = new ProgressDialog(getActivity());
		pd.setMessage("加载中，请稍候。。");
		pd.setCancelable(false);
		View messageLayout = inflater.inflate(R.layout.layout_summaryfragment,
				container, false);
		SLlist = (XListView) messageLayout.findViewById(R.id.list_summary);

		// Role type "3" gets only this user's entries; any other role gets the whole school's.
		if (Userinfo.getInstance().userRoletype.equals("3")) {
			getDataFromeServer(Userinfo.getInstance().userid, "1", "10", "1");

		} else {
			getALLDataFromeServer(Userinfo.getInstance().schoolid, "1", "10",
					"1");
		}
		ada = new SummaryAdapter();
		SLlist.setAdapter(ada);
		SLlist.setPullRefreshEnable(true);
		SLlist.setXListViewListener(this);
		// Load-more stays off until a reply brings a full page of ten rows.
		SLlist.setPullLoadEnable(false);
		SLlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {// list条目的点击事件

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Role "3" goes through getTime so the details also get the server time;
						// the position is carried along and mapped to a row in handler.
						if (Userinfo.getInstance().userRoletype.equals("3")) {
							getTime(position);
						} else {
							Intent mIntent = new Intent();
							// The click position is one more than the index into list, so position
							// 1 is the first entry; the adapter's getView uses its position
							// unshifted.
							Map<String, String> m = list.get(position - 1);
							mIntent.putExtra("Title", m.get("dailyTitle"));
							mIntent.putExtra("content", m.get("dailycontent"));
							mIntent.putExtra("id", m.get("id"));
							mIntent.putExtra("dailytype", m.get("dailytype"));
							mIntent.putExtra("dailyDate", m.get("dailyDate"));
							mIntent.putExtra("createDate", m.get("createDate"));
							mIntent.putExtra("creatorName", m.get("creatorName"));
							mIntent.setClass(getActivity(),
									PersonalLogDetailsActivity.class);
							startActivity(mIntent);
						}
					}
				});

		return messageLayout;
	}
	/**
	 * Reads the Date header of a remote server on a worker thread, then passes it with the clicked
	 * position to handler. On an IOException an empty message 1 is sent, which shows an error.
	 */
	protected void getTime(final int position) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {

					URL url = new URL("http://www.bjtime.cn");// 取得资源对象

					URLConnection uc = url.openConnection();

					uc.connect();

					// getDate gives the Date header as milliseconds since the epoch, or 0 when the
					// reply has none.
					long ld = uc.getDate();

					// what stays 0 here, which handler reads as success; the key "postion" must
					// match the one handler reads.
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putLong("ld", ld);
					bundle.putInt("postion", position);
					message.setData(bundle);
					handler.sendMessage(message);
				} catch (IOException e) {

					e.printStackTrace();
					handler.sendEmptyMessage(1);

				}
			}
		}).start();

	}

    /**
     * Bound to the thread that creates the fragment, it takes getTime's result back from the
     * worker so the Toast and startActivity run on that thread.
     */
    Handler handler = new Handler() {  
      
		@Override
		@SuppressLint("SimpleDateFormat")
		public void handleMessage(Message msg) {  
			// The user may have left the screen while the time was read.
			if (getActivity() == null)
				return;
			if (msg.what == 1) {
				Toast.makeText(getActivity(), "网络错误，请检查您的网络", Toast.LENGTH_SHORT).show();
				return;
			}
			 lg = msg.getData().getLong("ld");

			Intent mIntent = new Intent();
			// Carries the same extras as the direct click path, plus "lg".
			Map<String, String> m = list.get(msg.getData().getInt("postion") - 1);
			mIntent.putExtra("Title", m.get("dailyTitle"));
			mIntent.putExtra("content", m.get("dailycontent"));
			mIntent.putExtra("id", m.get("id"));
			mIntent.putExtra("dailytype", m.get("dailytype"));
			mIntent.putExtra("dailyDate", m.get("dailyDate"));
			mIntent.putExtra("createDate", m.get("createDate"));
			mIntent.putExtra("creatorName", m.get("creatorName"));
			mIntent.putExtra("lg", lg);
			System.out.println("---------lg-------->>>" + lg);
			mIntent.setClass(getActivity(), PersonalLogDetailsActivity.class);
			startActivity(mIntent);
		}

    };  


	/**
	 * Holds one row's views so getView looks them up once per inflated row and then reuses them
	 * through the view's tag.
	 */
	private static class HolderView {
		TextView textViewTitle;
		TextView textTextName;
		TextView textViewTime;
	}

	/**
	 * Requests one page of this user's entries, with page and rows given as decimal strings. The
	 * reply is appended to list and never replaces it, so callers clear list first when starting
	 * over.
	 */
	private void getDataFromeServer(String userid, String page, String rows,
			String dailyType) {

		RequestParams requestParams = new RequestParams();
		requestParams.put("userid", userid);
		requestParams.put("page", page);
		requestParams.put("rows", rows);
		requestParams.put("dailyType", dailyType);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL + "busdaily/findPageList.do",
				requestParams, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						pd.show();
					}

					@SuppressLint("SimpleDateFormat")
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						// The user left the screen before the reply came: nothing is left to show it in.
						if (!isAdded()) {
							return;
						}
						System.out.println("-------sys----->" + response);
						try {
							// A reply with success false shows its "msg"; rows are added only when
							// success is true.
							if (response.getBoolean("success")) {

								JSONArray ja = response.getJSONObject("data")
										.getJSONArray("rows");
								// Rows are built in list1 first, so a bad row (a missing key or an
								// unparseable date) throws before anything is added and the whole
								// page is dropped.
								List<Map<String, String>> list1 = new ArrayList<Map<String, String>>();
								int n = ja.length();
								for (int i = 0; i < n; i++) {
									Map<String, String> m = new HashMap<String, String>();
									JSONObject jo1 = (JSONObject) ja.opt(i);
									m.put("id", jo1.getString("id"));
									m.put("createDate",
											jo1.getString("createDate"));
									m.put("creatorName",
											jo1.getString("creator"));
									m.put("dailyTitle", jo1.getString("title"));
									m.put("dailycontent",
											jo1.getString("content"));
									SimpleDateFormat sdf = new SimpleDateFormat(
											"yyyy-MM-dd");
									// createDate is parsed with the day pattern, which reads only
									// the leading year-month-day text, then formatted back. As a
									// result, "dailyDate" keeps just the day part while
									// "createDate" keeps the full text.
									long timeStart = sdf.parse(
											jo1.getString("createDate"))
											.getTime();
									Date date1 = new Date(timeStart);
									String LgTime = sdf.format(date1);
									m.put("dailytype",
											jo1.getString("daily_type"));
									m.put("dailyDate", LgTime);
									m.put("RecordId",
											jo1.getString("record_id"));

									list1.add(m);
								}
								// A page shorter than 10 rows means the end was reached, so
								// load-more turns off and a "no more data" toast shows. A page of
								// exactly 10 leaves load-more on, so the next load-more may return
								// 0 rows and only then turn it off.
								if (list1.size() < 10) {
									SLlist.setPullLoadEnable(false);
									Toast.makeText(getActivity(), "没有更多数据",
											Toast.LENGTH_LONG).show();
								} else {
									SLlist.setPullLoadEnable(true);
								}
								list.addAll(list1);
								ada.notifyDataSetChanged();
							} else {
								// Only a later page lowers num; page 1 leaves it at 1, as
								// onRefresh set it.
								if (!page.equals("1")) num--;
								Toast.makeText(getActivity(),
										response.getString("msg"),
										Toast.LENGTH_LONG).show();
							}

						} catch (JSONException e) {
							if (!page.equals("1")) num--;
							e.printStackTrace();
						} catch (ParseException e) {
							if (!page.equals("1")) num--;
							e.printStackTrace();
						}

					}

					// Both failure overloads undo the page step in the same way.
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						if (!page.equals("1")) num--;
					}

					@Override
					public void onFailure(Throwable e, String content) {
						super.onFailure(e, content);
						if (!page.equals("1")) num--;
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Page "1" came from onCreateView or onRefresh, so the header's refresh
						// stops and gets a new time. Any other page came from onLoadMore, so the
						// footer stops.
						if (page.equals("1")) {
							SLlist.setRefreshTime(PubF.getTime1());
							SLlist.stopRefresh();
						} else {
							SLlist.stopLoadMore();
						}
						pd.dismiss();

					}
				});
	}

	/**
	 * Same flow as getDataFromeServer, but against the school-wide list, keyed by schoolId with
	 * userid sent empty. Its reply handling matches step for step, including the page-step undo
	 * and the ten-row rule.
	 */
	private void getALLDataFromeServer(String schoolId, String page,
			String rows, String dailyType) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("schoolId", schoolId);
		requestParams.put("userid", "");
		requestParams.put("page", page);
		requestParams.put("rows", rows);
		requestParams.put("dailyType", dailyType);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL + "busdaily/findschoolList.do",
				requestParams, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						pd.show();
					}

					@SuppressLint("SimpleDateFormat")
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						// The user left the screen before the reply came: nothing is left to show it in.
						if (!isAdded()) {
							return;
						}
						System.out.println("-------sys----->" + response);
						try {
							if (response.getBoolean("success")) {

								JSONArray ja = response.getJSONObject("data")
										.getJSONArray("rows");
								List<Map<String, String>> list1 = new ArrayList<Map<String, String>>();
								int n = ja.length();
								for (int i = 0; i < n; i++) {
									Map<String, String> m = new HashMap<String, String>();
									JSONObject jo1 = (JSONObject) ja.opt(i);
									m.put("id", jo1.getString("id"));
									m.put("createDate",
											jo1.getString("createDate"));
									m.put("creatorName",
											jo1.getString("creator"));
									m.put("dailyTitle", jo1.getString("title"));
									m.put("dailycontent",
											jo1.getString("content"));
									SimpleDateFormat sdf = new SimpleDateFormat(
											"yyyy-MM-dd");
									long timeStart = sdf.parse(
											jo1.getString("createDate"))
											.getTime();
									Date date1 = new Date(timeStart);
									String LgTime = sdf.format(date1);
									m.put("dailytype",
											jo1.getString("daily_type"));
									m.put("dailyDate", LgTime);
									m.put("RecordId",
											jo1.getString("record_id"));
									list1.add(m);
								}
								if (list1.size() < 10) {
									SLlist.setPullLoadEnable(false);
									Toast.makeText(getActivity(), "没有更多数据",
											Toast.LENGTH_LONG).show();
								} else {
									SLlist.setPullLoadEnable(true);
								}
								list.addAll(list1);
								ada.notifyDataSetChanged();

							} else {
								if (!page.equals("1")) num--;
								Toast.makeText(getActivity(),
										response.getString("msg"),
										Toast.LENGTH_LONG).show();
							}

						} catch (JSONException e) {
							if (!page.equals("1")) num--;
							e.printStackTrace();
						} catch (ParseException e) {
							if (!page.equals("1")) num--;
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						if (!page.equals("1")) num--;
					}

					@Override
					public void onFailure(Throwable e, String content) {
						super.onFailure(e, content);
						if (!page.equals("1")) num--;
					}

					@Override
					public void onFinish() {
						super.onFinish();
						if (page.equals("1")) {
							SLlist.setRefreshTime(PubF.getTime1());
							SLlist.stopRefresh();
						} else {
							SLlist.stopLoadMore();
						}
						pd.dismiss();

					}
				});
	}

	/**
	 * Draws each entry of list. Its count is the size of list, so calling notifyDataSetChanged
	 * after each change to list keeps the rows in step.
	 */
	public class SummaryAdapter extends BaseAdapter {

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

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView mHolderView;
			// A null convertView means no recycled row is offered, so a new one is inflated and
			// its holder is stored as the tag; otherwise the holder from that earlier inflation is
			// reused.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.layout_summaryfragment_item, null);
				mHolderView = new HolderView();
				mHolderView.textViewTitle = (TextView) convertView
						.findViewById(R.id.summary_Title);
				mHolderView.textTextName = (TextView) convertView
						.findViewById(R.id.summary_Name);
				mHolderView.textViewTime = (TextView) convertView
						.findViewById(R.id.summary_Time);

				convertView.setTag(mHolderView);
			} else {
				mHolderView = (HolderView) convertView.getTag();
			}

			Map<String, String> m = list.get(position);
			mHolderView.textViewTitle.setText(m.get("dailyTitle"));
			mHolderView.textTextName.setText("发布者："
					+ m.get("creatorName"));
			// The row shows the full createDate text, not the day-only dailyDate.
			mHolderView.textViewTime.setText(m.get("createDate"));

			return convertView;
		}

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onRefresh() {
		// Clearing and notifying before the request empties the screen at once; num goes back to 1
		// so the next load-more asks for page 2.
		list.clear();
		ada.notifyDataSetChanged();
		num = 1;
		if (Userinfo.getInstance().userRoletype.equals("3")) {
			getDataFromeServer(Userinfo.getInstance().userid, "1", "10", "1");

		} else {
			getALLDataFromeServer(Userinfo.getInstance().schoolid, "1", "10",
					"1");
		}

	}

	@Override
	public void onLoadMore() {
		// num is raised before the request, and the fetch lowers it again if this page fails.
		num += 1;
		if (Userinfo.getInstance().userRoletype.equals("3")) {
			getDataFromeServer(Userinfo.getInstance().userid, num + "", "10",
					"1");

		} else {
			getALLDataFromeServer(Userinfo.getInstance().schoolid, num + "",
					"10", "1");
		}

	}
}
