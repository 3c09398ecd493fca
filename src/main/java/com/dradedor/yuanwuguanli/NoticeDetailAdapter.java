/*
 * Binds a GongGaoCommentBean's mGongGaoItemBeans list to comment rows showing the commenter's
 * name, date, text and avatar. A new row finds its views once and keeps them in a HolderView tag;
 * a recycled row reuses that tag, so each bind only sets values. Avatars come from the shared
 * ImageLoader, which must already be initialised.
 */
package com.dradedor.yuanwuguanli;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 公告评论列表
 */
public class NoticeDetailAdapter extends BaseAdapter {
	private Context context;
	private GongGaoCommentBean mGongGaoCommentBean;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	public NoticeDetailAdapter(Context context, GongGaoCommentBean mGongGaoCommentBean) {
		this.context = context;
		this.mGongGaoCommentBean = mGongGaoCommentBean;
		// One placeholder covers loading, an empty URI and failure, so a null fileid and a failed
		// download look the same.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return mGongGaoCommentBean.mGongGaoItemBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return mGongGaoCommentBean.mGongGaoItemBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an id is only valid for the current contents.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderView mHolderView;
		// Only newly inflated rows build a holder; the tag set here is what the else branch reads
		// back.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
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
		// All four fields are set on every bind, including recycled rows, so no earlier comment's
		// values remain.
		GongGaoCommentBean.GongGaoItemBean item = mGongGaoCommentBean.mGongGaoItemBeans.get(position);
		mHolderView.textViewName.setText(item.userName);
		mHolderView.textViewTime.setText(item.commentDate);
		mHolderView.textViewContent.setText(item.commentContent);
		// fileid stays null when the commenter has no avatar; a null uri shows the placeholder.
		imageLoader.displayImage(item.fileid == null ? null : HttpUtils.IMAGE_DOWN
				+ item.fileid + "@100w_100h_80Q", mHolderView.imageViewPic, options);
		return convertView;
	}

	/**
	 * Static, so holders keep no reference to the adapter.
	 */
	private static class HolderView {
		ImageView imageViewPic;
		TextView textViewName;
		TextView textViewTime;
		TextView textViewContent;
	}
}
