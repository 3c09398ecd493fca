/*
 * Renders a three-level list of string maps as month, week and day rows in a ListView. Each map's
 * "type" value picks one of three row layouts. getView either inflates that layout and caches its
 * child views in a holder stored as the view's tag, or reuses the holder of a recycled view, then
 * binds the map's values. The adapter keeps the caller's list rather than a copy, so edits to it
 * appear after notifyDataSetChanged.
 */
package com.dradedor.attendance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnorex.dradedor.R;

import java.util.List;
import java.util.Map;

public class TreeAda extends BaseAdapter {

	private Context con;
	/**
	 * Each row map is read by key: "type" picks the layout, then "month", "week", "date",
	 * "total_price" and "shown" supply its content.
	 */
	private List<Map<String, String>> list;

	public TreeAda(Context con,
			List<Map<String, String>> list) {
		super();
		this.con = con;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the index itself rather than the row map, so callers wanting the row must read
		// the list directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		int viewType = 0;
		// Maps type "0", "1" and "2" to view types 0, 1 and 2; any other string keeps the default
		// 0, a month row.
		if (list.get(position).get("type").equals("0")) {
			viewType = 0;
		} else if (list.get(position).get("type").equals("1")) {
			viewType = 1;
		} else if (list.get(position).get("type").equals("2")) {
			viewType = 2;
		}
		return viewType;

	}

	@Override
	public int getViewTypeCount() {
		// Must match the three view types above; ListView recycles a view only for rows of the
		// same type, so the tag cast in the reuse branch gets the holder built for that type.
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		ViewHolder_month monthhold = null;
		ViewHolder_week weekhold = null;
		ViewHolder_day dayhold = null;

		Map<String, String> m = list.get(position);

		// A null convertView means no recycled row is available, so the layout is inflated and its
		// views looked up once, then kept in the tag for later reuse.
		if (convertView == null) {
			switch (type) {
			case 0:
				monthhold = new ViewHolder_month();
				convertView = LayoutInflater.from(con).inflate(
						R.layout.treeada_item_one, null);
				monthhold.monthView = (LinearLayout) convertView
						.findViewById(R.id.view_month);
				monthhold.monthText = (TextView) convertView
						.findViewById(R.id.text_month);
				monthhold.totalpriceText = (TextView) convertView
						.findViewById(R.id.text_count);
				convertView.setTag(monthhold);
				break;
			case 1:
				weekhold = new ViewHolder_week();
				convertView = LayoutInflater.from(con).inflate(
						R.layout.treeada_item_two, null);
				weekhold.weekView = (LinearLayout) convertView
						.findViewById(R.id.view_week);
				weekhold.weekText = (TextView) convertView
						.findViewById(R.id.text_week);
				convertView.setTag(weekhold);
				break;
			case 2:
				dayhold = new ViewHolder_day();
				convertView = LayoutInflater.from(con).inflate(
						R.layout.treeada_item_three, null);
				dayhold.dayView = (LinearLayout) convertView
						.findViewById(R.id.view_day);
				dayhold.dayText = (TextView) convertView
						.findViewById(R.id.text_day);
				dayhold.priceText = (TextView) convertView
						.findViewById(R.id.text_total_price);
				convertView.setTag(dayhold);
				break;

			default:
				break;
			}

		} else {
			switch (type) {
			case 0:
				monthhold = (ViewHolder_month) convertView.getTag();
				break;
			case 1:
				weekhold = (ViewHolder_week) convertView.getTag();
				break;
			case 2:
				dayhold = (ViewHolder_day) convertView.getTag();
				break;

			default:
				break;
			}
		}
		switch (type) {
		case 0:
			// Month "3" with total_price "120" displays "3月" and "￥:120".
			monthhold.monthText.setText(m.get("month")+"月");
			monthhold.totalpriceText.setText("￥:"+m.get("total_price"));
			break;

		case 1:
			weekhold.weekText.setText(m.get("week"));
			// Bound from the row's "shown" flag (set by the fragment's showItem), so rows keep it when redrawn.
			weekhold.weekView.setVisibility("true".equals(m.get("shown")) ? View.VISIBLE : View.GONE);
			break;

		case 2:
			dayhold.dayText.setText(m.get("date"));
			dayhold.priceText.setText("￥:"+m.get("total_price"));
			// Day rows follow the same rule: only the exact string "true" shows the row, and a
			// missing or other value hides it with GONE.
			dayhold.dayView.setVisibility("true".equals(m.get("shown")) ? View.VISIBLE : View.GONE);
			break;

		default:
			break;
		}

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	class ViewHolder_month {
		public LinearLayout monthView;
		public TextView monthText;
		public TextView totalpriceText;

	}

	class ViewHolder_week {
		public LinearLayout weekView;
		public TextView weekText;
	}

	class ViewHolder_day {
		public LinearLayout dayView;
		public TextView dayText;
		public TextView priceText;
	}

}
