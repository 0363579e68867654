// Stand-in for the Weibo SDK (a sign-in service, not rebuilt here): only what the app calls.
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface RequestListener {
	void onComplete(String response);

	void onComplete4binary(ByteArrayOutputStream out);

	void onIOException(IOException e);

	void onError(WeiboException e);
}
