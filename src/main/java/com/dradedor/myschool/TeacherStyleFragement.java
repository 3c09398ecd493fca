/*
 * Shows a school's teachers in a pull-to-refresh list, loaded from the server ten rows at a time,
 * and opens a detail screen for a tapped teacher. onCreateView sets up the dialog, image options
 * and adapter, then requests page 1. onRefresh clears the shared list and requests page 1 again,
 * and onLoadMore raises num and requests the next page. Each successful reply appends its parsed
 * rows to list, which the inner adapter reads directly. The page string passed in decides whether
 * onFinish ends a refresh or a load-more, and a 10999 result from the detail screen triggers a
 * refresh.
 */
package com.dradedor.myschool;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherStyleFragement extends Fragment implements
		XListView.IXListViewListener {

	private XListView teacherlist;
	private TeacherListAdapter ada;
	/**
	 * Rows shared by the network callbacks and the adapter, one string map per teacher keyed by
	 * names such as "teacherName", "ishead" and "flieid"; rows are only appended after a
	 * successful reply and only removed by onRefresh.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private ProgressDialog pd;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * Number of the last page requested: reset to 1 by onRefresh, raised by onLoadMore, and
	 * lowered again when a load-more fails.
	 */
	private int num = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pd = new ProgressDialog(getActivity());
		pd.setMessage("加载中，请稍候。。。");
		pd.setCancelable(false);
		View messageLayout = inflater.inflate(R.layout.layout_teacherstyle,
				container, false);

		teacherlist = (XListView) messageLayout.findViewById(R.id.teacher_list);

		// Pending, empty-URI and failed loads all show the same placeholder; RGB_565 uses two
		// bytes per pixel instead of four for ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();

		// Page "1" makes onFinish treat this first load like a refresh, ending it with
		// stopRefresh.
		getTeacherDataFromeServer(Userinfo.getInstance().schoolid, "1", "10");
		ada = new TeacherListAdapter();
		teacherlist.setAdapter(ada);

		// 设置刷新加载属性
		teacherlist.setPullRefreshEnable(true);
		teacherlist.setXListViewListener(this);
		// 设置是否加载更多
		teacherlist.setPullLoadEnable(false);

		// 设置点击事件
		teacherlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent mIntent = new Intent();
				// XListView counts its pull header as position 0, so the tapped row is one lower
				// in list; tapping the first teacher gives position 1 and index 0.
				Map<String, String> m = list.get(position - 1);
				mIntent.putExtra("id", m.get("id"));// 老师教育信息id
				mIntent.putExtra("name", m.get("teacherName"));// 老师姓名
				mIntent.putExtra("ishead", m.get("ishead"));// 是否是该班主任
				mIntent.putExtra("classid", m.get("classid"));// 老师所带班级id
				mIntent.putExtra("pic", m.get("flieid"));// 头像文件id
				mIntent.putExtra("imageid", m.get("imageid"));// image_id
				mIntent.putExtra("className", m.get("className"));// 班级名称
				mIntent.putExtra("userId", m.get("userId"));// USER_id
				mIntent.setClass(getActivity(), TeacherInformationActivity.class);
				// onActivityResult refreshes the list only when the detail screen also returns
				// result code 10999.
				startActivityForResult(mIntent, 10999);
			}
		});

		return messageLayout;
	}

	/**
	 * page is final so the callbacks can tell a first-page load from a load-more; rows is only
	 * sent to the server, while the end-of-data check below compares against a fixed 10.
	 */
	private void getTeacherDataFromeServer(String schoolid, final String page,
			String rows) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("schoolId", schoolid);
		requestParams.put("page", page);
		requestParams.put("rows", rows);

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL + "teacherelegant/fingPageList.do",
				requestParams, new JsonHttpResponseHandler() {
					public void onStart() {
						super.onStart();
						System.out.println("--------sys---requestParams----->"
								+ requestParams);
						pd.show();
					};

					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						// The user left the screen before the reply came: nothing is left to show it in.
						if (!isAdded()) {
							return;
						}
						try {
							boolean success = response.getBoolean("success");
							// When success is false the server's msg is toasted and list is left
							// as it was.
							if (success) {
								JSONObject data = response
										.getJSONObject("data");
								JSONArray ja = data.getJSONArray("rows");

								// Rows are collected in a separate list first, so a JSONException
								// partway through leaves the shared list unchanged.
								List<Map<String, String>> list1 = new ArrayList<Map<String, String>>();
								int n = ja.length();
								for (int i = 0; i < n; i++) {

									Map<String, String> m = new HashMap<String, String>();
									JSONObject jo1 = (JSONObject) ja.opt(i);

									// Each row must carry a classList object and every key read
									// below; a missing one throws and the whole page is dropped.
									JSONObject classInfo = jo1
											.getJSONObject("classList");
									// 是否为班主任 ishead
									m.put("ishead", classInfo.getBoolean("ishead")
											+ "");
									m.put("classCode",
											classInfo.getString("classCode"));
									m.put("className",
											classInfo.getString("className"));
									m.put("classid", classInfo.getString("classid"));

									m.put("userId", jo1.getString("userId"));
									m.put("id", jo1.getString("id"));
									m.put("introduce",
											jo1.getString("introduce"));
									m.put("flieid", jo1.getString("flieid"));
									m.put("teacherName",
											jo1.getString("teacherName"));
									m.put("imageid", jo1.getString("imageid"));
									list1.add(m);
								}

								// A short page means the end of the data: with 7 rows load-more is
								// turned off and the toast shows, while exactly 10 keeps it on
								// even if the next page comes back empty.
								if (list1.size() < 10) {
									teacherlist.setPullLoadEnable(false);
									Toast.makeText(getActivity(), "没有更多数据",
											Toast.LENGTH_LONG).show();
								} else {
									teacherlist.setPullLoadEnable(true);
								}

								list.addAll(list1);
								ada.notifyDataSetChanged();
							} else {
								Toast.makeText(getActivity(),
										response.getString("msg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					};

					public void onFailure(Throwable e, String errorResponse) {
						super.onFailure(e, errorResponse);
						// A failed load-more gives its page back, so the next one asks for it again.
						if (!page.equals("1")) {
							num--;
						}
					};

					public void onFinish() {
						super.onFinish();
						// The same page test as the request picks which gesture to end, and the
						// dialog is dismissed after both success and failure.
						if (page.equals("1")) {
							teacherlist.setRefreshTime(PubF.getTime1());
							teacherlist.stopRefresh();
						} else {
							teacherlist.stopLoadMore();
						}
						pd.dismiss();
					};

				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10999 && resultCode == 10999) {
			onRefresh();
		}
	}

	@Override
	public void onRefresh() {
		// The list is emptied before the request, so it shows no rows until page 1 arrives.
		list.clear();
		ada.notifyDataSetChanged();
		num = 1;
		System.out.println("---pic0o987654321--->>>>>>>>>>>>>>>>");
		getTeacherDataFromeServer(Userinfo.getInstance().schoolid, "1", "10");
	}

	@Override
	public void onLoadMore() {
		// After the first page num is 1, so the first pull-up requests page "2".
		num++;
		getTeacherDataFromeServer(Userinfo.getInstance().schoolid,
				num + "", "10");
	}

	private class TeacherListAdapter extends BaseAdapter {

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
			HolderView mHolderView = null;
			if (convertView == null) {
				convertView = LayoutInflater
						.from(TeacherStyleFragement.this.getActivity())
						.inflate(R.layout.lauoy_teacher_item, null);
				mHolderView = new HolderView();
				mHolderView.teacherpic = (ImageView) convertView
						.findViewById(R.id.teacher_Pic);
				mHolderView.teachername = (TextView) convertView
						.findViewById(R.id.teacher_nameshow);
				mHolderView.teacherjob = (TextView) convertView
						.findViewById(R.id.teacher_jobshow);
				convertView.setTag(mHolderView);
			} else {
				mHolderView = (HolderView) convertView.getTag();
			}

			Map<String, String> m = list.get(position);
			mHolderView.teachername.setText(m.get("teacherName"));
			// ishead holds a boolean stored as its string form, "true" or "false".
			if (m.get("ishead").equals("true"))
				mHolderView.teacherjob.setText("班主任");
			else
				mHolderView.teacherjob.setText("任课教师");

			System.out.println("---position---" + position);
			System.out.println("---picpath---" + HttpUtils.IMAGE_DOWN
					+ m.get("flieid"));

			// The image URL is the download base, the file id and a fixed "@160w_160h" suffix; the
			// options supply the placeholder while loading or on error.
			imageLoader.displayImage(HttpUtils.IMAGE_DOWN + m.get("flieid")
					+ "@160w_160h", mHolderView.teacherpic, options);

			return convertView;
		}

	}

	/**
	 * Kept as the row view's tag so recycled rows skip the findViewById lookups.
	 */
	private static class HolderView {
		ImageView teacherpic;
		TextView teachername;
		TextView teacherjob;
	}

}
