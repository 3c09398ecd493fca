/*
 * List adapter that renders each entry of a DialyListBean's mDialyListItemBeans as a row showing
 * the daily title, the publisher's name prefixed with 发布者: and the creation date. It keeps the
 * bean by reference, so the row count follows that list's current size whenever the view
 * refreshes.
 */
package com.dradedor.myschool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnorex.dradedor.R;

public class ClassLogListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private DialyListBean mDialyListBean;

	public ClassLogListAdapter(Context mContext, DialyListBean mDialyListBean) {
		super();
		this.mContext = mContext;
		this.mDialyListBean = mDialyListBean;
		this.mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mDialyListBean.mDialyListItemBeans.size();
	}

	/**
	 * Returns no item and id 0 for every row, so callers must index the bean's list themselves.
	 */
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
		// A new row is inflated on every call and convertView is ignored.
		View view = mLayoutInflater.inflate(R.layout.class_log_item_fragmnt,
				null);
		TextView textViewTitle = (TextView) view
				.findViewById(R.id.textViewTitle);
		TextView textViewUserName = (TextView) view
				.findViewById(R.id.textViewUserName);
		TextView textViewTime = (TextView) view.findViewById(R.id.textViewTime);

		textViewTitle
				.setText(mDialyListBean.mDialyListItemBeans.get(position).dailyTitle);
		textViewUserName
				.setText("发布者:"
						+ mDialyListBean.mDialyListItemBeans.get(position).creatorName);
		textViewTime
				.setText(mDialyListBean.mDialyListItemBeans.get(position).createDate);

		return view;
	}

}
