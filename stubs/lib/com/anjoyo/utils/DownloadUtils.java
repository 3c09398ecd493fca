// Replaces the outside download helper (com.anjoyo.utils.DownloadUtils).
package com.anjoyo.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtils {

	public interface DownloadListener {
		void downloading(int percent);

		void downloaded();
	}

	/**
	 * 下载url到dest(在调用线程上),边下载边报告百分比,完成后调用downloaded()。
	 */
	public static void download(String url, File dest, boolean append,
			DownloadListener listener) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			int total = conn.getContentLength();
			long written = 0;
			int lastPercent = -1;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(dest, append);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					written += n;
					if (total > 0) {
						int percent = (int) (written * 100 / total);
						if (percent != lastPercent) {
							lastPercent = percent;
							listener.downloading(percent);
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
			listener.downloaded();
		} finally {
			conn.disconnect();
		}
	}
}
