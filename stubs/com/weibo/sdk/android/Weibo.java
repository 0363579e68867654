// Stand-in for the Weibo SDK (a sign-in service, not rebuilt here): authorize shows no dialog and
// answers at once, on the main thread, with the stand-in's account, which a run may choose.
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Weibo {
	private static Weibo instance;
	private static String uid = "1000001", token = "stand-in-token", expiresIn = "157679999";

	/**
	 * appKey and redirectUrl are ignored in this stub, unlike the SDK, which keeps them for the
	 * sign-in request.
	 */
	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) instance = new Weibo();
		return instance;
	}

	public static void setAccount(String uid, String token, String expiresIn) {
		Weibo.uid = uid;
		Weibo.token = token;
		Weibo.expiresIn = expiresIn;
	}

	public void authorize(Context context, final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		values.putString("uid", uid);
		values.putString("access_token", token);
		values.putString("expires_in", expiresIn);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
