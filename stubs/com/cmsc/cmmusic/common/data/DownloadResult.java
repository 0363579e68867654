// Stand-in for China Mobile's music SDK (not served): only what the music screens call.
package com.cmsc.cmmusic.common.data;

public class DownloadResult {
	private final String resCode, downUrl;

	public DownloadResult(String resCode, String downUrl) {
		this.resCode = resCode;
		this.downUrl = downUrl;
	}

	public String getResCode() {
		return resCode;
	}

	public String getDownUrl() {
		return downUrl;
	}
}
