/*
 * Shows one day's attendance. The summary counts come from the launching Intent's extras and fill
 * five header views. The per-class rows are fetched from schoolStudent/findAllList.do, using the
 * school id and the Intent's "data" value as the date. onSuccess turns each JSON class record into
 * a string map, appends it to list and then notifies the adapter. The expandable adapter reads
 * list by group position: each group header shows the class name and counts, and its single child
 * shows the detailed counts and the daily note. The back view and the hardware back key both
 * finish the activity.
 */
package com.dradedor.attendance;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考勤详情Activity
 * 
 */
public class AttendanceDetailActivity extends MyBaseActivity implements
		android.view.View.OnClickListener {

	private TextView back;
	private TextView tv1;
	private TextView tv2;
	private TextView tv3;
	private TextView tv4;
	private TextView tv5;
	private ExpandableListView expandableListView;
	private ExpandableListAdapter adapter;
	/**
	 * One map per class, kept in server order, so group position N reads list.get(N). The keys are
	 * name, code, num, attendance_num, sick_num, casual_num, late_num, content and nr. Only
	 * onSuccess adds to it.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/**
	 * Set once per parsed row: whether its daily_content is non-empty. It is kept with that row as
	 * "nr", which the row's child view reads.
	 */
	private boolean nr = false;
	private ScrollView sv;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.layout_attendanceaetailactivity);
		sv = (ScrollView) findViewById(R.id.attendanceaetail_sv);
		sv.smoothScrollTo(0, 0);
		this.back = (TextView) findViewById(R.id.attendancedetailactivity_textBack);
		this.tv1 = (TextView) findViewById(R.id.schoolnum);
		this.tv2 = (TextView) findViewById(R.id.attendancenum);
		this.tv3 = (TextView) findViewById(R.id.sicknum);
		this.tv4 = (TextView) findViewById(R.id.casualnum);
		this.tv5 = (TextView) findViewById(R.id.latenum);
		this.showMyDialog();
		// The "data" extra is the row title that AttendanceFragment passed, and it is sent here as
		// the date parameter. The request runs asynchronously, so the adapter created below is
		// already set when onSuccess calls notifyDataSetChanged.
		this.getDataFromeServer(Userinfo.getInstance().schoolid, this
				.getIntent().getStringExtra("data"));
		this.expandableListView = (ExpandableListView) this
				.findViewById(R.id.elist);
		this.adapter = new ExpandableListAdapter();
		this.expandableListView.setAdapter(this.adapter);
		this.expandableListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// Returning false leaves expanding and collapsing to the list's default
						// handling.
						return false;
					}
				});
		this.expandableListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// Returning false means child taps are not handled here, and children are
						// also marked not selectable in the adapter.
						return false;
					}
				});
		back.setOnClickListener(this);
		// Each header line joins a fixed label with the raw extra, so a missing extra shows as the
		// text null.
		this.tv1.setText("应到人数："
				+ this.getIntent().getStringExtra("s_schoolnum"));
		this.tv2.setText("出勤人数："
				+ this.getIntent().getStringExtra("s_attendancenum"));
		this.tv3.setText("病假人数："
				+ this.getIntent().getStringExtra("s_sicknum"));
		this.tv4.setText("事假人数："
				+ this.getIntent().getStringExtra("s_casualnum"));
		this.tv5.setText("迟到早退人数："
				+ this.getIntent().getStringExtra("s_latenum"));
	}

	private void getDataFromeServer(String schoolid, String date) {
		RequestParams params = new RequestParams();
		params.put("recordId", schoolid);
		params.put("date", date);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL + "schoolStudent/findAllList.do", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error,
							JSONObject errorResponse) {
						super.onFailure(error, errorResponse);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						AttendanceDetailActivity.this.closeDiaolg();
					}

					@Override
					public void onStart() {
						super.onStart();
						AttendanceDetailActivity.this.showMyDialog();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							// When the success flag is false, the server's msg is shown as a long
							// toast and list is left unchanged.
							if (response.getBoolean("success")) {
								JSONArray ja = response.getJSONArray("data");
								int n = ja.length();
								for (int i = 0; i < n; i++) {
									Map<String, String> m = new HashMap<String, String>();
									JSONObject jo = (JSONObject) ja.opt(i);
									// Each getString throws JSONException when its key is absent.
									// The catch below then ends parsing, and rows added before
									// that point stay in list.
									m.put("name", jo.getString("class_name"));
									m.put("code", jo.getString("class_code"));
									m.put("num", jo.getString("class_num"));
									m.put("attendance_num",
											jo.getString("attendance_num"));
									m.put("sick_num",
											jo.getString("sick_num"));
									m.put("casual_num",
											jo.getString("casual_num"));
									m.put("late_num",
											jo.getString("late_num"));
									m.put("content",
											jo.getString("daily_content"));
									// isNull is tested as well as the empty string because a JSON
									// null does not equal "". Either case gives nr false, and the
									// child then shows the placeholder. For example, a
									// daily_content of "Outdoor class cancelled" gives nr true and
									// is shown as is.
									if (!jo.isNull("daily_content")
											&& !jo.getString("daily_content")
													.equals("")) {
										nr = true;
									} else {
										nr = false;
									}
									// Stored as the text true or false, which getChildView parses
									// back with Boolean.parseBoolean.
									m.put("nr", String.valueOf(nr));
									list.add(m);
								}
								System.out.println("------list----->"
										+ ja.length());
								// Redraws the groups once per response, after the whole batch has
								// been appended.
								adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(
										AttendanceDetailActivity.this,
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// Returns false for every key, including back after finish, without calling the superclass
		// handler.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.attendancedetailactivity_textBack:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Groups map one-to-one onto list entries, and each group has exactly one child holding the
	 * detailed counts and note. getGroup and getChild return the position and null rather than
	 * data, so the views read list directly.
	 */
	public class ExpandableListAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			return AttendanceDetailActivity.this.list.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// 每个组只有一个子项
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupPosition;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// A new view is inflated on every call and convertView is never reused, so each group
			// row is built from scratch.
			View view = LayoutInflater.from(
					AttendanceDetailActivity.this).inflate(
					R.layout.attendancedetail_group_item, null);
			TextView tv1 = (TextView) view
					.findViewById(R.id.attendancedetail_group_item_tv1);
			TextView tv2 = (TextView) view
					.findViewById(R.id.attendancedetail_group_item_tv2);
			TextView tv3 = (TextView) view
					.findViewById(R.id.attendancedetail_group_item_tv3);
			Map<String, String> m = AttendanceDetailActivity.this.list
					.get(groupPosition);
			tv1.setText(m.get("name"));
			// num is the expected count and attendance_num is the count present, for example 应到40人
			// and 实到38人.
			tv2.setText("应到" + m.get("num") + "人");
			tv3.setText("实到" + m.get("attendance_num") + "人");
			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(
					AttendanceDetailActivity.this).inflate(
					R.layout.attendancedetail_child_item, null);
			TextView tv1 = (TextView) view
					.findViewById(R.id.child_attendancenum);
			TextView tv2 = (TextView) view.findViewById(R.id.child_sicknum);
			TextView tv3 = (TextView) view.findViewById(R.id.child_casualnum);
			TextView tv4 = (TextView) view.findViewById(R.id.child_latenum);
			TextView tv5 = (TextView) view
					.findViewById(R.id.child_daily_content);
			tv1.setText("出勤人数："
					+ AttendanceDetailActivity.this.list.get(groupPosition)
							.get("attendance_num"));
			tv2.setText("病假人数："
					+ AttendanceDetailActivity.this.list.get(groupPosition).get(
							"sick_num"));
			tv3.setText("事假人数："
					+ AttendanceDetailActivity.this.list.get(groupPosition)
							.get("casual_num"));
			tv4.setText("迟到早退人数："
					+ AttendanceDetailActivity.this.list.get(groupPosition)
							.get("late_num"));
			// Uses this group's own flag to choose between the text and the placeholder.
			if (Boolean.parseBoolean(AttendanceDetailActivity.this.list.get(groupPosition).get("nr"))) {
				tv5.setText(AttendanceDetailActivity.this.list
						.get(groupPosition).get("content"));
			} else {
				tv5.setText("暂无内容");
			}
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children cannot be selected, in line with the child click listener that handles
			// nothing.
			return false;
		}

	}

}
