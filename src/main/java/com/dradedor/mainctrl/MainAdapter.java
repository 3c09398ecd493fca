/*
 * Grid adapter that shows one page of at most nine menu entries from a shared list of maps and
 * opens the entry's activity on tap. Each map supplies a drawable resource under bg, a Boolean
 * point for the notice dot, a display name and the target activity class. The constructor copies
 * only the page's slice into mList for display. Clicks look entries up in the full list, so flag
 * changes persist there for other pages and for adapters built later.
 */
package com.dradedor.mainctrl;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.utils.Userinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	public static final int APP_PAGE_SIZE = 9;

	private Context mContext;
	private List<Map> mList;
	private List<Map> list;
	private int page;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public MainAdapter(Context context, List<Map> list, int page) {
		this.mContext = context;
		this.page = page;
		this.list = list;
		mList = new ArrayList<Map>();
		// The slice starts at page*9 and stops at the end of the list; for page 2 over 20 entries
		// it copies indices 18 and 19.
		for (int i = page * APP_PAGE_SIZE, iEnd = i + APP_PAGE_SIZE; (i < list
				.size() && i < iEnd); i++) {
			mList.add(list.get(i));
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_miangrid, parent, false);
		}
		Map m = mList.get(position);
		ImageView menuPic = (ImageView) convertView
				.findViewById(R.id.item_main_img);
		ImageView noticePointe = (ImageView) convertView
				.findViewById(R.id.img_notice);
		TextView menuName = (TextView) convertView
				.findViewById(R.id.item_main_text);
		menuPic.setImageResource((Integer) m.get("bg"));
		if ((Boolean) m.get("point"))
			noticePointe.setVisibility(View.VISIBLE);
		else
			noticePointe.setVisibility(View.GONE);
		menuName.setText((String) m.get("name"));
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Converts the on-page position back to an index in the full list; page 1, position 3
		// gives 12.
		int index = getPage() * APP_PAGE_SIZE + position;
		if ((Boolean) list.get(index).get("point")) {
			view.findViewById(R.id.img_notice).setVisibility(View.GONE);
			// Clearing point in the shared map keeps the dot hidden when the grid is rebuilt. The
			// 待审核 entry also clears the matching flag on the Userinfo singleton.
			list.get(index).put("point", false);
			if (((String) list.get(index).get("name")).equals("待审核")) {
				Userinfo.getInstance().haveShenhe=false;
			}
		}
		Intent intent = new Intent(mContext, (Class<?>) list.get(index).get("class"));		
		mContext.startActivity(intent);
	}

}
