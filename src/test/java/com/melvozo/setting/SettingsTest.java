/*
 * Tests the rows of SettingsAct: feedback, password change, switching user and the update check.
 * Each test starts from openSettings, which logs in and builds the screen from the intent the
 * settings icon started. Replies arrive through the network, so their toasts are polled with
 * waitForToast, while checks made on the device are asserted at once. The password test runs local
 * validation cases in order, each expecting the first failing check's toast. It then sends a wrong
 * old password, which the server rejects, and finally a real change that returns to login and
 * clears the saved username.
 */
package com.melvozo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;
import com.dradedor.main.LoginAct;
import com.dradedor.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends ServerTestBase {

	/** Signs in, taps the settings icon and opens SettingsAct. */
	private static SettingsAct openSettings(String account, String password) {
		MainActivity main = loginToMain(account, password);
		main.findViewById(R.id.textview_set).performClick();
		return Robolectric.buildActivity(SettingsAct.class, nextStarted()).setup().get();
	}

	private static void waitForToast(String text) {
		// Polls until the newest toast has this exact text, since toasts for server replies come
		// after the tap returns.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Types the three fields and taps 完成. */
	private static void change(PasswordActivity screen, String old, String one, String two) {
		((EditText) screen.findViewById(R.id.editTextOld)).setText(old);
		((EditText) screen.findViewById(R.id.editTextNewOne)).setText(one);
		((EditText) screen.findViewById(R.id.editTextNewTwo)).setText(two);
		screen.findViewById(R.id.password_finish).performClick();
	}

	@Test
	public void feedbackIsSentAndStored() throws Exception {
		SettingsAct settings = openSettings("yuanzhang", "123456");
		settings.findViewById(R.id.setting_relativeFeedback).performClick();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, nextStarted()).setup().get();
		EditText text = (EditText) feedback.findViewById(R.id.editTextContent);
		// Spaces only count as empty; the toast is checked without waiting because no request is
		// sent.
		text.setText("   ");
		feedback.findViewById(R.id.textViewSubmit).performClick();
		assertEquals("输入点什么呗", ShadowToast.getTextOfLatestToast());

		text.setText("  希望增加请假功能 ");
		feedback.findViewById(R.id.textViewSubmit).performClick();
		waitForToast("感谢提交意见");
		// A stored feedback clears the input field.
		assertEquals("", text.getText().toString());
		JSONObject stored = server.rows("feedback").get(0);
		assertEquals("101", stored.getString("userid"));
		// The surrounding spaces are trimmed before the content is stored.
		assertEquals("希望增加请假功能", stored.getString("content"));
	}

	@Test
	public void passwordChecksRunInOrderThenOnlyTheNewPasswordSignsIn() {
		SettingsAct settings = openSettings("laoshi", "123456");
		settings.findViewById(R.id.setting_relativePassword).performClick();
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, nextStarted()).setup().get();
		// Each row gives the old, new and repeated password and the toast expected. The order
		// shows which check wins: " abcde " has 7 characters yet fails the length check, so the
		// new password is trimmed to 5 before it is measured, and "abc" in the repeat fails on
		// length before any mismatch is checked.
		String[][] cases = {
				{ "", "", "", "请输入旧密码" },
				{ "12345", "", "", "密码长度不合法 6位以上" },
				{ "123456", "", "", "请输入新密码" },
				{ "123456", " abcde ", "", "新密码长度不合法 6位以上" },
				{ "123456", "abcdef", "", "请再次输入新密码" },
				{ "123456", "abcdef", "abc", "新密码长度不合法 6位以上" },
				{ "123456", "abcdef", "abcdeg", "两次新密码不一致" },
				{ "123456", "123456", "123456", "请检查修改新旧密码是否变更" } };
		for (String[] c : cases) {
			change(screen, c[0], c[1], c[2]);
			// The toasts are read without waiting, so every one of these checks runs on the
			// device.
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// No rejected case starts another screen.
		assertNull(app().getNextStartedActivity());

		change(screen, "654321", "abcdef", "abcdef");
		// A wrong old password passes the local checks and the server rejects it.
		waitForToast("旧密码错误");
		change(screen, "123456", "abcdef", "abcdef");
		assertEquals(LoginAct.class.getName(), startedClass(nextStarted()));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// A successful change sends the user to LoginAct and empties the username saved in the
		// "login" preferences.
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).getString("username", ""));

		typeLogin("laoshi", "123456");
		waitForToast("账号或密码错误");
		// The old password is now refused and only the new one reaches MainActivity.
		assertEquals(MainActivity.class.getName(), startedClass(login("laoshi", "abcdef")));
	}

	@Test
	public void switchUserReturnsToLoginWithoutSigningIn() {
		SettingsAct settings = openSettings("yuanzhang", "123456");
		settings.findViewById(R.id.changeuser).performClick();
		Intent login = nextStarted();
		assertEquals(LoginAct.class.getName(), startedClass(login));
		// A default of "x" makes a removed key fail this check, so the username must be stored as
		// an empty string.
		assertEquals("", settings.getSharedPreferences("login", Context.MODE_PRIVATE).getString("username", "x"));
		int dialogs = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(LoginAct.class, login).setup();
		// LoginAct opened from this intent shows no new dialog and starts nothing, so it does not
		// sign in by itself.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertNull(app().getNextStartedActivity());
	}

	@Test
	public void updateCheckSaysLatestWhenTheServerHasThisVersion() {
		SettingsAct settings = openSettings("yuanzhang", "123456");
		settings.findViewById(R.id.setting_relativeUpdate).performClick();
		// The server reports the version the app already has.
		waitForToast("当前是最新版本");
	}
}
