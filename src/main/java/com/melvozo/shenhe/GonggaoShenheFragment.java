/*
 * Shows a paged, pull-to-refresh list of notices for the current school, fetched ten rows at a
 * time from the server, and opens a detail screen when a notice is tapped. The field list is
 * shared by the adapter, which renders it, and by the response handler, which appends each page to
 * it. num tracks the page number: a refresh or a detail result of 3030 resets it to 1 and clears
 * list, and a load-more raises it before the request. The handler shows pb while the request runs.
 * It stops the refresh or load-more animation according to the page that was requested.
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

public class GonggaoShenheFragment extends Fragment implements XListView.IXListViewListener {

	private XListView listNoticeManage;
	/**
	 * Rows in display order, each one a map of string fields copied from one JSON notice;
	 * GonggaoAda reads this list directly.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String,String>>();
	private GonggaoAda ada;
	/**
	 * Page number of the latest request: it starts at 1, onLoadMore raises it, a failed load-more
	 * lowers it, and a reload sets it back to 1.
	 */
	private int num=1;
	/**
	 * A non-cancellable progress dialog, shown from the request's onStart and dismissed in
	 * onFinish.
	 */
	private ProgressDialog pb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pb=new ProgressDialog(getActivity());
		pb.setMessage("加载中，请稍候。。");
		pb.setCancelable(false);
		/***图片***/		 	  
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo)
				.cacheInMemory()
				.cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		imageLoader = ImageLoader.getInstance();
		
		View messageLayout = inflater.inflate(R.layout.shenhe_gonggao_fragment, container, false);
		listNoticeManage = (XListView) messageLayout.findViewById(R.id.listNoticeManage);
		// The first page is requested before ada is assigned; the handler only touches ada in
		// onSuccess, after the response arrives.
		getGonggaoListDataFromeServer(Userinfo.getInstance().schoolid, "1", "10");
		ada=new GonggaoAda();
		listNoticeManage.setAdapter(ada);
		listNoticeManage.setPullRefreshEnable(true);
		listNoticeManage.setXListViewListener(this);
		// Load-more stays off until a page comes back with a full ten rows.
		listNoticeManage.setPullLoadEnable(false); 
		listNoticeManage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i=new Intent(getActivity(), ShenheDetialAct.class);
				// position is treated as one row ahead of list, so 1 is subtracted; the first
				// notice arrives as position 1 and reads list index 0.
				i.putExtra("id", list.get(position-1).get("id"));
				i.putExtra("type", "gg");
				// Request code 2021 is the one onActivityResult checks before reloading.
				startActivityForResult(i, 2021);
				
			}

			
		});
		return messageLayout;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a 3030 result from the detail screen reloads the list. The list is cleared and num
		// reset, but no redraw happens until the new first page arrives.
		if(requestCode==2021&&resultCode==3030){
			list.clear();
			num=1;
			getGonggaoListDataFromeServer(Userinfo.getInstance().schoolid, "1", "10");
		}
	}
	/**
	 * Renders list rows. getItem returns the position rather than the row map.
	 */
	private class GonggaoAda extends BaseAdapter{

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, String> m=list.get(position);
			HolderView mHolderView;
			// Inflates each row layout once and caches its views in a HolderView stored as the
			// tag, so recycled rows skip the findViewById calls.
			if(convertView==null){
				convertView=LayoutInflater.from(getActivity()).inflate(R.layout.item_ggshenhe, null);
				mHolderView=new HolderView();
				
				mHolderView.textViewTitle=(TextView) convertView.findViewById(R.id.textViewTitle);
				mHolderView.textViewInfo=(TextView) convertView.findViewById(R.id.textViewInfo);	
				mHolderView.textTextName=(TextView) convertView.findViewById(R.id.textTextName);	
				mHolderView.textViewTime=(TextView) convertView.findViewById(R.id.textViewTime);	
				mHolderView.imageViewPic=(ImageView) convertView.findViewById(R.id.imageViewPic);
				
				convertView.setTag(mHolderView);
			}else{
				mHolderView=(HolderView) convertView.getTag();
			}
			mHolderView.textViewTitle.setText(m.get("noticeTitle"));
			mHolderView.textViewInfo.setText(m.get("noticedigest"));
			// Creator name and date share one TextView, joined by three spaces.
			mHolderView.textViewTime.setText(m.get("creatorName")+"   "+m.get("createDate"));
			mHolderView.textTextName.setText(m.get("noticename"));
			
			// The image URL is IMAGE_DOWN, then fileid, then a fixed size suffix; options show
			// empty_photo while loading, for an empty URI and on failure.
			imageLoader.displayImage(HttpUtils.IMAGE_DOWN + m.get("fileid")+ "@124w_124h_80Q", mHolderView.imageViewPic, options);
			
			return convertView;
		}
		
	}

	private static class HolderView{
		ImageView imageViewPic;
		TextView textViewTitle;
		TextView textViewInfo;
		TextView textTextName;
		TextView textViewTime;
		TextView textDiscussNum;//讨论数量
		
	}

	/**
	 * 公告列表
	 * @param userid
	 */
	private void getGonggaoListDataFromeServer(String userid,String page,String rows) {
		// The school id (passed as userid), the page and the rows values go as query strings,
		// along with a fixed type.
		RequestParams requestParams = new RequestParams();
		requestParams.put("schoolId", userid);		
		requestParams.put("page", page);
		requestParams.put("rows", rows);		
		requestParams.put("type", "t_user");
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HttpUtils.BASEURL + "schoolNotice/findPageList.do",
				requestParams, new JsonHttpResponseHandler() {
					
					@Override
					public void onStart() {
						super.onStart();
						//在下载数据前，显示进度条
						showProcessDialog();
					}
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						System.out.println("----------response---xx----->" + response);
						try {
							if(response.getBoolean("success")){
								// Each row is copied field by field into a new map. A missing key
								// throws JSONException, which the catch below takes, so none of
								// that page's rows are appended.
								JSONArray ja=response.getJSONObject("data").getJSONArray("rows");
								List<Map<String, String>> list1=new ArrayList<Map<String,String>>();
								Map<String, String> m=null;
								JSONObject jo1=null;
								for(int i=0,n=ja.length();i<n;i++){
									m=new HashMap<String, String>();
									jo1 = (JSONObject) ja.opt(i); 
									m.put("noticeTitle", jo1.getString("noticeTitle"));
									m.put("noticedigest", jo1.getString("noticedigest"));
									m.put("createDate", jo1.getString("createDate"));	
									m.put("creatorName", jo1.getString("creatorName"));
									m.put("noticename", jo1.getString("noticename"));	
									m.put("id", jo1.getString("id"));	
									m.put("fileid", jo1.getString("fileid"));
									list1.add(m);
								}
								// A short page ends paging. With 23 notices, pages 1 and 2 return
								// 10 rows each and page 3 returns 3; 3 < 10 turns load-more off
								// and shows the no-more-data toast.
								if(list1.size()<10){
									listNoticeManage.setPullLoadEnable(false);
									Toast.makeText(getActivity(), "没有更多数据", Toast.LENGTH_LONG).show();
								}else {
									listNoticeManage.setPullLoadEnable(true);
								}
								
								// Rows are appended only after the whole page has parsed, then the
								// adapter is told to redraw.
								list.addAll(list1);
								ada.notifyDataSetChanged();
							}else Toast.makeText(getActivity(), response.getString("msg"), Toast.LENGTH_LONG).show();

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
						// Page "1" came from a refresh or a reload, so the refresh header is
						// stopped and its time updated; any other page stops the load-more footer.
						if(page.equals("1")){
							listNoticeManage.setRefreshTime(PubF.getTime1());
							listNoticeManage.stopRefresh();
						}
						else listNoticeManage.stopLoadMore();
						cancleProcessDialog();
					}
				});
	}
	public void cancleProcessDialog(){
		pb.dismiss();
	};
	
	/**
	 * 显示数据加载状态
	 */
	public void showProcessDialog(){
	pb.show();	
	};
	
	
	  
	// 图片加载第三方框架  
	private DisplayImageOptions options;  
	private ImageLoader imageLoader;

	
	 /** 
     *  
     * 刷新回调方法 
     */  
    public void onRefresh() { 
    	// The list is emptied and redrawn at once, so stale rows vanish while page 1 loads.
    	list.clear();
    	ada.notifyDataSetChanged();
    	num=1;
		getGonggaoListDataFromeServer(Userinfo.getInstance().schoolid, "1", "10");
    }


	/** 
     *  
     * 加载更多回调方法 
     */  
    public void onLoadMore() {
    	// num is raised before the request, so the request asks for the next page; onFailure
    	// lowers it again.
    	num++;
    	getGonggaoListDataFromeServer(Userinfo.getInstance().schoolid, num+"", "10");
    }
  
}
