/*
 * Drives the attendance part of the statistics screen against the stub server's attendance rows.
 * Each test logs in, opens the statistics tile and reads rows straight from adapters, so a row
 * counts even if it is off screen. The tests cover a day's totals and per-class groups, paging ten
 * days at a time with a failed load-more and a pull-to-refresh, and keeping a single fragment
 * after the Activity is recreated. Rows added by one test stay on the static server for the rest
 * of the class.
 */
package com.dradedor.attendance;

import static org.junit.Assert.assertEquals;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AttendanceTest extends ServerTestBase {

	/** Logs in, taps the 统计报表 tile and opens the screen it starts (on 出勤统计). */
	private static StatisticalReportActivity openReports() {
		// The statistics screen opens on its attendance tab, so no tab tap is needed here.
		return Robolectric.buildActivity(StatisticalReportActivity.class, openTile(loginToMain("yuanzhang", "123456"), "统计报表")).setup().get();
	}

	/** The day rows shown (the list's header and footer left out). */
	private static List<String> days(ListView list) {
		List<String> shown = new ArrayList<String>();
		// Starts at 1 and stops one short of the end, because position 0 is the list header and
		// the last position is the load-more footer. A list with only those two rows yields an
		// empty list.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++)
			shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.attendance_title)).getText().toString());
		return shown;
	}

	/** The texts of these views in v, joined by spaces. */
	private static String texts(View v, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids)
			s.append(s.length() == 0 ? "" : " ").append(((TextView) v.findViewById(id)).getText());
		return s.toString();
	}

	@Test
	public void dayOpensItsTotalsAndOneGroupPerClass() {
		StatisticalReportActivity reports = openReports();
		assertEquals("出勤统计", texts(reports.getWindow().getDecorView(), R.id.texttitle_statisticalreport));
		ListView list = (ListView) reports.findViewById(R.id.adactlist);
		// More than two rows means at least one day has arrived beside the header and footer.
		waitFor(() -> list.getAdapter().getCount() > 2);
		assertEquals(Arrays.asList("2015-06-10", "2015-06-09", "2015-06-08"), days(list).subList(0, 3));

		// Position 1 is the first day row, which is the newest day because the list runs newest
		// first.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent day = nextStarted();
		assertEquals("2015-06-10", day.getStringExtra("data"));
		AttendanceDetailActivity detail = Robolectric.buildActivity(AttendanceDetailActivity.class, day).setup().get();
		assertEquals("应到人数：120 出勤人数：116 病假人数：2 事假人数：2 迟到早退人数：3", texts(detail.getWindow().getDecorView(), R.id.schoolnum,
				R.id.attendancenum, R.id.sicknum, R.id.casualnum, R.id.latenum));
		ExpandableListView classes = (ExpandableListView) detail.findViewById(R.id.elist);
		ExpandableListAdapter adapter = classes.getExpandableListAdapter();
		// Waits for exactly four groups, one per class on the stub server's day. Fewer groups
		// would keep waiting until the 15 s timeout.
		waitFor(() -> adapter.getGroupCount() == 4);
		List<String> shown = new ArrayList<String>();
		for (int g = 0; g < 4; g++)
			shown.add(texts(adapter.getGroupView(g, true, null, classes), R.id.attendancedetail_group_item_tv1, R.id.attendancedetail_group_item_tv2,
					R.id.attendancedetail_group_item_tv3) + " " + texts(adapter.getChildView(g, 0, true, null, classes), R.id.child_attendancenum,
					R.id.child_sicknum, R.id.child_casualnum, R.id.child_latenum, R.id.child_daily_content));
		// each class shows its own content or 暂无内容, not as the class read last has it
		assertEquals(Arrays.asList("小一班 应到28人 实到26人 出勤人数：26 病假人数：1 事假人数：1 迟到早退人数：2 学习儿歌《小星星》，孩子们表现很好。",
				"中一班 应到30人 实到29人 出勤人数：29 病假人数：1 事假人数：0 迟到早退人数：0 暂无内容",
				"大一班 应到32人 实到31人 出勤人数：31 病假人数：0 事假人数：1 迟到早退人数：1 户外活动：拍皮球比赛。",
				"大二班 应到30人 实到30人 出勤人数：30 病假人数：0 事假人数：0 迟到早退人数：0 暂无内容"), shown);
	}

	@Test
	public void daysComeTenAPageAndPullRefreshStartsAgain() throws Exception {
		// Adds nine older days for one class to the seeded days, which makes twelve in all, so the
		// first page of ten leaves two for load-more. The rows stay on the server afterwards,
		// which is why the other test checks only its first three days.
		for (int d = 1; d <= 9; d++)
			server.rows("attendance").add(new JSONObject().put("schoolId", "1").put("date", "2015-05-0" + d).put("classid", "2")
					.put("attendance_num", 30).put("sick_num", 0).put("casual_num", 0).put("late_num", 0).put("daily_content", ""));
		ListView list = (ListView) openReports().findViewById(R.id.adactlist);
		waitFor(() -> list.getAdapter().getCount() > 2);
		assertEquals(10, days(list).size());
		// The footer is the adapter's last position, and its first child is the load-more control
		// whose visibility shows whether more pages remain.
		View more = ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
		assertEquals(View.VISIBLE, more.getVisibility());
		// a load-more that fails on the network asks for the same page the next time
		loadMoreAfterAFailure(more);
		// A page of ten after a failure must continue from the eleventh day. If the failed page
		// had been counted as read, the two oldest days would be skipped and the list below would
		// not match.
		waitFor(() -> days(list).size() > 10);
		assertEquals(Arrays.asList("2015-06-10", "2015-06-09", "2015-06-08", "2015-05-09", "2015-05-08", "2015-05-07", "2015-05-06",
				"2015-05-05", "2015-05-04", "2015-05-03", "2015-05-02", "2015-05-01"), days(list));
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());
		// Once the server has no more rows, the footer control is hidden with GONE rather than
		// INVISIBLE.
		assertEquals(View.GONE, more.getVisibility());

		// One ACTION_DOWN at y 10, moves in 50 px steps up to 450, and ACTION_UP at 450 make a 440
		// px downward drag on the list, which is what starts pull-to-refresh.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 50; y <= 450; y += 50)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 450, 0));
		// laid out before the reply, the emptied list has told the list view
		list.layout(0, 0, 480, 800);
		// After the refresh only the first page is shown again, ten days starting from the newest,
		// and the footer comes back.
		waitFor(() -> days(list).size() == 10);
		assertEquals("2015-06-10", days(list).get(0));
		assertEquals(View.VISIBLE, more.getVisibility());
	}

	@Test
	public void turnedScreenShowsOneAttendanceList() {
		ActivityController<StatisticalReportActivity> reports = Robolectric.buildActivity(StatisticalReportActivity.class,
				openTile(loginToMain("yuanzhang", "123456"), "统计报表")).setup();
		// recreate goes through the configuration-change path. The container must then hold one
		// fragment, not the restored one plus a newly added one.
		reports.recreate();
		ViewGroup box = (ViewGroup) reports.get().findViewById(R.id.fl_main_container_statisticalreport);
		assertEquals(1, box.getChildCount());
		reports.get().findViewById(R.id.changeslist_layo).performClick();
		shadowOf(getMainLooper()).idle();
		// Switching tabs adds the second fragment beside the first and hides the first, so the
		// container holds two children with child 0 set to GONE.
		assertEquals(2, box.getChildCount());
		assertEquals(View.GONE, box.getChildAt(0).getVisibility());
	}
}
