// Stand-in for Umeng analytics (an analytics service, not rebuilt here): records nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.HashMap;

public class MobclickAgent {
	public static void onEvent(Context context, String eventId, HashMap<String, String> map) {
	}
}
