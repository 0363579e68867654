// Stand-in for China Mobile's music SDK (not served): only what the music screens call.
package com.cmsc.cmmusic.common.data;

public class OrderResult extends DownloadResult {
	public OrderResult(String resCode, String downUrl) {
		super(resCode, downUrl);
	}

	@Override
	public String toString() {
		return "OrderResult [resCode=" + getResCode() + ", downUrl=" + getDownUrl() + "]";
	}
}
