/*
 * Checks the transfer (change) tab of the statistics screen. Tapping the tab switches the title
 * and the tab icon and creates the change list, which shows one row per date with student and
 * class counts. A pull-to-refresh reloads the list. A date opens a detail screen where students
 * are grouped by class, with one group for each class even though that class's records are stored
 * apart. The icon check reads the drawable resource id through Robolectric's shadow.
 */
package com.dradedor.attendance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TransferTest extends ServerTestBase {

	/** The texts of these views in v, joined by spaces. */
	private static String texts(View v, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids)
			s.append(s.length() == 0 ? "" : " ").append(((TextView) v.findViewById(id)).getText());
		return s.toString();
	}

	private static int icon(StatisticalReportActivity reports) {
		// Gives the resource id the tab image's background drawable was made from, so that a tab
		// switch can be checked without comparing bitmaps.
		return shadowOf(reports.findViewById(R.id.changeslist_imgo).getBackground()).getCreatedFromResId();
	}

	@Test
	public void dateOpensItsStudentsGroupedByClass() {
		StatisticalReportActivity reports = Robolectric.buildActivity(StatisticalReportActivity.class, openTile(loginToMain("yuanzhang", "123456"), "统计报表")).setup().get();
		reports.findViewById(R.id.changeslist_layo).performClick();
		assertEquals("异动统计", texts(reports.getWindow().getDecorView(), R.id.texttitle_statisticalreport));
		assertEquals(R.drawable.changes_one, icon(reports));
		// The change list only exists once the tab's fragment has been added, so it is looked up
		// again on each check.
		waitFor(() -> reports.findViewById(R.id.changes_list) != null);
		ListView list = (ListView) reports.findViewById(R.id.changes_list);
		waitFor(() -> list.getAdapter().getCount() > 2);
		List<String> rows = new ArrayList<String>();
		// Skips the header at position 0 and the footer at the last position, so each entry is a
		// date row's date, student count and class count.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++)
			rows.add(texts(list.getAdapter().getView(i, null, list), R.id.changesact_item_data, R.id.changesact_item_snum, R.id.changesact_item_cnum));
		assertEquals(Arrays.asList("2015-06-09 3 2", "2015-06-03 1 1"), rows);
		// pull-to-refresh empties the list; laid out before the reply, the list view knows it
		long t = SystemClock.uptimeMillis();
		// A single 300 px downward drag from y 10 to y 310, made of down, move and up events, all
		// with the same event time.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 310 }, { MotionEvent.ACTION_UP, 310 } })
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		list.layout(0, 0, 480, 800);
		// Four rows are the header, the two date rows and the footer, so the list has been fully
		// reloaded after being emptied.
		waitFor(() -> list.getAdapter().getCount() == 4);

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent date = nextStarted();
		ChangesDetailActivity detail = Robolectric.buildActivity(ChangesDetailActivity.class, date).setup().get();
		ExpandableListView classes = (ExpandableListView) detail.findViewById(R.id.changesdetail_list);
		ExpandableListAdapter adapter = classes.getExpandableListAdapter();
		// Any group count above zero ends the wait. The full group and child content is then
		// compared as one list, so a missing class still fails.
		waitFor(() -> adapter.getGroupCount() > 0);
		List<String> shown = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			shown.add(texts(adapter.getGroupView(g, true, null, classes), R.id.changesdetail_group_item_class, R.id.changesdetail_group_item_snum));
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				shown.add(texts(adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, classes), R.id.changesdetail_child_name,
						R.id.changesdetail_child_type, R.id.changesdetail_child_reason, R.id.changesdetail_child_remarks,
						R.id.changesdetail_child_phone, R.id.changesdetail_child_listing));
		}
		// the day's students in one group per class, stored apart (中一班, 小一班, 中一班)
		assertEquals(Arrays.asList("小一班 异动1人", "李朵朵 转进 新入园  13800000002 小一班", "中一班 异动2人",
				"张小明 转出 随父母工作调动 已办理离园手续 13800000001 海淀区实验幼儿园", "王浩 转出 搬家 家长申请 13800000003 朝阳区花园幼儿园"), shown);

		// Switching back to the attendance tab must also swap the transfer tab's icon to its other
		// drawable.
		reports.findViewById(R.id.attendancelist_layo).performClick();
		assertEquals(R.drawable.changes_two, icon(reports));
	}
}
