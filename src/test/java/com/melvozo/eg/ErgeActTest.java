/*
 * Drives ErgeAct under Robolectric against the test server that ServerTestBase runs. Each test
 * logs in, opens the tile that starts ErgeAct, and waits for items before touching the list. The
 * helpers turn item indexes into adapter positions (position 0 is the pull header), open a row's
 * button strip, and lay the list out around a request so that an adapter changed without notify
 * fails. The tests cover the category buttons, the item icons, the play, detail and share buttons,
 * paging by ten with a load-more footer and a refresh, and the loading dialog closing when
 * categories are empty or the request fails.
 */
package com.melvozo.eg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;
import com.dradedor.utils.HttpUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.SchoolServer;

public class ErgeActTest extends ServerTestBase {

	private static ErgeAct open() {
		ErgeAct act = Robolectric.buildActivity(ErgeAct.class, openTile(loginToMain("yuanzhang", "123456"), "益智乐园")).setup().get();
		// The header and footer always make two rows, so a count above 2 means at least one item
		// has arrived.
		waitFor(() -> ((ListView) act.findViewById(R.id.listeg)).getCount() > 2);
		return act;
	}

	/** Item i's row (after the pull header) as the list shows it. */
	private static View row(ListView lv, int i) {
		// Passing null as the view to reuse makes the adapter build a fresh row rather than return
		// one the list has laid out.
		return lv.getAdapter().getView(i + 1, null, lv);
	}

	private static String title(ListView lv, int i) {
		return ((TextView) row(lv, i).findViewById(R.id.ergename)).getText().toString();
	}

