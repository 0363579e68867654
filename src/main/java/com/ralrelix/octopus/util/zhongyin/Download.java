/*
 * Saves a file into the fixed music folder; DownUtil does the fetching, and its boolean result is
 * returned unchanged.
 */
package com.ralrelix.octopus.util.zhongyin;

import com.ralrelix.pdm.util.DownUtil;

import java.io.File;

/**
 * Saves music files into downloadPath.
 */
public class Download {
	public static String downloadPath = "/sdcard/八爪娱乐/music/";

	/** Fetches url into downloadPath + fileName; true when the whole file was saved. */
	public static boolean download(String url, String fileName) {
		return DownUtil.download(url, new File(downloadPath, fileName));
	}
}
