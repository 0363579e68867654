/*
 * An animation listener with empty bodies, so subclasses override only the events they need.
 */
package com.ralrelix.octopus.listener;

import android.view.animation.Animation;

public class OnAnimationListener implements Animation.AnimationListener {
	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
