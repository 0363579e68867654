/*
 * Base for list rows. A subclass's constructor calls setContentView, which inflates the layout and
 * then runs bindView, bindData and bindListener in order. getBase returns the root view that lists
 * add. width scales fixed sizes from a 320-wide design.
 */
package com.ralrelix.octopus.item;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrelix.pdm.IBind;
import com.ralrelix.pdm.PDM;

/**
 * A list row that, like Page, binds its views, data and listeners when its layout is set.
 */
public abstract class Item implements IBind {
	protected Context context;
	protected Resources res;
	private View base;

	public Item(Context context) {
		this.context = context;
		res = context.getResources();
	}

	protected void setContentView(int layout) {
		// Inflated with no parent, so the root's layout sizes are not applied until a list adds
		// it.
		base = LayoutInflater.from(context).inflate(layout, null);
		bindView();
		bindData();
		bindListener();
	}

	public View getBase() {
		return base;
	}

	public View bindViewById(int id) {
		// Works only after setContentView; before that base is null.
		return base.findViewById(id);
	}

	/**
	 * Scales a size given for a 320-wide design.
	 */
	public int width(int w) {
		// Multiplying before dividing keeps precision in integer math: with SCREEN_WIDTH 720,
		// width(100) is 72000 / 320 = 225.
		return PDM.SCREEN_WIDTH * w / 320;
	}

	public void startThread(Runnable target) {
		new Thread(target).start();
	}
}
