/*
 * Shrinks and reorients a JPEG in place. It reads the image size, picks a power-of-two sample so
 * that both sides fit within 1280 pixels, decodes the image, rotates it by the EXIF value and
 * overwrites the file at quality 80.
 */
package com.dradedor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BaseFileManager {
	private static final int MAX_SIZE = 1280;

	// 按EXIF方向旋转并压缩图片，写回原路径；只改写本应用拍的照片（相册目录内），用户图库里的原图不动
	public static void getimage(String path, int orientation) {
		// File.equals compares path strings, so the parent directory must be spelled exactly as
		// getAlbumDir builds it.
		if (path == null || !PictureUtil.getAlbumDir().equals(new File(path).getParentFile())) {
			return;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Example: for 4000x3000 the sample goes 1→2 (2000 wide)→4 (1000x750), so decoding uses
		// inSampleSize 4.
		while (opts.outWidth / sample > MAX_SIZE || opts.outHeight / sample > MAX_SIZE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return;
		}
		// Any other orientation value, including the flipped ones, leaves degree at 0 and skips
		// rotation.
		int degree = 0;
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			degree = 90;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			degree = 180;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			degree = 270;
		}
		if (degree != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
