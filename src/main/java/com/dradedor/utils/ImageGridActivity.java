/*
 * Lets the user pick a local video. onCreate queries the external media store into videoList, then
 * attaches a grid adapter that reads that list for thumbnails, titles and durations. Tapping a
 * tile returns its file path under "path" with RESULT_OK and finishes; Back finishes without
 * setting a result, so the caller sees RESULT_CANCELED. videoList is filled once, before the
 * adapter is attached, and never changes afterwards.
 */
package com.dradedor.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnorex.dradedor.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择视频：列出手机里的视频，点选后把文件路径作为 "path" 返回。
 */
public class ImageGridActivity extends MyBaseActivity {
	private List<VideoEntity> videoList = new ArrayList<VideoEntity>();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.image_grid_fragment);
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// A video icon stands in while loading, when the URI is empty and on failure; only memory
		// caching is enabled, without disc caching.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.mp4)
				.showImageForEmptyUri(R.drawable.mp4)
				.showImageOnFail(R.drawable.mp4).cacheInMemory()
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		findViewById(R.id.textBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		getVideoFile();
		GridView grid = (GridView) findViewById(R.id.video_gridview);
		grid.setAdapter(new VideoAda());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				// position indexes videoList directly because the adapter shows the list in the
				// same order.
				intent.putExtra("path", videoList.get(position).filePath);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * 读取媒体库中的视频，最新的在前
	 */
	private void getVideoFile() {
		// Only these five columns are read, and each is looked up by name with
		// getColumnIndexOrThrow, so a missing column throws instead of giving a wrong index.
		String[] proj = { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION };
		Cursor cursor = getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null,
				MediaStore.Video.Media.DATE_MODIFIED + " DESC");
		// A null cursor leaves the list empty and the grid blank.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				VideoEntity entity = new VideoEntity();
				entity.ID = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
				entity.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
				entity.filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
				entity.size = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
				entity.duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
				videoList.add(entity);
			}
			// Closed after the loop because every row has already been copied into a VideoEntity.
			cursor.close();
		}
	}

	private class VideoAda extends BaseAdapter {

		@Override
		public int getCount() {
			return videoList.size();
		}

		@Override
		public Object getItem(int position) {
			return videoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled tiles are reused, and every field is set again below, so no stale data from
			// another video remains.
			if (convertView == null) {
				convertView = LayoutInflater.from(ImageGridActivity.this)
						.inflate(R.layout.choose_griditem, null);
			}
			VideoEntity entity = videoList.get(position);
			ImageView img = (ImageView) convertView.findViewById(R.id.video_thumb);
			TextView title = (TextView) convertView.findViewById(R.id.video_title);
			TextView time = (TextView) convertView.findViewById(R.id.video_time);
			// The image loader makes a thumbnail for a local video file.
			imageLoader.displayImage("file://" + entity.filePath, img, options);
			title.setText(entity.title);
			// Duration is in milliseconds: 125400 ms becomes 125 s and shows as "2:05", and an
			// hour-long clip shows minutes past 59, for example "62:05" for 3725 s.
			int seconds = entity.duration / 1000;
			time.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
			return convertView;
		}

	}
}
