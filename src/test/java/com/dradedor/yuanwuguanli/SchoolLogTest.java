/*
 * Robolectric tests for the school daily-log tab of the school-management screen. They cover
 * listing logs, publishing one through ClassLogListActivity, the form's checks, and editing in
 * DialyDetailActivity, which is allowed only within six days of creation. Results are checked
 * against the server's "schoolDailies" rows. The helpers open the tab and wait for the list to
 * load, read the rows as day-and-publisher text, open the form with request code 2220, and pick a
 * day in its calendar dialog. The rows a test adds or removes go into that same server list.
 */
package com.dradedor.yuanwuguanli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;
import com.dradedor.myschool.ClassLogListActivity;
import com.dradedor.myschool.DialyDetailActivity;
import com.squareup.timessquare.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SchoolLogTest extends ServerTestBase {
	/**
	 * The order matches the form's own check order (attendance, sick, casual, late), which the
	 * validation test relies on when it fills the fields one by one.
	 */
	private static final int[] COUNTS = { R.id.log_editWorkNum, R.id.log_editIllNum, R.id.log_editAffairNum, R.id.log_editLateNum };

	/** 园务管理 tile → the 园务日志 tab, once its list has loaded. */
	private static SchoolManageActivity logTab() {
		SchoolManageActivity manage = Robolectric.buildActivity(SchoolManageActivity.class, openTile(loginToMain("yuanzhang", "123456"), "园务管理")).setup().get();
		manage.findViewById(R.id.ywrz_layo).performClick();
		// The list view is created and filled only after the tab loads, so the wait is for the
		// view to exist and to show at least one row.
		waitFor(() -> manage.findViewById(R.id.listViewData) != null && !logs(manage).isEmpty());
		return manage;
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static void type(View v, String s) {
		((TextView) v).setText(s);
	}

	/** The shown log rows (between the list's header and footer) as "day 发布者:name". */
	private static List<String> logs(SchoolManageActivity manage) {
		ListView list = (ListView) manage.findViewById(R.id.listViewData);
		List<String> shown = new ArrayList<String>();
		// Position 0 is the header and the last position the footer. With a count of 4, only
		// positions 1 and 2 are read.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown.add(text(row.findViewById(R.id.textViewTitle)) + " " + text(row.findViewById(R.id.textViewUserName)));
		}
		return shown;
	}

	/** The publish text on the log tab → ClassLogListActivity. */
	private static ClassLogListActivity publishForm(SchoolManageActivity manage) {
		manage.findViewById(R.id.textViewPublish_schoolmanage).performClick();
		ShadowActivity.IntentForResult started = shadowOf(manage).getNextStartedActivityForResult();
		// The same 2220 is used as the form's result code and is fed back to the list in the
		// publish test.
		assertEquals(2220, started.requestCode);
		return Robolectric.buildActivity(ClassLogListActivity.class, started.intent).setup().get();
	}

	/** Chooses today + days in the form's calendar dialog and confirms; returns that day. */
	private static String pickDay(ClassLogListActivity form, int days) {
		form.findViewById(R.id.log_textViewDate).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, days);
		// selectDate returns false for a day the picker will not select, so the assertion makes
		// sure the chosen day was actually set before it is confirmed.
		assertTrue(((CalendarPickerView) dialog.findViewById(R.id.calendar_view)).selectDate(day.getTime()));
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Idling lets the form handle the confirmed day before the caller reads its date text.
		shadowOf(Looper.getMainLooper()).idle();
		return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
	}

	/** Taps the row shown as this text and opens the DialyDetailActivity it starts (after asking the network time). */
	private static DialyDetailActivity openLog(SchoolManageActivity manage, String shown) {
		ListView list = (ListView) manage.findViewById(R.id.listViewData);
		// The +1 skips the header row; a text that is not shown gives -1 + 1 = 0, which is the
		// header.
		int position = logs(manage).indexOf(shown) + 1;
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		DialyDetailActivity detail = Robolectric.buildActivity(DialyDetailActivity.class, nextStarted()).setup().get();
		// The detail fills in its date only after the network-time request, so the wait is on that
		// field.
		waitFor(() -> !text(detail.findViewById(R.id.textViewDate)).isEmpty());
		return detail;
	}

	/** The detail's figures: headcount, day, the four counts and the events. */
	private static String figures(DialyDetailActivity d) {
		String s = "";
		for (int id : new int[] { R.id.editClassNum, R.id.textViewDate, R.id.editWorkNum, R.id.editIllNum, R.id.editAffairNum, R.id.editLateNum, R.id.editEvent })
			s += text(d.findViewById(id)) + "|";
		// Each value is followed by "|", so seven fields give seven bars, the last one trailing.
		return s;
	}

	@Test
	public void publishedLogIsListedAfterSaving() throws Exception {
		SchoolManageActivity manage = logTab();
		assertTrue(logs(manage).containsAll(List.of("2025-11-04 发布者:王丽华", "2025-11-03 发布者:王丽华")));
		ClassLogListActivity form = publishForm(manage);
		assertEquals("120", text(form.findViewById(R.id.log_editClassNum)));
		// Yesterday is picked because a future day is refused; the form shows the day in the same
		// yyyy-MM-dd form.
		String day = pickDay(form, -1);
		assertEquals(day, text(form.findViewById(R.id.log_textViewDate)));
		// 108 + 5 + 4 + 3 = 120, equal to the prefilled headcount, so the sum check passes.
		String[] counts = { "108", "5", "4", "3" };
		for (int i = 0; i < 4; i++)
			type(form.findViewById(COUNTS[i]), counts[i]);
		type(form.findViewById(R.id.log_editEvent), "春游准备会");
		form.findViewById(R.id.log_textCommit_log).performClick();
		waitFor(() -> "成功添加校务日志".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2220, shadowOf(form).getResultCode());
		assertTrue(form.isFinishing());
		JSONObject saved = server.rows("schoolDailies").get(server.rows("schoolDailies").size() - 1);
		assertEquals(day + " 108 5 4 3 春游准备会", saved.getString("dailyTitle") + " " + saved.getString("attendanceNum") + " " + saved.getString("sickNum")
				+ " " + saved.getString("casualNum") + " " + saved.getString("lateNum") + " " + saved.getString("dailyContent"));

		// The form's intent and result code are handed back to the tab, which triggers its reload.
		shadowOf(manage).receiveResult(form.getIntent(), 2220, null);
		ListView list = (ListView) manage.findViewById(R.id.listViewData);
		// Laying the list out one pixel taller forces a new layout pass, so the reloaded rows are
		// drawn and can be read.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
		waitFor(() -> logs(manage).indexOf(day + " 发布者:王丽华") == 0);
	}

	@Test
	public void formRefusesFutureDaysEmptyCountsAndWrongSums() {
		ClassLogListActivity form = publishForm(logTab());
		String today = text(form.findViewById(R.id.log_textViewDate));
		// Tomorrow is refused, and the date text keeps today's value.
		pickDay(form, 1);
		assertEquals("您选的日期还没到，请重新选择", ShadowToast.getTextOfLatestToast());
		assertEquals(today, text(form.findViewById(R.id.log_textViewDate)));

		String[] names = { "出勤", "病假", "事假", "迟到" };
		// Each tap names the first empty count, which is then set to 30. After four rounds the sum
		// is 4 × 30 = 120.
		for (int i = 0; i < 4; i++) {
			form.findViewById(R.id.log_textCommit_log).performClick();
			assertEquals("请输入" + names[i] + "人数", ShadowToast.getTextOfLatestToast());
			type(form.findViewById(COUNTS[i]), "30");
		}
		// Changing late to 29 or 31 gives 119 or 121, one off the headcount each way, so both are
		// refused.
		for (String late : new String[] { "29", "31" }) {
			type(form.findViewById(R.id.log_editLateNum), late);
			form.findViewById(R.id.log_textCommit_log).performClick();
			assertEquals("出勤 病假 事假 迟到 人数总和必需等于学校总人数", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(form.isFinishing());
	}

	@Test
	public void logIsEditableForSixDaysByTheNetworkTime() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// sixDays is 518,400,000 ms. The first log is one minute inside that limit and the second
		// one minute outside it.
		long now = System.currentTimeMillis(), sixDays = 6 * 24 * 3600 * 1000L;
		// The two user ids make the rows show under different publishers, and openLog uses that
		// publisher text to find each row.
		String[] ids = { "91", "92" }, users = { "101", "102" };
		long[] created = { now - sixDays + 60000, now - sixDays - 60000 };
		JSONObject[] logs = new JSONObject[2];
		for (int i = 0; i < 2; i++)
			server.rows("schoolDailies").add(logs[i] = new JSONObject().put("id", ids[i]).put("schoolId", "1").put("userId", users[i]).put("dailyTitle", day.format(created[i]))
					.put("dailyContent", "午睡安排调整").put("attendanceNum", "110").put("sickNum", "4").put("casualNum", "3").put("lateNum", "3")
					.put("status", "1").put("type", "1").put("createDate", time.format(created[i])).put("attr1", ""));
		SchoolManageActivity manage = logTab();

		DialyDetailActivity open = openLog(manage, day.format(created[0]) + " 发布者:王丽华");
		assertEquals("120|" + day.format(created[0]) + "|110|4|3|3|午睡安排调整|", figures(open));
		assertEquals(View.VISIBLE, open.findViewById(R.id.textCommit).getVisibility());
		// 111 + 4 + 3 + 3 = 121 does not match the headcount, so this edit is refused; lowering
		// late to 2 brings the sum back to 120.
		type(open.findViewById(R.id.editWorkNum), "111");
		open.findViewById(R.id.textCommit).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("人数总和必需等于"));
		type(open.findViewById(R.id.editLateNum), "2");
		type(open.findViewById(R.id.editEvent), "午睡提前半小时");
		open.findViewById(R.id.textCommit).performClick();
		waitFor(() -> "编辑成功".equals(ShadowToast.getTextOfLatestToast()));
		// The edit changes the stored server row, and its createDate stays as it was.
		assertEquals("111 2 午睡提前半小时 " + time.format(created[0]), logs[0].getString("attendanceNum") + " " + logs[0].getString("lateNum") + " "
				+ logs[0].getString("dailyContent") + " " + logs[0].getString("createDate"));

		DialyDetailActivity old = openLog(manage, day.format(created[1]) + " 发布者:李晓梅");
		assertEquals("超过期限，不可编辑~", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, old.findViewById(R.id.textCommit).getVisibility());
		// Past the limit, the fields are also made unfocusable, so the shown figures cannot be
		// edited.
		assertFalse(old.findViewById(R.id.editWorkNum).isFocusable());
		assertEquals("120|" + day.format(created[1]) + "|110|4|3|3|午睡安排调整|", figures(old));
	}

	@Test
	public void logEditShowsTheServersRefusalAndWaitsForTheLog() throws Exception {
		loginToMain("yuanzhang", "123456");
		// startTime and lg are both the current time, so the log counts as within the edit limit.
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), DialyDetailActivity.class).putExtra("id", "1")
				.putExtra("startTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).putExtra("lg", System.currentTimeMillis());
		DialyDetailActivity open = Robolectric.buildActivity(DialyDetailActivity.class, edit).setup().get();
		waitFor(() -> text(open.findViewById(R.id.editWorkNum)).equals("115"));
		// The first row is taken out so the server can no longer find the log, and the finally
		// block puts it back at index 0.
		JSONObject log = server.rows("schoolDailies").remove(0);
		try {
			open.findViewById(R.id.textCommit).performClick();
			waitFor(() -> "没有找到该日志".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(open.isFinishing());

			// the log can't be had: 提交 waits for it
			ShadowToast.reset();
			DialyDetailActivity missing = Robolectric.buildActivity(DialyDetailActivity.class, edit).setup().get();
			// Waiting for the loading dialog to close as well makes sure the failed fetch has
			// fully finished before fields are typed.
			waitFor(() -> "没有找到该日志".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
			int[] ids = { R.id.editWorkNum, R.id.editIllNum, R.id.editAffairNum, R.id.editLateNum };
			for (int i = 0; i < 4; i++)
				type(missing.findViewById(ids[i]), "30");
			missing.findViewById(R.id.textCommit).performClick();
			// Even with all four counts filled, a log that could not be loaded is not submitted,
			// so the activity stays open.
			assertFalse(missing.isFinishing());
		} finally {
			server.rows("schoolDailies").add(0, log);
		}
	}
}
