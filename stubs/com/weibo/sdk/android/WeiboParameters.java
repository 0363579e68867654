// Stand-in for the Weibo SDK (a sign-in service, not rebuilt here): only what the app calls.
package com.weibo.sdk.android;

import java.util.HashMap;

public class WeiboParameters {
	private HashMap<String, String> values = new HashMap<String, String>();

	public void add(String key, String value) {
		values.put(key, value);
	}

	public String getValue(String key) {
		return values.get(key);
	}
}
