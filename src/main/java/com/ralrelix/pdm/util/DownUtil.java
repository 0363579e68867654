/*
 * Downloads a queue of URLs one after another on the calling thread, each into its folder. Each
 * file is first written to a .part sibling and renamed into place only after the whole body has
 * arrived, so the final name never holds a partial download. The listener hears percentages while
 * bytes arrive and one overall result at the end. download does the same for a single file with no
 * listener.
 */
package com.ralrelix.pdm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches files into folders, telling its listener the progress in percent and the outcome.
 */
public class DownUtil {
	public interface OnDownLoadListener {
		void onDownLoading(int persent);

		void onComplete(boolean isComplete);
	}

	/**
	 * Each entry holds the URL, folder and size as text, and size is parsed back in startDownLoad.
	 */
	private List<String[]> files = new ArrayList<String[]>();
	private OnDownLoadListener listener;

	/**
	 * @param size the expected length in bytes, or -1 to take the server's
	 */
	public void addFile(String url, String dir, int size) {
		files.add(new String[] { url, dir, String.valueOf(size) });
	}

	public void setOnDownLoadListener(OnDownLoadListener listener) {
		this.listener = listener;
	}

	/**
	 * Fetches every file in turn; blocks until done.
	 */
	public void startDownLoad() {
		boolean ok = true;
		for (String[] f : files) {
			ok = ok && fetch(f[0], new File(f[1] + Util.getFileName(f[0])), Integer.parseInt(f[2]));
		}
		// Reported once, even for an empty queue, which gives true.
		if (listener != null) listener.onComplete(ok);
	}

	private boolean fetch(String url, File file, int size) {
		File part = new File(file.getPath() + ".part");
		try {
			// A file with no parent throws NullPointerException here, which the catch turns into
			// false.
			file.getParentFile().mkdirs();
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// A non-200 HTTP answer returns false before any file is opened.
			if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_OK) return false;
			// A positive size from addFile wins. Otherwise the server's length is used, which is
			// -1 when unknown.
			long length = size > 0 ? size : conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(part);
			byte[] buf = new byte[8192];
			long read = 0;
			int n, last = -1;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				read += n;
				// With a length of 2000, 500 bytes read gives 25. An unknown length always gives
				// 0, which is reported once.
				int persent = length > 0 ? (int) (read * 100 / length) : 0;
				// Only changes are reported and 100 never is, so the listener sees values from 0
				// to 99, each at most once.
				if (persent != last && persent < 100 && listener != null) {
					listener.onDownLoading(persent);
				}
				last = persent;
			}
			out.close();
			in.close();
			// The result is whether the rename succeeded.
			return part.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			// Removes the partial file after any error.
			part.delete();
			return false;
		}
	}

	/**
	 * Fetches one URL into a file; true when it is there.
	 */
	public static boolean download(String url, File file) {
		return new DownUtil().fetch(url, file, -1);
	}
}
