/*
 * Robolectric tests walk from the main screen through the school-management screen to the
 * activity-publishing form, then fill in a title and content and attach pictures (from the camera
 * or gallery) or one video (from the device chooser). They tap publish and check the row the test
 * server stored under "activities", along with the bytes it serves back for each stored file id.
 * Before each test, MediaRows is registered under the MediaStore authority, so the gallery pick
 * and the video chooser read only the rows a test inserts. Pointing an HttpUtils upload or base
 * URL at port 1 makes that call fail, which lets the failure paths be checked.
 */
package com.dradedor.yuanwuguanli;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;
import com.dradedor.main.MainActivity;
import com.dradedor.myschool.PublishActActivity;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.ImageGridActivity;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PublishActActivityTest extends ServerTestBase {

	/** The device's media store (the host's part): the rows a test inserts, per kind (images, video), sorted when asked. */
	public static class MediaRows extends ContentProvider {
		/**
		 * Each inserted row carries two extra keys: "_id", its 1-based position, and "kind", the
		 * second path segment of the table Uri ("images" or "video" for the external media
		 * tables).
		 */
		private final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The id is set before the add, so the first row gets 1, the same number appended to
			// the returned Uri below.
			values.put("_id", rows.size() + 1);
			values.put("kind", uri.getPathSegments().get(1));
			rows.add(values);
			// The returned Uri (for example .../external/images/media/1) is what a gallery result
			// hands back; query resolves it through its fourth path segment.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			List<String> path = uri.getPathSegments();
			List<ContentValues> found = new ArrayList<ContentValues>();
			// A table Uri has three segments and returns every row of that kind; a single-row Uri
			// has four and also has to match on "_id".
			for (ContentValues v : rows)
				if (v.getAsString("kind").equals(path.get(1)) && (path.size() < 4 || v.getAsString("_id").equals(path.get(3))))
					found.add(v);
			// Only the first word of the order clause is used, and the sort is always descending.
			// So "date_modified DESC" puts the row with 200 ahead of the one with 100.
			if (order != null)
				found.sort((a, b) -> b.getAsLong(order.split(" ")[0]).compareTo(a.getAsLong(order.split(" ")[0])));
			// The cursor has only the requested columns, and a column the row lacks comes back as
			// null.
			MatrixCursor c = new MatrixCursor(columns);
			for (ContentValues v : found) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++)
					row[i] = v.get(columns[i]);
				c.addRow(row);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void mediaStore() {
		// A new provider is set up before every test, so rows inserted in one test are not seen by
		// the next.
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
	}

	/**
	 * The arguments are taken in key/value pairs, and every value is stored as its string form:
	 * the number 3 for "_size" becomes "3". The sort above reads such strings back as longs
	 * through getAsLong.
	 */
	private static Uri insert(Uri table, Object... keysAndValues) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < keysAndValues.length; i += 2)
			v.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
		return RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
	}

	private static File jpeg(File f) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			// This writes a real 64×48 JPEG, so the activity and the image loader get a file that
			// decodes as a picture.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/**
	 * Stored file ids are URLs, and this reads back all the bytes the server serves at one of
	 * them.
	 */
	private static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** 园务管理 tile → 活动管理 tab → its publish text; the title and content typed in. */
	private static PublishActActivity publish(String title, String content) {
		MainActivity main = loginToMain("yuanzhang", "123456");
		SchoolManageActivity manage = Robolectric.buildActivity(SchoolManageActivity.class, openTile(main, "园务管理")).setup().get();
		// After the tab tap, the main looper is idled so the tab's switch runs before its publish
		// text is clicked.
		manage.findViewById(R.id.bwhd_layo).performClick();
		shadowOf(getMainLooper()).idle();
		manage.findViewById(R.id.textViewPublish_schoolmanage).performClick();
		// The publish form is built from the intent the management screen started for a result, so
		// it gets whatever extras that screen passes.
		PublishActActivity publish = Robolectric.buildActivity(PublishActActivity.class, shadowOf(manage).getNextStartedActivityForResult().intent).setup().get();
		((EditText) publish.findViewById(R.id.editTitle)).setText(title);
		((EditText) publish.findViewById(R.id.editContent)).setText(content);
		return publish;
	}

	/** Taps 发布 and returns the activity the server stored. */
	private static JSONObject send(PublishActActivity publish) {
		publish.findViewById(R.id.textPublish).performClick();
		// The form finishes only after a successful save, which is why the success toast is
		// checked once it is finishing.
		waitFor(publish::isFinishing);
		assertEquals("发布活动成功", ShadowToast.getTextOfLatestToast());
		// The newest stored activity is the last row of the server's "activities" list.
		return server.rows("activities").get(server.rows("activities").size() - 1);
	}

	@Test
	public void titleAndContentAreRequiredAndPicturesAreUploadedBeforeTheSave() throws Exception {
		// A title of only spaces counts as empty, so the first tap stops at the title prompt and
		// the content is never checked.
		PublishActActivity publish = publish("  ", "");
		publish.findViewById(R.id.textPublish).performClick();
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		((EditText) publish.findViewById(R.id.editTitle)).setText(" 元旦联欢会 ");
		publish.findViewById(R.id.textPublish).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		((EditText) publish.findViewById(R.id.editContent)).setText("各班准备一个节目。");

		publish.findViewById(R.id.img_chose).performClick();
		// Dialog item 0 picks pictures (item 1 is the video route used in the other tests).
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		app().getLatestPopupWindow().getContentView().findViewById(R.id.popwin_takePic).performClick();
		Intent camera = shadowOf(publish).getNextStartedActivityForResult().intent;
		// Acting as the camera, the test writes a JPEG to the file the camera intent names in
		// EXTRA_OUTPUT before returning RESULT_OK.
		File shot = jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(publish).receiveResult(camera, Activity.RESULT_OK, null);
		GridView grid = (GridView) publish.findViewById(R.id.pub_gridview);
		// With one picture attached, grid position 1 is the trailing add cell, so this tap offers
		// the gallery choice.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		app().getLatestPopupWindow().getContentView().findViewById(R.id.popwin_choicePic).performClick();
		Intent gallery = shadowOf(publish).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File photo = jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "garden.jpg"));
		Uri picked = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA, photo.getPath());
		// The gallery result carries the Uri of the row just inserted, and the activity resolves
		// it through MediaRows to the DATA path of the photo.
		shadowOf(publish).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		// A count of 3 means two pictures plus the add cell.
		assertEquals(3, grid.getAdapter().getCount());

		JSONObject saved = send(publish);
		assertEquals("元旦联欢会", saved.getString("activityTitle"));
		assertEquals("各班准备一个节目。", saved.getString("activityContent"));
		assertEquals("image", saved.getString("filetype"));
		assertEquals("pending", saved.getString("status"));
		// "fileid" is a comma-separated list of URLs in attachment order: camera shot first,
		// gallery photo second.
		String[] ids = saved.getString("fileid").split(",");
		assertEquals(2, ids.length);
		assertArrayEquals(Files.readAllBytes(shot.toPath()), served(ids[0]));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), served(ids[1]));
	}

	@Test
	public void videoChosenFromTheDeviceIsUploadedBeforeTheSave() throws Exception {
		File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		movies.mkdirs();
		File older = new File(movies, "older.mp4"), rehearsal = new File(movies, "rehearsal.mp4");
		Files.write(older.toPath(), new byte[] { 1, 2, 3 });
		Files.write(rehearsal.toPath(), "联欢会彩排 video bytes".getBytes("UTF-8"));
		// The video rows differ in date_modified (100 vs 200), so the descending sort lists the
		// rehearsal clip first.
		insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "title", "older", "_data", older.getPath(), "_size", 3, "duration", 5000, "date_modified", 100);
		insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "title", "联欢会彩排", "_data", rehearsal.getPath(), "_size", 25, "duration", 83000, "date_modified", 200);
		PublishActActivity publish = publish("元旦联欢会彩排", "大班的节目彩排。");

		publish.findViewById(R.id.img_chose).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent choose = shadowOf(publish).getNextStartedActivityForResult().intent;
		assertEquals(ImageGridActivity.class.getName(), startedClass(choose));
		ImageGridActivity chooser = Robolectric.buildActivity(ImageGridActivity.class, choose).setup().get();
		GridView videos = (GridView) chooser.findViewById(R.id.video_gridview);
		assertEquals(2, videos.getAdapter().getCount());
		View newest = videos.getAdapter().getView(0, null, videos);
		assertEquals("联欢会彩排", ActivityTest.text(newest, R.id.video_title));
		// A duration of 83000 ms is 83 s, shown as minutes:seconds "1:23".
		assertEquals("1:23", ActivityTest.text(newest, R.id.video_time));
		videos.performItemClick(newest, 0, 0);
		// The chooser's own result code and intent are handed back to the form, just as a finished
		// chooser would return them.
		shadowOf(publish).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

		JSONObject saved = send(publish);
		assertEquals("video", saved.getString("filetype"));
		assertArrayEquals(Files.readAllBytes(rehearsal.toPath()), served(saved.getString("fileid")));
	}

	/** Taps the grid cell and the popup's choice; a gallery choice returns this picture. */
	private static void cell(PublishActActivity publish, int position, int choice, File photo) {
		GridView grid = (GridView) publish.findViewById(R.id.pub_gridview);
		// The item click needs the cell's view as well as its position, so a fresh view for that
		// position is made from the adapter.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		app().getLatestPopupWindow().getContentView().findViewById(choice).performClick();
		// Only the gallery choice starts an activity, so a result is sent back only when a photo
		// is given; the delete choice passes null.
		if (photo != null)
			shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA, photo.getPath())));
	}

	/** Taps 发布 and waits until the 正在发布 dialog closes. */
	private static void sendAndWait(PublishActActivity publish) {
		publish.findViewById(R.id.textPublish).performClick();
		// The latest dialog right after the tap is the one the publish shows while sending.
		// Closing it is the only sign of a failed attempt, because failures do not finish the
		// form.
		Dialog sending = ShadowDialog.getLatestDialog();
		waitFor(() -> !sending.isShowing());
	}

	@Test
	public void pickedPicturesShowStayOnTheDeviceAndFailedUploadsOrSavesLetThePublishGoAgain() throws Exception {
		File photo = jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "sports.jpg"));
		byte[] taken = Files.readAllBytes(photo.toPath());
		PublishActActivity publish = publish("运动会", "周五上午举行。");
		cell(publish, 0, R.id.popwin_choicePic, photo);
		GridView grid = (GridView) publish.findViewById(R.id.pub_gridview);
		ImageView thumb = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.pubimg_addpic);
		// the picture itself, not the placeholder shown on failure
		waitFor(() -> thumb.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
		// Deleting the only picture leaves just the add cell, while the file on the device is
		// kept.
		cell(publish, 0, R.id.popwin_deletePic, null);
		assertEquals(1, grid.getAdapter().getCount());
		assertTrue(photo.exists());
		cell(publish, 0, R.id.popwin_choicePic, photo);

		// Port 1 refuses the connection, so the picture upload fails before any save.
		HttpUtils.IMAGE_UP = "http://localhost:1/";
		sendAndWait(publish);
		assertEquals("图片上传失败", ShadowToast.getTextOfLatestToast());
		HttpUtils.IMAGE_UP = server.imageUpUrl();
		// With uploads restored but the base URL broken, the upload goes through and the save
		// fails. The form still stays open for a third, working attempt.
		HttpUtils.BASEURL = "http://localhost:1/";
		sendAndWait(publish);
		HttpUtils.BASEURL = server.baseUrl();
		assertFalse(publish.isFinishing());
		JSONObject saved = send(publish);
		// the user's own photo is sent as it is and stays as it was
		assertArrayEquals(taken, Files.readAllBytes(photo.toPath()));
		// The served bytes equal the bytes read before publishing, so the photo is uploaded
		// without being re-encoded.
		assertArrayEquals(taken, served(saved.getString("fileid")));
	}

	@Test
	public void failedVideoUploadSaysSo() throws Exception {
		// The clip is returned directly through a "path" extra, so the chooser and the media rows
		// are not involved.
		File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "opening.mp4");
		Files.write(clip.toPath(), new byte[] { 1, 2, 3 });
		PublishActActivity video = publish("运动会录像", "开幕式。");
		video.findViewById(R.id.img_chose).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(video).receiveResult(shadowOf(video).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("path", clip.getPath()));
		// Only the file-upload URL is broken, so the failure toast comes from the video upload
		// step.
		HttpUtils.FILEURL_UP = "http://localhost:1/";
		sendAndWait(video);
		assertEquals("视频上传失败", ShadowToast.getTextOfLatestToast());
	}
}
