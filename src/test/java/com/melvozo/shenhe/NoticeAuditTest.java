/*
 * Tests the notice tab that ShenHeAct shows first. The first test checks the rows' text and a
 * picture that loads in, opens a detail for result and approves it, sees the notice leave the
 * pending list, and then sees SchoolManageActivity list it first among the published notices. The
 * second test recreates the activity and checks that the container holds a single list, that a
 * refresh still refills it, and that switching tab adds the second fragment's view.
 * ActivityAuditTest reuses laidOutAfter.
 */
package com.melvozo.shenhe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;
import com.dradedor.main.MainActivity;
import com.dradedor.yuanwuguanli.SchoolManageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class NoticeAuditTest extends ServerTestBase {

	/** Item rows of an XListView (a header row before them, a footer row after). */
	private static int rows(ListView list) {
		// Gives 0 until the list has an adapter, so waitFor can poll before the first load.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 2;
	}

	/** Runs a pull or tap, then lays the list out before the reply: a list changed without notify throws here. */
	static void laidOutAfter(ListView lv, Runnable action) {
		lv.forceLayout();
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		action.run();
		lv.layout(0, 0, 480, 800);
	}

	@Test
	public void approvedNoticeLeavesThePendingListForThePublished() {
		MainActivity main = loginToMain("yuanzhang", "123456");
		ShenHeAct audit = Robolectric.buildActivity(ShenHeAct.class, openTile(main, "待审核")).setup().get();
		ListView list = (ListView) audit.findViewById(R.id.listNoticeManage);
		waitFor(() -> rows(list) == 2);
		// With only two pending notices, the first load already reports that there is no more
		// data.
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());
		View first = list.getAdapter().getView(1, null, list), second = list.getAdapter().getView(2, null, list);
		assertEquals("教师业务培训通知", text(first, R.id.textViewTitle));
		// The row shows only the start of the content and cuts it with an ellipsis; the full text
		// is checked in the detail below.
		assertEquals("本周六上午在多功能厅举行教师业务培训，请全体老师准时参加，并…", text(first, R.id.textViewInfo));
		assertEquals("李晓梅", text(first, R.id.textTextName));
		// The time field puts the author and the time together, separated by three spaces.
		assertEquals("李晓梅   2026-12-15 14:10:00", text(first, R.id.textViewTime));
		assertEquals("食堂开放参观", text(second, R.id.textViewTitle));
		// the second one's picture (photo1.png, 64x48) replaces the 64x64 placeholder
		ImageView pic = (ImageView) second.findViewById(R.id.imageViewPic);
		// Height alone tells the placeholder (64 high) from the loaded picture (48 high).
		waitFor(() -> pic.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) pic.getDrawable()).getBitmap().getHeight() == 48);

		// the first has no pictures (an empty picList): its detail still shows and names the author
		list.performItemClick(first, 1, 1);
		// The row tap starts the detail for result; its intent is kept to hand the result back
		// later.
		ShadowActivity.IntentForResult open = shadowOf(audit).getNextStartedActivityForResult();
		ShenheDetialAct detail = Robolectric.buildActivity(ShenheDetialAct.class, open.intent).setup().get();
		View shown = detail.getWindow().getDecorView();
		waitFor(() -> text(shown, R.id.textViewContent_top).length() > 0);
		assertEquals("公告详情", text(shown, R.id.shenhe_tyoe));
		assertEquals("教师业务培训通知", text(shown, R.id.textViewTitle_top));
		assertEquals("本周六上午在多功能厅举行教师业务培训，请全体老师准时参加，并带好笔记本。", text(shown, R.id.textViewContent_top));
		assertEquals("2026-12-15 14:10:00", text(shown, R.id.textTextTime_top));
		// The author name is followed by two tab characters.
		assertEquals("李晓梅\t\t", text(shown, R.id.textTextNameby));

		detail.findViewById(R.id.shenhe_queren).performClick();
		waitFor(detail::isFinishing);
		assertEquals("审核成功", ShadowToast.getTextOfLatestToast());
		// The detail's result code is fed back as the system would, and this is what reloads the
		// pending list.
		shadowOf(audit).receiveResult(open.intent, shadowOf(detail).getResultCode(), null);
		// One pending notice is left.
		waitFor(() -> rows(list) == 1);
		assertEquals("食堂开放参观", text(list.getAdapter().getView(1, null, list), R.id.textViewTitle));

		// 园务管理 now lists it among the published, newest first
		SchoolManageActivity manage = Robolectric.buildActivity(SchoolManageActivity.class, openTile(main, "园务管理")).setup().get();
		ListView published = (ListView) manage.findViewById(R.id.listNoticeManage);
		// Four published notices, with the one just approved first.
		waitFor(() -> rows(published) == 4);
		assertEquals("教师业务培训通知", text(published.getAdapter().getView(1, null, published), R.id.textViewTitle));
	}

	@Test
	public void recreatedScreenShowsOneListThatRefreshes() {
		ActivityController<ShenHeAct> screen = Robolectric.buildActivity(ShenHeAct.class, openTile(loginToMain("yuanzhang", "123456"), "待审核")).setup();
		waitFor(() -> rows((ListView) screen.get().findViewById(R.id.listNoticeManage)) == 2);
		screen.recreate();
		ShenHeAct audit = screen.get();
		ViewGroup box = audit.findViewById(R.id.fl_main_container_shenhe);
		// After recreation the restored fragment is the only view in the container, so no second
		// list is added on top of it.
		assertEquals(1, box.getChildCount());
		ListView list = (ListView) audit.findViewById(R.id.listNoticeManage);
		waitFor(() -> rows(list) == 2);
		// pulled down: the list empties at once and fills again
		laidOutAfter(list, ((GonggaoShenheFragment) audit.getSupportFragmentManager().findFragmentById(R.id.fl_main_container_shenhe))::onRefresh);
		// The refresh empties the list, then refills it with the same two rows.
		waitFor(() -> rows(list) == 2);
		audit.findViewById(R.id.dshhd_layo).performClick();
		// Switching tab adds the activity fragment's view beside the notice list instead of
		// replacing it, so the container holds two.
		waitFor(() -> box.getChildCount() == 2);
	}
}
