/*
 * Shows the school's notices as a paged pull-to-refresh list. onCreateView builds the list and
 * requests page 1. onRefresh clears the rows and reloads page 1, and onLoadMore bumps num and
 * requests the next page. Every reply lands in one shared callback, which appends rows to list,
 * turns load-more on only after a full page of 10, and rolls num back when a later page fails. The
 * inner adapter and the item click handler both read list directly, and the dialog pb is shown
 * when a request starts and dismissed when it finishes.
 */
package com.dradedor.yuanwuguanli;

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

public class NoticeManageFragment extends Fragment implements View.OnClickListener,XListView.IXListViewListener{
	private XListView listNoticeManage;
	private GongGaoInfoList mGongGaoInfoList;
	private NoticeManageAdapter mAdapter;
	private TextView textNotPublish;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private ProgressDialog pb;
	private String mClassid;
	private NoticeManageAdapter ada;
	private String schoolid;
	/**
	 * Each row is a map with the keys id, creatorName, nocount, tntype, createDate, noticeTitle,
	 * fileid and noticedigest. Successful replies append to it, and only onRefresh empties it.
	 */
	private List<Map<String, String>> list=new ArrayList<>();
	/**
	 * The last page number asked for. Example: after page 1, onLoadMore sets it to 2 and asks for
	 * "2"; if that fails it drops back to 1, so the next pull asks for "2" again.
	 */
	private int num=1;
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pb = new ProgressDialog(getActivity());
		pb.setMessage("加载中，请稍候。。");
		pb.setCancelable(false);
		schoolid = Userinfo.getInstance().schoolid;
		View messageLayout = inflater.inflate(R.layout.layout_noticemanage, container, false);
		listNoticeManage = (XListView)messageLayout.findViewById(R.id.listNoticeManage);
		textNotPublish = (TextView)messageLayout.findViewById(R.id.textNotPublish);
		messageLayout.findViewById(R.id.linearNotPublish).setOnClickListener(this);
		
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.empty_photo).showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo).cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// Page size 10 here must match the "fewer than 10" test in onSuccess that decides whether
		// more pages may exist.
		getNoticeListDataFromeServer(schoolid,"1","10");
		ada = new NoticeManageAdapter();
		listNoticeManage.setAdapter(ada);
		listNoticeManage.setPullRefreshEnable(true);
		listNoticeManage.setXListViewListener(this);
		// Load-more stays off until a reply brings a full page.
		listNoticeManage.setPullLoadEnable(false);
		listNoticeManage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent mIntent = new Intent();
				//positon－1就是对应的正确的listview的item
				Map<String, String> m = list.get(position-1);
				mIntent.putExtra("id", m.get("id"));
				// The detail screen gets type "4" for tntype "2" and "3" for any other tntype.
				if(m.get("tntype").equals("2")){
					mIntent.putExtra("type", "4");
				}else {
					mIntent.putExtra("type", "3");
				}
				
				mIntent.putExtra("count", m.get("nocount"));
				mIntent.setClass(getActivity(), NoticeDetailActivity.class);
				startActivity(mIntent);
			}
		});
		return messageLayout;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		// Opens the list of the user's unpublished notices.
		case R.id.linearNotPublish:
			Intent mIntent = new Intent();
			mIntent.setClass(getActivity(), NoticeNotPublishActivity.class);
			startActivity(mIntent);
			break;
		}
		
	}
	
	
	   
	
	/**
	 * page is final because every callback compares it with "1" to tell a refresh from a
	 * load-more; rows is the page size sent to the server.
	 */
	private void getNoticeListDataFromeServer(String schoolid,final String page,String rows)
    {
    	RequestParams requestParams = new RequestParams();
    	requestParams.put("schoolId", schoolid);
    	requestParams.put("page", page);
    	requestParams.put("rows", rows);
    	
    	AsyncHttpClient client = new AsyncHttpClient(); 
    	  
    	client.get(HttpUtils.BASEURL+"schoolNotice/findallList.do", requestParams,new JsonHttpResponseHandler()
    	{
    		
    		@Override
    		public void onStart()
    		{
    			super.onStart();
    			pb.show();
    		}
    		
    		@Override
    		public void onSuccess(JSONObject re)
    		{
    			super.onSuccess(re);
    			// The user left the screen before the reply came: nothing is left to show it in.
    			if (!isAdded()) {
    				return;
    			}
    			System.out.println("---re--->"+re);
				try {
					if (re.getBoolean("success")) {
						JSONArray ja = re.getJSONObject("data").getJSONArray(
								"rows");
						List<Map<String, String>> list1 = new ArrayList<>();
						for (int i = 0, n = ja.length(); i < n; i++) {
							Map<String, String> m = new HashMap<>();
							JSONObject jo = (JSONObject)ja.opt(i);
							m.put("id", jo.getString("tnid"));
							m.put("creatorName", jo.getString("noticename"));
							m.put("nocount", jo.getString("noticecount"));
							m.put("tntype", jo.getString("tntype"));
							m.put("createDate", jo.getString("tncreatedate"));
							m.put("noticeTitle", jo.getString("tntitle"));
							m.put("fileid", jo.getString("fileid"));
							m.put("noticedigest", jo.getString("noticedigest"));
							
							list1.add(m);
						}
						// A short page means the end. Example: 7 rows turns load-more off and
						// shows the toast. Exactly 10 rows keeps it on, and if the next page then
						// comes back empty, that reply turns it off.
						if(list1.size()<10){
							listNoticeManage.setPullLoadEnable(false);
							Toast.makeText(getActivity(), "没有更多数据", Toast.LENGTH_LONG).show();
						}else{
							listNoticeManage.setPullLoadEnable(true);
						}
						// Rows are appended, not replaced; a refresh avoids duplicates only
						// because onRefresh clears list before asking for page 1.
						list.addAll(list1);
						ada.notifyDataSetChanged();
					}else{
						// A failed load-more rolls num back, so the next one asks for the same page.
						if (!page.equals("1")) num--;
						Toast.makeText(getActivity(), re.getString("msg"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					// A malformed reply is handled like a failed request: a later page is rolled
					// back so it can be asked for again.
					if (!page.equals("1")) num--;
					e.printStackTrace();
				}
    		}
    		
    		@Override
    		public void onFailure(Throwable error, JSONObject errorResponse)
    		{
    			super.onFailure(error, errorResponse);
    			// Network or server failure: page 1 keeps num at 1, and any other page is rolled
    			// back.
    			if (!page.equals("1")) num--;
    		}
    		
    		@Override
    		public void onFailure(Throwable error, String content)
    		{
    			super.onFailure(error, content);
    			if (!page.equals("1")) num--;
    		}
    		
    		@Override
    		public void onFinish()
    		{
    			super.onFinish();
				// Ends whichever gesture started the request, so the header or footer stops
				// spinning; only a refresh updates the shown refresh time.
				if (page.equals("1")) {
					listNoticeManage.setRefreshTime(PubF.getTime1());
					listNoticeManage.stopRefresh();
				} else {
					listNoticeManage.stopLoadMore();
				}
    			// Runs after success and failure alike, so the blocking dialog never stays up.
    			pb.dismiss();
    		}
    		
    	});
    }
	
	public void  cancleProcessDialog()
	{
		pb.dismiss();
	}
	public void  showProcessDialog()
	{
		pb.show();
	}
	/**
	 * Lets callers reload from page 1, with the same reset as a pull-to-refresh.
	 */
	public void updataView(){
		onRefresh();
	}
	
	private static class HolderView
	{
		TextView textViewTitle;
		TextView textViewInfo;
		TextView textTextName;
		TextView textDiscussNum;
		TextView textViewTime;
		ImageView imageViewPic;
	}
	
	
			
			
	/**
	 * Reads the fragment's list field directly, so every change to list must be followed by
	 * notifyDataSetChanged on ada.
	 */
	public class  NoticeManageAdapter extends BaseAdapter
	{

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
			HolderView mHolderView;
			// Row views are inflated only when the list has none to recycle; the holder in the tag
			// saves repeated findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_noticemanage_item, null);
				mHolderView = new HolderView();
				mHolderView.textViewTitle = (TextView)convertView.findViewById(R.id.textViewTitle);
				mHolderView.textViewInfo = (TextView)convertView.findViewById(R.id.textViewInfo);
				mHolderView.textTextName = (TextView)convertView.findViewById(R.id.textTextName);
				mHolderView.textDiscussNum = (TextView)convertView.findViewById(R.id.textDiscussNum);
				mHolderView.textViewTime = (TextView)convertView.findViewById(R.id.textViewTime);
				mHolderView.imageViewPic = (ImageView)convertView.findViewById(R.id.imageViewPic);
				convertView.setTag(mHolderView);
			} else {
				mHolderView = (HolderView)convertView.getTag();
			}
			Map<String, String> m = list.get(position);
			mHolderView.textViewTitle.setText(m.get("noticeTitle"));
			mHolderView.textViewInfo.setText(m.get("noticedigest"));
			mHolderView.textViewTime.setText(m.get("createDate"));
			mHolderView.textTextName.setText(m.get("creatorName"));
			mHolderView.textDiscussNum.setText(m.get("nocount"));
			// The image URL is IMAGE_DOWN, then the row's fileid, then the fixed suffix
			// "@124w_124h_80Q". Missing or failed images fall back to empty_photo through options.
			imageLoader.displayImage(HttpUtils.IMAGE_DOWN+m.get("fileid")+"@124w_124h_80Q", mHolderView.imageViewPic, options);
			return convertView;
		}
		
	}
	@Override
	public void onRefresh() {
		// The list is cleared and redrawn before the request so the old rows disappear at once and
		// page 1 is not appended after them.
		list.clear();
		ada.notifyDataSetChanged();
		num=1;
		getNoticeListDataFromeServer(schoolid,"1","10");
	}
	@Override
	public void onLoadMore() {
		// num is incremented before the call. Example: with num at 1 this asks for page "2".
		num++;
		getNoticeListDataFromeServer(schoolid,num+"","10");
	}
}
