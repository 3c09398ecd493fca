/*
 * Shows a pull-to-refresh list of school activities that are waiting for review, fetched from the
 * server ten rows at a time, and opens a detail screen for a tapped row. Every fetch goes through
 * getSubmitDataFromeServer. Its JSON handler turns the "rows" array into string maps, appends them
 * to the shared list and tells the adapter to redraw from that same list. The field num holds the
 * last page asked for: refresh and a 3030 result from the detail screen reset it to 1 and clear
 * the list, and load-more raises it. A page shorter than ten rows turns load-more off.
 */
package com.melvozo.shenhe;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuodongShenheFragment extends Fragment implements com.lj.listview.XListView.IXListViewListener{

	private XListView listClassNotice;
	private String mClassID;
	private HuodongShenheAdapter ada;
	private ProgressDialog pb;
	private String uid;
	private DisplayImageOptions options;
	/**
	 * Rows drawn by the adapter, one map per activity. Fetches only append to it, so each path
	 * that asks for page 1 again clears it first.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/**
	 * Last page requested; onLoadMore asks for num + 1, so after the first page it sends "2".
	 */
	private int num = 1;
	private ImageLoader imageLoader = ImageLoader.getInstance();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		uid = Userinfo.getInstance().userid;
		View messageLayout = inflater.inflate(R.layout.layout_classactivity,
				container, false);
		listClassNotice = (XListView) messageLayout
				.findViewById(R.id.listClassNotice);
		// The dialog can't be cancelled; it is shown in each request's onStart and dismissed in
		// onFinish.
		pb = new ProgressDialog(getActivity());
		pb.setMessage("加载中，请稍候。。");
		pb.setCancelable(false);
		// Images show empty_photo while loading, for an empty URI and on failure, and are cached
		// in memory and on disk as RGB_565.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.empty_photo)
		.showImageForEmptyUri(R.drawable.empty_photo)
		.showImageOnFail(R.drawable.empty_photo).cacheInMemory()
		.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
		getSubmitDataFromeServer(
				Userinfo.getInstance().schoolid, "1", "10");

		ada = new HuodongShenheAdapter();
		listClassNotice.setAdapter(ada);
		// Load-more starts off; onSuccess turns it on only when a full page of 10 arrives.
		listClassNotice.setPullLoadEnable(false);
		listClassNotice.setPullRefreshEnable(true);
		listClassNotice.setXListViewListener(this);
		listClassNotice.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent mIntent = new Intent();
				// position - 1 skips the list header
				mIntent.putExtra("id", list.get(position - 1).get("id"));
				mIntent.putExtra("type","hd");
				mIntent.setClass(getActivity(), ShenheDetialAct.class);
				// Request code 2022 routes the answer to onActivityResult, which reloads the list
				// when the detail screen returns 3030.
				startActivityForResult(mIntent, 2022);
			}
		});

		return messageLayout;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2022) {
			// The list is cleared and num reset, but the adapter only redraws when the reload
			// succeeds.
			if (resultCode == 3030) {
				list.clear();
				num = 1;
				getSubmitDataFromeServer(
						Userinfo.getInstance().schoolid,
						"1", "10");
			}
		}
	}
	
	/**
	 * Clears and reloads page 1 like onRefresh, but leaves num unchanged.
	 */
	public void updataView() {
		list.clear();
		getSubmitDataFromeServer(
				Userinfo.getInstance().schoolid, "1", "10");
	}

	/**
	 * page and rows are sent as strings; onFailure and onFinish treat page "1" as a refresh and
	 * any other value as a load-more.
	 */
	private void getSubmitDataFromeServer(String schoolId, String page,
			String rows) {

		RequestParams requestParams = new RequestParams();
		requestParams.put("schoolId", schoolId);
		requestParams.put("page", page);
		requestParams.put("rows", rows);
		AsyncHttpClient client = new AsyncHttpClient();

		client.get(HttpUtils.BASEURL + "SchoolActivity/findNoPageList.do",
				requestParams, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						pb.show();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						System.out.println("---DSHHD--->" + response);
						try {
							// When success is false, the server's msg is shown and the list is
							// left as it was.
							if (response.getBoolean("success")) {
								JSONArray ja = response.getJSONObject("data")
										.getJSONArray("rows");
								List<Map<String, String>> list1 = new ArrayList<Map<String, String>>();
								int n = ja.length();
								for (int i = 0; i < n; i++) {
									Map<String, String> m = new HashMap<String, String>();
									// A row missing any of the keys read with getString throws
									// JSONException; it is caught below before addAll, so the
									// whole page is dropped.
									JSONObject jo = (JSONObject) ja.opt(i);
									m.put("id", jo.getString("id"));
									m.put("activityDigest", jo.getString("activityDigest"));
									m.put("activityTitle",
											jo.getString("activityTitle"));
									m.put("createDate",
											jo.getString("createDate"));
									m.put("teachername",
											jo.getString("teachername"));
									// These three may be JSON null; they are stored as "" so the
									// adapter's equals("") checks never meet a null.
									if(jo.isNull("fileid")){
										m.put("fileid", "");
									}else{
										m.put("fileid", jo.getString("fileid"));
									}
									if(jo.isNull("teacherfileid")){
										m.put("teacherfileid", "");
									}else{
										m.put("teacherfileid", jo.getString("teacherfileid"));
									}
									if(jo.isNull("modifyDate")){
										m.put("modifyDate", "");
									}else{
										m.put("modifyDate", jo.getString("modifyDate"));
									}
									list1.add(m);
								}
								// For example, 7 rows marks the last page: load-more goes off and
								// a no-more-data toast appears. Exactly 10 rows leaves load-more
								// on, even if the next page comes back empty.
								if (list1.size() < 10) {
									listClassNotice.setPullLoadEnable(false);
									Toast.makeText(getActivity(), "没有更多数据",
											Toast.LENGTH_SHORT).show();
								} else {
									listClassNotice.setPullLoadEnable(true);
								}

								list.addAll(list1);
								ada.notifyDataSetChanged();
							} else {
								Toast.makeText(getActivity(),
										response.getString("msg"), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable e, String errorResponse) {
						super.onFailure(e, errorResponse);
						// A failed load-more gives its page back, so the next one asks for it again.
						if (!page.equals("1")) {
							num--;
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Page "1" ends a pull-refresh and stamps the refresh time; any other page
						// ends a load-more.
						if (page.equals("1")) {
							listClassNotice.setRefreshTime(PubF
									.getTime1());
							listClassNotice.stopRefresh();
						} else {
							listClassNotice.stopLoadMore();
						}
						pb.dismiss();
					}
				});
	}

	/**
	 * Formats today's date as a four-digit year, a two-digit month and a two-digit day, each
	 * followed by its Chinese unit character.
	 */
	public static String getStringDate() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
		String dateString = formatter.format(currentTime);
		return dateString;
	}

	/**
	 * Reads the fragment's list directly; getItem and getItemId both return the position, not the
	 * row map.
	 */
	public class HuodongShenheAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// position indexes list directly here, without the header offset used in the click
			// handler.
			Map<String, String> m = list.get(position);
			// Recycled rows keep their old text, images and visibility, so everything below is set
			// again for every row.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.layout_classactivity_item, null);
			}
			TextView textTitle = (TextView) convertView.findViewById(R.id.textTitle);
			TextView mTime = (TextView) convertView.findViewById(R.id.textViewTime);
			TextView teachername = (TextView) convertView.findViewById(R.id.textViewname);
			TextView count = (TextView) convertView.findViewById(R.id.textViewCount);
			TextView digest = (TextView) convertView.findViewById(R.id.textViewdigest);
			LinearLayout linearLayoutPic = (LinearLayout) convertView
					.findViewById(R.id.linearLayoutPic);
			LinearLayout mLinCount = (LinearLayout) convertView
					.findViewById(R.id.linearLayoutCount);
			mLinCount.setVisibility(View.GONE);
			ImageView imgPic = (ImageView) convertView.findViewById(R.id.imgPic);

			textTitle.setText(m.get("activityTitle"));
			teachername.setText(m.get("teachername"));
			count.setText(m.get("count"));
			digest.setText(m.get("activityDigest"));
			ImageView imageBabyPic = (ImageView) convertView
					.findViewById(R.id.imageBabyPic);
			
			// The modify date is shown when present, otherwise the create date.
			if(!m.get("modifyDate").equals("")){
				mTime.setText(m.get("modifyDate"));
			}else{
				mTime.setText(m.get("createDate"));
			}
			if (!m.get("teacherfileid").equals("")) {
				linearLayoutPic.setVisibility(View.VISIBLE);
				imageLoader.displayImage(HttpUtils.IMAGE_DOWN+ m.get("teacherfileid")+"@124w_124h_80Q", imageBabyPic, options);
			} else {
				linearLayoutPic.setVisibility(View.GONE);
				imageBabyPic.setBackgroundResource(R.drawable.empty_photo);
				// An empty URI makes the loader show the empty-URI image from options, replacing
				// any picture left from a recycled row.
				imageLoader.displayImage("", imageBabyPic, options);
			}
			// This check runs after the teacher-image one and sets the same panel's visibility, so
			// it decides the result: a row with teacherfileid but no fileid ends with the panel
			// hidden.
			if (!m.get("fileid").equals("")) {
				linearLayoutPic.setVisibility(View.VISIBLE);
				imageLoader.displayImage(HttpUtils.IMAGE_DOWN+ m.get("fileid"), imgPic, options);
			} else {
				linearLayoutPic.setVisibility(View.GONE);
			}
			return convertView;
		}

	}

	@Override
	public void onRefresh() {
		// Clearing and notifying at once empties the screen while page 1 loads.
		list.clear();
		ada.notifyDataSetChanged();
		num = 1;
		getSubmitDataFromeServer(
				Userinfo.getInstance().schoolid,
				"1", "10");
	}

	@Override
	public void onLoadMore() {
		// num is raised before the request is sent; onFailure lowers it again if the request
		// fails.
		num++;
		getSubmitDataFromeServer(Userinfo.getInstance().schoolid,
				String.valueOf(num), "10");
	}

}
