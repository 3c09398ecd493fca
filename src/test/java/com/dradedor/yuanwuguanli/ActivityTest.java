/*
 * Robolectric tests for the activity tab of the 园务管理 screen, run as the principal account against
 * the fake server. activities() logs in, opens the tab and waits for its rows. open() taps a row
 * and builds the detail screen it starts. strayComment() adds a comment of another type on the
 * same record, so each test can check that counts and comment lists exclude it. The tests cover
 * row fields, detail pictures or video, the comment link into DiscussActivity, video download and
 * playback, and refresh plus a failed load-more.
 */
package com.dradedor.yuanwuguanli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;
import com.dradedor.main.DiscussActivity;
import com.dradedor.main.MainActivity;
import com.lj.listview.XListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

public class ActivityTest extends ServerTestBase {

	/** 园务管理 tile → 活动管理 tab, after its rows (plus header and footer) are in. */
	private static XListView activities(int rows) {
		MainActivity main = loginToMain("yuanzhang", "123456");
		SchoolManageActivity manage = Robolectric.buildActivity(SchoolManageActivity.class, openTile(main, "园务管理")).setup().get();
		manage.findViewById(R.id.bwhd_layo).performClick();
		// The tab switch posts work to the main looper; idling runs it so the list starts loading.
		shadowOf(getMainLooper()).idle();
		XListView list = (XListView) manage.findViewById(R.id.listClassNotice);
		// XListView adds a header and a footer row, so n item rows give an adapter count of n + 2.
		waitFor(() -> list.getAdapter().getCount() == rows + 2);
		return list;
	}

	/** Taps a list row and opens the detail it starts, once its first comments are in. */
	private static ListView open(XListView list, int position, int comments) {
		// Positions include the header, so position 1 is the first item; the position is also
		// passed as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Robolectric records started activities without launching them, so the detail is built
		// from the recorded intent.
		ClassActiDetailActivity detail = Robolectric.buildActivity(ClassActiDetailActivity.class, nextStarted()).setup().get();
		ListView shown = (ListView) detail.findViewById(R.id.listNoticeDetail);
		// comments + 1 counts the top detail row. The title check waits for the detail itself,
		// which is bound apart from the comments.
		waitFor(() -> shown.getAdapter().getCount() == comments + 1 && !text(shown.getAdapter().getView(0, null, shown), R.id.textViewTitle_top).isEmpty());
		return shown;
	}

	/** A comment of another kind (a notice's, type "3") on the same record id, which the activity must not show. */
	private static void strayComment(String recordId) throws Exception {
		// The id is "19" plus the record id's third character, so "501" gives "191" and "502"
		// gives "192", keeping the two stray ids apart; type "3" differs from the activity's
		// comment type.
		server.rows("comments").add(new JSONObject().put("id", "19" + recordId.charAt(2)).put("recordId", recordId).put("type", "3")
				.put("userId", "101").put("commentContent", "公告的评论").put("commentDate", "2026-12-03 08:00:00"));
	}

