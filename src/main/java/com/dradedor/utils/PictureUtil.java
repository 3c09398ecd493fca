/*
 * Helpers for the app's photo folder, a "dradedor" directory under the public Pictures directory,
 * and for asking the media scanner to index a single new file so that it appears in galleries.
 */
package com.dradedor.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class PictureUtil {
	// 拍照图片的存放目录，不存在时创建
	public static File getAlbumDir() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "dradedor");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	// 通知媒体库扫描新图片
	public static void galleryAddPic(Context context, String path) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(new File(path)));
		context.sendBroadcast(mediaScanIntent);
	}
}
