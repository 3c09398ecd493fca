/*
 * Robolectric tests for the student cookbook screen, checked against the fake server's "cookbook"
 * rows. Both sides are rendered in one "type dishes|" string format so they compare directly:
 * shown() reads what a built pager page displays, and stored() reads the server rows for school 1.
 * cursorX() reads where the tab cursor's last animation ends, and settle() drives the pager's
 * scroll to completion by hand. One test moves between days by tab tap and by swipe, checking the
 * page, its meals, the cursor offset and the tab colours; the other checks that a school with no
 * rows gets the no-data view and no pager adapter.
 */
package com.dradedor.shipu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;
import com.dradedor.shipu.ClassCookBookBean.ClassItemCookBookBean;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StudentCookbookTest extends ServerTestBase {

	/**
	 * setup() runs create, start and resume, so the screen has already sent its request when this
	 * returns.
	 */
	private static StudentCookbookActivity open(String account) {
		return Robolectric.buildActivity(StudentCookbookActivity.class, openTile(loginToMain(account, "123456"), "学生食谱")).setup().get();
	}

	/** The meals shown on the built page of this week's day d ("meal dishes|…"), every meal expanded; null if none. */
	private static String shown(ViewPager pager, int d) {
		// Day d is an offset from this week's Monday, so d = 0 is Monday and d = 2 is Wednesday;
		// LocalDate.toString gives the ISO yyyy-MM-dd form that occurDate is compared with.
		String date = LocalDate.now().with(DayOfWeek.MONDAY).plusDays(d).toString();
		// ViewPager keeps only the pages near the current one as children, so a page is found by
		// its date rather than by child index; a day that is not built yet yields null.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ExpandableListView lv = pager.getChildAt(i).findViewById(R.id.cookbook_exlv);
			CookBookAdapter a = (CookBookAdapter) lv.getExpandableListAdapter();
			// A page's first group carries the date that identifies the whole page.
			if (!((ClassItemCookBookBean) a.getGroup(0)).occurDate.equals(date))
				continue;
			String s = "";
			for (int g = 0; g < a.getGroupCount(); g++) {
				// Every meal group must be expanded, not only the first, which is why the test
				// gives Wednesday an extra meal.
				assertTrue(lv.isGroupExpanded(g));
				// Only child 0 of each group is read, giving "type dishes|" per meal in the same
				// shape stored() builds.
				s += text(a.getGroupView(g, true, null, lv), R.id.cookbook_group_type) + " "
						+ text(a.getChildView(g, 0, true, null, lv), R.id.cookbook_child_content) + "|";
			}
			return s;
		}
		return null;
	}

	/** The stored dishes of school 1 on weekday d, as shown. */
	private static String stored(int d) throws Exception {
		// Rows are kept in server order and weekday 0 matches shown()'s Monday, so the comparison
		// also requires the screen to keep that order.
		String s = "";
		for (JSONObject c : server.rows("cookbook"))
			if (c.getString("schoolId").equals("1") && c.getInt("weekday") == d)
				s += c.getString("cookbookType") + " " + c.getString("content") + "|";
		return s;
	}

	/** Where the cursor's last slide ends. */
	private static float cursorX(StudentCookbookActivity act) {
		// The cursor is moved by an animation left on the view, so its final position is read from
		// that animation rather than from the view's layout.
		Animation a = act.findViewById(R.id.cursor).getAnimation();
		Transformation t = new Transformation();
		// initialize must run before getTransformation; the call at time 0 fixes the start time,
		// and the second, far past any duration, leaves t at the state after the end.
		a.initialize(0, 0, 0, 0);
		a.getTransformation(0, t);
		a.getTransformation(1000000000L, t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		// MTRANS_X is the x translation entry of the 3x3 matrix, in pixels.
		return m[Matrix.MTRANS_X];
	}

	/** Lets the pager's slide run to its end (frames are drawn by the host). */
	private static void settle(ViewPager pager) {
		// Advancing the main looper runs posted work and the tab animation. ViewPager's scroller
		// only moves inside computeScroll, which normally runs while drawing, so it is called by
		// hand: the first call moves to the scroller's final offset, and the second finds it
		// finished and completes the scroll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
		pager.computeScroll();
	}

	@Test
	public void daysOfThisWeekByTabAndSwipe() throws Exception {
		// Wednesday has more meals than Monday: all of them open
		server.rows("cookbook").add(new JSONObject("{id: '20', schoolId: '1', weekday: 2, cookbookType: '晚餐', content: '南瓜粥、青菜面', fileid: ''}"));
		StudentCookbookActivity act = open("laoshi");
		ViewPager pager = act.findViewById(R.id.vPager);
		// The adapter is set only once the server's reply has been handled.
		waitFor(() -> pager.getAdapter() != null);
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals(stored(0), shown(pager, 0));
		assertTrue(stored(0).startsWith("早餐 牛奶、鸡蛋、小馒头|午餐 "));
		// Seven equal tabs share the screen width, so day d's cursor should end at d * one; at 480
		// px wide, one is about 68.57 and Wednesday's cursor ends near 137.14.
		float one = act.getResources().getDisplayMetrics().widthPixels / 7f;

		act.findViewById(R.id.textWednesday).performClick();
		settle(pager);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(stored(2), shown(pager, 2));
		assertEquals(2 * one, cursorX(act), 0.01);
		// The selected tab takes the highlight colour, and the previously selected Monday goes
		// back to the plain one.
		assertEquals(act.getResources().getColor(R.color.classmanage_color), ((TextView) act.findViewById(R.id.textWednesday)).getCurrentTextColor());
		assertEquals(act.getResources().getColor(R.color.text_tab_color1), ((TextView) act.findViewById(R.id.textMonday)).getCurrentTextColor());

		// a swipe to the left: the next day
		pager.beginFakeDrag();
		// A leftward drag of 70% of the width is past ViewPager's page-change point, so the
		// release moves from page 2 to page 3.
		pager.fakeDragBy(-pager.getWidth() * 0.7f);
		pager.endFakeDrag();
		settle(pager);
		assertEquals(3, pager.getCurrentItem());
		assertEquals(stored(3), shown(pager, 3));
		assertEquals(3 * one, cursorX(act), 0.01);
	}

	@Test
	public void schoolWithoutCookbookShowsNoData() throws Exception {
		// This school has no "cookbook" rows, and its user is granted the 'schoolcook' entry so
		// the tile opens.
		server.rows("schools").add(new JSONObject("{schoolId: '2', schoolName: '星星幼儿园', schoolnum: 60, fileid: '', introduce: ''}"));
		server.rows("users").add(new JSONObject("{userid: '104', account: 'xingxing', password: '123456', userName: '赵敏', age: '30',"
				+ " sex: '女', fileid: '', roletype: '1', schoolId: '2', controlList: ['schoolcook']}"));
		StudentCookbookActivity act = open("xingxing");
		waitFor(() -> act.findViewById(R.id.textViewNoData).getVisibility() == View.VISIBLE);
		// When the list is empty, no adapter is ever set on the pager.
		assertNull(((ViewPager) act.findViewById(R.id.vPager)).getAdapter());
	}
}
