// Stand-in for China Mobile's music SDK (not served): only what the music screens call.
package com.cmsc.cmmusic.init;

import android.content.Context;

import java.util.Hashtable;

public class InitCmmInterface {
	public static void initSDK(Context c) {
	}

	public static Hashtable<String, String> initCmmEnv(Context c) {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put("code", "0");
		env.put("desc", "stand-in ready");
		return env;
	}
}
