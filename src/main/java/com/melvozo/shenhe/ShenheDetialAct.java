/*
 * Shows the full text of a notice or an activity awaiting approval, and lets the user approve it.
 * onCreate reads the "id" and "type" extras, binds the views and starts an asynchronous fetch. The
 * response callback fills the text views. For activities it also either reveals a video button or
 * loads picture ids into piclist for the grid. Tapping a grid cell opens a full-screen popup pager
 * over the same piclist. The approve button posts to an audit endpoint, sets result code 3030 and
 * closes the screen on success.
 */
package com.melvozo.shenhe;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.calnorex.dradedor.R;
import com.dradedor.utils.ExpandGridView;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;
import com.dradedor.utils.Userinfo;
import com.dradedor.yuanwuguanli.ActiDetalHandler;
import com.dradedor.yuanwuguanli.ActiDetialBean;
import com.dradedor.yuanwuguanli.ShowVideoActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShenheDetialAct extends MyBaseActivity implements OnClickListener {
	private TextView textViewTitle, textViewContent, textTextTime, textBack,
			textviewname, typeView;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private LinearLayout linearBottom;
	private Button bQueren, bShanchu;
	/**
	 * type decides every branch between notice ("gg") and activity handling, so the "type" extra
	 * must be non-null; id is the record id sent to both the detail and audit requests.
	 */
	private String id, userid, schoolid, type;
	/**
	 * Static, so every instance shares it; onCreate rebuilds it with memory and disc caching
	 * before any adapter can use it.
	 */
	private static DisplayImageOptions options;
	private picAda ada;
	private ExpandGridView grid;
	/**
	 * File ids collected from the activity response; both the grid adapter and the popup pager
	 * index into this list, so their positions line up.
	 */
	private List<String> piclist = new ArrayList<String>();
	private ImageView videoPlay;
	/**
	 * Set only when the response contains a video entry; the video button stays hidden otherwise,
	 * so the play handler never runs without it.
	 */
	private String videoId;
	private PopupWindow pop_Viewpager;
	/**
	 * One ImageView per piclist entry, rebuilt each time the popup opens; pagerAda returns these
	 * views as its page objects.
	 */
	private List<ImageView> imgs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.shenhe_detail);
		id = getIntent().getStringExtra("id");
		System.out.println("---id-dhdxq--->" + id);
		type = getIntent().getStringExtra("type");
		userid = Userinfo.getInstance().userid;
		schoolid = Userinfo.getInstance().schoolid;
		findViewById();
		getDataFromeServer(id);
		// The options are built after the request starts, but the network callback runs later, so
		// the adapters see the built options.
		options = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().build();
		if (type.equals("gg")) {
			typeView.setText("公告详情");
		} else {
			typeView.setText("活动详情");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textBack:
			finish();
			break;
		// The local directory under external storage is created if absent and passed as the
		// player's local path; videoId is sent as the remote path.
		case R.id.video_play_top:
			Intent intent = new Intent(this, ShowVideoActivity.class);
			File f = new File(Environment.getExternalStorageDirectory()
					+ "/calnorex/");
			if (!f.exists()) {
				f.mkdirs();
			}
			intent.putExtra("localpath",
					Environment.getExternalStorageDirectory() + "/calnorex/");
			intent.putExtra("secret", "");
			intent.putExtra("remotepath", videoId);
			System.out.println("-xx----hd--->" + videoId);
			startActivity(intent);
			break;
		// Only back, video play and approve have cases here.
		case R.id.shenhe_queren:// 通过
			shenheOK();
			break;
		}
	}

	public void findViewById() {
		textViewTitle = (TextView) findViewById(R.id.textViewTitle_top);
		textTextTime = (TextView) findViewById(R.id.textTextTime_top);
		textViewContent = (TextView) findViewById(R.id.textViewContent_top);
		textviewname = (TextView) findViewById(R.id.textTextNameby);
		typeView = (TextView) findViewById(R.id.shenhe_tyoe);
		textBack = (TextView) findViewById(R.id.textBack);
		textBack.setOnClickListener(this);
		bQueren = (Button) findViewById(R.id.shenhe_queren);
		bQueren.setOnClickListener(this);
		bShanchu = (Button) findViewById(R.id.shenhe_shanchu);
		bShanchu.setOnClickListener(this);

		videoPlay = (ImageView) findViewById(R.id.video_play_top);
		videoPlay.setOnClickListener(this);
		grid = (ExpandGridView) findViewById(R.id.pubdet_gridview_top);
		grid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				initPopViewpager(position);
			}
		});
	}

	/**
	 * Notices query by "tnid" and activities by "activityId" on separate endpoints; both send an
	 * empty userId.
	 */
	private void getDataFromeServer(String id) {
		RequestParams requestParams = new RequestParams();
		AsyncHttpClient client = new AsyncHttpClient();
		String url = "";
		if (type.equals("gg")) {
			requestParams.put("tnid", id);
			requestParams.put("userId", "");
			url = HttpUtils.BASEURL + "Notice/findbyid.do";
		} else {
			requestParams.put("activityId", id);
			requestParams.put("userId", "");
			url=HttpUtils.BASEURL+"classActivity/findbyid.do";
		}

		client.get(url, requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				showMyDialog();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				System.out.println("-----response----->>>" + response);
				// Notice responses are read directly from the "data" object; any missing key
				// throws and leaves the remaining views unset.
				if (type.equals("gg")) {
					try {
						// The creator name comes from the first picList entry; a notice without
						// pictures shows none.
						JSONObject jo = response.getJSONObject("data");
						JSONArray pics = jo.optJSONArray("picList");
						String name = pics == null || pics.length() == 0 ? "" : pics
								.getJSONObject(0).getString("creatorName");
						textViewTitle.setText(jo.getString("tntitle"));
						textViewContent.setText(jo.getString("tncontent"));
						textTextTime.setText(jo.getString("tnmoddate"));
						textviewname.setText(jo.getString("noticename")
								+ "\t\t" + name);
					} catch (JSONException e) {

						e.printStackTrace();
					}
				} else {
					// Activity parsing is delegated to ActiDetalHandler, and views are filled only
					// when it yields an ActiDetialBean.
					ActiDetalHandler mActiDetalHandler = new ActiDetalHandler();
					Object mObject = mActiDetalHandler.parseJSON(response);
					if (mObject instanceof ActiDetialBean) {
						ActiDetialBean mActiDetialBean = (ActiDetialBean) mObject;
						textViewTitle.setText(mActiDetialBean.activityTitle);
						textViewContent
								.setText(mActiDetialBean.activityContent);
						textTextTime.setText(mActiDetialBean.createDate);
						textviewname.setText(mActiDetialBean.creatorName);
						if (mActiDetialBean.ja != null
								&& mActiDetialBean.ja.length() > 0) {
							try {
								int n = mActiDetialBean.ja.length();
								// Entries whose fileId is "null" or empty are skipped. For
								// example, with [pic "a", pic "", video "v", pic "b"], piclist
								// becomes ["a"], videoId becomes "v", and "b" is never read.
								for (int i = 0; i < n; i++) {
									JSONObject jo = (JSONObject) mActiDetialBean.ja
											.opt(i);
									if (jo.getString("type").equals(
											"t_activity_video")) {
										// a video entry ends processing; the picture grid is left untouched
										videoPlay.setVisibility(View.VISIBLE);
										videoId = jo.getString("fileId");
										return;
									} else if (!jo.getString("fileId").equals(
											"null")
											&& !jo.getString("fileId").equals(
													"")) {
										piclist.add(jo.getString("fileId"));
									}
								}
								// The grid is shown only if at least one picture id survived the
								// filter; otherwise it is removed from layout.
								if (piclist.size() > 0) {
									ada = new picAda();
									grid.setVisibility(View.VISIBLE);
									grid.setAdapter(ada);
								} else {
									grid.setVisibility(View.GONE);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			// Failure shows no message; the progress dialog is still closed by onFinish.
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
	 * Back first dismisses an open picture popup and otherwise finishes the screen. False is
	 * returned for every key, including back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (pop_Viewpager != null && pop_Viewpager.isShowing()) {
				pop_Viewpager.dismiss();
			} else {
				finish();
			}
		}
		return false;
	}

	/**
	 * Notices are audited with only "noticeId", while activities send "activityId" plus the
	 * logged-in user's id. A response whose "success" is true shows a toast, sets result 3030 and
	 * finishes. A false value keeps the screen open with a retry message.
	 */
	private void shenheOK() {
		RequestParams params = new RequestParams();
		AsyncHttpClient client = new AsyncHttpClient();
		String url = "";
		if (type.equals("gg")) {
			url = HttpUtils.BASEURL + "schoolNotice/audit.do";
			params.put("noticeId", id);
		} else {
			url = HttpUtils.BASEURL + "SchoolActivity/auditactivity.do";
			params.put("activityId", id);
			params.put("userid", userid);
		}
		client.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					if (response.getBoolean("success")) {
						Toast.makeText(ShenheDetialAct.this, "审核成功",
								Toast.LENGTH_SHORT).show();
						setResult(3030);
						ShenheDetialAct.this.finish();
					} else {
						Toast.makeText(ShenheDetialAct.this, "操作失败，请稍候再试",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				error.printStackTrace();
				// closeDiaolg also runs in onFinish, so on failure it is called twice.
				closeDiaolg();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				closeDiaolg();
			}

			@Override
			public void onStart() {
				super.onStart();
				showMyDialog();
			}
		});
	}

	/**
	 * A new popup and a new ImageView list are created on each tap, so images are reloaded each
	 * time. The popup is shown centered over the window via textBack as anchor. The adapter is set
	 * afterwards, and the pager jumps to the tapped position. A click on the popup's root view
	 * dismisses it.
	 */
	private void initPopViewpager(final int position) {
		View v = getLayoutInflater().inflate(R.layout.pop_viewpager, null);
		pop_Viewpager = new PopupWindow(v, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, false);
		pop_Viewpager.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pop_Viewpager.setFocusable(true);
		pop_Viewpager.setOutsideTouchable(true);
		ViewPager vp = (ViewPager) v.findViewById(R.id.pop_viewpager);
		imgs = new ArrayList<ImageView>();
		for (int i = 0; i < piclist.size(); i++) {
			ImageView img = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			img.setLayoutParams(params);
			imgs.add(img);
		}
		pop_Viewpager.showAtLocation(textBack, Gravity.CENTER, 0, 0);
		vp.setAdapter(new pagerAda());
		vp.setCurrentItem(position);
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pop_Viewpager.dismiss();
			}
		});
	}

	private class picAda extends BaseAdapter {

		@Override
		public int getCount() {
			return piclist.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ShenheDetialAct.this)
						.inflate(R.layout.item_pubitem, null);

			}
			ImageView img = (ImageView) convertView
					.findViewById(R.id.pubimg_addpic);
			// Blank or "null" ids hide the cell image; the filter in the response handler already
			// keeps such ids out of piclist.
			if (!piclist.get(position).equals("")
					&& !piclist.get(position).equals("null")) {
				imageLoader.displayImage(HttpUtils.IMAGE_DOWN
						+ piclist.get(position) + "@400w_400h_80Q", img,
						options);
			} else {
				img.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * Pages are the prebuilt views in imgs, so instantiateItem returns the view itself and
	 * isViewFromObject can compare by identity. destroyItem detaches that same view, so it can be
	 * re-added when the user pages back.
	 */
	private class pagerAda extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(imgs.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The image is loaded without the thumbnail suffix.
			imageLoader.displayImage(
					HttpUtils.IMAGE_DOWN + piclist.get(position),
					imgs.get(position), options);
			container.addView(imgs.get(position));
			return imgs.get(position);
		}

		@Override
		public int getCount() {
			return piclist.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
