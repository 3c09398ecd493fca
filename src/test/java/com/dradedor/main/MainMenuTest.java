/*
 * Tests the main screen's tile menu for two roles. The principal sees ten tiles on two pages, with
 * page dots and a personal-picture button. A teacher sees five tiles on one page, with the dots
 * hidden. tiles() walks every page's grid, builds each tile afresh, taps it and records the
 * activity it starts, so the tile names and the screens they open can be compared in order. Also
 * checks that a push broadcast marks the audit tile until it is tapped, and that only the back key
 * asks whether to leave.
 */
package com.dradedor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;
import com.dradedor.attendance.StatisticalReportActivity;
import com.dradedor.foodreport.FoodPurchasingStatisticsActivity;
import com.dradedor.healthcheck.HealthCheckActivity;
import com.dradedor.kechengbiao.KidScheduleActivity;
import com.dradedor.myschool.MySchoolActivity;
import com.dradedor.personallog.PersonalLogActivity;
import com.dradedor.shipu.StudentCookbookActivity;
import com.dradedor.utils.Userinfo;
import com.dradedor.yuanwuguanli.SchoolManageActivity;
import com.melvozo.eg.ErgeAct;
import com.melvozo.setting.PersonalActivity;
import com.melvozo.setting.SettingsAct;
import com.melvozo.shenhe.ShenHeAct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainMenuTest extends ServerTestBase {

	/** The tile names page by page, tapping each tile and recording the screen it opens. */
	private static List<String> tiles(MainActivity main, List<String> opened) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.myviewpager);
		List<String> names = new ArrayList<String>();
		// Every page must already be a child of the pager; otherwise tiles on pages that are not
		// built yet would be skipped without notice.
		assertEquals(pager.getAdapter().getCount(), pager.getChildCount());
		for (int page = 0; page < pager.getChildCount(); page++) {
			GridView grid = (GridView) pager.getChildAt(page);
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				// Each tile view is built fresh with no convert view, so it shows the adapter's
				// current state rather than a recycled view.
				View tile = grid.getAdapter().getView(i, null, grid);
				names.add(((TextView) tile.findViewById(R.id.item_main_text)).getText().toString());
				grid.performItemClick(tile, i, i);
				// Taking the started activity here consumes it, so each tap maps to exactly one
				// entry in opened; a tap that starts nothing adds null.
				opened.add(startedClass(app().getNextStartedActivity()));
			}
		}
		return names;
	}

	@Test
	public void principalSeesAllModulesOnTwoPages() {
		MainActivity main = loginToMain("yuanzhang", "123456");
		assertEquals("王丽华", ((TextView) main.findViewById(R.id.usernameshow)).getText().toString());
		assertEquals("阳光幼儿园", ((TextView) main.findViewById(R.id.schoolnameshow)).getText().toString());
		ViewGroup dots = (ViewGroup) main.findViewById(R.id.viewGroup);
		// Ten tiles fill two pages, which gives two dots. The teacher's five tiles fit on one
		// page, and the dots are hidden.
		assertEquals(2, dots.getChildCount());
		assertEquals(View.VISIBLE, dots.getVisibility());

		List<String> opened = new ArrayList<String>();
		assertEquals(Arrays.asList("我的学校", "园务管理", "日志管理", "学生食谱", "待审核", "作息时间表", "统计报表",
				"晨(午)检统计", "采买报表", "益智乐园"), tiles(main, opened));
		assertEquals(Arrays.asList(MySchoolActivity.class.getName(), SchoolManageActivity.class.getName(),
				PersonalLogActivity.class.getName(), StudentCookbookActivity.class.getName(), ShenHeAct.class.getName(),
				KidScheduleActivity.class.getName(), StatisticalReportActivity.class.getName(),
				HealthCheckActivity.class.getName(), FoodPurchasingStatisticsActivity.class.getName(),
				ErgeAct.class.getName()), opened);

		main.findViewById(R.id.textview_set).performClick();
		assertEquals(SettingsAct.class.getName(), startedClass(app().getNextStartedActivity()));
		main.findViewById(R.id.imageUserPic).performClick();
		ShadowActivity.IntentForResult personal = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PersonalActivity.class.getName(), startedClass(personal.intent));
		// The personal screen is started for a result with request code 999, so MainActivity can
		// act when it returns.
		assertEquals(999, personal.requestCode);
	}

	@Test
	public void pushMessageDotsTheAuditTileUntilTapped() {
		MainActivity main = loginToMain("yuanzhang", "123456");
		// The first page's grid holds the audit tile.
		GridView grid = (GridView) ((ViewPager) main.findViewById(R.id.myviewpager)).getChildAt(0);
		// 待审核 is the fifth tile
		assertEquals(View.GONE, grid.getAdapter().getView(4, null, grid).findViewById(R.id.img_notice).getVisibility());
		// the push service delivers a message
		main.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE"));
		// Runs the broadcast receiver on the main looper before the tile is rebuilt; without this,
		// the dot would still read GONE.
		shadowOf(Looper.getMainLooper()).idle();
		// The tile is rebuilt because the dot's visibility is read from current state when the
		// view is made.
		View tile = grid.getAdapter().getView(4, null, grid);
		assertEquals(View.VISIBLE, tile.findViewById(R.id.img_notice).getVisibility());

		grid.performItemClick(tile, 4, 4);
		assertEquals(ShenHeAct.class.getName(), startedClass(app().getNextStartedActivity()));
		assertEquals(View.GONE, grid.getAdapter().getView(4, null, grid).findViewById(R.id.img_notice).getVisibility());
		// Tapping the tile clears the shared haveShenhe flag, and that is why the rebuilt tile
		// hides the dot again.
		assertFalse(Userinfo.getInstance().haveShenhe);
	}

	@Test
	public void teacherSeesOwnModulesAndPersonalLog() {
		MainActivity main = loginToMain("laoshi", "123456");
		List<String> opened = new ArrayList<String>();
		assertEquals(Arrays.asList("我的学校", "园务管理", "个人日志", "学生食谱", "作息时间表"), tiles(main, opened));
		assertEquals(PersonalLogActivity.class.getName(), opened.get(2));
		assertEquals(View.GONE, main.findViewById(R.id.viewGroup).getVisibility());

		// only the back key asks whether to leave
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// The volume key leaves the latest alert dialog hidden, while the back key shows it.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
