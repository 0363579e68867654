/*
 * Static helpers around org.json: reads with defaults and writes that swallow JSONException. Also
 * URL encoding, a sleep that keeps the interrupt flag, taking the file part of a URL, and a plain
 * grey placeholder avatar.
 */
package com.ralrelix.pdm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON getters that never throw: an absent or unreadable value gives "", 0, false or null.
 */
public class Util {
	public static String getString(JSONObject obj, String key) {
		// Checking isNull first makes a JSON null give "" instead of the text "null" that
		// optString would return.
		if (obj == null || obj.isNull(key)) return "";
		return obj.optString(key, "");
	}

	public static int getInt(JSONObject obj, String key) {
		// optInt also converts numeric strings such as "7", and anything else gives 0.
		return obj == null ? 0 : obj.optInt(key, 0);
	}

	public static boolean getBoolean(JSONObject obj, String key) {
		return obj != null && obj.optBoolean(key, false);
	}

	public static JSONObject getJsonObject(JSONObject obj, String key) {
		return obj == null ? null : obj.optJSONObject(key);
	}

	public static JSONObject getJsonObject(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}

	public static JSONArray getJsonArray(JSONObject obj, String key) {
		return obj == null ? null : obj.optJSONArray(key);
	}

	public static JSONObject newJsonObject(String text) {
		try {
			// Any failure, including null text or text that is not an object, gives null.
			return new JSONObject(text);
		} catch (Exception e) {
			return null;
		}
	}

	public static void putBoolean(JSONObject obj, String key, boolean value) {
		try {
			// obj must not be null, because only JSONException is caught.
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void putString(JSONObject obj, String key, String value) {
		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * URL-encodes a value in UTF-8; the request's form encoding wraps it once more.
	 */
	public static String encode(String text) {
		try {
			// null is encoded as the empty string.
			return URLEncoder.encode(text == null ? "" : text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The last path part of a URL with its leading "/", e.g. "/a.apk" for "http://h/d/a.apk".
	 */
	public static String getFileName(String url) {
		String path = url.split("[?#]")[0];
		return path.substring(Math.max(0, path.lastIndexOf('/')));
	}

	public static Bitmap getDefaultHeadImage(Context context) {
		// Each call creates a new 40x40 bitmap filled with grey.
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GRAY);
		return bitmap;
	}
}
