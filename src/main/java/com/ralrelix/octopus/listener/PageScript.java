/*
 * A paged service answer: the page figures come through onPage and each row through onItem.
 */
package com.ralrelix.octopus.listener;

import org.json.JSONObject;

public interface PageScript extends Script {
	void onPage(int current, int pagesize, int count, int pageNum);

	void onItem(int position, int length, JSONObject obj);
}
