/*
 * Shows one class activity's detail: a header with title, content, date, creator, comment count,
 * an optional video button and an image grid, placed above a list of comments. onCreate reads id,
 * Type and count from the intent and then starts two independent GET requests. The detail response
 * fills the header and collects image file ids into piclist. The comment response installs a
 * ClassActiDetailAdapter built from the first 10 rows. Tapping a grid image opens a full-screen
 * PopupWindow pager over piclist, which the back key dismisses before it would finish the
 * activity.
 */
package com.dradedor.yuanwuguanli;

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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.bean.ErrorBean;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassActiDetailActivity extends MyBaseActivity implements View.OnClickListener{
	private TextView textViewTitle;
	private TextView textViewContent;
	private TextView textTextTime;
	private TextView textBack;

	/**
	 * Inflated without a parent and added to the list as a header, so every header view is looked
	 * up in it rather than in the activity layout.
	 */
	private View mInfoDetailTop;
	private ListView listNoticeDetail;
	
	private LinearLayout linearBottom;//底部布局
	private TextView textCount;
	
	/**
	 * Activity id from the intent, sent as activityId for the detail request and as recordId for
	 * the comment request.
	 */
	private String id;
	private String type;
	/**
	 * Comment total as a string; Integer.parseInt reads it both when the label is set and on each
	 * tap, so it must be a numeric string.
	 */
	private String count;
	private String uid;
	private String schoolid;
	
	private ImageView videoPlay;
	private TextView textviewname;
	/**
	 * fileId of the last video entry in the file list, passed to ShowVideoActivity as remotepath.
	 */
	private String videoId;
	
	private ExpandGridView grid;
	private picAda ada;
	
	private PopupWindow pop_Viewpager;
	/**
	 * One ImageView per piclist entry, rebuilt each time the popup opens and indexed by page
	 * position.
	 */
	private List<ImageView> imgs;
	/**
	 * Shared by the grid and pager adapters; images are cached in memory and on disc.
	 */
	private static DisplayImageOptions options;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Image file ids from the detail response, in response order; the grid and the pager both
	 * index into this list, so they show the images in the same order.
	 */
	private List<String> piclist=new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, and it creates the progress dialog that
		// getDataFromeServer shows.
		setNoTitle(this);
		setContentView(R.layout.activity_class_acti_detail);
		id=getIntent().getStringExtra("id");
		type=getIntent().getStringExtra("Type");
		count=getIntent().getStringExtra("count");
		uid=Userinfo.getInstance().userid;
		schoolid=Userinfo.getInstance().schoolid;
		// Needs count to be set first, because it parses count for the comment label.
		findViewById();
		getDataFromeServer(id);
		// Asks for page 1 with 10 rows; the more-comments link opens DiscussActivity only when
		// count exceeds these 10.
		getCommentData(id, "1", "10", type);
		options = new DisplayImageOptions.Builder()
		.cacheInMemory().cacheOnDisc().build();
	}

	//----------------------------------------------------点击事件------------------------------------------------
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textBack:
			finish();
			break;
			// 播放视频
			case R.id.video_play_top:
				Intent intent = new Intent(this,
						ShowVideoActivity.class);
				
				// Creates the local directory under external storage before its path is given to
				// the player as localpath.
				File f=new File(Environment.getExternalStorageDirectory()+"/calnorex/");
				if(!f.exists()){
					f.mkdirs();
				}
				intent.putExtra("localpath", Environment.getExternalStorageDirectory()+"/calnorex/");
				intent.putExtra("secret", "");
				intent.putExtra("remotepath", videoId);
				System.out.println("---------xxvideo--->>>" + videoId);
				startActivity(intent);
				break;
			case R.id.top_look:
				// With count 10 or less, all comments fit in the first page and the tap does
				// nothing; with 11, it opens DiscussActivity.
				if(Integer.parseInt(count)>10){// 查看更多评论
					Intent i = new Intent(this,DiscussActivity.class);
					i.putExtra("id", id);
					i.putExtra("type", type);
					startActivity(i);
				}
				
				break;
		default:
			break;
		}

	}
	
	public void findViewById() {
		mInfoDetailTop = getLayoutInflater().inflate(R.layout.layout_noticedetail_top, null);
		
		textViewTitle = (TextView)mInfoDetailTop.findViewById(R.id.textViewTitle_top);
		textTextTime = (TextView)mInfoDetailTop.findViewById(R.id.textTextTime_top);
		textviewname=(TextView)mInfoDetailTop.findViewById(R.id.textviewNameby);//发布人
		
		
		// linearBottom and textBack live in the activity layout, unlike the header views.
		linearBottom = (LinearLayout)findViewById(R.id.linearBottom);
		textCount=(TextView)mInfoDetailTop.findViewById(R.id.top_look);//评论
		linearBottom.setVisibility(View.GONE);
		textViewContent = (TextView)mInfoDetailTop.findViewById(R.id.textViewContent_top);//内容

		textBack = (TextView)findViewById(R.id.textBack);
		textBack.setOnClickListener(this);

		listNoticeDetail = (ListView)findViewById(R.id.listNoticeDetail);
		// Added as not selectable and before setAdapter, so the header never acts as a clickable
		// list row.
		listNoticeDetail.addHeaderView(mInfoDetailTop,null,false);
		
		// A null adapter shows only the header until the comment response replaces it.
		listNoticeDetail.setAdapter(null);
		// For example, count 25 gives the more-comments text showing 25, while count 3 gives the
		// plain count text.
		if(Integer.parseInt(count)>10){
			textCount.setText("点击查看更多评论（"+count+"）");
		}else{
			textCount.setText("（"+count+"）条评论");
		}
		
		textCount.setOnClickListener(this);
		videoPlay = (ImageView)mInfoDetailTop.findViewById(R.id.video_play_top);//播放视频
		videoPlay.setOnClickListener(this);
		
		
		grid=(ExpandGridView)mInfoDetailTop.findViewById(R.id.pubdet_gridview_top);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				initPopViewpager(position);
			}
		});
	}
	//----------------------------------------------------从服务器获取数据并解析------------------------------------------------
	private void getDataFromeServer(String id){
		RequestParams requestParams=new RequestParams();
		requestParams.put("activityId", id);
		requestParams.put("userId", Userinfo.getInstance().userid);
		
		final AsyncHttpClient client=new AsyncHttpClient();
		client.get(HttpUtils.BASEURL+"classActivity/findbyid.do", requestParams, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				// Shown here and closed in onFinish, which runs after either success or failure.
				showMyDialog();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				ActiDetalHandler mActiDetalHandler=new ActiDetalHandler();
				Object mObject=mActiDetalHandler.parseJSON(response);
				
				if(mObject instanceof ActiDetialBean){
					ActiDetialBean mActiDetialBean=(ActiDetialBean)mObject;
					textViewTitle.setText(mActiDetialBean.activityTitle);
					textViewContent.setText(mActiDetialBean.activityContent);
					textTextTime.setText(mActiDetialBean.createDate);
					textviewname.setText(mActiDetialBean.creatorName);
					// Entries of type t_activity_video show the video button and set videoId;
					// every other entry is treated as an image.
					if (mActiDetialBean.ja!=null&&mActiDetialBean.ja.length()>0) {
						try {
							int n=mActiDetialBean.ja.length();
							for(int i=0;i<n;i++){
								JSONObject jo = (JSONObject)mActiDetialBean.ja.opt(i);
								
								if(jo.getString("type").equals("t_activity_video")){
//									视频
									videoPlay.setVisibility(View.VISIBLE);
									videoId = jo.getString("fileId");
									
									continue;
								}else{
//									图片
									if(!jo.getString("fileId").equals("")&&!jo.getString("fileId").equals("null")){
										piclist.add(jo.getString("fileId"));
									}
									
								}
								
							}
							
							// The grid stays visible only when at least one image id was
							// collected.
							if(piclist.size()>0){
								ada=new picAda();
								grid.setVisibility(View.VISIBLE);
								grid.setAdapter(ada);
							}else{
								grid.setVisibility(View.GONE);
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				}else if(mObject instanceof ErrorBean){
					ErrorBean mErrorBean=(ErrorBean)mObject;
					// Shows the server's msg text as a toast.
					Toast.makeText(getApplicationContext(), mErrorBean.error_message, Toast.LENGTH_SHORT).show();
				}
				
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				// Failure is left to the superclass, so no toast is shown and onFinish still
				// closes the dialog.
				super.onFailure(e, errorResponse);
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				closeDiaolg();
			}
		});
	}
	
	private void getCommentData(String id, String page, String rows, String type){
		RequestParams requestParams=new RequestParams();
		requestParams.put("recordId", id);
		requestParams.put("page", page);
		requestParams.put("rows", rows);
		requestParams.put("type", type);
		
		final AsyncHttpClient client=new AsyncHttpClient();
		// Runs without the progress dialog; any parse result other than GongGaoCommentBean leaves
		// the header-only list in place.
		client.get(HttpUtils.BASEURL+"Comment/findPageList.do", requestParams, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				GongGaoCommentHandler mGongGaoCommentHandler=new GongGaoCommentHandler();
				Object mObject=mGongGaoCommentHandler.parseJSON(response);
				
				if(mObject instanceof GongGaoCommentBean){
					GongGaoCommentBean mGongGaoCommentBean=(GongGaoCommentBean)mObject;
					ClassActiDetailAdapter mAdapter=new ClassActiDetailAdapter(ClassActiDetailActivity.this, mGongGaoCommentBean);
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
	
	//图文布局的点击图片变大
		@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Back first closes the image popup if it is showing, and finishes the activity
				// only when no popup is up.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (pop_Viewpager != null && pop_Viewpager.isShowing()) {
									pop_Viewpager.dismiss();
								} else {
										finish();
									}
						}
				// Returns false for all keys, as the base class does.
				return false;
			}

		private void initPopViewpager(int position) {
				View v = getLayoutInflater().inflate(R.layout.pop_viewpager, null);
				// A new full-screen popup is built on every tap and replaces the previous
				// reference in pop_Viewpager.
				pop_Viewpager = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,false);
				pop_Viewpager.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				pop_Viewpager.setFocusable(true);
				pop_Viewpager.setOutsideTouchable(true);
				ViewPager vp = (ViewPager) v.findViewById(R.id.pop_viewpager);

				imgs = new ArrayList<ImageView>();
				// Only the ImageViews are created here; the pager adapter loads each image when
				// its page is instantiated.
				for (int i = 0; i < piclist.size(); i++) {
						ImageView img = new ImageView(this);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
													android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
															android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
						img.setLayoutParams(params);
						imgs.add(img);
					}
				// Anchored to textBack only to reach its window; Gravity.CENTER with zero offsets
				// centres the popup.
				pop_Viewpager.showAtLocation(textBack, Gravity.CENTER, 0, 0);
				vp.setAdapter(new pagerAda());
				// Opens on the tapped grid position, which matches the piclist index because both
				// adapters count over piclist.
				vp.setCurrentItem(position);

				// Tapping the popup's root view closes it.
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pop_Viewpager.dismiss();
					}
				});
		}

		/**
		 * Pages are the prebuilt ImageViews in imgs; each is added on instantiate and removed on
		 * destroy, and isViewFromObject compares identity because the view itself is the page key.
		 */
		private class pagerAda extends PagerAdapter {
				@Override
				public void destroyItem(ViewGroup container, int position,
									Object object) {
						container.removeView(imgs.get(position));
					}

				@Override
				public Object instantiateItem(ViewGroup container, int position) {
						// Loads the full image by appending the bare id to IMAGE_DOWN, with no
						// size suffix, unlike the grid.
						imageLoader.displayImage(HttpUtils.IMAGE_DOWN+piclist.get(position),imgs.get(position),
								options);
						container.addView(imgs.get(position));
						return imgs.get(position);
					}

				@Override
				public int getCount() {
				
						return piclist.size();
					}

				@Override
				public boolean isViewFromObject(View arg0, Object arg1) {
					return arg0 == arg1;
				}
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
				public View getView(int position, View convertView, ViewGroup parent) {
						if (convertView == null) {
								convertView = LayoutInflater.from(ClassActiDetailActivity.this)
											.inflate(R.layout.item_pubitem, null);
							}
						ImageView img = (ImageView) convertView
										.findViewById(R.id.pubimg_addpic);

						if(!piclist.get(position).equals("")&&!piclist.get(position).equals("null")){
							imageLoader.displayImage(HttpUtils.IMAGE_DOWN+piclist.get(position)+"@400w_400h_80Q",img,options);
						}else{
							img.setVisibility(View.GONE);
						}

						return convertView;
					}

			}
}