	@Test
	public void pictureActivityShowsRowDetailAndCommentsOfItsType() throws Exception {
		strayComment("501");
		XListView list = activities(2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("冬季亲子运动会", text(row, R.id.textTitle));
		assertEquals("王丽华", text(row, R.id.textViewname));
		assertEquals("本周五上午在操场举行冬季亲子运动会，项目有亲子接力、跳绳和拔…", text(row, R.id.textViewdigest));
		assertEquals("2026-12-02 16:00:00", text(row, R.id.textViewTime));
		// Three, not four: the stray comment on record 501 is not counted.
		assertEquals("3", text(row, R.id.textViewCount));
		assertEquals(View.VISIBLE, row.findViewById(R.id.linearLayoutPic).getVisibility());

		ListView detail = open(list, 1, 3);
		View top = detail.getAdapter().getView(0, null, detail);
		assertEquals("本周五上午在操场举行冬季亲子运动会，项目有亲子接力、跳绳和拔河，请家长们穿运动鞋准时参加。", text(top, R.id.textViewContent_top));
		assertEquals("王丽华", text(top, R.id.textviewNameby));
		assertEquals(2, ((GridView) top.findViewById(R.id.pubdet_gridview_top)).getAdapter().getCount());
		// A picture activity hides the video button.
		assertEquals(View.GONE, top.findViewById(R.id.video_play_top).getVisibility());
		assertEquals("运动会很精彩，孩子很开心", text(detail.getAdapter().getView(1, null, detail), R.id.textViewContent));
		assertEquals("李晓梅", text(detail.getAdapter().getView(1, null, detail), R.id.textViewName));
		assertEquals("（3）条评论", text(top, R.id.top_look));
		top.findViewById(R.id.top_look).performClick();
		// With ten or fewer comments the count text is plain and a tap starts nothing.
		assertNull(app().getNextStartedActivity());
	}

	@Test
	public void videoActivityPlaysTheDownloadedVideoAndOpensAllItsComments() throws Exception {
		strayComment("502");
		XListView list = activities(2);
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("小一班手工课", text(row, R.id.textTitle));
		assertEquals("李晓梅", text(row, R.id.textViewname));
		assertEquals("2026-11-25 10:00:00", text(row, R.id.textViewTime));
		assertEquals("12", text(row, R.id.textViewCount));
		assertEquals(View.GONE, row.findViewById(R.id.linearLayoutPic).getVisibility());

		// Only the first 10 of the 12 comments are shown in the detail.
		ListView detail = open(list, 2, 10);
		View top = detail.getAdapter().getView(0, null, detail);
		assertEquals(View.GONE, top.findViewById(R.id.pubdet_gridview_top).getVisibility());
		assertEquals("点击查看更多评论（12）", text(top, R.id.top_look));
		top.findViewById(R.id.top_look).performClick();
		Intent more = nextStarted();
		assertEquals(DiscussActivity.class.getName(), startedClass(more));
		// DiscussActivity gets the activity's comment type "5", so it lists that kind and never
		// the stray type "3".
		assertEquals("5", more.getStringExtra("type"));
		DiscussActivity discuss = Robolectric.buildActivity(DiscussActivity.class, more).setup().get();
		XListView all = (XListView) discuss.findViewById(R.id.discuss_listshow);
		// 12 is 10 comments plus header and footer; after load-more, 14 holds all 12, and position
		// 12 is the last comment.
		waitFor(() -> all.getAdapter().getCount() == 12);
		discuss.onLoadMore();
		waitFor(() -> all.getAdapter().getCount() == 14);
		assertEquals("期待下一次手工课", text(all.getAdapter().getView(12, null, all), R.id.textViewContent));

		assertEquals(View.VISIBLE, top.findViewById(R.id.video_play_top).getVisibility());
		top.findViewById(R.id.video_play_top).performClick();
		Intent play = nextStarted();
		String remote = "http://localhost:" + server.port() + "/files/act1.mp4";
		assertEquals(remote, play.getStringExtra("remotepath"));
		VideoView video = (VideoView) Robolectric.buildActivity(ShowVideoActivity.class, play).setup().get().findViewById(R.id.show_video_view);
		// The view becomes visible once the download is done, and it is then started.
		waitFor(() -> video.getVisibility() == View.VISIBLE);
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// The played path is a local file whose bytes match what the server serves, so the video
		// is downloaded before it plays.
		try (InputStream served = new URL(remote).openStream()) {
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(Paths.get(shadowOf(video).getVideoPath())));
		}
	}

	@Test
	public void refreshAndAFailedLoadMoreLoseNoRows() throws Exception {
		List<JSONObject> added = new ArrayList<JSONObject>();
		// Nine rows, ids 591 to 599, are all older than the fixture's two activities, so they list
		// after them with 旧活动1 last; 11 rows make one full page of 10 and a second page of 1.
		for (int i = 1; i <= 9; i++)
			added.add(new JSONObject().put("id", "59" + i).put("schoolId", "1").put("userid", "101").put("activityTitle", "旧活动" + i)
					.put("activityContent", "内容" + i).put("activityType", "5").put("filetype", "").put("fileid", "").put("status", "published")
					.put("createDate", "2026-11-0" + i + " 08:00:00").put("modifyDate", ""));
		// The rows go into the server's shared store and are removed in finally, so the tests that
		// follow see the original data.
		server.rows("activities").addAll(added);
		try {
			XListView list = activities(10);
			// a pull clears the rows; the list is resized before the reply comes
			long t = SystemClock.uptimeMillis();
			// Down at y 10 and up at y 310, a 300 px downward drag at x 100 that starts a
			// pull-to-refresh.
			for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 310 }, { MotionEvent.ACTION_UP, 310 } })
				list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
			// Shrinking the list by one pixel forces a layout pass while the rows are cleared and
			// before the reply; the full count must still come back.
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
			waitFor(() -> list.getAdapter().getCount() == 12);

			// page 2 fails on the network, then comes when asked again
			TextView more = (TextView) ((ViewGroup) list.getAdapter().getView(11, null, list)).getChildAt(0);
			loadMoreAfterAFailure(more);
			waitFor(() -> list.getAdapter().getCount() == 13);
			// After the second page, position 11 holds the oldest added row.
			assertEquals("旧活动1", text(list.getAdapter().getView(11, null, list), R.id.textTitle));
		} finally {
			server.rows("activities").removeAll(added);
		}
	}
}
