/*
 * Stores the first-run flag under "is_over" in the private preferences file "init_over"; it is
 * false until set, and commit writes it before returning.
 */
package com.ralrelix.octopus.entity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the first run is over, kept across starts.
 */
public class InitOver {
	private SharedPreferences sp;

	public InitOver(Context context) {
		sp = context.getSharedPreferences("init_over", Context.MODE_PRIVATE);
	}

	public boolean getIsOver() {
		return sp.getBoolean("is_over", false);
	}

	public void setIsOver(boolean isOver) {
		sp.edit().putBoolean("is_over", isOver).commit();
	}
}
