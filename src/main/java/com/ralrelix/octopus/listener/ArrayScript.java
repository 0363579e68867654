/*
 * A service answer whose array elements come one at a time, each with its index and the array
 * length.
 */
package com.ralrelix.octopus.listener;

import org.json.JSONObject;

public interface ArrayScript extends Script {
	void onItem(int position, int length, JSONObject obj);
}
