/*
 * Robolectric tests for the notice part of the 园务管理 screen, run against the fake server's shared
 * tables. They cover the published list and its paging and refresh, the notice detail with
 * pictures and paged comments, publishing with input checks and one-by-one picture upload,
 * publishing or deleting drafts, re-creation with a pending result, leaving before a reply, and a
 * draft that no longer exists. Row helpers work in item rows of an XListView, skipping its header
 * and footer, while pullDown() sends a synthetic drag. Tests that add server rows or change
 * HttpUtils URLs undo it before they end.
 */
package com.dradedor.yuanwuguanli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;
import com.dradedor.main.DiscussActivity;
import com.dradedor.main.MainActivity;
import com.dradedor.utils.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NoticeTest extends ServerTestBase {

	/** Logs in as the principal, taps 园务管理 and waits for the first page of published notices. */
	private static SchoolManageActivity openNotices() {
		MainActivity main = loginToMain("yuanzhang", "123456");
		SchoolManageActivity manage = Robolectric.buildActivity(SchoolManageActivity.class, openTile(main, "园务管理")).setup().get();
		// Notices are the tab shown on entry, so waiting for any item row means the first page has
		// arrived.
		waitFor(() -> rows(list(manage)) > 0);
		return manage;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listNoticeManage);
	}

	/** Item rows of an XListView (a header row before them, a footer row after). */
	private static int rows(ListView list) {
		// Before the reply the adapter is null and 0 is returned; otherwise, for example, a count
		// of 5 with one header and one footer gives 3.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The row at this list position (header included), bound by the list's adapter. */
	private static View row(ListView list, int position) {
		// A fresh view is bound each call, so it shows the adapter's data at that moment rather
		// than what is on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of the view with this id in every item row. */
	private static List<String> column(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows(list); i++)
			texts.add(text(row(list, i + list.getHeaderViewsCount()), id));
		return texts;
	}

	/** The XListView's 查看更多 footer. */
	private static View footer(ListView list) {
		// The last adapter position is the footer; the visibility of its first child tells whether
		// more pages can be asked for.
		return ((ViewGroup) row(list, list.getAdapter().getCount() - 1)).getChildAt(0);
	}

	private static void pullDown(View list) {
		long t = SystemClock.uptimeMillis();
		// A 300 px downward drag at x 100, as in the activity tests, which starts the refresh.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 310 }, { MotionEvent.ACTION_UP, 310 } })
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
	}

	private static JSONObject notice(String title) throws Exception {
		// Returns the first stored notice with exactly this title, or null, which is how deletions
		// are checked.
		for (JSONObject n : server.rows("notices"))
			if (n.getString("tntitle").equals(title))
				return n;
		return null;
	}

	private static byte[] fetch(String url) throws Exception {
		// Reads the whole response and closes the stream.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void publishedNoticesShowTheirStoredFields() {
		ListView list = list(openNotices());
		// Only the three published notices appear, newest first; drafts and pending ones are left
		// out.
		assertEquals(Arrays.asList("元旦放假通知", "小一班家长开放日", "冬季传染病预防提示"), column(list, R.id.textViewTitle));
		View first = row(list, 1);
		// The list shows a shortened digest ending in an ellipsis.
		assertEquals("根据上级安排，我园元旦放假时间为2027年1月1日至1月3日…", text(first, R.id.textViewInfo));
		assertEquals("2026-12-14 09:30:00", text(first, R.id.textViewTime));
		assertEquals(Arrays.asList("王丽华", "李晓梅", "王丽华"), column(list, R.id.textTextName));
		assertEquals(Arrays.asList("12", "2", "0"), column(list, R.id.textDiscussNum));
		// A first page with fewer than ten rows already reports that there is no more data.
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());
		// the first notice's first picture (photo1.png, 64x48) replaces the 64x64 placeholder
		ImageView pic = (ImageView) first.findViewById(R.id.imageViewPic);
		// The height of 48 is what tells the loaded picture apart from the 64x64 placeholder.
		waitFor(() -> pic.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) pic.getDrawable()).getBitmap().getHeight() == 48);
	}

	@Test
	public void noticesComeInPagesOfTenAndPullDownReloads() throws Exception {
		ListView list = list(openNotices());
		assertEquals(3, rows(list));
		// With fewer than a full page, the footer is hidden.
		assertEquals(View.GONE, footer(list).getVisibility());
		List<JSONObject> added = new ArrayList<JSONObject>();
		// For i = 1 to 9 the created day counts down from 29 to 21, so 旧公告1 is newest and 旧公告9
		// oldest; all are older than the existing three, giving 12 rows: a page of 10 and a page
		// of 2.
		for (int i = 1; i <= 9; i++)
			added.add(new JSONObject().put("tnid", String.valueOf(900 + i)).put("schoolId", "1").put("userid", "101").put("tntitle", "旧公告" + i)
					.put("tncontent", "内容" + i).put("tntype", "1").put("status", "published").put("createDate", "2026-11-2" + (10 - i) + " 08:00:00")
					.put("modDate", "2026-11-20 08:00:00").put("fileid", ""));
		server.rows("notices").addAll(added);
		try {
			pullDown(list);
			// A full page of 10 shows the footer; position 9 holds 旧公告7.
			waitFor(() -> rows(list) == 10 && footer(list).getVisibility() == View.VISIBLE);
			assertEquals("旧公告7", column(list, R.id.textViewTitle).get(9));
			// Cleared so the assertion below sees the toast from this load, not the one from the
			// first page.
			ShadowToast.reset();
			footer(list).performClick();
			waitFor(() -> rows(list) == 12);
			assertEquals(Arrays.asList("旧公告8", "旧公告9"), column(list, R.id.textViewTitle).subList(10, 12));
			assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());
			// A short second page hides the footer again.
			assertEquals(View.GONE, footer(list).getVisibility());
		} finally {
			server.rows("notices").removeAll(added);
		}
	}

	@Test
	public void noticeDetailShowsItsTextPicturesAndComments() throws Exception {
		ListView list = list(openNotices());
		// Position 1 is the first notice, after the header.
		list.performItemClick(row(list, 1), 1, 1);
		Intent open = nextStarted();
		NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, open).setup().get();
		ListView comments = (ListView) detail.findViewById(R.id.listNoticeDetail_notice);
		View top = row(comments, 0);
		// 11 is the top row plus the first 10 of this notice's 12 comments.
		waitFor(() -> comments.getAdapter().getCount() == 11 && text(top, R.id.textViewContent_top).length() > 0);
		assertEquals("元旦放假通知", text(top, R.id.textViewTitle_top));
		assertEquals("2026-12-14 10:00:00", text(top, R.id.textTextTime_top));
		assertEquals("王丽华", text(top, R.id.textviewNameby));
		// The detail shows the full stored content, whereas the list row showed a shortened
		// digest.
		assertEquals(notice("元旦放假通知").getString("tncontent"), text(top, R.id.textViewContent_top));
		assertEquals("通知收到，我们会按时接孩子。", text(row(comments, 1), R.id.textViewContent));
		assertEquals("李晓梅", text(row(comments, 1), R.id.textViewName));
		assertEquals("作业已放在书包里。", text(row(comments, 10), R.id.textViewContent));

		// two pictures; a tap on the second opens the full-size pager on it
		GridView pics = (GridView) top.findViewById(R.id.pubdet_gridview_top);
		assertEquals(View.VISIBLE, pics.getVisibility());
		assertEquals(2, pics.getAdapter().getCount());
		// Tapping the picture at index 1 should open the viewer on that same index.
		pics.performItemClick(pics.getAdapter().getView(1, null, pics), 1, 1);
		// The full-size viewer is a popup window holding a pager with one page per picture.
		ViewPager pager = (ViewPager) app().getLatestPopupWindow().getContentView().findViewById(R.id.pop_viewpager);
		assertTrue(app().getLatestPopupWindow().isShowing());
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		// 12 comments: the link opens DiscussActivity, which pages through all of them
		TextView more = (TextView) top.findViewById(R.id.top_look);
		// Over ten comments, the top row shows a link carrying the total instead of the plain
		// count.
		assertEquals("点击查看更多评论（12）", more.getText().toString());
		more.performClick();
		Intent discuss = nextStarted();
		assertEquals(DiscussActivity.class.getName(), startedClass(discuss));
		DiscussActivity all = Robolectric.buildActivity(DiscussActivity.class, discuss).setup().get();
		ListView paged = (ListView) all.findViewById(R.id.discuss_listshow);
		// The first page holds 10 of the 12 comments.
		waitFor(() -> rows(paged) == 10);
		// a load-more that fails on the network asks for the same page the next time
		ShadowToast.reset();
		loadMoreAfterAFailure(footer(paged));
		waitFor(() -> rows(paged) == 12);
		// Index 11 is the last comment, and the short page brings the no-more-data toast.
		assertEquals("新年快乐，老师们辛苦了！", column(paged, R.id.textViewContent).get(11));
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());
		// pull-to-refresh empties the list; laid out before the reply, the list view knows it
		pullDown(paged);
		// The list is laid out at a fixed 480x800 while its rows are cleared and the reply has not
		// come; it must still return to a full first page of 10.
		paged.layout(0, 0, 480, 800);
		waitFor(() -> rows(paged) == 10);
	}

	@Test
	public void tenOrFewerCommentsShowTheirCountWithoutMore() {
		ListView list = list(openNotices());
		// the class notice (tntype "2") reads its comments of type "4"
		list.performItemClick(row(list, 2), 2, 2);
		NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, nextStarted()).setup().get();
		ListView comments = (ListView) detail.findViewById(R.id.listNoticeDetail_notice);
		// 3 is the top row plus the two comments.
		waitFor(() -> comments.getAdapter().getCount() == 3 && text(row(comments, 0), R.id.textViewTitle_top).equals("小一班家长开放日"));
		assertEquals("开放日我会参加。", text(row(comments, 1), R.id.textViewContent));
		TextView count = (TextView) row(comments, 0).findViewById(R.id.top_look);
		assertEquals("（2）条评论", count.getText().toString());
		count.performClick();
		// With two comments there is no link, so the tap starts nothing.
		assertNull(app().getNextStartedActivity());
		// A notice without pictures hides the picture grid.
		assertEquals(View.GONE, row(comments, 0).findViewById(R.id.pubdet_gridview_top).getVisibility());
	}

	private static PublishNoticeActivity openPublish(SchoolManageActivity manage) {
		manage.findViewById(R.id.textViewPublish_schoolmanage).performClick();
		// The publish form is started for a result, so its intent is read from the for-result
		// record.
		return Robolectric.buildActivity(PublishNoticeActivity.class, shadowOf(manage).getNextStartedActivityForResult().intent).setup().get();
	}

	@Test
	public void publishChecksTitleThenContent() {
		PublishNoticeActivity publish = openPublish(openNotices());
		// The row count is kept to prove that neither rejected attempt saves anything.
		int stored = server.rows("notices").size();
		((EditText) publish.findViewById(R.id.editContent)).setText("内容");
		((EditText) publish.findViewById(R.id.editTitle)).setText("  ");
		publish.findViewById(R.id.textPublish).performClick();
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		((EditText) publish.findViewById(R.id.editTitle)).setText("标题");
		((EditText) publish.findViewById(R.id.editContent)).setText(" ");
		publish.findViewById(R.id.textPublish).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		assertEquals(stored, server.rows("notices").size());
	}

	/** Taps the grid's add cell and the popup's item with this id; returns the intent it starts for a result. */
	private static Intent addPicture(PublishNoticeActivity publish, int item) {
		GridView grid = (GridView) publish.findViewById(R.id.pub_gridview);
		// The add cell is always the last cell of the grid.
		int add = grid.getAdapter().getCount() - 1;
		grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, add);
		app().getLatestPopupWindow().getContentView().findViewById(item).performClick();
		return shadowOf(publish).getNextStartedActivityForResult().intent;
	}

	@Test
	public void publishUploadsPicturesOneByOneThenSavesAPendingNotice() throws Exception {
		SchoolManageActivity manage = openNotices();
		PublishNoticeActivity publish = openPublish(manage);
		// the camera (the host's part) writes its shot where it is told
		Intent camera = addPicture(publish, R.id.popwin_takePic);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names the output file through EXTRA_OUTPUT; the test writes a 64x48
		// JPEG there, as a camera app would.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(shot)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Camera results carry no data when an output file was given, so null is passed.
		shadowOf(publish).receiveResult(camera, Activity.RESULT_OK, null);
		// the gallery (the host's part) hands back the Uri of a photo in the media store
		Intent gallery = addPicture(publish, R.id.popwin_choicePic);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		ContentValues photo = new ContentValues();
		photo.put(MediaStore.Images.Media.DISPLAY_NAME, "chosen.jpg");
		photo.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The insert goes into Robolectric's media store; the DATA column then gives the file path
		// where the picked photo's 80x60 JPEG is written.
		Uri picked = publish.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
		File chosen;
		try (Cursor c = publish.getContentResolver().query(picked, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			c.moveToFirst();
			chosen = new File(c.getString(0));
		}
		// The directory under the store's path may not exist in the test sandbox, so it is
		// created.
		chosen.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(chosen)) {
			Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(publish).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		// Two pictures plus the add cell.
		assertEquals(3, ((GridView) publish.findViewById(R.id.pub_gridview)).getAdapter().getCount());

		((EditText) publish.findViewById(R.id.editTitle)).setText(" 六一文艺汇演 ");
		((EditText) publish.findViewById(R.id.editContent)).setText("六月一日上午举行文艺汇演，请家长九点前入园。");
		publish.findViewById(R.id.textPublish).performClick();
		// The form finishes only after every upload and the save have succeeded.
		waitFor(publish::isFinishing);
		assertEquals("公告发布成功", ShadowToast.getTextOfLatestToast());

		// saved pending with the uploaded pictures' ids in the order chosen
		JSONObject saved = notice("六一文艺汇演");
		assertEquals("pending", saved.getString("status"));
		assertEquals("六月一日上午举行文艺汇演，请家长九点前入园。", saved.getString("tncontent"));
		// fileid is a comma-joined list of URLs, in the order the pictures were added: camera shot
		// first, gallery photo second; equal bytes show each was uploaded unchanged.
		String[] ids = saved.getString("fileid").split(",");
		assertEquals(2, ids.length);
		assertArrayEquals(Files.readAllBytes(shot.toPath()), fetch(ids[0]));
		assertArrayEquals(Files.readAllBytes(chosen.toPath()), fetch(ids[1]));
		// it waits for audit, so the published list does not show it
		pullDown(list(manage));
		waitFor(() -> rows(list(manage)) == 3);
		assertTrue(!column(list(manage), R.id.textViewTitle).contains("六一文艺汇演"));
	}

	@Test
	public void draftsArePublishedOrDeleted() throws Exception {
		SchoolManageActivity manage = openNotices();
		manage.findViewById(R.id.linearNotPublish).performClick();
		Intent open = nextStarted();
		assertEquals(NoticeNotPublishActivity.class.getName(), startedClass(open));
		ActivityController<NoticeNotPublishActivity> drafts = Robolectric.buildActivity(NoticeNotPublishActivity.class, open).setup();
		ListView list = (ListView) drafts.get().findViewById(R.id.listNoticeNotPublish);
		// the principal's drafts, newest first; the teacher's is not among them
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("寒假安全教育", "新年联欢会"), column(list, R.id.textViewTitle));

		list.performItemClick(row(list, 0), 0, 0);
		NotPublishEditActivity edit = Robolectric.buildActivity(NotPublishEditActivity.class, nextStarted()).setup().get();
		assertEquals("寒假前各班开展一次安全教育主题活动。", ((EditText) edit.findViewById(R.id.editContent)).getText().toString());
		((EditText) edit.findViewById(R.id.editTitle)).setText("寒假安全教育活动");
		edit.findViewById(R.id.textPublish).performClick();
		waitFor(edit::isFinishing);
		assertEquals("公告发布成功", ShadowToast.getTextOfLatestToast());
		assertEquals("pending", notice("寒假安全教育活动").getString("status"));

		// Pausing and resuming reloads the drafts, so the published one drops out and one is left.
		drafts.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(row(list, 0), 0, 0);
		edit = Robolectric.buildActivity(NotPublishEditActivity.class, nextStarted()).setup().get();
		assertEquals("新年联欢会", ((EditText) edit.findViewById(R.id.editTitle)).getText().toString());
		// The textSave view deletes the draft here, as the toast and the missing row show.
		edit.findViewById(R.id.textSave).performClick();
		waitFor(edit::isFinishing);
		assertEquals("公告删除成功", ShadowToast.getTextOfLatestToast());
		assertNull(notice("新年联欢会"));
		drafts.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void reCreatedScreenShowsOneTabAndTakesTheLogResult() {
		// The controller is kept so the screen can be re-created later.
		ActivityController<SchoolManageActivity> c = Robolectric.buildActivity(SchoolManageActivity.class,
				openTile(loginToMain("yuanzhang", "123456"), "园务管理")).setup();
		waitFor(() -> rows(list(c.get())) == 3);
		// a pull clears the rows; the list is resized before the reply comes
		ListView list = list(c.get());
		pullDown(list);
		// The same one-pixel resize as in the activity tests, made while the rows are cleared.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
		waitFor(() -> rows(list) == 3);

		// the school log form is open while the screen is re-created; its result then comes
		c.get().findViewById(R.id.ywrz_layo).performClick();
		// The log tab's list is looked up each time because it exists only after the tab is built.
		waitFor(() -> c.get().findViewById(R.id.listViewData) != null && rows((ListView) c.get().findViewById(R.id.listViewData)) > 0);
		c.get().findViewById(R.id.textViewPublish_schoolmanage).performClick();
		// The form's intent is kept so its result can be delivered to the re-created screen.
		Intent log = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		c.recreate();
		// After re-creation the container must hold a single child, not a restored tab plus a new
		// one.
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.fl_main_container_schoolmanage)).getChildCount());
		// The result code is delivered to the new instance, and the notice list must load its
		// three rows afterwards.
		shadowOf(c.get()).receiveResult(log, 2220, null);
		waitFor(() -> rows(list(c.get())) == 3);
	}

	@Test
	public void leavingBeforeTheNoticesComeDropsTheirReply() throws Exception {
		Intent open = openTile(loginToMain("yuanzhang", "123456"), "园务管理");
		// a request whose body has not come yet holds the server until the screen is gone
		try (Socket busy = new Socket("localhost", server.port())) {
			// The headers promise a one-byte body that is held back, so the server stays busy
			// reading this request and the screen's request is not answered.
			busy.getOutputStream().write("POST /sma/none HTTP/1.1\r\nHost: localhost\r\nContent-Length: 1\r\n\r\n".getBytes());
			// Gives the server time to accept this socket and read the headers before the screen
			// sends its request.
			Thread.sleep(300);
			ActivityController<SchoolManageActivity> left = Robolectric.buildActivity(SchoolManageActivity.class, open).setup();
			// The loading dialog shown for the notice request.
			Dialog loading = ShadowDialog.getLatestDialog();
			left.pause().stop().destroy();
			// The missing byte frees the server, so the screen's reply arrives only after the
			// screen is destroyed.
			busy.getOutputStream().write('x');
			// The dialog must still end up dismissed, and the late reply must not fail the test.
			waitFor(() -> !loading.isShowing());
		}
	}

	@Test
	public void draftGoneMeanwhileIsNotShownAsPublished() throws Exception {
		login("yuanzhang", "123456");
		GongGaoInfoList.GongGaoInfoItem item = new GongGaoInfoList.GongGaoInfoItem();
		item.id = "999";
		item.noticeTitle = "已删除的草稿";
		item.noticedigest = "内容";
		// The draft is handed to the screen as the "item" extra; id 999 matches no stored notice.
		NotPublishEditActivity edit = Robolectric.buildActivity(NotPublishEditActivity.class, new Intent().putExtra("item", item)).setup().get();
		edit.findViewById(R.id.textPublish).performClick();
		// The server reports that the notice does not exist; the form stays open and nothing is
		// stored under that title.
		waitFor(() -> "该公告不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());
		assertNull(notice("已删除的草稿"));
	}

	/** Hands back a new photo from the media store (the host's gallery) to the grid cell tapped. */
	private static File galleryPhoto(PublishNoticeActivity publish, int cell) throws Exception {
		GridView grid = (GridView) publish.findViewById(R.id.pub_gridview);
		grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
		app().getLatestPopupWindow().getContentView().findViewById(R.id.popwin_choicePic).performClick();
		Intent gallery = shadowOf(publish).getNextStartedActivityForResult().intent;
		ContentValues photo = new ContentValues();
		// Each call uses a new name, from the cell and the time, so repeated picks insert separate
		// media rows.
		photo.put(MediaStore.Images.Media.DISPLAY_NAME, "kept" + cell + SystemClock.uptimeMillis() + ".jpg");
		Uri picked = publish.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
		File f;
		try (Cursor c = publish.getContentResolver().query(picked, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			c.moveToFirst();
			f = new File(c.getString(0));
		}
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(publish).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		return f;
	}

	@Test
	public void failedUploadOrSaveLetsPublishAgainAndRemovingKeepsTheGalleryPhoto() throws Exception {
		PublishNoticeActivity publish = openPublish(openNotices());
		GridView grid = (GridView) publish.findViewById(R.id.pub_gridview);
		File first = galleryPhoto(publish, 0);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// Tapping a filled cell opens the popup with the delete option.
		app().getLatestPopupWindow().getContentView().findViewById(R.id.popwin_deletePic).performClick();
		assertEquals(1, grid.getAdapter().getCount());
		// Removing the picture from the grid leaves the gallery file on disk.
		assertTrue(first.exists());

		galleryPhoto(publish, 0);
		((EditText) publish.findViewById(R.id.editTitle)).setText("秋游通知");
		((EditText) publish.findViewById(R.id.editContent)).setText("十月十日秋游。");
		View button = publish.findViewById(R.id.textPublish);
		// Uploads are pointed at localhost port 1 so the picture upload fails.
		HttpUtils.IMAGE_UP = "http://localhost:1/";
		button.performClick();
		// After the failure the button must be clickable again.
		waitFor(() -> "图片上传失败，请稍候再试".equals(ShadowToast.getTextOfLatestToast()) && button.isClickable());
		HttpUtils.IMAGE_UP = server.imageUpUrl();
		// the picture is uploaded but the save fails
		HttpUtils.BASEURL = "http://localhost:1/";
		button.performClick();
		// The upload now works but the save fails, and the button is released again.
		waitFor(button::isClickable);
		HttpUtils.BASEURL = server.baseUrl();
		button.performClick();
		waitFor(publish::isFinishing);
		// Only one file id is stored: the removed picture is not uploaded, and the retries add no
		// extra ids.
		assertEquals(1, notice("秋游通知").getString("fileid").split(",").length);
	}
}
