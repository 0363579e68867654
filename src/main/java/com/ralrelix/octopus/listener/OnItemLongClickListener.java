/*
 * A long press on a ListView row, reported with its current index and view.
 */
package com.ralrelix.octopus.listener;

import android.view.View;

public interface OnItemLongClickListener {
	void onItemLongClick(int position, View view);
}
