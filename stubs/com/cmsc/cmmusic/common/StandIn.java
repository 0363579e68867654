// Stand-in only (not in the SDK): billing state of the music SDK stand-in. Unpaid unless a test calls setPaid.
package com.cmsc.cmmusic.common;

import android.os.Handler;
import android.os.Looper;

import com.cmsc.cmmusic.common.data.OrderResult;

public final class StandIn {
	static final String OK = "000000", FAIL = "999002";
	static String paidUrl;

	public static void setPaid(String downUrl) {
		paidUrl = downUrl;
	}

	public static void reset() {
		paidUrl = null;
	}

	/** Answers an order on the main thread: paidCode ("000000") and the paid URL, or a failure. */
	static void order(CMMusicCallback<OrderResult> callback) {
		order(OK, callback);
	}

	static void order(String paidCode, CMMusicCallback<OrderResult> callback) {
		OrderResult r = paidUrl == null ? new OrderResult(FAIL, null) : new OrderResult(paidCode, paidUrl);
		new Handler(Looper.getMainLooper()).post(() -> callback.operationResult(r));
	}
}
