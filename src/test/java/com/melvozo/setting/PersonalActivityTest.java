/*
 * Logs in, opens PersonalActivity from the avatar on MainActivity, picks take-photo in the popup,
 * and plays the camera by writing a JPEG to the file named in EXTRA_OUTPUT before returning
 * RESULT_OK. It then waits for the upload to set Userinfo's userFileid to a URL on the test
 * server. It checks the result code handed back and that the stored bytes match the file. A second
 * login shows that the server keeps the upload as the avatar.
 */
package com.melvozo.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.calnorex.dradedor.R;
import com.dradedor.ServerTestBase;
import com.dradedor.main.MainActivity;
import com.dradedor.utils.Userinfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PersonalActivityTest extends ServerTestBase {

	@Test
	public void takenPhotoIsUploadedAsTheAvatar() throws Exception {
		MainActivity main = loginToMain("yuanzhang", "123456");
		main.findViewById(R.id.imageUserPic).performClick();
		// The avatar tap starts PersonalActivity for result; its intent is replayed into an
		// activity built here.
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class, open).setup().get();

		personal.findViewById(R.id.personal_pic).performClick();
		app().getLatestPopupWindow().getContentView().findViewById(R.id.popwin_takePic).performClick();
		Intent camera = shadowOf(personal).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera (the host's part) writes its shot
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(shot);
		// The camera's file is a 64x48 bitmap saved as a JPEG at quality 90.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result carries no data, so the activity has to read the file it named in
		// EXTRA_OUTPUT.
		shadowOf(personal).receiveResult(camera, Activity.RESULT_OK, null);

		waitFor(() -> Userinfo.getInstance().userFileid.startsWith("http://localhost:" + server.port() + "/"));
		assertEquals(999, shadowOf(personal).getResultCode());
		// With the size suffix appended, the server still returns the uploaded bytes unchanged.
		try (InputStream stored = new URL(Userinfo.getInstance().userFileid + "@100w_100h_80Q").openStream()) {
			assertArrayEquals(Files.readAllBytes(shot.toPath()), stored.readAllBytes());
		}

		// the server keeps it as the user's avatar: the next login shows it
		String uploaded = Userinfo.getInstance().userFileid;
		// Clearing the field means only the next login can set it again.
		Userinfo.getInstance().userFileid = null;
		// Drains the queue of started activities so the next login reads only the intents it
		// starts itself.
		while (app().getNextStartedActivity() != null)
			; // the screens opened above
		loginToMain("yuanzhang", "123456");
		assertEquals(uploaded, Userinfo.getInstance().userFileid);
	}
}
