/*
 * Logs text at info level under the tag Print, and null is logged as the text "null".
 */
package com.ralrelix.pdm.util;

import android.util.Log;

public class Print {
	public static void out(String text) {
		Log.i("Print", String.valueOf(text));
	}
}
