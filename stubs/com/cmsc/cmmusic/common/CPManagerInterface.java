// Stand-in for China Mobile's music SDK (not served): only what the music screens call.
package com.cmsc.cmmusic.common;

import android.content.Context;

import com.cmsc.cmmusic.common.data.OrderResult;
import com.cmsc.cmmusic.common.data.QueryResult;

public class CPManagerInterface {
	/** "000000" when subscribed, "300002" when not. */
	public static QueryResult queryCPMonth(Context c, String serviceId) {
		return new QueryResult(StandIn.paidUrl == null ? "300002" : StandIn.OK);
	}

	public static void queryCPFullSongDownloadUrl(Context c, String serviceId, String musicId, String codeRate, CMMusicCallback<OrderResult> callback) {
		StandIn.order(callback);
	}

	public static void getCPFullSongTimeDownloadUrl(Context c, String musicId, CMMusicCallback<OrderResult> callback) {
		StandIn.order(callback);
	}

	public static void queryCPVibrateRingDownloadUrl(Context c, String serviceId, String musicId, String codeRate, CMMusicCallback<OrderResult> callback) {
		StandIn.order(callback);
	}

	public static void queryCPVibrateRingTimeDownloadUrl(Context c, String musicId, CMMusicCallback<OrderResult> callback) {
		StandIn.order(callback);
	}

	public static void openCPMonth(Context c, String serviceId, String definedSeq, CMMusicCallback<OrderResult> callback) {
		StandIn.order("P2000", callback); // P2000: already subscribed
	}
}
