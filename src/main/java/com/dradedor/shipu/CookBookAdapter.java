/*
 * Feeds an ExpandableListView from one ClassItemCookBookBean, whose mClassItemCookBookBeans list
 * holds the day's entries. The group and its child both read the same entry by group position. The
 * group row shows the entry's cookbookType. The single child row shows its content text and loads
 * its picture by fileid through the shared ImageLoader, which must already be initialised before
 * rows are drawn.
 */
package com.dradedor.shipu;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.shipu.ClassCookBookBean.ClassItemCookBookBean;
import com.dradedor.utils.HttpUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One day of the cookbook: a group per meal entry (its cookbookType) with that entry's content
 * and picture as its only child.
 */
public class CookBookAdapter extends BaseExpandableListAdapter {
	private Context context;
	private ClassItemCookBookBean day;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	public CookBookAdapter(Context context, ClassItemCookBookBean day) {
		this.context = context;
		this.day = day;
		// The stub, empty-URI and failure states use the same placeholder; RGB_565 decoding keeps
		// each picture at two bytes per pixel.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getGroupCount() {
		return day.mClassItemCookBookBeans.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group has exactly one child, so childPosition is always 0 in the methods below.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return day.mClassItemCookBookBeans.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// childPosition is ignored because the child is the entry itself, not a sub-item of it.
		return day.mClassItemCookBookBeans.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// The list recycles rows, and the text is reset on every call, so a reused row never keeps
		// another group's type.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.cookbook_group_item, null);
		}
		TextView textType = (TextView) convertView
				.findViewById(R.id.cookbook_group_type);
		textType.setText(day.mClassItemCookBookBeans.get(groupPosition).cookbookType);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.cookbook_childleft_item, null);
		}
		ClassItemCookBookBean item = day.mClassItemCookBookBeans.get(groupPosition);
		TextView textContent = (TextView) convertView
				.findViewById(R.id.cookbook_child_content);
		ImageView imagePic = (ImageView) convertView
				.findViewById(R.id.cookbook_child_pic);
		textContent.setText(item.content);
		// Called on every bind, so a recycled row's ImageView is pointed at this entry's picture.
		imageLoader.displayImage(HttpUtils.IMAGE_DOWN + item.fileid, imagePic,
				options);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

}
