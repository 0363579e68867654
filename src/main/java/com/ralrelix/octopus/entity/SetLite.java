/*
 * Stores the ad URL under "ads" in the private preferences file "set_lite"; getAds returns null
 * until one is saved.
 */
package com.ralrelix.octopus.entity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last splash ad's URL, kept across starts.
 */
public class SetLite {
	private SharedPreferences sp;

	public SetLite(Context context) {
		sp = context.getSharedPreferences("set_lite", Context.MODE_PRIVATE);
	}

	public String getAds() {
		return sp.getString("ads", null);
	}

	public void setAds(String url) {
		sp.edit().putString("ads", url).commit();
	}
}
