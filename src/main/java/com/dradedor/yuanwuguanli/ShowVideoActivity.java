/*
 * Plays a video from a local cache. The file name is taken from "remotepath" and looked up in the
 * "localpath" folder, and the video plays at once if the file is there. Otherwise a background
 * thread downloads it while the bar shows progress, renames the finished file and then plays it on
 * the UI thread. A failed download shows a toast and closes the screen.
 */
package com.dradedor.yuanwuguanli;

import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.anjoyo.utils.DownloadUtils;
import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;

import java.io.File;

/**
 * 播放活动视频：视频先下载到 localpath 文件夹（已下载过的直接播放），再用 VideoView 播放。
 */
public class ShowVideoActivity extends MyBaseActivity {
	private View loading;
	private ProgressBar progressBar;
	private VideoView videoView;
	private File videoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoTitle(this);
		setContentView(R.layout.showvideo_activity);
		findViewById(R.id.textBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loading = findViewById(R.id.show_video_loading);
		progressBar = (ProgressBar) findViewById(R.id.show_video_progress);
		videoView = (VideoView) findViewById(R.id.show_video_view);
		String localpath = getIntent().getStringExtra("localpath");
		final String remotepath = getIntent().getStringExtra("remotepath");
		// The file id's last path segment names the local copy.
		videoFile = new File(localpath, remotepath.substring(remotepath.lastIndexOf("/") + 1));
		// Existence alone counts as a finished copy; a download only appears under this name after
		// the rename.
		if (videoFile.exists()) {
			playVideo();
		} else {
			// The download runs on its own thread, and every view change it makes is posted back
			// with runOnUiThread.
			new Thread() {
				public void run() {
					downloadVideo(HttpUtils.FILEURL_DOWN + remotepath);
				}
			}.start();
		}
	}

	/**
	 * Downloads into a ".tmp" file that is renamed when complete, so a broken download is never
	 * taken for a copy.
	 */
	private void downloadVideo(String url) {
		final File tmp = new File(videoFile.getPath() + ".tmp");
		try {
			DownloadUtils.download(url, tmp, false, new DownloadUtils.DownloadListener() {
				public void downloading(final int percent) {
					runOnUiThread(new Runnable() {
						public void run() {
							progressBar.setProgress(percent);
						}
					});
				}

				public void downloaded() {
					// Renamed before playVideo so that the player opens the final name, not the
					// .tmp file.
					tmp.renameTo(videoFile);
					runOnUiThread(new Runnable() {
						public void run() {
							playVideo();
						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Removes the partial file so that no .tmp file is left behind.
			tmp.delete();
			runOnUiThread(new Runnable() {
				public void run() {
					showToast("视频下载失败");
					finish();
				}
			});
		}
	}

	private void playVideo() {
		loading.setVisibility(View.GONE);
		videoView.setVisibility(View.VISIBLE);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(videoFile.getAbsolutePath());
		videoView.start();
	}
}
