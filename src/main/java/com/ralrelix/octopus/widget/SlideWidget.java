/*
 * Moves a list sideways under a finger and tells a listener about each phase. startSlide stores
 * the view and reports the start, and it must come first because the other two methods use that
 * view. moveSlide shifts the view and reports whether letting go there would dismiss it. endSlide
 * either parks the view one width to the right or animates it home. The width is taken from the
 * target's tag when it holds an Integer, and from this widget's own width otherwise.
 */
package com.ralrelix.octopus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the dim cover and the page's list; the list follows a horizontal drag handed over by
 * ListView while the cover stays. A release past a third of the width lets the list leave to the
 * right, otherwise it springs back.
 */
public class SlideWidget extends FrameLayout {

	public interface OnSlideListener {
		/**
		 * @param action 2 drag starts, 0 moving, 1 released
		 * @param position 2 when the list goes (or would go) away, else 0
		 */
		void onScroll(int position, int action, int distance);
	}

	private OnSlideListener listener;
	private View target;

	public SlideWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSlideListener(OnSlideListener listener) {
		this.listener = listener;
	}

	public void startSlide(View target) {
		this.target = target;
		report(0, 2, 0);
	}

	public void moveSlide(int distance) {
		// A drag to the left is clamped to 0, so the list never moves left of its resting place.
		distance = Math.max(0, distance);
		target.setTranslationX(distance);
		// With a width of 900 the threshold is 300: a distance of 301 reports position 2, while
		// 300 reports 0.
		report(distance > width() / 3 ? 2 : 0, 0, distance);
	}

	public void endSlide(int distance) {
		if (distance > width() / 3) {
			// The list is placed exactly one width out, with no animation, and the listener gets
			// the distance the finger ended at.
			target.setTranslationX(width());
			report(2, 1, distance);
		} else {
			target.animate().translationX(0);
			// The spring-back reports distance 0, not the distance at release.
			report(0, 1, 0);
		}
	}

	/** Pages keep the list's width in its tag. */
	private int width() {
		Object tag = target.getTag();
		return tag instanceof Integer ? (Integer) tag : getWidth();
	}

	private void report(int position, int action, int distance) {
		if (listener != null)
			listener.onScroll(position, action, distance);
	}
}
