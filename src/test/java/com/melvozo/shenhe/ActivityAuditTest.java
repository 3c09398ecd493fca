/*
 * Checks the pending-activity tab of ShenHeAct. pending() logs in, opens the tile, taps the tab
 * and waits until the XListView holds the expected rows plus its header and footer. open() taps a
 * row, builds ShenheDetialAct from the intent started for result and waits for its title.
 * approve() taps the confirm button and hands the detail's result code back to ShenHeAct, which is
 * what makes the list reload. served() reads the server's own listing so the screen can be
 * compared with it.
 */
package com.melvozo.shenhe;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;
import com.dradedor.main.MainActivity;
import com.dradedor.yuanwuguanli.ShowVideoActivity;
import com.lj.listview.XListView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ActivityAuditTest extends ServerTestBase {
	/**
	 * Set by pending() and read by open() and approve(), so pending() must run first in each test.
	 */
	private ShenHeAct shenHe;

	/** 待审核 tile → 待审核活动 tab, after its rows (plus header and footer) are in. */
	private XListView pending(int rows) {
		MainActivity main = loginToMain("yuanzhang", "123456");
		shenHe = Robolectric.buildActivity(ShenHeAct.class, openTile(main, "待审核")).setup().get();
		shenHe.findViewById(R.id.dshhd_layo).performClick();
		// Runs the work posted by the tab tap, such as the fragment change, so that the list view
		// exists before it is looked up.
		shadowOf(getMainLooper()).idle();
		XListView list = (XListView) shenHe.findViewById(R.id.listClassNotice);
		waitFor(() -> list.getAdapter().getCount() == rows + 2);
		return list;
	}

	/** Taps a row and opens ShenheDetialAct once the activity's title is in. */
	private ShenheDetialAct open(XListView list, int position) {
		// Position is the adapter position here, so 1 is the first item, because the header sits
		// at 0.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShenheDetialAct detail = Robolectric.buildActivity(ShenheDetialAct.class, shadowOf(shenHe).getNextStartedActivityForResult().intent).setup().get();
		waitFor(() -> !text(detail, R.id.textViewTitle_top).isEmpty());
		return detail;
	}

	private static String text(ShenheDetialAct detail, int id) {
		return text(detail.findViewById(android.R.id.content), id);
	}

	/** Taps 通过 and hands its result back to ShenHeAct, as the system does when the detail closes. */
	private void approve(ShenheDetialAct detail) {
		detail.findViewById(R.id.shenhe_queren).performClick();
		waitFor(() -> detail.isFinishing());
		assertEquals("审核成功", ShadowToast.getTextOfLatestToast());
		// The detail was built from the intent started for result, so handing back getIntent()
		// lets the shadow find the request it answers.
		shadowOf(shenHe).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
	}

	private static List<String> titles(XListView list) {
		List<String> titles = new ArrayList<String>();
		// Skips the header at 0 and the footer at the last position.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++)
			titles.add(text(list.getAdapter().getView(i, null, list), R.id.textTitle));
		return titles;
	}

	/** The titles the server lists on the given endpoint for school 1. */
	private static List<String> served(String path, int rows) throws Exception {
		// Asks for page 1 with the given number of rows for school 1, the same shape of request as
		// the screen's paging.
		try (InputStream in = new URL(server.baseUrl() + path + "?schoolId=1&page=1&rows=" + rows).openStream()) {
			JSONArray a = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data").getJSONArray("rows");
			List<String> titles = new ArrayList<String>();
			for (int i = 0; i < a.length(); i++)
				titles.add(a.getJSONObject(i).getString("activityTitle"));
			return titles;
		}
	}

	private static View footer(XListView list) {
		// The footer's first child is the load-more view that loadMore() taps.
		return ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
	}

	private static void loadMore(XListView list) {
		footer(list).performClick();
	}

	@Test
	public void pendingActivityShowsPicturesOrVideoAndLeavesTheListWhenApproved() throws Exception {
		XListView list = pending(2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("大一班种植角", text(row, R.id.textTitle));
		assertEquals("李晓梅", text(row, R.id.textViewname));
		assertEquals("2026-12-10 14:00:00", text(row, R.id.textViewTime));
		// The count block is hidden in this row.
		assertEquals(View.GONE, row.findViewById(R.id.linearLayoutCount).getVisibility());
		// pulled down: the list empties at once and fills again
		NoticeAuditTest.laidOutAfter(list, ((HuodongShenheFragment) shenHe.getSupportFragmentManager().findFragmentById(R.id.fl_main_container_shenhe))::onRefresh);
		// Two rows plus the header and footer are back after the refresh.
		waitFor(() -> list.getAdapter().getCount() == 4);

		ShenheDetialAct video = open(list, 2);
		assertEquals("中一班童话剧排练", text(video, R.id.textViewTitle_top));
		video.findViewById(R.id.video_play_top).performClick();
		Intent play = nextStarted();
		assertEquals(ShowVideoActivity.class.getName(), startedClass(play));
		// The video's path is passed on as an absolute URL on the test server.
		assertEquals("http://localhost:" + server.port() + "/files/act1.mp4", play.getStringExtra("remotepath"));

		ShenheDetialAct detail = open(list, 1);
		assertEquals("活动详情", text(detail, R.id.shenhe_tyoe));
		assertEquals("大一班的小朋友在种植角种下了蒜苗和萝卜，每天轮流浇水并记录它们的生长。", text(detail, R.id.textViewContent_top));
		assertEquals("李晓梅", text(detail, R.id.textTextNameby));
		assertEquals(1, ((GridView) detail.findViewById(R.id.pubdet_gridview_top)).getAdapter().getCount());
		// An activity with pictures fills the grid with one entry and hides the video button.
		assertEquals(View.GONE, detail.findViewById(R.id.video_play_top).getVisibility());
		approve(detail);
		// Only one pending row is left after the approval.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("中一班童话剧排练", titles(list).get(0));
		// The approved activity now appears in the server's published listing.
		assertTrue(served("SchoolActivity/findPageList.do", 10).contains("大一班种植角"));
	}

	@Test
	public void loadMoreAfterAnApprovalAsksForTheNextPage() throws Exception {
		// newer than the seeds, so the approval below takes one of these; they go again at the end
		for (int i = 1; i <= 25; i++)
			server.rows("activities").add(new JSONObject().put("id", String.valueOf(600 + i)).put("schoolId", "1").put("userid", "102")
					.put("activityTitle", "活动" + i).put("activityContent", "内容" + i).put("activityType", "5").put("filetype", "")
					.put("fileid", "").put("status", "pending").put("createDate", String.format("2026-12-15 08:%02d:00", i)).put("modifyDate", ""));
		// With 25 added rows there are 27 pending in all, so the list pages by ten and a second
		// load-more is possible.
		try {
			XListView list = pending(10);
			// a load-more that fails on the network asks for the same page the next time
			loadMoreAfterAFailure(footer(list));
			// Two pages of ten plus the header and footer make 22.
			waitFor(() -> list.getAdapter().getCount() == 22);
			approve(open(list, 1));
			// The approval reloads the list from page one: 10 rows plus 2.
			waitFor(() -> list.getAdapter().getCount() == 12);
			loadMore(list);
			waitFor(() -> list.getAdapter().getCount() > 12);
			// The reload must reset the paging, so this load-more asks for page two; the 20 titles
			// then equal the server's first 20 pending rows.
			assertEquals(served("SchoolActivity/findNoPageList.do", 20), titles(list));
		} finally {
			// The added rows have ids 601 to 625, so this prefix removes them, along with any
			// other row whose id starts with 6.
			server.rows("activities").removeIf(a -> a.optString("id").startsWith("6"));
		}
	}
}
