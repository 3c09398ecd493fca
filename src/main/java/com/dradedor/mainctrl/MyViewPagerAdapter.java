/*
 * Pages a ViewPager over prebuilt GridViews keyed by page index; each page's key object is the
 * GridView itself, which is added on instantiate and removed on destroy.
 */
package com.dradedor.mainctrl;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.Map;

// 主菜单的分页适配器，每页一个GridView
public class MyViewPagerAdapter extends PagerAdapter {
	/**
	 * Keys must be exactly 0 to size-1, because getCount uses the map size and instantiateItem
	 * looks pages up by position.
	 */
	private Map<Integer, GridView> gridMap;

	public MyViewPagerAdapter(Context context, Map<Integer, GridView> gridMap) {
		this.gridMap = gridMap;
	}

	@Override
	public int getCount() {
		return gridMap.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		GridView grid = gridMap.get(position);
		container.addView(grid);
		return grid;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
