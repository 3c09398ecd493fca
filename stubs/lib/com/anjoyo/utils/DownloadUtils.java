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
	 * 下载url到dest(在调用线程上),边下载边报告百分比,完成后调用downloaded()。append为true时续传到dest已有内容之后。
	 *
	 * @return 本次写入的字节数
	 */
	public static long download(String url, File dest, boolean append,
			DownloadListener listener) throws IOException {
		long done = append && dest.exists() ? dest.length() : 0;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (done > 0) {
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			// A server that ignores the range sends the whole file again.
			if (code == HttpURLConnection.HTTP_OK) {
				done = 0;
			}
			int length = conn.getContentLength();
			long total = length < 0 ? -1 : done + length;
			long written = 0;
			int lastPercent = -1;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(dest, done > 0);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					written += n;
					if (total > 0) {
						int percent = (int) ((done + written) * 100 / total);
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
			return written;
		} finally {
			conn.disconnect();
		}
	}
}
