/*
 * Shared base for the Robolectric tests, all run against one stub school server per test class.
 * The server starts before the first test and is stopped after the last one, and JVM proxy
 * properties route the app's plain HTTP through it. Before each test the app's static HttpUtils
 * URLs are pointed at the server again, which also undoes a test that left BASEURL aimed
 * elsewhere. The helpers chain the usual path: log in, open the home screen, tap a tile and read
 * the Intent each step starts. waitFor pumps the main looper so that replies arriving on other
 * threads reach the UI.
 */
package com.dradedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.main.LoginAct;
import com.dradedor.main.MainActivity;
import com.dradedor.utils.HttpUtils;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubserver.SchoolServer;

/** Runs the app under Robolectric against the stub school server. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	protected static SchoolServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the server take any free port, so the URLs and proxy port must always be
		// read back from it.
		server = SchoolServer.start(0);
		// These proxy settings are JVM-wide, so every HttpURLConnection-style request in the test
		// process goes to the stub server, whatever host it names.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.proxyPort()));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void pointAppAtServer() {
		HttpUtils.BASEURL = server.baseUrl();
		HttpUtils.IMAGE_UP = server.imageUpUrl();
		HttpUtils.FILEURL_UP = server.fileUpUrl();
	}

	/** Runs the main looper until the condition holds (replies come on loopj's threads). */
	protected static void waitFor(BooleanSupplier condition) {
		// Gives up after 15 s of wall-clock time. The check runs before the first sleep, so a
		// condition that is already true returns at once without idling the looper.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// idle() only runs work that is already due and does not move the looper clock
			// forward. Anything posted with a delay therefore needs idleFor, as ProcurementTest
			// does.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/** Waits for the next Activity the app starts and returns its Intent. */
	protected static Intent nextStarted() {
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the Intent it pulled. getNextStartedActivity
		// removes that Intent from the queue, so calling it a second time would return the next
		// one or null.
		waitFor(() -> (next[0] = app().getNextStartedActivity()) != null);
		return next[0];
	}

	/** Types the account into LoginAct and taps 登录. */
	protected static void typeLogin(String account, String password) {
		// Builds a fresh LoginAct each time rather than going through the app's own start, so a
		// test begins at the login form whatever screen opened first.
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		((EditText) login.findViewById(R.id.login_editTextUserName)).setText(account);
		((EditText) login.findViewById(R.id.login_editTextPassWord)).setText(password);
		login.findViewById(R.id.login_login).performClick();
	}

	/** Signs in through LoginAct and returns the screen it opens. */
	protected static Intent login(String account, String password) {
		typeLogin(account, password);
		return nextStarted();
	}

	/** Signs in through LoginAct and opens the home screen it starts. */
	protected static MainActivity loginToMain(String account, String password) {
		Intent main = login(account, password);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	/** Taps the home tile with this name and returns the screen it starts. */
	protected static Intent openTile(MainActivity main, String name) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.myviewpager);
		// Only the pages the ViewPager has attached as children are searched, so a tile on a page
		// not yet built is not found and the AssertionError names the tile.
		for (int page = 0; page < pager.getChildCount(); page++) {
			GridView grid = (GridView) pager.getChildAt(page);
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				// Each tile view is made afresh from the adapter with no convert view, so its text
				// does not depend on what the grid has laid out.
				View tile = grid.getAdapter().getView(i, null, grid);
				if (text(tile, R.id.item_main_text).equals(name)) {
					grid.performItemClick(tile, i, i);
					// Reads the queue right after the click without waiting, so the result is null
					// unless the tap started an Activity synchronously.
					return app().getNextStartedActivity();
				}
			}
		}
		throw new AssertionError(name);
	}

	/** Taps the list's 查看更多 footer while the server can't be reached, waits till it is offered again, then taps it with the server back. */
	protected static void loadMoreAfterAFailure(View more) {
		// Points the app at a local port where the request fails, so the load-more ends in its
		// failure path. The footer's text has to return to its idle label before the URL is
		// restored and the second tap is made.
		HttpUtils.BASEURL = "http://localhost:1/";
		more.performClick();
		waitFor(() -> ((TextView) more).getText().toString().equals("查看更多"));
		HttpUtils.BASEURL = server.baseUrl();
		more.performClick();
	}

	protected static String startedClass(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/** The text of the TextView with this id in v. */
	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
