// Stand-in for China Mobile's music SDK (not served): only what the music screens call.
package com.cmsc.cmmusic.common;

import android.content.Context;

import com.cmsc.cmmusic.common.data.OrderResult;

public class FullSongManagerInterface {
	public static void getFullSongDownloadUrl(Context c, String musicId, CMMusicCallback<OrderResult> callback) {
		StandIn.order(callback);
	}
}
