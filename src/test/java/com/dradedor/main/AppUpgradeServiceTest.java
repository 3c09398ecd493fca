/*
 * Tests the upgrade service against the test server, with external storage mounted and the package
 * path set before each test. Starting the service with a download URL and a file name either
 * downloads to that path or reuses a file already there, and then asks the system installer to
 * open it. checkApkFile accepts only a newer package of this app. A sticky restart with no intent
 * makes the service stop itself.
 */
package com.dradedor.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.dradedor.ServerTestBase;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class AppUpgradeServiceTest extends ServerTestBase {
	/**
	 * Fixed path under the shadow external storage; the service writes and reads it, and the tests
	 * compare or pre-seed its bytes.
	 */
	private File apk;

	/** External storage (the host's part) is mounted. */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		apk = new File(Environment.getExternalStorageDirectory(), "dradeDor.apk");
		// Creates the storage directory so that Files.write and the service's download have
		// somewhere to put the file.
		apk.getParentFile().mkdirs();
	}

	private static AppUpgradeService start(String url) {
		Intent intent = new Intent().putExtra("downloadUrl", url).putExtra("apkFileName", "dradeDor.apk");
		// Runs create and then startCommand with flags 0 and start id 1, the same order the system
		// uses.
		return Robolectric.buildService(AppUpgradeService.class, intent).create().startCommand(0, 1).get();
	}

	/** Waits for the system installer to be asked for the downloaded package. */
	private void waitForInstall() {
		// The install request must use ACTION_VIEW with the APK MIME type, and its data must be a
		// file URI for the same path the service wrote.
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
	}

	private static byte[] newerPackage() throws Exception {
		// Derives the file URL by replacing the "sma/" part of the API base with the files path,
		// then reads the bytes straight from the server as a reference copy.
		try (InputStream in = new URL(server.baseUrl().replace("sma/", "files/dradedor-1.3.apk")).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void downloadsTheNewerPackageThenInstallsIt() throws Exception {
		start(server.baseUrl().replace("sma/", "files/dradedor-1.3.apk"));
		waitForInstall();
		assertArrayEquals(newerPackage(), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void newerPackageAlreadyDownloadedIsInstalledWithoutDownloading() throws Exception {
		Files.write(apk.toPath(), newerPackage());
		// The URL points at a file the server does not have, so an install can only happen if the
		// service reuses the package already on disk.
		start(server.baseUrl().replace("sma/", "files/missing.apk"));
		waitForInstall();
	}

	@Test
	public void onlyThisAppAtAHigherVersionCodeCounts() throws Exception {
		AppUpgradeService service = Robolectric.buildService(AppUpgradeService.class).create().get();
		assertTrue(service.checkApkFile(writeApk(newerPackage()).getPath()));
		// A package read from the build output and bytes that are not a package at all are both
		// refused.
		assertFalse(service.checkApkFile(writeApk(Files.readAllBytes(new File("target/classes/app.ap_").toPath())).getPath()));
		assertFalse(service.checkApkFile(writeApk("不是安装包".getBytes("UTF-8")).getPath()));
	}

	private static File writeApk(byte[] b) throws Exception {
		File f = File.createTempFile("pkg", ".apk");
		Files.write(f.toPath(), b);
		return f;
	}

	@Test
	public void stickyRestartWithoutIntentStops() {
		AppUpgradeService service = Robolectric.buildService(AppUpgradeService.class).create().get();
		// A null intent with start id 2 is what a sticky restart delivers; there is no URL to work
		// with, so the service must stop itself.
		service.onStartCommand(null, 0, 2);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
