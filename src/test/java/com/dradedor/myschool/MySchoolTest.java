/*
 * Tests the 我的学校 screen, opened by the principal. Its introduction shows the school name, text and
 * picture loaded from the server. The teacher list comes in pages of ten, is filled by
 * pull-to-refresh and a 查看更多 footer, and opens a teacher's details when a row is tapped.
 * Re-creating the screen must leave a single introduction in its container.
 */
package com.dradedor.myschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MySchoolTest extends ServerTestBase {

	/** Taps the 我的学校 tile and opens MySchoolActivity. */
	private static MySchoolActivity mySchool() {
		return Robolectric.buildActivity(MySchoolActivity.class, openTile(loginToMain("yuanzhang", "123456"), "我的学校")).setup().get();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** The teacher rows shown (between the list's header and footer) as "name job". */
	private static List<String> teachers(ListView list) {
		List<String> shown = new ArrayList<String>();
		// Position 0 is the list header and the last position is the footer, so only positions 1
		// to count-2 are teacher rows.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown.add(text(row.findViewById(R.id.teacher_nameshow)) + " " + text(row.findViewById(R.id.teacher_jobshow)));
		}
		return shown;
	}

	@Test
	public void introductionShowsSchoolPictureNameAndText() {
		MySchoolActivity school = mySchool();
		// The introduction is loaded asynchronously, so the test waits for the school name before
		// reading the text.
		waitFor(() -> text(school.findViewById(R.id.textViewMessage_name)).equals("阳光幼儿园"));
		assertTrue(text(school.findViewById(R.id.textViewMessage)).startsWith("阳光幼儿园创办于2005年，现有小、中、大班共四个班，在园幼儿120名。"));
		ImageView pic = (ImageView) school.findViewById(R.id.imageViewPic);
		// garden.png is 70x36 (the stub picture is not)
		waitFor(() -> pic.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 70);
	}

	@Test
	public void teachersArePagedByTenAndOpenTheirInformation() throws Exception {
		MySchoolActivity school = mySchool();
		// The teacher list only exists after this tab is chosen, which is why the wait also checks
		// for null.
		school.findViewById(R.id.jsfc_layo).performClick();
		waitFor(() -> school.findViewById(R.id.teacher_list) != null && teachers((ListView) school.findViewById(R.id.teacher_list)).size() == 3);
		ListView list = (ListView) school.findViewById(R.id.teacher_list);
		assertEquals("[李晓梅 班主任, 赵静 任课教师, 陈芳 任课教师]", teachers(list).toString());
		// Three teachers are fewer than the page size of ten, so the first load already reports
		// that there is no more data.
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());

		// Adds teachers 4 to 12, making twelve in all: a refresh shows the first ten, and the
		// footer then loads the last two, giving a total of 12.
		for (int i = 4; i <= 12; i++)
			server.rows("teachers").add(new JSONObject().put("id", "" + i).put("schoolId", "1").put("userId", "2" + i).put("teacherName", "教师" + i)
					.put("introduce", "").put("flieid", "").put("imageid", "").put("classid", "4"));
		// pull down to refresh: page 1 is full, so 查看更多 shows and brings page 2
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } })
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
		// laid out again before the reply comes, as the header springs back
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
		// A refresh reloads page 1 and now gets a full page of ten rows.
		waitFor(() -> teachers(list).size() == 10);
		// The footer is the adapter's last position, and its first child is the 查看更多 text that
		// loads the next page.
		TextView footer = (TextView) ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		waitFor(() -> teachers(list).size() == 12);
		assertEquals("教师12 任课教师", teachers(list).get(11));

		// Position 1 is the first teacher row, because position 0 is the header.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		TeacherInformationActivity info = Robolectric.buildActivity(TeacherInformationActivity.class, nextStarted()).setup().get();
		assertEquals("李晓梅 小一班 班主任", text(info.findViewById(R.id.teacherinfo_name)) + " " + text(info.findViewById(R.id.teacherinfo_class)) + " " + text(info.findViewById(R.id.teacherinfo_job)));
	}

	@Test
	public void recreatedScreenShowsOneIntroduction() {
		ActivityController<MySchoolActivity> school = Robolectric.buildActivity(MySchoolActivity.class, openTile(loginToMain("yuanzhang", "123456"), "我的学校")).setup();
		waitFor(() -> text(school.get().findViewById(R.id.textViewMessage_name)).equals("阳光幼儿园"));
		school.recreate();
		// The container must hold exactly one child after re-creation; a restored introduction
		// plus a newly added one would give two.
		assertEquals(1, ((ViewGroup) school.get().findViewById(R.id.fl_main_container_myschool)).getChildCount());
	}
}
