/*
 * Shows the school's activities in a pull-to-refresh list, ten rows per page, and opens a detail
 * screen for a tapped row. onCreateView asks for page 1. onRefresh clears the list and asks for
 * page 1 again, and onLoadMore raises num and asks for the next page. Each reply's rows become
 * string maps appended to list, which the adapter reads. num is shared with the request callbacks,
 * which take the increment back when a page after the first fails.
 */
package com.dradedor.yuanwuguanli;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.lanbezo.calnorex.constom.DefaultDialogBuilder;
import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.PubF;
import com.dradedor.utils.Userinfo;
import com.lj.listview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassActivityFragment extends Fragment implements
		View.OnClickListener,XListView.IXListViewListener{
	private String uid;
	private ProgressDialog pb;
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private XListView listClassNotice;
	private ClassActivityAdapter ada;
	/**
	 * Page number of the latest load-more request; starts at 1 and is reset to 1 by onRefresh.
	 */
	private int num = 1;
	private DefaultDialogBuilder dialogBuilder;
	private String mClassID;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		uid=Userinfo.getInstance().userid;
		View messageLayout = inflater.inflate(R.layout.layout_classactivity,
				container, false);
		listClassNotice = (XListView) messageLayout
				.findViewById(R.id.listClassNotice);
			// The dialog must exist before the request below, since the handler's onStart shows
			// it.
			pb=new ProgressDialog(getActivity());
			pb.setMessage("加载中，请稍候。。");
			pb.setCancelable(false);
		// The reply's onSuccess uses ada and listClassNotice, which are set up in the lines that
		// follow.
		getSubmitDataFromeServer(Userinfo.getInstance().schoolid,"1","10");
		ada=new ClassActivityAdapter(list,getActivity());
		listClassNotice.setAdapter(ada);
		listClassNotice.setPullRefreshEnable(true);
		listClassNotice.setXListViewListener(this);
		// Load-more stays off until a reply brings back a full page of 10 rows.
		listClassNotice.setPullLoadEnable(false);
		listClassNotice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {	
				Intent mIntent = new Intent();
				// Positions are offset by one for the list's header row, so the row at position 1
				// maps to index 0 of list.
				Map<String, String> m=list.get(position-1);
				mIntent.putExtra("Type", m.get("activityType"));
				mIntent.putExtra("id", m.get("id"));
				mIntent.putExtra("count", m.get("count"));
				mIntent.setClass(getActivity(),
						ClassActiDetailActivity.class);
				startActivity(mIntent);
			}
		});
		return messageLayout;
	}
	@Override
	public void onClick(View v) {
	}
	/**
	 * page and rows are sent as query strings; a page of "1" marks a refresh, and the callbacks
	 * use that to decide how to finish and whether to roll num back.
	 */
	private void getSubmitDataFromeServer(String schoolId,final String page,final String rows) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("schoolId", schoolId);
		requestParams.put("page", page);
		requestParams.put("rows", rows);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL+"SchoolActivity/findPageList.do",
				requestParams, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						pb.show();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						// The user left the screen before the reply came: nothing is left to show it in.
						if (!isAdded()) {
							return;
						}
						try {
							if (response.getBoolean("success") == true) {
								JSONArray ja = response.getJSONObject("data").getJSONArray("rows");
								List<Map<String, String>> list1=new ArrayList<Map<String, String>>();
								// A missing required key makes getString throw, which abandons the
								// whole page, because list1 is only appended after the loop.
								for (int i = 0, n = ja.length(); i < n; i++) {
									Map<String, String> m=new HashMap<String, String>();
									JSONObject jo1 = (JSONObject) ja.opt(i);
									m.put("id", jo1.getString("id"));
									m.put("activityDigest", jo1.getString("activityDigest"));
									m.put("activityTitle", jo1.getString("activityTitle"));
									m.put("count", jo1.getString("count"));
									m.put("activityType", jo1.getString("activityType"));
									m.put("createDate", jo1.getString("createDate"));
									m.put("teachername", jo1.getString("teachername"));
									// A JSON null here is stored as an empty string, so the map
									// holds "" rather than null for these three optional fields.
									if(jo1.isNull("fileid")){
										m.put("fileid", "");
									}else{
										m.put("fileid", jo1.getString("fileid"));
									}
									if(jo1.isNull("teacherfileid")){
										m.put("teacherfileid", "");
									}else{
										m.put("teacherfileid", jo1.getString("teacherfileid"));
									}
									if(jo1.isNull("modifyDate")){
										m.put("modifyDate", "");
									}else{
										m.put("modifyDate", jo1.getString("modifyDate"));
									}
									list1.add(m);
								}
								// Fewer rows than the 10 requested means this was the last page;
								// for example, 7 rows turn load-more off and show the toast.
								if (list1.size() < 10) {
									listClassNotice.setPullLoadEnable(false);
									Toast.makeText(getActivity(), "没有更多数据", Toast.LENGTH_LONG).show();
								} else {
									listClassNotice.setPullLoadEnable(true);
								}
								// Rows are appended, so a refresh depends on onRefresh having
								// already cleared list.
								list.addAll(list1);
								ada.notifyDataSetChanged();
							} else {
								// A failed load-more rolls num back, so the next one asks for the same page.
								if (!page.equals("1")) num--;
								Toast.makeText(getActivity(), response.getString("msg"), Toast.LENGTH_LONG).show();
							}

						} catch (JSONException e) {
							// A parse error on a later page also takes back the increment from
							// onLoadMore.
							if (!page.equals("1")) num--;
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						// A network or HTTP failure gives the same rollback for pages after the
						// first.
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
						// Page 1 ends the pull-to-refresh header and stamps the refresh time; any
						// other page ends the load-more footer.
						if (page.equals("1")) {
							listClassNotice.setRefreshTime(PubF.getTime1());
							listClassNotice.stopRefresh();
						} else {
							listClassNotice.stopLoadMore();
						}
						pb.dismiss();
					}
				});
	}
	/**
	 * Formats today's date as year, month and day with Chinese unit characters, using the device's
	 * default time zone.
	 */
	public static String getStringDate() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
		return formatter.format(currentTime);
	}
	@Override
	public void onRefresh() {
		// Clearing first keeps the page-1 reply from being appended after the old rows.
		list.clear();
		ada.notifyDataSetChanged();
		num=1;
		getSubmitDataFromeServer(Userinfo.getInstance().schoolid,"1","10");
		
	}
	@Override
	public void onLoadMore() {
		// Incremented before sending, so after page 1 this asks for "2"; a failed reply brings num
		// back to 1.
		num++;
		getSubmitDataFromeServer(Userinfo.getInstance().schoolid,num+"","10");
		
	}
}
