/*
 * Tests the log screens against the server's busdailies rows. A teacher lists, publishes and edits
 * their own plans (dailyType 2) and summaries (dailyType 1). Other roles read the whole school's
 * entries without editing them. Entries lock six days after creation, measured by network time.
 * The expected rows come from stored(), which filters and orders server rows in the form text()
 * reads from a list row. Rows a test adds are dropped afterwards, so every test starts from the
 * seeded data.
 */
package com.dradedor.personallog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;
import com.dradedor.main.MainActivity;
import com.dradedor.utils.HttpUtils;
import com.lj.listview.XListView;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PersonalLogTest extends ServerTestBase {
	/**
	 * Number of seeded busdailies rows, taken before each test; rows past this index are the
	 * test's own.
	 */
	private int seeded;

	@Before
	public void countSeeds() {
		seeded = server.rows("busdailies").size();
	}

	/** Drops what a test added, so each test sees the seeded entries. */
	@After
	public void dropAdded() {
		// Clears the appended tail in place. This relies on tests adding rows only at the end and
		// never removing a seeded row.
		server.rows("busdailies").subList(seeded, server.rows("busdailies").size()).clear();
	}

	/** Logs in, checks the name of the log tile and opens the screen it starts. */
	private static PersonalLogActivity open(String account, String tile) {
		MainActivity main = loginToMain(account, "123456");
		return Robolectric.buildActivity(PersonalLogActivity.class, openTile(main, tile)).setup().get();
	}

	/** A view's text, or its children's joined by spaces. */
	private static String text(View v) {
		// Any view that is not a TextView is treated as a ViewGroup, and its children's texts are
		// joined recursively with single spaces.
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		List<String> s = new ArrayList<String>();
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			s.add(text(((ViewGroup) v).getChildAt(i)));
		return String.join(" ", s);
	}

	/** The stored entries of this type whose key has the value, newest first, as a row shows them. */
	private static List<String> stored(String key, String value, String type) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject d : server.rows("busdailies"))
			if (d.getString(key).equals(value) && d.getString("dailyType").equals(type))
				found.add(d);
		// Sorts by createDate string in descending order; the "yyyy-MM-dd HH:mm:ss" form makes
		// string order equal to time order, and a missing date reads as "" and sorts last.
		found.sort((a, b) -> b.optString("createDate").compareTo(a.optString("createDate")));
		List<String> rows = new ArrayList<String>();
		for (JSONObject d : found)
			rows.add(d.getString("title") + " 发布者：" + d.getString("creator") + " " + d.getString("createDate"));
		return rows;
	}

	private static List<String> shown(XListView l) {
		// XListView wraps its adapter with a header and a footer; unwrapping gives only the data
		// rows.
		ListAdapter a = ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++)
			rows.add(text(a.getView(i, null, l)));
		return rows;
	}

	private static void assertShows(List<String> expected, XListView l) {
		try {
			// On timeout, the assertEquals call reports the expected and shown lists instead of a
			// bare timeout.
			waitFor(() -> shown(l).equals(expected));
		} catch (AssertionError e) {
			assertEquals(expected, shown(l));
		}
	}

	private static String date(LocalDateTime t) {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(t);
	}

	/** Stores an entry of laoshi's written at that time. */
	private static JSONObject add(String title, String type, String createDate) throws Exception {
		// The id is the row count plus 100, turned into a string: with 7 rows it is "107". It
		// stays unique because rows are only appended during a test.
		JSONObject d = new JSONObject().put("id", server.rows("busdailies").size() + 100 + "").put("userid", "102").put("schoolId", "1")
				.put("creator", "李晓梅").put("title", title).put("content", title + "的内容").put("dailyType", type).put("createDate", createDate);
		server.rows("busdailies").add(d);
		return d;
	}

	private static void pull(XListView l) {
		// A drag from y 10 down to y 600 pulls the header far enough to trigger a refresh when
		// released.
		l.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		l.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 600, 0));
		l.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	/** Taps the row (position 1 is the first) and opens the details it starts. */
	private static PersonalLogDetailsActivity details(XListView l, int position) {
		// The click needs no view. Position 1 is the first row because position 0 is the list
		// header.
		l.performItemClick(null, position, position);
		return Robolectric.buildActivity(PersonalLogDetailsActivity.class, nextStarted()).setup().get();
	}

	private static void assertEditable(PersonalLogDetailsActivity d, boolean editable) {
		// An editable details screen shows the save button and lets both the title and the content
		// take focus.
		assertEquals(editable ? View.VISIBLE : View.GONE, d.findViewById(R.id.personallogdetails_surebtn).getVisibility());
		assertEquals(editable, d.findViewById(R.id.personallogdetails_title).isFocusable());
		assertEquals(editable, d.findViewById(R.id.personallogdetails_content).isFocusableInTouchMode());
	}

	@Test
	public void teacherListsOwnPlansAndSummariesPagedByTen() throws Exception {
		// Ten new plans, each a day apart, fill a page of ten by themselves together with the
		// seeded plans.
		for (int i = 1; i <= 10; i++)
			add("第" + i + "周计划", "2", "2026-10-" + (10 + i) + " 08:00:00");
		PersonalLogActivity a = open("laoshi", "个人日志");
		assertEquals("个人计划 发布 个人计划 个人总结", text(a.findViewById(R.id.texttitle_personallog)) + " "
				+ text(a.findViewById(R.id.publish_personallog)) + " " + text(a.findViewById(R.id.PLplan_tvo)) + " " + text(a.findViewById(R.id.PLsummary_tvo)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.publish_personallog).getVisibility());

		XListView plans = (XListView) a.findViewById(R.id.list_plan);
		// The first load shows only the ten newest plans.
		assertShows(stored("userid", "102", "2").subList(0, 10), plans);
		// Dated now, so it becomes the newest entry and must head the list after the refresh.
		add("新学期计划", "2", date(LocalDateTime.now()));
		pull(plans);
		List<String> mine = stored("userid", "102", "2");
		assertTrue(mine.get(0).startsWith("新学期计划 "));
		assertShows(mine.subList(0, 10), plans);

		// The footer is the last adapter position, and its first child is the 查看更多 control.
		View more = ((ViewGroup) plans.getAdapter().getView(plans.getAdapter().getCount() - 1, null, plans)).getChildAt(0);
		assertEquals("查看更多", text(more));
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		assertShows(mine, plans);
		// Once every stored plan is shown, the screen reports that there is no more data and hides
		// the footer.
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, more.getVisibility());

		a.findViewById(R.id.PLsummary_layo).performClick();
		// Lets the tab switch run on the main looper before the title and the summary list are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("个人总结", text(a.findViewById(R.id.texttitle_personallog)));
		assertShows(stored("userid", "102", "1"), (XListView) a.findViewById(R.id.list_summary));
	}

	@Test
	public void otherRolesReadTheWholeSchoolsPlansAndSummaries() throws Exception {
		PersonalLogActivity a = open("yuanzhang", "日志管理");
		assertEquals("计划管理 计划管理 总结管理", text(a.findViewById(R.id.texttitle_personallog)) + " "
				+ text(a.findViewById(R.id.PLplan_tvo)) + " " + text(a.findViewById(R.id.PLsummary_tvo)));
		assertEquals(View.GONE, a.findViewById(R.id.publish_personallog).getVisibility());
		// Other roles filter by school, not by author, so every teacher's plans are listed.
		assertShows(stored("schoolId", "1", "2"), (XListView) a.findViewById(R.id.list_plan));

		a.findViewById(R.id.PLsummary_layo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("总结管理", text(a.findViewById(R.id.texttitle_personallog)));
		XListView summaries = (XListView) a.findViewById(R.id.list_summary);
		List<String> all = stored("schoolId", "1", "1");
		assertShows(all, summaries);
		assertTrue(all.toString().contains("李晓梅") && all.toString().contains("王丽华"));

		// another role reads an entry without the network time, and cannot change it
		PersonalLogDetailsActivity d = details(summaries, 1);
		// Finds the stored row behind the first shown row by matching its title prefix.
		JSONObject first = server.rows("busdailies").stream().filter(r -> all.get(0).startsWith(r.optString("title") + " ")).findFirst().get();
		// The details header is the date part of createDate (its first ten characters), then the
		// creator, then 总结.
		assertEquals(first.getString("createDate").substring(0, 10) + first.getString("creator") + "总结", text(d.findViewById(R.id.texttitle_personallogdetails)));
		assertEquals(first.getString("title") + " " + first.getString("content"),
				text(d.findViewById(R.id.personallogdetails_title)) + " " + text(d.findViewById(R.id.personallogdetails_content)));
		assertEditable(d, false);
	}

	@Test
	public void teacherPublishesAPlanThatShowsInTheList() throws Exception {
		PersonalLogActivity a = open("laoshi", "个人日志");
		XListView plans = (XListView) a.findViewById(R.id.list_plan);
		assertShows(stored("userid", "102", "2"), plans);
		a.findViewById(R.id.publish_personallog).performClick();
		ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
		// Plans use request code 10001; summaries use 10002.
		assertEquals(10001, open.requestCode);
		PublishPersonalLogActivity p = Robolectric.buildActivity(PublishPersonalLogActivity.class, open.intent).setup().get();
		((Spinner) p.findViewById(R.id.publishpersonallog_type_spinner)).setSelection(1);
		// Lets the spinner's selection listener run. Position 1 means plan and gives result 10001;
		// position 2 means summary and gives 10002.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) p.findViewById(R.id.publishpersonallog_title)).setText("元旦主题活动计划");
		((EditText) p.findViewById(R.id.publishpersonallog_content)).setText("布置教室，排练《新年好》。");
		p.findViewById(R.id.publishpersonallog_surebtn).performClick();
		waitFor(() -> "计划上传成功".equals(ShadowToast.getTextOfLatestToast()));
		// The result code equals the request code, and the list screen reloads the matching tab
		// from it.
		assertEquals(10001, shadowOf(p).getResultCode());
		assertTrue(p.isFinishing());

		// Delivers the publish result to the list screen, which then reloads and shows the new
		// plan first.
		shadowOf(a).receiveResult(open.intent, 10001, null);
		List<String> mine = stored("userid", "102", "2");
		assertTrue(mine.get(0).startsWith("元旦主题活动计划 发布者：李晓梅 "));
		assertShows(mine, plans);
	}

	@Test
	public void publishChecksTypeThenTitleThenContent() throws Exception {
		// Signs in to fill the user data without opening the main screen; publish is started
		// directly.
		login("laoshi", "123456");
		PublishPersonalLogActivity p = Robolectric.buildActivity(PublishPersonalLogActivity.class).setup().get();
		EditText title = (EditText) p.findViewById(R.id.publishpersonallog_title), content = (EditText) p.findViewById(R.id.publishpersonallog_content);
		int before = server.rows("busdailies").size();
		title.setText("小结");
		content.setText("内容");
		p.findViewById(R.id.publishpersonallog_surebtn).performClick();
		// Spinner position 0 means no type was chosen, and that is checked before the title.
		assertEquals("请选择日志类型", ShadowToast.getTextOfLatestToast());
		((Spinner) p.findViewById(R.id.publishpersonallog_type_spinner)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// A title of only spaces counts as empty.
		title.setText("  ");
		p.findViewById(R.id.publishpersonallog_surebtn).performClick();
		assertEquals("日志标题不能为空", ShadowToast.getTextOfLatestToast());
		title.setText(" 本周小结 ");
		content.setText(" \n ");
		p.findViewById(R.id.publishpersonallog_surebtn).performClick();
		assertEquals("日志内容不能为空", ShadowToast.getTextOfLatestToast());
		// None of the refused attempts reached the server.
		assertEquals(before, server.rows("busdailies").size());

		content.setText("内容");
		p.findViewById(R.id.publishpersonallog_surebtn).performClick();
		waitFor(() -> "总结上传成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(10002, shadowOf(p).getResultCode());
		JSONObject saved = server.rows("busdailies").get(before);
		// The title is checked with surrounding spaces trimmed but saved as typed; spinner
		// position 2 is stored as dailyType 1.
		assertEquals(" 本周小结 |内容|1|102", saved.getString("title") + "|" + saved.getString("content") + "|" + saved.getString("dailyType") + "|" + saved.getString("userid"));
	}

	@Test
	public void teacherChangesARecentEntry() throws Exception {
		// Created an hour ago, well inside the six-day edit window.
		JSONObject entry = add("周三计划", "2", date(LocalDateTime.now().minusHours(1)));
		String created = entry.getString("createDate");
		PersonalLogActivity a = open("laoshi", "个人日志");
		XListView plans = (XListView) a.findViewById(R.id.list_plan);
		assertShows(stored("userid", "102", "2"), plans);
		PersonalLogDetailsActivity d = details(plans, 1);
		assertEquals(created.substring(0, 10) + "李晓梅计划", text(d.findViewById(R.id.texttitle_personallogdetails)));
		assertEquals("周三计划 周三计划的内容", text(d.findViewById(R.id.personallogdetails_title)) + " " + text(d.findViewById(R.id.personallogdetails_content)));
		assertEditable(d, true);

		((EditText) d.findViewById(R.id.personallogdetails_title)).setText("周三计划（修改）");
		((EditText) d.findViewById(R.id.personallogdetails_content)).setText("改为户外写生");
		d.findViewById(R.id.personallogdetails_surebtn).performClick();
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(d.isFinishing());
		// The server updates the stored object in place and keeps its createDate, so the edited
		// entry keeps its place in the order.
		assertEquals("周三计划（修改）|改为户外写生|2|" + created,
				entry.getString("title") + "|" + entry.getString("content") + "|" + entry.getString("dailyType") + "|" + entry.getString("createDate"));
		pull(plans);
		assertShows(stored("userid", "102", "2"), plans);
		assertEquals("周三计划（修改） 发布者：李晓梅 " + created, shown(plans).get(0));
	}

	@Test
	public void entriesLockSixDaysAfterCreationByTheNetworkTime() throws Exception {
		// Two summaries, two minutes either side of the six-day limit: the first stays editable
		// and the second is locked.
		LocalDateTime sixDaysAgo = LocalDateTime.now().minusDays(6);
		add("刚好六天内", "1", date(sixDaysAgo.plusMinutes(2)));
		add("刚过六天", "1", date(sixDaysAgo.minusMinutes(2)));
		PersonalLogActivity a = open("laoshi", "个人日志");
		a.findViewById(R.id.PLsummary_layo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		XListView summaries = (XListView) a.findViewById(R.id.list_summary);
		assertShows(stored("userid", "102", "1"), summaries);
		assertTrue(shown(summaries).get(0).startsWith("刚好六天内 ") && shown(summaries).get(1).startsWith("刚过六天 "));

		assertEditable(details(summaries, 1), true);
		// Clears earlier toasts, so the lock message checked next can only come from row 2.
		ShadowToast.reset();
		assertEditable(details(summaries, 2), false);
		assertEquals("超过期限，不可编辑~", ShadowToast.getTextOfLatestToast());
		// Row 3 is a seeded summary older than both, so it is locked too.
		assertEditable(details(summaries, 3), false);
	}

	/** Lays the list out at a new height now, as a resize while a request runs would. */
	private static void layOut(View v) {
		// Shrinks the height by one pixel, which forces a new layout pass at once.
		v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom() - 1);
	}

	private static ActivityController<PersonalLogActivity> openLaoshi() {
		return Robolectric.buildActivity(PersonalLogActivity.class, openTile(loginToMain("laoshi", "123456"), "个人日志")).setup();
	}

	@Test
	public void refreshedListAndRecreatedScreenHoldTogether() throws Exception {
		ActivityController<PersonalLogActivity> c = openLaoshi();
		XListView plans = (XListView) c.get().findViewById(R.id.list_plan);
		assertShows(stored("userid", "102", "2"), plans);
		// a pull clears the rows; the list is laid out before the reply comes
		pull(plans);
		// The layout falls between the pull clearing the rows and the reply; the rows must still
		// arrive and show.
		layOut(plans);
		assertShows(stored("userid", "102", "2"), plans);

		// the summary publish screen is open while the screen is re-created; its result then comes
		c.get().findViewById(R.id.PLsummary_layo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertShows(stored("userid", "102", "1"), (XListView) c.get().findViewById(R.id.list_summary));
		c.get().findViewById(R.id.publish_personallog).performClick();
		ShadowActivity.IntentForResult open = shadowOf(c.get()).getNextStartedActivityForResult();
		// 10002 shows that the summary tab was active when publish was tapped.
		assertEquals(10002, open.requestCode);
		c.recreate();
		// After re-creation, the container must hold exactly one fragment.
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.fl_main_container_personallog)).getChildCount());
		shadowOf(c.get()).receiveResult(open.intent, 10002, null);
		// The result arrives at the re-created activity, and its plan list must still show the
		// stored plans.
		assertShows(stored("userid", "102", "2"), (XListView) c.get().findViewById(R.id.list_plan));
	}

	@Test
	public void failedSaveOrChangeKeepsTheForm() throws Exception {
		JSONObject entry = add("周五计划", "2", date(LocalDateTime.now().minusHours(1)));
		XListView plans = (XListView) open("laoshi", "个人日志").findViewById(R.id.list_plan);
		assertShows(stored("userid", "102", "2"), plans);
		PersonalLogDetailsActivity d = details(plans, 1);
		((EditText) d.findViewById(R.id.personallogdetails_content)).setText("改为室内");
		// Port 1 refuses connections, so the save fails with a network error; the base URL is
		// restored right after.
		HttpUtils.BASEURL = "http://localhost:1/";
		d.findViewById(R.id.personallogdetails_surebtn).performClick();
		waitFor(() -> "修改失败，请稍候再试".equals(ShadowToast.getTextOfLatestToast()));
		HttpUtils.BASEURL = server.baseUrl();
		// the entry was deleted meanwhile: the server answers success false
		server.rows("busdailies").remove(entry);
		d.findViewById(R.id.personallogdetails_surebtn).performClick();
		waitFor(() -> "该日志不存在".equals(ShadowToast.getTextOfLatestToast()));
		// Neither failure closes the details screen, so the user's edit is kept.
		assertFalse(d.isFinishing());

		PublishPersonalLogActivity p = Robolectric.buildActivity(PublishPersonalLogActivity.class).setup().get();
		((Spinner) p.findViewById(R.id.publishpersonallog_type_spinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) p.findViewById(R.id.publishpersonallog_title)).setText("春游计划");
		((EditText) p.findViewById(R.id.publishpersonallog_content)).setText("四月去植物园。");
		int before = server.rows("busdailies").size();
		HttpUtils.BASEURL = "http://localhost:1/";
		p.findViewById(R.id.publishpersonallog_surebtn).performClick();
		waitFor(() -> "上传失败，请稍候再试".equals(ShadowToast.getTextOfLatestToast()));
		HttpUtils.BASEURL = server.baseUrl();
		// the server answers success false: the account was removed meanwhile
		JSONObject me = server.rows("users").stream().filter(u -> u.optString("userid").equals("102")).findFirst().get();
		// With the author's account gone, the publish call answers success false; the account is
		// put back in finally for later tests.
		server.rows("users").remove(me);
		try {
			p.findViewById(R.id.publishpersonallog_surebtn).performClick();
			waitFor(() -> "该用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.rows("users").add(me);
		}
		assertFalse(p.isFinishing());
		// No result was set, so the list screen is not told to reload.
		assertEquals(0, shadowOf(p).getResultCode());
		assertEquals(before, server.rows("busdailies").size());
		assertEquals("春游计划", text(p.findViewById(R.id.publishpersonallog_title)));
	}

	@Test
	public void tapWithoutTheTimeServerShowsAnErrorAndLeavingDropsTheReply() throws Exception {
		ActivityController<PersonalLogActivity> c = openLaoshi();
		c.get().findViewById(R.id.PLsummary_layo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		XListView summaries = (XListView) c.get().findViewById(R.id.list_summary);
		assertShows(stored("userid", "102", "1"), summaries);
		// Pointing the proxy at port 1 makes the network-time request fail; the old value is
		// restored in finally so that the next tap reaches the time server.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			summaries.performItemClick(null, 1, 1);
			waitFor(() -> "网络错误，请检查您的网络".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertNull(app().getNextStartedActivity());
		// the user leaves before the time comes
		summaries.performItemClick(null, 1, 1);
		// The screen is destroyed before the time reply can arrive.
		c.pause().stop().destroy();
		// Idles the main looper for about two seconds (100 rounds of 20 ms) so a late reply would
		// be handled; a reply after destruction must start nothing.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(app().getNextStartedActivity());
	}
}
