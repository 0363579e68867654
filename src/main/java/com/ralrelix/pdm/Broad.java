/*
 * Carries an int type and named values between screens as one Serializable extra in a broadcast
 * limited to this app. Every send overload ends in the array form, which copies keys and values
 * pair by pair, so both arrays must be the same length. A later duplicate key replaces an earlier
 * one. Receivers read the values back through typed getters that give defaults for absent keys.
 */
package com.ralrelix.pdm;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A message between screens, sent as a broadcast within the app whose action is the target
 * class's name, with the message itself in the extra "data".
 */
public class Broad implements Serializable {
	private static final long serialVersionUID = 1L;
	private int type;
	private HashMap<String, Object> values = new HashMap<String, Object>();

	public Broad(int type) {
		this.type = type;
	}

	public static void send(Context c, Class<?> target, int type) {
		send(c, target, type, new String[0], new Object[0]);
	}

	public static void send(Context c, Class<?> target, int type, String key, Object value) {
		send(c, target, type, new String[] { key }, new Object[] { value });
	}

	public static void send(Context c, Class<?> target, int type, String[] keys, Object[] values) {
		Broad broad = new Broad(type);
		for (int i = 0; i < keys.length; i++) {
			broad.values.put(keys[i], values[i]);
		}
		Intent intent = new Intent(target.getName());
		intent.setPackage(c.getPackageName());
		// Every stored value must itself be Serializable, or writing the extra fails.
		intent.putExtra("data", broad);
		c.sendBroadcast(intent);
	}

	public int getType() {
		return type;
	}

	public Object get(String key) {
		return values.get(key);
	}

	public Class<?> getClazz(String key) {
		// An absent key gives null, and a value that is not a Class throws ClassCastException.
		return (Class<?>) values.get(key);
	}

	public int getInt(String key) {
		Object o = values.get(key);
		// A Long or Double is truncated by intValue, and a String such as "5" gives 0, not 5.
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}

	public String getString(String key) {
		Object o = values.get(key);
		// Both an absent key and a null value give the empty string.
		return o == null ? "" : o.toString();
	}
}
