package com.dradedor.yuanwuguanli;

import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.calnorex.dradedor.R;
import com.dradedor.utils.HttpUtils;
import com.dradedor.utils.MyBaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 播放活动视频：视频先下载到 localpath 文件夹（已下载过的直接播放），再用 VideoView 播放。
 */
public class ShowVideoActivity123456 extends MyBaseActivity {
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
		if (videoFile.exists()) {
			playVideo();
		} else {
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
		File tmp = new File(videoFile.getPath() + ".tmp");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int len, done = 0, shown = 0;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				done += len;
				final int progress = total > 0 ? (int) (done * 100L / total) : 0;
				// Only a new percentage is posted to the screen.
				if (progress != shown) {
					shown = progress;
					runOnUiThread(new Runnable() {
						public void run() {
							progressBar.setProgress(progress);
						}
					});
				}
			}
			out.close();
			in.close();
			tmp.renameTo(videoFile);
			runOnUiThread(new Runnable() {
				public void run() {
					playVideo();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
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
