/*
 * Shows one notice together with its comments. A header view holding the title, time, author,
 * content, image grid and comment-count label is added to a ListView, whose adapter later becomes
 * the first page of comments. onCreate reads the notice id, type and count from the Intent, then
 * starts two separate requests: one for the notice detail and one for comment page 1 with 10 rows.
 * Image file ids collected from the detail reply feed both the thumbnail grid and a full-screen
 * ViewPager popup that opens when a thumbnail is tapped. When there are more than ten comments,
 * the count label opens DiscussActivity for the full list.
 */
package com.dradedor.yuanwuguanli;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.main.DiscussActivity;
import com.dradedor.utils.ExpandGridView;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.Userinfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告详情
 */
public class NoticeDetailActivity extends MyBaseActivity implements OnClickListener {
	/**
	 * id, type and count come from the launching Intent; teacherid is sent as commentAttr1 when a
	 * comment is posted.
	 */
	private String id, type, uid,teacherid;
	private String count;
	private ListView listNoticeDetail;

	private TextView textBack;
	private View mInfoDetailTop;
	private TextView textViewTitle, textTextTime, textCount, textname,
			textViewContent;
	private EditText editTextContent;// 评论
	private TextView textViewSend;// 发送评论
	private LinearLayout linearBottom;
	private ExpandGridView grid;
	private picAda ada;
	private List<ImageView> imgs;
	private PopupWindow pop_Viewpager;
	/**
	 * File ids from the detail reply, shared by the grid adapter, the pager adapter and the
	 * popup's ImageView list, so all three index it the same way.
	 */
	private List<String> piclist = new ArrayList<String>();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Static but rebuilt in every onCreate; both adapters pass it to the image loader so that
	 * loaded images are cached in memory and on disk.
	 */
	private static DisplayImageOptions options;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.activity_noticedetail);
		id = getIntent().getStringExtra("id");
		uid = Userinfo.getInstance().userid;
		type = getIntent().getStringExtra("type");
		count = getIntent().getStringExtra("count");
		options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
		// Inflated without a parent and attached as a list header, so its child views are looked
		// up through mInfoDetailTop rather than through the activity.
		mInfoDetailTop = getLayoutInflater().inflate(
				R.layout.layout_noticedetail_top, null);
		textViewTitle = (TextView) mInfoDetailTop
				.findViewById(R.id.textViewTitle_top);
		textTextTime = (TextView) mInfoDetailTop
				.findViewById(R.id.textTextTime_top);
		textCount = (TextView) mInfoDetailTop.findViewById(R.id.top_look);
		textname = (TextView) mInfoDetailTop.findViewById(R.id.textviewNameby);
		editTextContent = (EditText) findViewById(R.id.editTextContent);
		textViewSend = (TextView) findViewById(R.id.textViewSend);
		textViewContent = (TextView) mInfoDetailTop
				.findViewById(R.id.textViewContent_top);

		textBack = (TextView) findViewById(R.id.textBack);
		textBack.setOnClickListener(this);
		linearBottom = (LinearLayout) findViewById(R.id.linearBottom);
		// Hides the comment input bar, so on this screen comments can only be read.
		linearBottom.setVisibility(View.GONE);
		listNoticeDetail = (ListView) findViewById(R.id.listNoticeDetail_notice);
		// Added as a non-selectable header before any adapter is set, so the notice body scrolls
		// together with the comments.
		listNoticeDetail.addHeaderView(mInfoDetailTop, null, false);

		grid = (ExpandGridView) mInfoDetailTop
				.findViewById(R.id.pubdet_gridview_top);
		grid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				initPopViewpager(position);
				
			}
		});

		// With a null adapter only the header shows until the comment request installs a
		// NoticeDetailAdapter.
		listNoticeDetail.setAdapter(null);

		textCount.setOnClickListener(this);

		// The detail request and the comment request run concurrently, and their replies can
		// arrive in either order because each one updates different views.
		getDataFromeServer(id);

		getCommentData(id, "1", "10", type);
		// count must be a numeric string, because parseInt throws otherwise. With "25" the label
		// offers to show more comments; with "7" it only shows the total.
		if (Integer.parseInt(count) > 10) {
			textCount.setText("点击查看更多评论（" + count + "）");
		} else {
			textCount.setText("（" + count + "）条评论");
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textBack:
			finish();
			break;
		case R.id.top_look:
			// Uses the same threshold as the label: with 10 or fewer comments the whole list
			// already fits on the first page, so the tap does nothing.
			if (Integer.parseInt(count) > 10) {
				Intent i = new Intent(this, DiscussActivity.class);
				i.putExtra("id", id);
				i.putExtra("type", type);
				startActivity(i);
			}
			break;
		default:
			break;
		}

	}

	// ****************************网络请求数据
	private void getDataFromeServer(String id) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("tnid", id);
		requestParams.put("userId", Userinfo.getInstance().userid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL + "Notice/findbyid.do", requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						showMyDialog();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						System.out.println("re==?>" + response);
						GongGaoDetailHandler mGongGaoDetailHandler = new GongGaoDetailHandler();
						// The handler returns a GongGaoDetailBean for a usable reply; any other
						// result leaves the header text unchanged.
						Object mObject = mGongGaoDetailHandler
								.parseJSON(response);
						if (mObject instanceof GongGaoDetailBean) {
							GongGaoDetailBean mGongGaoDetailBean = (GongGaoDetailBean) mObject;
							textViewTitle.setText(mGongGaoDetailBean.noticeTitle
										+ "");
							textTextTime.setText(mGongGaoDetailBean.createDate + "");
							textname.setText(mGongGaoDetailBean.creatorName);
							textViewContent.setText(mGongGaoDetailBean.noticeContent + "");

						}
						try {
							// Read directly rather than from the bean; getJSONObject and
							// getJSONArray throw JSONException if "data" or "picList" is absent,
							// which skips the grid setup entirely.
							JSONObject data = response.getJSONObject("data");
							JSONArray ja = data.getJSONArray("picList");
							// Each picList entry contributes its "fileId", so the order of piclist
							// is the display order in both the grid and the pager.
							if (ja.length() > 0) {
								for (int i = 0; i < ja.length(); i++) {
									JSONObject jo = ja.getJSONObject(i);
									piclist.add(jo.getString("fileId"));
								}
								ada = new picAda();
								grid.setVisibility(View.VISIBLE);
								grid.setAdapter(ada);
							}
							else{
								// With no pictures the grid takes up no space in the header.
								grid.setVisibility(View.GONE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						closeDiaolg();
					}

				});

	}

	/**
	 * Posts a new comment; on a success callback it reloads the first comment page and clears the
	 * input field.
	 */
	private void getCommentDataFromeServer(String id, String userId,
			String commentContent, String type) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("recordId", id);
		requestParams.put("userId", userId);
		requestParams.put("commentContent", commentContent);
		requestParams.put("type", type);
		requestParams.put("commentAttr1", teacherid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(HttpUtils.BASEURL + "Comment/sava.do", requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						showMyDialog();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						// Reloads page 1 with 10 rows so the new comment appears, which replaces
						// the list adapter.
						getCommentData(id, "1", "10", type);
						Toast.makeText(getApplicationContext(), "点评成功", Toast.LENGTH_SHORT)
								.show();
						editTextContent.setText("");
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						closeDiaolg();
					}

				});

	}

	/**
	 * Fetches one page of comments, with page and rows passed as strings; unlike the detail
	 * request, this one shows no progress dialog.
	 */
	private void getCommentData(String id, String page, String rows, String type) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("recordId", id);
		requestParams.put("page", page);
		requestParams.put("rows", rows);
		requestParams.put("type", type);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL + "Comment/findPageList.do",
				requestParams, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						GongGaoCommentHandler mGongGaoCommentHandler = new GongGaoCommentHandler();
						Object mObject = mGongGaoCommentHandler
								.parseJSON(response);
						if (mObject instanceof GongGaoCommentBean) {

							GongGaoCommentBean mGongGaoCommentBean = (GongGaoCommentBean) mObject;
							NoticeDetailAdapter mAdapter = new NoticeDetailAdapter(
									NoticeDetailActivity.this,
									mGongGaoCommentBean);
							// A new adapter is installed each time, so a reload replaces the whole
							// list instead of appending to it.
							listNoticeDetail.setAdapter(mAdapter);
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

				});

	}
	/**
	 * Builds a full-screen popup pager over the pictures and opens it at the position of the
	 * tapped thumbnail.
	 */
	private void initPopViewpager(int position) {
		View v = getLayoutInflater().inflate(R.layout.pop_viewpager, null);
		pop_Viewpager = new PopupWindow(v, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, false);

		pop_Viewpager.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// A focusable popup with a background set can be dismissed by a back press or by a touch
		// outside it.
		pop_Viewpager.setFocusable(true);
		pop_Viewpager.setOutsideTouchable(true);
		
		ViewPager vp = (ViewPager) v.findViewById(R.id.pop_viewpager);

		// One ImageView per picture, indexed like piclist; the pager adapter adds and removes
		// these same views.
		imgs = new ArrayList<ImageView>();
		for (int i = 0; i < piclist.size(); i++) {
			ImageView img = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			img.setLayoutParams(params);
			imgs.add(img);
		}
		// textBack only supplies the window to attach to; Gravity.CENTER with offsets 0,0 centres
		// the popup.
		pop_Viewpager.showAtLocation(textBack, Gravity.CENTER, 0, 0);

		vp.setAdapter(new pagerAda());
		// Set after the adapter so that the position, for example 2 for the third thumbnail, falls
		// within getCount().
		vp.setCurrentItem(position);

		// Tapping the popup's root view closes it.
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop_Viewpager.dismiss();
			}
		});

	}
	/**
	 * Its pages are the prebuilt imgs views, and instantiateItem starts a new image load each time
	 * a page is created.
	 */
	private class pagerAda extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem added at this position.
			container.removeView(imgs.get(position));

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Builds the URL from the download prefix plus the file id, without the suffix that
			// the grid thumbnails add.
			imageLoader.displayImage(HttpUtils.IMAGE_DOWN
					+ piclist.get(position), imgs.get(position), options);
			container.addView(imgs.get(position));
			return imgs.get(position);
		}

		@Override
		public int getCount() {
			return piclist.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view itself, so an identity comparison is enough to
			// match a page to its view.
			return arg0 == arg1;
		}

	}
	/**
	 * Grid adapter for the thumbnails, with one cell per file id in piclist.
	 */
	private class picAda extends BaseAdapter {

		@Override
		public int getCount() {
			return piclist.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; the click listener works with the index, not the file
			// id.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Reuses convertView when one is given and inflates the cell layout only for new
			// cells.
			if (convertView == null) {
				convertView = LayoutInflater
						.from(NoticeDetailActivity.this).inflate(
								R.layout.item_pubitem, null);
			}
			ImageView img = (ImageView) convertView
					.findViewById(R.id.pubimg_addpic);
			// Appends "@400w_400h_80Q" to the download URL; the pager loads the same file id
			// without it.
			imageLoader.displayImage(HttpUtils.IMAGE_DOWN + piclist.get(position) + "@400w_400h_80Q", img, options);
			return convertView;
		}

	}
}
