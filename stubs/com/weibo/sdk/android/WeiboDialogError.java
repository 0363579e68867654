// Stand-in for the Weibo SDK (a sign-in service, not rebuilt here): only what the app calls.
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
	public WeiboDialogError(String message) {
		super(message);
	}
}
