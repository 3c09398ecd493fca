/*
 * Shows the items of a GongGaoInfoList in the same row layout the notice-manage list uses, with
 * the discussion area hidden. Each row caches its views in a holder kept in the view's tag, and
 * the thumbnail is loaded by fileid with empty_photo as the fallback.
 */
package com.dradedor.yuanwuguanli;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class NoticeNotPublishAdapter extends BaseAdapter{
	private LayoutInflater mLayoutInflater;
    private Context mcontext;
    private GongGaoInfoList mGaoInfoList;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Static, so every adapter shares it; each constructor call rebuilds it with the same
     * settings.
     */
    private static DisplayImageOptions options;
	

	public NoticeNotPublishAdapter(Context context,GongGaoInfoList mGaoInfoList)
	{
		mcontext = context;
		this.mGaoInfoList = mGaoInfoList;
		mLayoutInflater = (LayoutInflater)mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.empty_photo).showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo).cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}
	
	@Override
	public int getCount() {
		// The row count comes from the list passed in at construction; the activity shows new data
		// by building a new adapter, not by changing this one.
		return mGaoInfoList.mGongGaoInfoItems.size();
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
		// Row views are inflated only when there is none to recycle; otherwise the holder is taken
		// from the tag.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.layout_noticemanage_item, null);
			mHolderView = new HolderView();
			mHolderView.textViewTitle = (TextView)convertView.findViewById(R.id.textViewTitle);
			mHolderView.textViewInfo = (TextView)convertView.findViewById(R.id.textViewInfo);
			mHolderView.textTextName = (TextView)convertView.findViewById(R.id.textTextName);
			mHolderView.textDiscussNum = (TextView)convertView.findViewById(R.id.textDiscussNum);
			mHolderView.textViewTime = (TextView)convertView.findViewById(R.id.textViewTime);
			mHolderView.imageViewPic = (ImageView)convertView.findViewById(R.id.imageViewPic);
			mHolderView.linearLayoutDiscuss = (LinearLayout)convertView.findViewById(R.id.linearLayoutDiscuss);
			convertView.setTag(mHolderView);
		} else {
			mHolderView = (HolderView)convertView.getTag();
		}
		// Set on every bind, not only at inflation, so recycled rows also keep the discussion area
		// hidden.
		mHolderView.linearLayoutDiscuss.setVisibility(View.GONE);
		mHolderView.textViewTitle.setText(mGaoInfoList.mGongGaoInfoItems.get(position).noticeTitle);
		mHolderView.textViewInfo.setText(mGaoInfoList.mGongGaoInfoItems.get(position).noticedigest);
		mHolderView.textViewTime.setText(mGaoInfoList.mGongGaoInfoItems.get(position).createDate);
		mHolderView.textTextName.setText(mGaoInfoList.mGongGaoInfoItems.get(position).creatorName);
		mHolderView.textDiscussNum.setText(mGaoInfoList.mGongGaoInfoItems.get(position).nocount);
		// The URL is IMAGE_DOWN followed by the bare fileid, without the size suffix that
		// NoticeManageFragment appends.
		imageLoader.displayImage(HttpUtils.IMAGE_DOWN+mGaoInfoList.mGongGaoInfoItems.get(position).fileid, mHolderView.imageViewPic, options);
		System.out.println("pic_url+++>"+HttpUtils.IMAGE_DOWN+mGaoInfoList.mGongGaoInfoItems.get(position).fileid);
		return convertView;
	}
	
	
	private static class HolderView
	{
		TextView textViewTitle;
		TextView textViewInfo;
		TextView textTextName;
		TextView textDiscussNum;
		TextView textViewTime;
		ImageView imageViewPic;
		/**
		 * Needs the linearLayoutDiscuss view, which the fragment's own holder does not hold, so
		 * that getView can hide it.
		 */
		private LinearLayout linearLayoutDiscuss;
	}

	

}
