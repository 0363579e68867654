package com.ralrelix.octopus.util.zhongyin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Saves music files into downloadPath.
 */
public class Download {
	public static String downloadPath = "/sdcard/八爪娱乐/music/";

	/** Fetches url into downloadPath + fileName; true when the whole file was saved. */
	public static boolean download(String url, String fileName) {
		new File(downloadPath).mkdirs();
		try (InputStream in = new URL(url).openConnection().getInputStream();
				OutputStream out = new FileOutputStream(downloadPath + fileName)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
