/*
 * Checks the food-purchase tree on the statistics screen. Months of the current year expand into
 * weeks, weeks expand into days, and a day opens the purchase details. Four purchases are seeded
 * for the current year and the shown totals are traced per month, week and day. Rows are read
 * through the adapter with hidden views skipped, and each tap scrolls the row into view first
 * because performItemClick needs the laid-out child.
 */
package com.dradedor.attendance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;
import com.dradedor.foodreport.FoodPurchaseDetailsActivity;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ProcurementTest extends ServerTestBase {

	/** The texts each row of the list shows, in order (rows drawn from the adapter: the list may need scrolling). */
	private static List<String> shown(ListView lv) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			shown(lv.getAdapter().getView(i, null, lv), texts);
		return texts;
	}

	/**
	 * Skips a view whose visibility is not VISIBLE, and with it that view's whole subtree, so
	 * collapsed children of the tree leave no text behind.
	 */
	private static void shown(View v, List<String> texts) {
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView)
			texts.add(((TextView) v).getText().toString());
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			shown(((ViewGroup) v).getChildAt(i), texts);
	}

	/** Scrolls to the row and taps it. */
	private static void tap(ListView lv, int position) {
		// setSelection scrolls the position into view, and the 100 ms idle lets the list lay out
		// the new children before the child index is worked out.
		lv.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// getChildAt takes an index among the on-screen children, so the first visible position is
		// subtracted. For example, position 4 with position 2 first visible is child 2.
		lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, position);
	}

	private static void tap(ListView lv, int position, String... shows) {
		tap(lv, position);
		// a month shows its weeks a second after they arrive
		waitFor(() -> {
			// waitFor's own idle does not move the clock forward, so each check also advances the
			// looper by 100 ms to let the delayed week rows appear.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shown(lv).equals(Arrays.asList(shows));
		});
	}

	@Test
	public void monthsOfThisYearOpenTheirWeeksAndDays() throws Exception {
		// the 1st, 8th and 15th of any month are in its first, second and third week (weeks start on Monday)
		String y = String.valueOf(LocalDate.now().getYear());
		// January gets 10 + 20 + 5.5 = 35.5, of which the two purchases on the 8th make 25.5 for
		// week two. February gets 7 on the 15th, which is its third week. The year always matches
		// now, so the rows fall in this year's months.
		for (String[] r : new String[][] {{"01-01", "10"}, {"01-08", "20"}, {"01-08", "5.5"}, {"02-15", "7"}})
			server.rows("purchases").add(new JSONObject().put("schoolId", "1").put("purchaseType", "2").put("purchaseDate", y + "-" + r[0]).put("totalPrice", r[1]).put("creator", "王丽华"));
		StatisticalReportActivity report = Robolectric.buildActivity(StatisticalReportActivity.class, openTile(loginToMain("yuanzhang", "123456"), "统计报表")).setup().get();
		report.findViewById(R.id.reportlist_layo).performClick();
		// Two children means the two month rows, with the newest month first. The tree list is
		// created by the tab tap, which is why null is checked first.
		waitFor(() -> report.findViewById(R.id.lv_tree) != null && ((ListView) report.findViewById(R.id.lv_tree)).getChildCount() == 2);
		ListView lv = (ListView) report.findViewById(R.id.lv_tree);
		assertEquals(Arrays.asList("2月", "￥:7", "1月", "￥:35.5"), shown(lv));

		// Position 1 is January, because position 0 is February. Its weeks list only the weeks
		// that have purchases, so February's third week has no effect here.
		tap(lv, 1, "2月", "￥:7", "1月", "￥:35.5", "第一周", "第二周");
		// Position 4 is the second week, below the two months and the first week, and it opens a
		// single day totalling 25.5.
		tap(lv, 4, "2月", "￥:7", "1月", "￥:35.5", "第一周", "第二周", y + "-01-08", "￥:25.5");
		tap(lv, 2, "2月", "￥:7", "1月", "￥:35.5", "第一周", y + "-01-01", "￥:10", "第二周");
		// Position 3 is the day row that the previous tap inserted under the first week, and
		// tapping it starts the details screen for that date.
		tap(lv, 3);
		Intent day = nextStarted();
		assertEquals(FoodPurchaseDetailsActivity.class.getName(), startedClass(day));
		assertEquals(y + "-01-01", day.getStringExtra("date"));
	}
}
