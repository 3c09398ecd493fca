/*
 * Checks the morning and noon health-check screens as a chain: daily summaries, a day's classes, a
 * class's students, then a student's record. Morning and noon each have their own fragment and
 * list id, and the noon tab is reached by tapping its layout. Summary lists carry a header and
 * footer, so n days make n + 2 rows. Paging, refresh, leaving while a request is pending and
 * recreation are also checked. The fixed date strings in the assertions come from the stub
 * server's seeded rows.
 */
package com.dradedor.healthcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;
import com.dradedor.main.MainActivity;
import com.dradedor.utils.HttpUtils;

import java.net.Socket;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HealthCheckTest extends ServerTestBase {

	/** A summary or class row: date (or class), 应检, 正常, 异常, 缺勤. */
	private static String row(AdapterView<?> list, int position) {
		// The adapter builds the view for any position, so rows off screen can be read. Class rows
		// put the class name where day rows put the date.
		View v = list.getAdapter().getView(position, null, list);
		return text(v, R.id.healthcheck_item_date) + " " + text(v, R.id.healthcheck_item_should) + " " + text(v, R.id.healthcheck_item_normal)
				+ " " + text(v, R.id.healthcheck_item_abnormal) + " " + text(v, R.id.healthcheck_item_absence);
	}

	private static <T extends Activity> T open(Class<T> screen) {
		// Builds whatever the last tap started, so it must follow a tap that starts an Activity,
		// and it waits up to 15 s for one.
		return Robolectric.buildActivity(screen, nextStarted()).setup().get();
	}

	private static void tap(AdapterView<?> list, int position) {
		// Passes item id 0 for every position, so screens under test have to go by position, not
		// by id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	/** Logs in as the principal and taps the 晨(午)检统计 tile. */
	private static HealthCheckActivity summaries() {
		MainActivity main = loginToMain("yuanzhang", "123456");
		return Robolectric.buildActivity(HealthCheckActivity.class, openTile(main, "晨(午)检统计")).setup().get();
	}

	/** The summary list once it shows n days (header and footer rows besides). */
	private static AdapterView<?> days(Activity a, int listId, int n) {
		// The list is looked up again on every check because the fragment that owns it may be
		// created or replaced while waiting.
		waitFor(() -> a.findViewById(listId) != null && ((AdapterView<?>) a.findViewById(listId)).getCount() == n + 2);
		return (AdapterView<?>) a.findViewById(listId);
	}

	/** 2026-12-16 of the morning or noon tab, then its per-class screen with the four classes. */
	private static HealthCheckAllClassActivity day(boolean noon) {
		HealthCheckActivity a = summaries();
		// The morning list must have loaded before the noon tab is tapped, so that the tab switch
		// does not race the first reply.
		days(a, R.id.hc_am_list, 3);
		if (noon)
			a.findViewById(R.id.healthcheck_pm_layo).performClick();
		// Position 1 is the newest day. The noon list has two days against the morning list's
		// three.
		tap(days(a, noon ? R.id.hc_pm_list : R.id.hc_am_list, noon ? 2 : 3), 1);
		HealthCheckAllClassActivity day = open(HealthCheckAllClassActivity.class);
		waitFor(() -> ((AdapterView<?>) day.findViewById(R.id.healthcheckallclass_list)).getCount() == 4);
		return day;
	}

	/** 小一班 on 2026-12-16, morning or noon, once its students are shown. */
	private static HealthCheckClassDetailActivity klass(boolean noon) {
		// Position 0 of the class list is 小一班.
		tap((AdapterView<?>) day(noon).findViewById(R.id.healthcheckallclass_list), 0);
		HealthCheckClassDetailActivity c = open(HealthCheckClassDetailActivity.class);
		// The grid holds only the students that are absent or abnormal, so any count above zero
		// means the class's reply has arrived.
		waitFor(() -> ((GridView) c.findViewById(R.id.healthcheckclassdetail_grid)).getCount() > 0);
		return c;
	}

	/** The class's students shown (state and name) and its three counts. */
	private static String shown(HealthCheckClassDetailActivity c) {
		GridView grid = (GridView) c.findViewById(R.id.healthcheckclassdetail_grid);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < grid.getCount(); i++) {
			View v = grid.getAdapter().getView(i, null, grid);
			s.append(text(v, R.id.hchead_zt)).append(text(v, R.id.hchead_name)).append(' ');
		}
		// Appends the class's normal, abnormal and absent counts after the student entries, with
		// nothing between them.
		return s + text(c, R.id.healthcheckclassdetail_normal) + text(c, R.id.healthcheckclassdetail_abnormal)
				+ text(c, R.id.healthcheckclassdetail_absence);
	}

	/** Lays the list out again before the reply comes, as the pull animation's new height does. */
	private static void layOut(AdapterView<?> list) {
		// Making the list one pixel taller forces a real layout pass, so the list view notices the
		// adapter being emptied before the refreshed rows arrive.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	@Test
	public void tileShowsMorningDaysAndNoonTabNoonDays() {
		HealthCheckActivity a = summaries();
		AdapterView<?> am = days(a, R.id.hc_am_list, 3);
		assertEquals("晨检统计", text(a, R.id.texttitle_healthcheck));
		assertEquals("2026-12-16 12 7 2 3", row(am, 1));
		assertEquals("2026-12-15 12 10 1 1", row(am, 2));
		assertEquals("2026-12-14 12 11 1 0", row(am, 3));

		a.findViewById(R.id.healthcheck_pm_layo).performClick();
		AdapterView<?> pm = days(a, R.id.hc_pm_list, 2);
		assertEquals("午检统计", text(a, R.id.texttitle_healthcheck));
		assertEquals("2026-12-16 12 8 2 2", row(pm, 1));
		assertEquals("2026-12-15 12 10 1 1", row(pm, 2));
	}

	@Test
	public void daySummariesPageByTenAndRefresh() throws Exception {
		List<JSONObject> checks = server.rows("healthChecks");
		int seeded = checks.size();
		for (int d = 1; d <= 10; d++)
			checks.add(new JSONObject().put("id", "x" + d).put("studentid", "1").put("classid", "1").put("examinedate", "2026-11-" + (d < 10 ? "0" + d : d))
					.put("examinetype", "1").put("state", "absent").put("reason", "").put("temperature", "0"));
		try {
			HealthCheckActivity a = summaries();
			AdapterView<?> list = days(a, R.id.hc_am_list, 10);
			// With three seeded days and ten added, the first page holds the three seeded days and
			// the seven newest added days, so row 10 is day 4 of the added month.
			assertEquals("2026-11-04 1 0 0 1", row(list, 10));
			// Position 11 is the footer of the ten-day page, and its first child is the load-more
			// control.
			View more = ((ViewGroup) list.getAdapter().getView(11, null, list)).getChildAt(0);
			assertEquals(View.VISIBLE, more.getVisibility());
			// a failed load-more says so and gives its page back
			HttpUtils.BASEURL = "http://localhost:1/";
			more.performClick();
			waitFor(() -> "获取失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
			HttpUtils.BASEURL = server.baseUrl();
			more.performClick();
			// Fifteen rows are all thirteen days plus the header and footer. Row 13 is therefore
			// day 1, and no further page exists.
			waitFor(() -> list.getCount() == 15);
			assertEquals("2026-11-01 1 0 0 1", row(list, 13));
			assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, more.getVisibility());

			((HealthCheckAMFragment) a.getSupportFragmentManager().findFragmentById(R.id.fl_main_container_healthcheck)).onRefresh();
			layOut(list);
			waitFor(() -> list.getCount() == 12);
			assertEquals("2026-12-16 12 7 2 3", row(list, 1));
			assertEquals(View.VISIBLE, more.getVisibility());
		} finally {
			// Removes only the rows added here, counted from the size before the test, so the
			// seeded rows stay for the other tests.
			checks.subList(seeded, checks.size()).clear();
		}
	}

	@Test
	public void dayOpensItsClassesWithTheirCounts() {
		HealthCheckAllClassActivity day = day(false);
		AdapterView<?> list = (AdapterView<?>) day.findViewById(R.id.healthcheckallclass_list);
		assertEquals("2026-12-16晨检详情", text(day, R.id.healthcheckallclass_title));
		assertEquals("小一班 6 3 1 2", row(list, 0));
		assertEquals("中一班 2 1 1 0", row(list, 1));
		assertEquals("大一班 2 2 0 0", row(list, 2));
		assertEquals("大二班 2 1 0 1", row(list, 3));
	}

	@Test
	public void classListsItsAbsentAndAbnormalStudentsAndCounts() {
		HealthCheckClassDetailActivity c = klass(false);
		assertEquals("2026-12-16 小一班晨检", text(c, R.id.healthcheckclassdetail_title));
		assertEquals("缺勤李朵朵 异常王乐乐 缺勤陈果果 正常3人异常1人缺勤2人", shown(c));
	}

	@Test
	public void studentOpensItsRecord() {
		HealthCheckClassDetailActivity c = klass(false);
		// Position 1 of the grid is the second listed student, the one with an abnormal check.
		tap((GridView) c.findViewById(R.id.healthcheckclassdetail_grid), 1);
		HealthCheckEditAct e = open(HealthCheckEditAct.class);
		assertEquals("2026-12-16小一班晨检", text(e, R.id.hctitle));
		assertEquals("王乐乐 咳嗽 37.8 13800000003", text(e, R.id.hc_name) + " " + text(e, R.id.hc_ztdetail3) + " " + text(e, R.id.hc_tem)
				+ " " + text(e, R.id.hc_phone));
		// The shown check mark is the only drawable expected. The other image view has no drawable
		// set, so each state sets exactly one of them.
		assertNull(((ImageView) e.findViewById(R.id.check_imgshow_two)).getDrawable());
		assertEquals(R.drawable.check_one, shadowOf(((ImageView) e.findViewById(R.id.check_imgshow_three)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void noonChainShowsNoonRecords() {
		HealthCheckClassDetailActivity c = klass(true);
		assertEquals("2026-12-16 小一班午检", text(c, R.id.healthcheckclassdetail_title));
		assertEquals("缺勤李朵朵 异常赵天天 正常4人异常1人缺勤1人", shown(c));
		tap((GridView) c.findViewById(R.id.healthcheckclassdetail_grid), 0);
		HealthCheckEditAct e = open(HealthCheckEditAct.class);
		assertEquals("2026-12-16小一班午检 李朵朵 发烧请假 ", text(e, R.id.hctitle) + " " + text(e, R.id.hc_name) + " " + text(e, R.id.hc_ztdetail3)
				+ " " + text(e, R.id.hc_tem));
		assertEquals(R.drawable.check_one, shadowOf(((ImageView) e.findViewById(R.id.check_imgshow_two)).getDrawable()).getCreatedFromResId());
		assertNull(((ImageView) e.findViewById(R.id.check_imgshow_three)).getDrawable());
	}

	@Test
	public void noonRefreshLeavingAndRecreatingKeepTheScreenWhole() throws Exception {
		HealthCheckActivity a = summaries();
		days(a, R.id.hc_am_list, 3);
		a.findViewById(R.id.healthcheck_pm_layo).performClick();
		AdapterView<?> pm = days(a, R.id.hc_pm_list, 2);
		((HealthCheckPMFragment) a.getSupportFragmentManager().findFragmentById(R.id.fl_main_container_healthcheck)).onRefresh();
		layOut(pm);
		// Four rows are the two noon days plus the header and footer after the refresh.
		waitFor(() -> pm.getCount() == 4);

		// leaving before the first reply comes: a request whose body has not come yet holds the server
		try (Socket busy = new Socket("localhost", server.port())) {
			// Only the headers are sent, with Content-Length 1 and no body. The 300 ms real sleep
			// gives the server time to take this connection before the screen's own request is
			// made.
			busy.getOutputStream().write("POST /sma/none HTTP/1.1\r\nHost: localhost\r\nContent-Length: 1\r\n\r\n".getBytes());
			Thread.sleep(300);
			// This screen's first request cannot be answered yet, so its loading dialog stays up,
			// and the screen is destroyed while that request is pending.
			ActivityController<HealthCheckActivity> left = Robolectric.buildActivity(HealthCheckActivity.class, a.getIntent()).setup();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			left.pause().stop().destroy();
			// Sending the one missing body byte completes the blocked request, so the server can
			// answer the destroyed screen's request. Its loading dialog must then be dismissed
			// rather than left showing.
			busy.getOutputStream().write('x');
			waitFor(() -> !loading.isShowing());
		}

		ActivityController<HealthCheckActivity> turned = Robolectric.buildActivity(HealthCheckActivity.class, a.getIntent()).setup();
		days(turned.get(), R.id.hc_am_list, 3);
		turned.recreate();
		days(turned.get(), R.id.hc_am_list, 3);
		// After recreate the container must hold one fragment view, not one restored and one newly
		// added.
		assertEquals(1, ((ViewGroup) turned.get().findViewById(R.id.fl_main_container_healthcheck)).getChildCount());
	}
}
