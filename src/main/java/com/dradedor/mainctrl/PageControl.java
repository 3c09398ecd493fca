/*
 * Builds one dot ImageView per page in a horizontal layout and recolours the dots so that only the
 * selected page's dot uses the selected colour.
 */
package com.dradedor.mainctrl;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

// 菜单分页的小圆点，当前页高亮
public class PageControl {
	private static final int COLOR_SELECTED = 0xFF2E7D32;
	private static final int COLOR_NORMAL = 0xFFBDBDBD;
	private LinearLayout layout;

	public PageControl(Context context, LinearLayout layout, int pageCount) {
		this.layout = layout;
		// 8 dp converted to pixels; at density 2.0 each dot is 16 px wide with 8 px margins on
		// either side.
		int size = (int) (8 * context.getResources().getDisplayMetrics().density);
		for (int i = 0; i < pageCount; i++) {
			ImageView dot = new ImageView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(size / 2, 0, size / 2, 0);
			layout.addView(dot, lp);
		}
		selectPage(0);
	}

	public void selectPage(int page) {
		// New oval drawables are made on each call; a page outside 0..count-1 leaves every dot in
		// the normal colour.
		for (int i = 0; i < layout.getChildCount(); i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(i == page ? COLOR_SELECTED : COLOR_NORMAL);
			((ImageView) layout.getChildAt(i)).setImageDrawable(dot);
		}
	}
}
