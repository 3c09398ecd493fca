/*
 * Tests the login screen against the test server. Correct credentials start the main screen, fill
 * the Userinfo singleton and store the account in the "login" preferences, so that the next launch
 * signs in on its own. Wrong, empty or school-less accounts only produce a toast and start
 * nothing.
 */
package com.dradedor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dradedor.ServerTestBase;
import com.dradedor.utils.Userinfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ServerTestBase {

	private static void waitForToast(String text) {
		// After the toast appears, no activity may have been started, so a refused login stays on
		// the login screen.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(app().getNextStartedActivity());
	}

	@Test
	public void accountAndPasswordOpenHomeAndAreRemembered() {
		assertEquals(MainActivity.class.getName(), startedClass(login("yuanzhang", "123456")));
		Userinfo u = Userinfo.getInstance();
		assertEquals("101", u.userid);
		assertEquals("1", u.schoolid);
		assertEquals("阳光幼儿园", u.schoolname);
		assertEquals("120", u.schoolnum);
		assertEquals("王丽华", u.userName);
		assertEquals("1", u.userRoletype);
		assertEquals(10, u.controllist.length());
		assertEquals("yuanzhang", RuntimeEnvironment.getApplication()
				.getSharedPreferences("login", Context.MODE_PRIVATE).getString("username", ""));

		// the next start signs in by itself
		Robolectric.buildActivity(LoginAct.class).setup();
		assertEquals(MainActivity.class.getName(), startedClass(nextStarted()));
	}

	@Test
	public void wrongPasswordIsRefused() {
		typeLogin("yuanzhang", "654321");
		waitForToast("账号或密码错误");
	}

	@Test
	public void emptyFieldAsksForBoth() {
		typeLogin("yuanzhang", "");
		waitForToast("请输入账号和密码");
	}

	@Test
	public void accountWithoutSchoolIsRefused() {
		typeLogin("zhangming", "123456");
		// This account's password is correct, but it has no school, so it is refused with the
		// admin message.
		waitForToast("该用户不是管理员");
	}
}
