// Stand-in for China Mobile's music SDK (not served): only what the music screens call.
package com.cmsc.cmmusic.common;

import android.content.Context;

import com.cmsc.cmmusic.common.data.DownloadResult;
import com.cmsc.cmmusic.common.data.OrderResult;

public class VibrateRingManagerInterface {
	public static DownloadResult getRingPrelisten(Context c, String musicId) {
		return new DownloadResult(StandIn.OK, "http://api.example/music/" + musicId + ".mp3");
	}

	public static void queryVibrateRingDownloadUrl(Context c, String musicId, CMMusicCallback<OrderResult> callback) {
		StandIn.order(callback);
	}
}
