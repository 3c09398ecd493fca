/*
 * Shows a paged comment list for the record id and type passed in the intent, in a pull-to-refresh
 * XListView. Each page of 10 rows from Comment/findPageList.do is flattened into string maps and
 * appended to list, which the adapter reads. num tracks the last page requested. Refresh clears
 * the list and resets num to 1, load-more increments it, and a failed later page rolls it back.
 * Load-more is enabled only after a full page arrives.
 */
package com.dradedor.main;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.PubF;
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

public class DiscussActivity extends MyBaseActivity implements XListView.IXListViewListener{
	private DiscussAdapter mAdapter;
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private TextView back;
	private XListView xlist;
	private String id;
	private String type;
	/**
	 * One-based page counter that onLoadMore and onFailure keep in step with the pages actually
	 * received.
	 */
	private int num=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setNoTitle(this);
		setContentView(R.layout.discuss_list);
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
		back = (TextView) findViewById(R.id.textBack_Dlist);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		id = getIntent().getStringExtra("id");
		type =  getIntent().getStringExtra("type");
		getCommentData(id,"1", "10",type);
		xlist = (XListView) findViewById(R.id.discuss_listshow);
		mAdapter = new DiscussAdapter();
		xlist.setAdapter(mAdapter);
		// Load-more stays off until a response returns a full page of 10 rows.
		xlist.setPullLoadEnable(false);
		xlist.setPullRefreshEnable(true);
		xlist.setXListViewListener(this);

	}

	/**
	 * Appended to by onSuccess and cleared by onRefresh. getCount and getView read it directly.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	// 获取评论列表
	private void getCommentData(String id, final String page, String line,
			String type) {
		RequestParams mRequestParams = new RequestParams();
		mRequestParams.put("recordId", id);
		mRequestParams.put("page", page);
		mRequestParams.put("rows", line);
		mRequestParams.put("type", type);

		AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
		mAsyncHttpClient.get(HttpUtils.BASEURL + "Comment/findPageList.do",
				mRequestParams, new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
						showMyDialog();
					}

					@Override
					public void onSuccess(JSONObject json) {
						super.onSuccess(json);
						try {
							if (json.getBoolean("success")) {
								JSONObject jo = json.getJSONObject("data");
								JSONArray ja = jo.getJSONArray("rows");
								List<Map<String, String>> list1 = new ArrayList<Map<String, String>>();
								Map<String, String> map;
								for (int i = 0, n = ja.length(); i < n; i++) {
									JSONObject jo1 = ja.optJSONObject(i);
									map = new HashMap<String, String>();
									map.put("commentContent", jo1.getString("commentContent"));//留言内容
									// A null userName or fileid is stored as "" so the adapter
									// never sets null text. commentContent and commentDate are
									// required: a missing one throws and drops the whole page,
									// because list1 is only added to list after the loop.
									if (jo1.isNull("userName")) {
										map.put("userName", "");
									} else {
										map.put("userName", jo1.getString("userName"));//用户名
									}
									map.put("commentDate", jo1.getString("commentDate"));
									if (jo1.isNull("fileid")) {
										map.put("fileid", "");
									} else {
										map.put("fileid", jo1.getString("fileid"));
									}
									list1.add(map);
								}
								// Fewer rows than requested marks the last page: for example, 7
								// rows turns load-more off and shows the toast. Exactly 10 rows
								// keeps it on, so a later load may return 0 rows and show the
								// toast then. The 10 must match the rows value the callers pass.
								if(list1.size()<10){
									xlist.setPullLoadEnable(false);
									Toast.makeText(DiscussActivity.this, "没有更多数据", Toast.LENGTH_LONG).show();
								}else{
									xlist.setPullLoadEnable(true);
								}
								list.addAll(list1);
								mAdapter.notifyDataSetChanged();
							} else {
								// When the server reports failure it shows the server's msg and
								// leaves the list unchanged.
								DiscussActivity.this.showToast(json.getString("msg"));
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						// Undoes the increment from onLoadMore, so the next pull asks for the same
						// page again. For example, num 3 fails, drops back to 2, and the next
						// onLoadMore asks for page 3 again.
						if (!page.equals("1")) {
							num--;
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Page "1" means a first load or a refresh, so the header is stopped and
						// stamped with the time. Any other page stops the footer.
						if(page.equals("1")){
							xlist.setRefreshTime(PubF.getTime1());
							xlist.stopRefresh();
						}else{
							xlist.stopLoadMore();
						}
						closeDiaolg();
					}
				});
	}

	private class DiscussAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView mHolderView;
			Map<String, String> m=list.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(DiscussActivity.this).inflate(
						R.layout.layout_noticedetail_item, null);
				mHolderView = new HolderView();

				mHolderView.textViewName = (TextView) convertView
						.findViewById(R.id.textViewName);
				mHolderView.textViewTime = (TextView) convertView
						.findViewById(R.id.textViewTime);
				mHolderView.imageViewPic = (ImageView) convertView
						.findViewById(R.id.imageViewPic);
				mHolderView.textViewContent = (TextView) convertView
						.findViewById(R.id.textViewContent);
				convertView.setTag(mHolderView);
			} else {
				mHolderView = (HolderView) convertView.getTag();
			}
			mHolderView.textViewTime.setText(m.get("commentDate"));
			mHolderView.textViewContent.setText(m.get("commentContent"));
			mHolderView.textViewName.setText(m.get("userName"));
			// The URL is IMAGE_DOWN, then fileid, then a fixed suffix. An empty fileid still
			// builds a URL, and the options fall back to empty_photo if loading fails.
			imageLoader.displayImage(HttpUtils.IMAGE_DOWN+m.get("fileid")+"@100w_100h_80Q",
					mHolderView.imageViewPic, options);

			return convertView;
		}

	}

	/**
	 * Stored with setTag so a recycled row reuses its views without calling findViewById again.
	 */
	private static class HolderView {
		ImageView imageViewPic;
		TextView textViewName;
		TextView textViewTime;
		TextView textViewContent;
	}
	@Override
	public void onRefresh() {
		// Clears before the request so page 1 replaces the old rows instead of being appended
		// after them.
		list.clear();
		mAdapter.notifyDataSetChanged();
		num=1;
		getCommentData(id,"1", "10",type);
	}
	@Override
	public void onLoadMore() {
		// Increments before requesting, so onFailure can step back by one when the request fails.
		num++;
		getCommentData(id,num+"", "10",type);
	}
}