	/** Taps item i's row: its strip opens. */
	private static View strip(ListView lv, int i) {
		View row = row(lv, i);
		// The same fresh row is passed as the clicked view, so the listener changes this row and
		// the check below reads it.
		lv.performItemClick(row, i + 1, i + 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.erge_lay1).getVisibility());
		return row;
	}

	/** Runs a pull or tap, then lays the list out before the reply: a list changed without notify throws here. */
	static void laidOutAfter(ListView lv, Runnable action) {
		// Marking the list as needing layout makes the later layout call run even if nothing else
		// changed.
		lv.forceLayout();
		// Measuring records the adapter's count in the list; the layout after the action compares
		// it with the adapter's current count, and only a notify brings the two back in line.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		action.run();
		lv.layout(0, 0, 480, 800);
	}

	@Test
	public void categoriesAndItemsPlayShowAndShare() throws Exception {
		ErgeAct act = open();
		LinearLayout buttons = act.findViewById(R.id.titielay);
		// The button row holds one button per category the server returns; here there are three.
		assertEquals(3, buttons.getChildCount());
		assertEquals("儿歌", ((Button) buttons.getChildAt(0)).getText().toString());
		assertEquals("动画", ((Button) buttons.getChildAt(2)).getText().toString());
		// The first, selected category has white text, while an unselected one uses the green
		// shown below.
		assertEquals(Color.WHITE, ((Button) buttons.getChildAt(0)).getCurrentTextColor());
		assertEquals(Color.parseColor("#85ba51"), ((Button) buttons.getChildAt(1)).getCurrentTextColor());
		ListView lv = act.findViewById(R.id.listeg);
		// Two items plus the header and footer rows.
		assertEquals(2 + 2, lv.getCount());
		assertEquals("小星星", title(lv, 0));
		// The icon follows the item's media type: the mp3 drawable here and the mp4 drawable for
		// the second item.
		assertEquals(R.drawable.mp3, shadowOf(((ImageView) row(lv, 0).findViewById(R.id.egtype)).getDrawable()).getCreatedFromResId());
		assertEquals("两只老虎", title(lv, 1));
		assertEquals(R.drawable.mp4, shadowOf(((ImageView) row(lv, 1).findViewById(R.id.egtype)).getDrawable()).getCreatedFromResId());

		strip(lv, 0).findViewById(R.id.ergebtn2).performClick();
		Intent play = app().getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("audio/mp3", play.getType());
		// Fetching the intent's URL from the server gives back exactly the stored file, so the
		// play link points at the item's own file.
		assertArrayEquals(SchoolServer.class.getResourceAsStream("files/xiaoxingxing.mp3").readAllBytes(),
				new URL(play.getDataString()).openStream().readAllBytes());
		View row = strip(lv, 1);
		row.findViewById(R.id.ergebtn2).performClick();
		play = app().getNextStartedActivity();
		assertEquals("video/mp4", play.getType());
		assertArrayEquals(SchoolServer.class.getResourceAsStream("files/liangzhilaohu.mp4").readAllBytes(),
				new URL(play.getDataString()).openStream().readAllBytes());

		row.findViewById(R.id.ergebtn3).performClick();
		// The detail button shows the item's content as an alert message.
		assertEquals("两只老虎，两只老虎，跑得快，跑得快。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		row.findViewById(R.id.ergebtn1).performClick();
		Intent chooser = app().getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The link line matches the play URL of this same item; startsWith leaves room for more
		// text after the three lines.
		assertTrue(text, text.startsWith("名称：两只老虎\n详情：两只老虎，两只老虎，跑得快，跑得快。\n链接：" + play.getDataString() + "\n"));
	}

	@Test
	public void otherCategoryPagedByTenAndRefreshed() throws Exception {
		// Eleven extra items of typeid 3 reuse the second seed item's path, so the third category
		// holds 12 items, more than one page of ten.
		for (int i = 1; i <= 11; i++)
			server.rows("puzzles").add(new JSONObject().put("id", "" + (100 + i)).put("typeid", "3").put("title", "动画" + i)
					.put("content", "").put("path", server.rows("puzzles").get(1).getString("path")).put("type", "1"));
		ErgeAct act = open();
		ListView lv = act.findViewById(R.id.listeg);
		// The category switch runs inside laidOutAfter, so the list fails here unless the screen
		// notifies its adapter of the new items.
		laidOutAfter(lv, () -> ((LinearLayout) act.findViewById(R.id.titielay)).getChildAt(2).performClick());
		// Ten items come in the first page: the seed item at index 0, then 动画1 to 动画9, which is
		// why index 9 is 动画9.
		waitFor(() -> lv.getCount() == 2 + 10);
		assertEquals("小蝌蚪找妈妈", title(lv, 0));
		assertEquals("动画9", title(lv, 9));
		// The test keeps this load-more view and reads its visibility after later loads, so it
		// relies on the adapter handing back the footer the screen keeps updating.
		View more = ((LinearLayout) lv.getAdapter().getView(lv.getCount() - 1, null, lv)).getChildAt(0);
		assertEquals(View.VISIBLE, more.getVisibility());

		more.performClick();
		// Page two brings the last 2 of the 12 items, which puts 动画11 at index 11.
		waitFor(() -> lv.getCount() == 2 + 12);
		assertEquals("动画11", title(lv, 11));
		// A page shorter than ten hides load-more.
		assertEquals(View.GONE, more.getVisibility());

		// A refresh goes back to the first page: ten items again, with load-more shown once more.
		laidOutAfter(lv, act::onRefresh);
		waitFor(() -> lv.getCount() == 2 + 10);
		assertEquals("小蝌蚪找妈妈", title(lv, 0));
		assertEquals(View.VISIBLE, more.getVisibility());
	}

	@Test
	public void noCategoryOrAFailedCategoryRequestClosesTheDialog() throws Exception {
		Intent tile = openTile(loginToMain("yuanzhang", "123456"), "益智乐园");
		// The category rows are copied and then cleared, and the finally block puts them back, so
		// later tests still see the seed categories.
		List<JSONObject> types = new ArrayList<>(server.rows("puzzleTypes"));
		server.rows("puzzleTypes").clear();
		try {
			Robolectric.buildActivity(ErgeAct.class, tile).setup();
			// The newest dialog is the one that setup() shows while the categories load.
			Dialog none = ShadowDialog.getLatestDialog();
			waitFor(() -> !none.isShowing());
		} finally {
			server.rows("puzzleTypes").addAll(types);
		}

		// Port 1 makes the category request fail to connect; the base URL is restored right after
		// setup(), so the test relies on the request taking its URL during setup.
		HttpUtils.BASEURL = "http://localhost:1/";
		ErgeAct act = Robolectric.buildActivity(ErgeAct.class, tile).setup().get();
		HttpUtils.BASEURL = server.baseUrl();
		Dialog failed = ShadowDialog.getLatestDialog();
		waitFor(() -> !failed.isShowing());
		// After the failure no category buttons are added.
		assertEquals(0, ((LinearLayout) act.findViewById(R.id.titielay)).getChildCount());
	}
}
