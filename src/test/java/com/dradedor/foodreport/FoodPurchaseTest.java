/*
 * Covers the food-purchase report screens from the principal's statistics tile. The list shows
 * days newest first, with a header and a load-more footer. The publish form is opened for a result
 * with request code 1000 and rejects a save until each field is given, in a fixed order. A saved
 * purchase is sent back through onActivityResult and refreshes the list. A day opens its types, a
 * type opens its records, and a record opens its full detail. The tests share the static server's
 * purchase rows, so the second test finds its day by counting back from the end.
 */
package com.dradedor.foodreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;
import com.squareup.timessquare.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FoodPurchaseTest extends ServerTestBase {

	/** Signs in as the principal, taps the 采买报表 tile and opens the list it starts. */
	private static FoodPurchasingStatisticsActivity openDays() {
		return Robolectric.buildActivity(FoodPurchasingStatisticsActivity.class, openTile(loginToMain("yuanzhang", "123456"), "采买报表")).setup().get();
	}

	/**
	 * Collects every TextView's text, depth first, with no visibility check, so hidden texts are
	 * included too.
	 */
	private static List<String> texts(View v, List<String> texts) {
		if (v instanceof TextView)
			texts.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), texts);
		return texts;
	}

	/** The texts of the list's row at this position once it has loaded (rows - 1 is the last position). */
	private static List<String> row(ListView lv, int rows, int position) {
		// Waits for the adapter to exist and to hold exactly rows entries before building the
		// requested row from it. The view is made without a convert view, so an off-screen row can
		// be read as well.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
		return texts(lv.getAdapter().getView(position, null, lv), new ArrayList<String>());
	}

	/** Taps the row and opens the screen it starts. */
	private static <T extends android.app.Activity> T open(Class<T> screen, ListView lv, int position) {
		// The item id is passed as the position, and nextStarted waits, because the screen may be
		// started after a reply arrives.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		Intent next = nextStarted();
		assertEquals(screen.getName(), startedClass(next));
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static void saveShows(FoodPurchaseDailyReportActivity form, String toast) {
		// Lets delayed UI work finish before Save is tapped, so the toast read afterwards belongs
		// to this tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		form.findViewById(R.id.foodreport_save).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private static void type(FoodPurchaseDailyReportActivity form, int id, String text) {
		((TextView) form.findViewById(id)).setText(text);
	}

	private static String text(FoodPurchaseDailyReportActivity form, int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	@Test
	public void aSavedPurchaseJoinsTheDailyReports() throws Exception {
		FoodPurchasingStatisticsActivity days = openDays();
		ListView list = (ListView) days.findViewById(R.id.foodlist);
		// header, six days newest first, footer
		assertEquals(Arrays.asList("填写日期：2015-04-08", "发布者：王丽华", "￥280"), row(list, 8, 1));
		assertEquals(Arrays.asList("填写日期：2015-03-03", "发布者：王丽华", "￥530"), row(list, 8, 4));
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());

		days.findViewById(R.id.textViewPublish_foodpurchasingstatistics).performClick();
		ShadowActivity.IntentForResult publish = shadowOf(days).getNextStartedActivityForResult();
		// The publish button must use startActivityForResult with code 1000, the same code the
		// list checks when the form returns.
		assertEquals(1000, publish.requestCode);
		FoodPurchaseDailyReportActivity form = Robolectric.buildActivity(FoodPurchaseDailyReportActivity.class, publish.intent).setup().get();
		Spinner types = (Spinner) form.findViewById(R.id.foodreport_type);
		// The type spinner gets its adapter only once the type names arrive from the server.
		waitFor(() -> types.getAdapter() != null);
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < types.getCount(); i++)
			names.add(types.getItemAtPosition(i));
		assertEquals(Arrays.asList("请选择采购类型", "蔬菜", "肉类", "粮油", "调味品"), names);

		// the checks in order, each named until its entry is given
		saveShows(form, "请选择采购类型");
		types.setSelection(2);
		saveShows(form, "请输入名称");
		type(form, R.id.foodreport_title, "牛奶");
		saveShows(form, "请选择日期");
		form.findViewById(R.id.foodreport_date).performClick();
		AlertDialog calendar = ShadowAlertDialog.getLatestAlertDialog();
		CalendarPickerView picker = (CalendarPickerView) calendar.findViewById(R.id.calendar_view);
		// 86400000 ms is one day, so this picks tomorrow, which the form refuses while keeping the
		// calendar open.
		picker.selectDate(new Date(System.currentTimeMillis() + 86400000L));
		calendar.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您选的日期还没到，请重新选择", ShadowToast.getTextOfLatestToast());
		assertTrue(calendar.isShowing());
		// Today is formatted before it is picked. A run that crosses midnight between these lines
		// could see the two values differ.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		picker.selectDate(new Date());
		calendar.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(today, text(form, R.id.foodreport_date));
		saveShows(form, "请输入单价");
		// the price keeps two decimals; the total is price × quantity, and a quantity of 0 is cleared
		type(form, R.id.foodreport_price, "12.345");
		// Typing 12.345 leaves 12.34, so extra decimals are cut off, not rounded.
		assertEquals("12.34", text(form, R.id.foodreport_price));
		saveShows(form, "请输入计量单位");
		type(form, R.id.foodreport_unit, "箱");
		saveShows(form, "请输入数量");
		type(form, R.id.foodreport_num, "0");
		assertEquals("", text(form, R.id.foodreport_num));
		type(form, R.id.foodreport_num, "3");
		// 12.34 × 3 = 37.02. The total is recomputed whenever either field changes.
		assertEquals("37.02", text(form, R.id.foodreport_totalPrice));
		// a price or quantity begun with a lone dot shows no total until a digit follows
		type(form, R.id.foodreport_price, ".");
		// A price that is only a dot clears the total instead of failing to parse.
		assertEquals("", text(form, R.id.foodreport_totalPrice));
		type(form, R.id.foodreport_num, ".");
		type(form, R.id.foodreport_num, "3");
		type(form, R.id.foodreport_price, "12.5");
		// With both fields set again, 12.5 × 3 = 37.5, and the total shows no trailing zero.
		assertEquals("37.5", text(form, R.id.foodreport_totalPrice));
		type(form, R.id.foodreport_supplier, "光明乳业");
		type(form, R.id.foodreport_supplierQu, "城西区");
		form.findViewById(R.id.foodreport_save).performClick();
		// Saving goes to the server, so the success toast is polled for. Only after it does the
		// form set result 1000 and finish.
		waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1000, shadowOf(form).getResultCode());
		assertTrue(form.isFinishing());

		// Hands the result back to the list by hand, because Robolectric does not pass it on by
		// itself. The list then empties itself and reloads.
		shadowOf(days).receiveResult(publish.intent, 1000, null);
		// laid out before the reply, the emptied list has told the list view
		list.layout(0, 0, 480, 800);
		// Nine rows are the header, the six seeded days, today's new day and the footer.
		waitFor(() -> list.getAdapter().getCount() == 9);
		assertEquals(Arrays.asList("填写日期：" + today, "发布者：王丽华", "￥37.5"), row(list, 9, 1));
		FoodPurchaseDetailsActivity day = open(FoodPurchaseDetailsActivity.class, list, 1);
		// The form saved spinner position 2, so the day's one type is 肉类, with the 37.5 total.
		assertEquals(Arrays.asList("类别：肉类", "￥37.5"), row((ListView) day.findViewById(R.id.foodpurchasedetails_list), 1, 0));
	}

	@Test
	public void aDayOpensItsTypesTheirRecordsAndARecord() {
		ListView list = (ListView) openDays().findViewById(R.id.foodlist);
		// the fourth day of the seeds, after today's when the other test has saved one
		waitFor(() -> list.getAdapter().getCount() >= 8);
		FoodPurchaseDetailsActivity day = open(FoodPurchaseDetailsActivity.class, list, list.getAdapter().getCount() - 4);
		assertEquals("2015-03-03", ((TextView) day.findViewById(R.id.texttitle_foodpurchasedetails)).getText().toString());
		ListView types = (ListView) day.findViewById(R.id.foodpurchasedetails_list);
		assertEquals(Arrays.asList("类别：蔬菜", "￥140"), row(types, 2, 0));
		assertEquals(Arrays.asList("类别：肉类", "￥390"), row(types, 2, 1));

		// Position 0 of the types is 蔬菜, which opens that type's records for the day.
		ListView records = (ListView) open(FoodPurchasingListDetailsStatisticsActivity.class, types, 0).findViewById(R.id.foodpurchasedetails_list);
		assertEquals(Arrays.asList("名称：土豆", "发布时间：2015-03-03 09:30:00", "￥60"), row(records, 2, 0));
		assertEquals(Arrays.asList("名称：西红柿", "发布时间：2015-03-03 09:41:00", "￥80"), row(records, 2, 1));

		FoodDetailsAct record = open(FoodDetailsAct.class, records, 1);
		List<String> shown = new ArrayList<String>();
		for (int id : new int[] {R.id.food_type, R.id.food_date, R.id.food_supplier, R.id.food_supplierQu, R.id.food_purchaser,
				R.id.food_signer, R.id.food_price, R.id.food_unit, R.id.food_num, R.id.food_totalPrice})
			shown.add(((TextView) record.findViewById(id)).getText().toString());
		// The detail screen shows every stored field of the second record. Its price of 3.2 for a
		// quantity of 25 gives the 80 total.
		assertEquals(Arrays.asList("蔬菜", "2015-03-03", "绿源蔬菜配送", "经开区", "孙阿姨", "王丽华", "3.2", "斤", "25", "80"), shown);
	}

	@Test
	public void aFailedLoadMoreAsksForTheSamePageAgain() throws Exception {
		// Five older days are added, which makes ten days plus the header and footer once loaded.
		// The finally block takes them off the shared server again.
		List<JSONObject> old = new ArrayList<JSONObject>();
		for (int d = 1; d <= 5; d++)
			old.add(new JSONObject().put("schoolId", "1").put("purchaseDate", "2014-11-0" + d).put("creator", "王丽华").put("totalPrice", "10"));
		server.rows("purchases").addAll(old);
		try {
			ListView list = (ListView) openDays().findViewById(R.id.foodlist);
			// Twelve rows mean the first page holds ten days. That needs at least ten days on the
			// server, so a day saved by the other test also fits, as only the first page is
			// counted.
			row(list, 12, 1);
			// Position 11 is the footer, and its first child is the load-more text that the
			// failure helper taps twice.
			TextView more = (TextView) ((ViewGroup) list.getAdapter().getView(11, null, list)).getChildAt(0);
			loadMoreAfterAFailure(more);
			waitFor(() -> list.getAdapter().getCount() > 12);
			// count − 2 is the last day row, just above the footer, which must be the oldest added
			// day. That shows the failed page was asked for again rather than skipped.
			assertEquals("填写日期：2014-11-01", row(list, list.getAdapter().getCount(), list.getAdapter().getCount() - 2).get(0));
		} finally {
			server.rows("purchases").removeAll(old);
		}
	}
}
