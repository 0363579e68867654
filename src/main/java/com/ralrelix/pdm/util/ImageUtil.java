/*
 * Maps a URL to a file name under a folder and fetches the file there only when it does not exist
 * yet. Repeated calls therefore go to the network at most once per URL while the file stays.
 * Avatars go into a folder per account under HEAD_DIR.
 */
package com.ralrelix.pdm.util;

import java.io.File;

/**
 * Images fetched once into a cache folder, named after their URL.
 */
public class ImageUtil {
	public static final String HEAD_DIR = "/sdcard/octopus/cache/pic/head/";

	/**
	 * The cached file for the URL in dir, fetched when it isn't there yet. Never null: a file
	 * that could not be fetched decodes to 0x0.
	 */
	public static File setImage(String url, String dir) {
		// For a URL ending in /a.png, the name is the hex hash of the URL followed by _a.png.
		File file = new File(dir, cacheName(url));
		// A null or empty URL is never fetched, so the returned file may not exist.
		if (!file.exists() && url != null && url.length() > 0) {
			DownUtil.download(url, file);
		}
		return file;
	}

	public static File setAdsImg(String url, String dir) {
		return setImage(url, dir);
	}

	/**
	 * The avatar of an account, or null when it has none or it can't be fetched.
	 */
	public static File setHeadIamge(String uid, String url) {
		if (url == null || url.length() == 0) return null;
		File file = setImage(url, HEAD_DIR + uid);
		// Unlike setImage, returns null when the file is not there after the fetch.
		return file.exists() ? file : null;
	}

	private static String cacheName(String url) {
		// String.valueOf turns a null URL into the text "null", so building the name never throws.
		return Integer.toHexString(String.valueOf(url).hashCode()) + Util.getFileName(String.valueOf(url)).replace("/", "_");
	}
}
