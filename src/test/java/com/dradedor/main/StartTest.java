/*
 * Tests the splash screen. WelcomeActivity shows a progress dialog while it asks the server for
 * the current version, then waits three seconds. It goes to the guide on a first run (the
 * isFirstIn flag in "first_pref" is unset or true) and to login otherwise. A newer version shows
 * an update dialog that holds the splash until the user chooses: 以后再说 continues as normal, and the
 * other button starts AppUpgradeService with the full download URL. A failed version check still
 * continues.
 */
package com.dradedor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;
import com.dradedor.utils.HttpUtils;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends ServerTestBase {

	/** Starts the splash screen and waits until its version check is answered. */
	private static void startSplash() {
		// Counts the dialogs shown before this start, so the wait only looks at this splash's own
		// dialogs; this matters when a test starts the splash twice.
		int shownBefore = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// A progress dialog that was shown and is no longer showing means the version reply has
		// been handled.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().skip(shownBefore)
				.anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));
	}

	@Test
	public void firstRunShowsGuideAfterThreeSecondsThenLogin() {
		startSplash();
		// After 2900 ms nothing has started, and 100 ms more reaches the three-second mark, when
		// the guide starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(app().getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(GuideActivity.class.getName(), startedClass(app().getNextStartedActivity()));

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.findViewById(R.id.guide_start).performClick();
		assertEquals(LoginAct.class.getName(), startedClass(app().getNextStartedActivity()));
		// Tapping start in the guide clears the first-run flag, so later launches skip the guide.
		assertFalse(guide.getSharedPreferences("first_pref", Context.MODE_PRIVATE).getBoolean("isFirstIn", true));
	}

	@Test
	public void laterRunGoesToLogin() {
		RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", Context.MODE_PRIVATE)
				.edit().putBoolean("isFirstIn", false).commit();
		startSplash();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(LoginAct.class.getName(), startedClass(app().getNextStartedActivity()));
	}

	@Test
	public void newerVersionOffersUpdateAndStaysUntilOneIsChosen() throws Exception {
		JSONObject newer = new JSONObject().put("version", 2).put("message", "新版本1.3").put("url", "files/dradedor-1.3.apk");
		// The added row makes the server report version 2; it is removed in finally so that other
		// tests see only the seeded versions.
		server.rows("versions").add(newer);
		try {
			startSplash();
			Dialog update = ShadowDialog.getLatestDialog();
			assertTrue(update.isShowing());
			assertEquals("新版本1.3", ((TextView) update.findViewById(R.id.dialog_message)).getText().toString());
			// Ten seconds pass and still nothing starts, because the open dialog holds back the
			// timed navigation.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertNull(app().getNextStartedActivity());
			// 以后再说 goes on as without an update: the guide on the first run
			update.findViewById(R.id.dialog_cancel).performClick();
			assertFalse(update.isShowing());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(GuideActivity.class.getName(), startedClass(app().getNextStartedActivity()));

			startSplash();
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
			Intent service = app().getNextStartedService();
			assertEquals(AppUpgradeService.class.getName(), startedClass(service));
			// The row's relative url is resolved against the server root, which is the API base
			// with "sma/" replaced.
			assertEquals(server.baseUrl().replace("sma/", "files/dradedor-1.3.apk"), service.getStringExtra("downloadUrl"));
		} finally {
			server.rows("versions").remove(newer);
		}
	}

	@Test
	public void failedVersionCheckStillGoesOn() {
		// Port 1 refuses connections, so the version check fails. The base URL is restored once
		// the progress dialog is gone, so that later requests reach the server.
		HttpUtils.BASEURL = "http://localhost:1/";
		startSplash();
		HttpUtils.BASEURL = server.baseUrl();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(GuideActivity.class.getName(), startedClass(app().getNextStartedActivity()));
	}
}
