/*
 * A service answer that hands over a single result object, as ContentActivity uses for the article
 * body.
 */
package com.ralrelix.octopus.listener;

import org.json.JSONObject;

public interface ObjectScript extends Script {
	void onItem(JSONObject obj);
}
