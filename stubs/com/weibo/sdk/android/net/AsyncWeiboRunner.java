// Stand-in for the Weibo SDK (a sign-in service, not rebuilt here): no network; it answers
// users/show for the uid it is given, on the main thread.
package com.weibo.sdk.android.net;

import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.WeiboParameters;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncWeiboRunner {
	/**
	 * Ignores method and reads only uid; the SDK sends all params, by GET or POST per method.
	 */
	public static void request(final String url, final WeiboParameters params, String method, final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				String uid = params.getValue("uid");
				if (!url.endsWith("users/show.json") || uid == null) {
					listener.onError(new WeiboException("unsupported: " + url));
					return;
				}
				try {
					JSONObject user = new JSONObject();
					user.put("id", uid);
					user.put("screen_name", "微博用户" + uid);
					user.put("profile_image_url", "http://api.example/weibo/" + uid + ".png");
					listener.onComplete(user.toString());
				} catch (JSONException e) {
					listener.onError(new WeiboException(e.getMessage()));
				}
			}
		});
	}
}
