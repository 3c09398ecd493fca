// Replaces the outside video thumbnail loader (com.easemob.chatuidemo.video.util.ImageResizer).
package com.easemob.chatuidemo.video.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.widget.ImageView;

import java.io.IOException;

public class ImageResizer {

	private int size;

	public ImageResizer(Context context, int size) {
		this.size = size;
	}

	/**
	 * 显示视频的缩略图(一帧,缩放到size x size)
	 */
	public void loadImage(String videoPath, ImageView imageView) {
		// This decodes on the calling thread without a cache, whereas easemob's ImageResizer,
		// through ImageWorker, loads in the background.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(videoPath);
		Bitmap frame = retriever.getFrameAtTime();
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A video without a readable frame keeps the view's picture.
		if (frame != null) {
			imageView.setImageBitmap(ThumbnailUtils.extractThumbnail(frame, size, size));
		}
	}
}
