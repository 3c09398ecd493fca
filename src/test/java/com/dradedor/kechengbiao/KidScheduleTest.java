/*
 * Checks that the schedule screen, opened from the 作息时间表 tile by a teacher, sorts stored times and
 * splits them into a morning column (up to 12:00) and an afternoon column. The row stored first at
 * 13:00 must appear first in the afternoon column, so the order comes from the times and not from
 * storage.
 */
package com.dradedor.kechengbiao;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;
import com.dradedor.main.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class KidScheduleTest extends ServerTestBase {

	/**
	 * Every child is cast to TextView, so a child of any other type fails the test with a
	 * ClassCastException.
	 */
	private static List<String> texts(LinearLayout column) {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < column.getChildCount(); i++)
			t.add(((TextView) column.getChildAt(i)).getText().toString());
		return t;
	}

	@Test
	public void timesUpToTwelveAreMorningLaterAfternoon() throws Exception {
		// stored first, shown in time order; 13:00 is the first hour past 12
		server.rows("schoolTimes").add(0, new JSONObject("{id: '10', schoolId: '1', starTime: '13:00', endTime: '13:30', Content: '保育员巡视'}"));
		MainActivity main = loginToMain("laoshi", "123456");
		KidScheduleActivity act = Robolectric.buildActivity(KidScheduleActivity.class, openTile(main, "作息时间表")).setup().get();
		LinearLayout morning = act.findViewById(R.id.linearLayoutShangWu), afternoon = act.findViewById(R.id.linearLayoutXiaWu);
		// The rows arrive from the server asynchronously; only the morning column is awaited, so
		// the afternoon check assumes both columns are filled in the same pass.
		waitFor(() -> morning.getChildCount() > 0);
		assertEquals(Arrays.asList("07:40 入园、晨检", "08:30 早餐", "09:00 集体教学活动", "10:00 户外游戏", "11:30 午餐", "12:00 午睡"),
				texts(morning));
		assertEquals(Arrays.asList("13:00 保育员巡视", "14:30 起床、午点", "15:00 区角活动", "16:30 离园"), texts(afternoon));
	}
}
