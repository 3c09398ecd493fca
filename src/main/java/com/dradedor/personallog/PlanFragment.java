/*
 * Shows a paged list of log entries and opens a chosen entry's details. The user's role picks the
 * source: role "3" asks busdaily/findPageList.do by user id, and any other role asks
 * busdaily/findschoolList.do by school id, both for 10 rows of daily type "2". Each reply's rows
 * become string maps appended to the shared list field, which PlanAdapter draws. onRefresh clears
 * the list and reloads page 1, and onLoadMore asks for the page held in num. For role "3", a tap
 * first reads a remote server's date on a worker thread and hands it to handler, which adds it to
 * the details intent; other roles open the details at once.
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

public class PlanFragment extends Fragment implements View.OnClickListener, XListView.IXListViewListener {

	/**
	 * Click handlers read list at position - 1, one below the clicked position, while the adapter
	 * reads list at the position it is given.
	 */
	XListView PLlist;
	private PlanAdapter ada;
	private ProgressDialog pd;
	/**
	 * Shared by both loaders, the adapter and the click handlers. Success callbacks append to it,
	 * and only onRefresh clears it. Each map has the keys id, createDate, creatorName, dailyTitle,
	 * dailycontent, dailytype, dailyDate and RecordId.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/**
	 * Milliseconds taken from the time server's Date header; it is set only in handler and passed
	 * on as the "lg" extra.
	 */
	private long lg;
	
	/**
	 * Page number last requested. onRefresh resets it to 1, and onLoadMore raises it before
	 * sending the request; a failed load-more lowers it again.
	 */
	private int num = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Each request's onStart shows this dialog and its onFinish dismisses it. Because it can't
		// be cancelled, the user waits for the reply.
		pd = new ProgressDialog(getActivity());
		pd.setMessage("加载中，请稍候。。");
		pd.setCancelable(false);
		View messageLayout = inflater.inflate(R.layout.layout_planfragment,
				container, false);

		PLlist = (XListView) messageLayout.findViewById(R.id.list_plan);
		// The same role test is repeated in the item click, onRefresh and onLoadMore, so every
		// list call for one user goes to the same endpoint.
		if (Userinfo.getInstance().userRoletype.equals("3")) {
			// First page, matching the starting value of num.
			getDataFromeServer(Userinfo.getInstance().userid, "1", "10", "2");
		} else {
			getAllDataFromeServer(Userinfo.getInstance().schoolid, "1", "10",
					"2");
		}
		ada = new PlanAdapter();
		PLlist.setAdapter(ada);
		PLlist.setPullRefreshEnable(true);
		PLlist.setXListViewListener(this);
		// Load-more stays off until a reply brings a full page of 10 rows.
		PLlist.setPullLoadEnable(false);
		PLlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (Userinfo.getInstance().userRoletype.equals("3")) {

					getTime(position);
				} else {
					Intent mIntent = new Intent();
					// The map's fields are copied one by one into extras with the key names the
					// details screen reads.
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
	
	// Fetches the current time from a time server, then opens the details on the UI thread
	private void getTime(final int position) {
		// The network call runs off the main thread. If an IOException occurs, an empty message 1
		// is sent, which shows an error, and the details do not open.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The connection is used only for its Date header. URLConnection.getDate gives
					// 0 when that header is absent, and that 0 is passed on as lg.
					URL url=new URL("http://www.bjtime.cn");
					URLConnection uc=url.openConnection();
					uc.connect();
					long ld=uc.getDate();
					// The message keeps what = 0, which handler treats as a successful read.
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putLong("ld", ld);
					bundle.putInt("position", position);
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
	 * This Handler is created while the fragment is being built, so it runs on the looper of that
	 * thread. The worker thread in getTime posts to it, so the intent is built and started there.
	 */
	Handler handler =new Handler(){
		@SuppressLint("SimpleDateFormat")
		public void handleMessage(Message msg) {
			// The user may have left the screen while the time was read.
			if (getActivity() == null)
				return;
			if (msg.what == 1) {
				Toast.makeText(getActivity(), "网络错误，请检查您的网络", Toast.LENGTH_SHORT).show();
				return;
			}
			// lg is stored in the field and also put into the intent below.
			lg=msg.getData().getLong("ld");
			
			Intent mIntent = new Intent();
			Map<String, String> m = list.get(msg.getData().getInt("position") - 1);
			mIntent.putExtra("Title", m.get("dailyTitle"));
			mIntent.putExtra("content", m.get("dailycontent"));
			mIntent.putExtra("id", m.get("id"));
			mIntent.putExtra("dailytype", m.get("dailytype"));
			mIntent.putExtra("dailyDate", m.get("dailyDate"));
			mIntent.putExtra("createDate", m.get("createDate"));
			mIntent.putExtra("creatorName", m.get("creatorName"));
			mIntent.putExtra("lg", lg);
			System.out.println("---------lg-------->>>"+lg);
			mIntent.setClass(getActivity(),
					PersonalLogDetailsActivity.class);
			startActivity(mIntent);
		};
	};

	/**
	 * Loads one page for a single user. page is a string, and the value "1" means a refresh. A
	 * refresh never changes num on failure and ends by stopping the refresh header, while any
	 * other page lowers num on failure and stops the load-more footer. For example, if num is 2
	 * and page "2" fails, num drops back to 1, so the next onLoadMore asks for page "2" again.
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
						System.out.println("--------sys---requestParams----->"
								+ requestParams);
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
						System.out.println("-----sys----->" + response);

						try {
							// The expected reply is a boolean success, then data.rows on success
							// or msg on failure.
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
									// Parsing with the date pattern and formatting with it again
									// keeps only the leading date part of createDate, because
									// parse(String) stops reading after the pattern. A createDate
									// that doesn't begin with a date throws ParseException, and
									// the whole page is then dropped.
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
								// Fewer than 10 rows marks the last page. A page of exactly 10
								// turns load-more on even when nothing follows; the next request
								// then comes back short and turns it off.
								if (list1.size() < 10) {
									PLlist.setPullLoadEnable(false);
									Toast.makeText(getActivity(), "没有更多数据",
											Toast.LENGTH_LONG).show();
								} else {
									PLlist.setPullLoadEnable(true);
								}
								// Rows are appended, so pages build up in order. onRefresh has
								// already cleared the rows from earlier loads.
								list.addAll(list1);
								ada.notifyDataSetChanged();
							} else {
								if (!page.equals("1")) num--;
								Toast.makeText(getActivity(),
										response.getString("msg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							// Any missing key in any row ends the loop, so none of that page's
							// rows are added.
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
						// onFinish stops whichever indicator this request started: the refresh
						// header for page "1" and the load-more footer for every other page.
						super.onFinish();
						if(page.equals("1")){
							PLlist.setRefreshTime(PubF.getTime1());
							PLlist.stopRefresh();
						}else{
							PLlist.stopLoadMore();
						}
						
						pd.dismiss();
					}

				});
	}

	/**
	 * Works the same way as getDataFromeServer, including the num rollback and the 10-row end
	 * test, but it asks the school-wide endpoint by schoolId.
	 */
	private void getAllDataFromeServer(String schoolId, String page,
			String rows, String dailyType) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("schoolId", schoolId);
		requestParams.put("page", page);
		requestParams.put("rows", rows);
		// userid is sent as an empty value, so the request names only the school.
		requestParams.put("userid", "");
		requestParams.put("dailyType", dailyType);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL + "busdaily/findschoolList.do",
				requestParams, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						System.out.println("--------sys---requestParams----->"
								+ requestParams);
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
						System.out
								.println("-----sys---school----->" + response);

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
									PLlist.setPullLoadEnable(false);
									Toast.makeText(getActivity(), "没有更多数据",
											Toast.LENGTH_LONG).show();
								} else {
									PLlist.setPullLoadEnable(true);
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
						if(page.equals("1")){
							PLlist.setRefreshTime(PubF.getTime1());
							PLlist.stopRefresh();
						}else{
							PLlist.stopLoadMore();
						}
						pd.dismiss();
					}

				});
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Holds the row's three text views and lives in the row's tag, so recycled rows skip
	 * findViewById.
	 */
	private static class HolderView {
		TextView textViewTitle;
		TextView textTextName;
		TextView textViewTime;
	}

	/**
	 * Reads the fragment's list directly. Item clicks also read list rather than getItem.
	 */
	public class PlanAdapter extends BaseAdapter {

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
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView mHolderView;

			if (convertView == null) {
				// The row is inflated without a parent and becomes the convertView that is
				// recycled later.
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.layout_planfragment_item, null);
				mHolderView = new HolderView();
				mHolderView.textViewTitle = (TextView) convertView
						.findViewById(R.id.plan_Title);
				mHolderView.textTextName = (TextView) convertView
						.findViewById(R.id.plan_Name);
				mHolderView.textViewTime = (TextView) convertView
						.findViewById(R.id.plan_Time);
				convertView.setTag(mHolderView);
			} else {
				mHolderView = (HolderView) convertView.getTag();
			}
			Map<String, String> m = list.get(position);
			mHolderView.textViewTitle.setText(m.get("dailyTitle"));
			mHolderView.textTextName.setText("发布者：" + m.get("creatorName"));
			// Shows the raw createDate string, not the trimmed dailyDate.
			mHolderView.textViewTime.setText(m.get("createDate"));
			return convertView;
		}
	}

	@Override
	public void onRefresh() {
		// Old rows vanish at once, before the reply arrives. num is reset so the next onLoadMore
		// asks for page 2.
		list.clear();
		ada.notifyDataSetChanged();
		num=1;
		if (Userinfo.getInstance().userRoletype.equals("3")) {
			getDataFromeServer(Userinfo.getInstance().userid,"1", "10", "2");
		} else {
			getAllDataFromeServer(Userinfo.getInstance().schoolid,"1", "10", "2");
		}
		
	}

	@Override
	public void onLoadMore() {
		// num is raised before the request goes out. The failure paths in both loaders lower it
		// again because this page is not "1".
		num=num+1;
		if (Userinfo.getInstance().userRoletype.equals("3")) {
			getDataFromeServer(Userinfo.getInstance().userid,num+"", "10", "2");
		} else {
			getAllDataFromeServer(Userinfo.getInstance().schoolid, num+"", "10", "2");
		}
		
	}
}
