/*
 * Walks the app's opening screens under Robolectric and prints each one. start builds the Activity
 * named by the pending Intent and pumps the main looper until the app starts another Activity or
 * the wait runs out. It then prints the screen's class name and the visible non-empty texts that
 * texts collects.
 */
package com.dradedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradedor.main.WelcomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, as its host runs it (not a test): launches WelcomeActivity against the stub server, follows each
 * screen the app opens and prints it with its visible texts, until the app waits for the user.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppStart extends ServerTestBase {

	/**
	 * Walks the view tree depth first. An invisible or gone view cuts off its whole subtree, so no
	 * text inside a hidden container is printed.
	 */
	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(" [").append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	@Test
	public void start() throws Exception {
		Intent next = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
		while (next != null) {
			// The class is looked up from the Intent's component name, so any Activity the app
			// starts can be built, not only WelcomeActivity.
			Activity screen = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			// Cleared so the inner loop runs. Without it, the Intent just used would open the same
			// screen again and the loop would never end.
			next = null;
			// Runs at most 100 rounds, each a 50 ms real sleep plus 100 ms of looper time, which
			// is about 5 s of real time per screen. The real sleep lets replies from other threads
			// arrive, and the looper time runs posted and delayed work. If no Intent comes, next
			// stays null and the outer loop stops.
			for (int i = 0; i < 100 && next == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				next = app().getNextStartedActivity();
			}
			StringBuilder out = new StringBuilder(screen.getClass().getSimpleName() + ":");
			texts(screen.getWindow().getDecorView(), out);
			System.out.println(out);
		}
		System.out.println("(waiting for the user)");
	}
}
