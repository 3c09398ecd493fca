/*
 * Makes a GridView measure all of its rows so it can sit inside a scrolling parent without
 * scrolling itself.
 */
package com.dradedor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

// 展开全部高度的GridView，用于列表头和滚动的表单中
public class ExpandGridView extends GridView {

	public ExpandGridView(Context context) {
		super(context);
	}

	public ExpandGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest size an AT_MOST spec can carry, because the top two bits hold the mode.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
