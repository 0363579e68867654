/*
 * A scrolling list whose one child holds a hidden pull header above the rows container. addView
 * wires each row's click and long press into the item listeners. Scrolling or dragging past the
 * bottom calls onLoadData at most once until stopLoadData. dispatchTouchEvent settles each gesture
 * once, as a slide handed to the SlideWidget parent or a pull that shows the header and may
 * refresh. It then cancels the gesture for the rows and the scroll.
 */
package com.ralrelix.octopus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralrelix.octopus.listener.OnItemClickListener;
import com.ralrelix.octopus.listener.OnItemLongClickListener;
import com.ralrelix.octopus2.R;

/**
 * Vertical scrolling list: addView and removeAllViews act on the rows. Reaching the bottom asks
 * for more data, pulling down at the top asks for a refresh, and a horizontal drag goes to the
 * SlideWidget parent.
 */
public class ListView extends ScrollView {

	public interface OnLoadDataListener {
		void onLoadData();
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * A gesture starts as NONE and is settled at most once, on the first move that passes the
	 * touch slop.
	 */
	private static final int NONE = 0, SLIDE = 1, PULL = 2;
	/**
	 * ScrollView allows one child, so the header and the rows share a vertical box, and rows take
	 * the items.
	 */
	private LinearLayout rows;
	private TextView header;
	private SlideWidget parent;
	private OnItemClickListener clickListener;
	private OnItemLongClickListener longClickListener;
	private OnLoadDataListener loadListener;
	private OnRefreshListener refreshListener;
	private boolean moveX = true;
	/**
	 * loading blocks repeat requests until stopLoadData, noMore lasts until removeAllViews, and
	 * refreshing lasts until stopRefreshData.
	 */
	private boolean loading, noMore, refreshing;
	private int mode;
	private float downX, downY;
	private final int slop, pullLimit;

	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Pull distance that triggers a refresh: 60 dp, which is 120 px at density 2.
		pullLimit = (int) (60 * getResources().getDisplayMetrics().density);
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, slop * 2, 0, slop * 2);
		header.setVisibility(GONE);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		box.addView(header);
		box.addView(rows);
		// super is used because this class's addView sends views into rows.
		super.addView(box);
	}

	@Override
	public void addView(View child) {
		// Replaces any click listener the row had; the index is looked up at click time, so it
		// follows rows that were removed.
		child.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null)
					clickListener.onItemClick(rows.indexOfChild(v), v);
			}
		});
		child.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (longClickListener == null)
					return false;
				longClickListener.onItemLongClick(rows.indexOfChild(v), v);
				// Consuming the long press keeps a click from following it.
				return true;
			}
		});
		rows.addView(child);
	}

	@Override
	public void removeAllViews() {
		rows.removeAllViews();
		// A cleared list may load again, so the end-of-data mark is dropped.
		noMore = false;
	}

	public void setParent(SlideWidget parent) {
		this.parent = parent;
	}

	public void setMoveX(boolean moveX) {
		this.moveX = moveX;
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		clickListener = l;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener l) {
		longClickListener = l;
	}

	public void setOnLoadDataListener(OnLoadDataListener l) {
		loadListener = l;
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		refreshListener = l;
	}

	public void stopLoadData() {
		loading = false;
	}

	public void noMoreData() {
		noMore = true;
	}

	public void stopRefreshData() {
		refreshing = false;
		header.setVisibility(GONE);
	}

	private void loadData() {
		// An empty list never asks for more; the first page must come from a load or a refresh.
		if (!loading && !noMore && loadListener != null && rows.getChildCount() > 0) {
			loading = true;
			loadListener.onLoadData();
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The bottom is reached when scroll top plus visible height covers the content: with
		// content 2000 and height 800, that is t 1200 or more.
		if (t + getHeight() >= getChildAt(0).getHeight())
			loadData();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Raw screen coordinates are used, so the drag distance does not change as the content
			// scrolls.
			downX = ev.getRawX();
			downY = ev.getRawY();
			mode = NONE;
		}
		float dx = ev.getRawX() - downX, dy = ev.getRawY() - downY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (mode == NONE) {
				// A slide needs a mainly horizontal drag, moveX on and a parent to hand it to.
				if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) && moveX && parent != null) {
					mode = SLIDE;
					cancel(ev);
					parent.startSlide(this);
				} else if (dy > slop && dy > Math.abs(dx) && !canScrollVertically(-1)
						&& refreshListener != null && !refreshing) {
					mode = PULL;
					cancel(ev);
					header.setVisibility(VISIBLE);
				} else if (dy < -slop && !canScrollVertically(1)) {
					loadData();
				}
			}
			if (mode == SLIDE)
				parent.moveSlide((int) dx);
			if (mode == PULL)
				header.setText(dy > pullLimit ? R.string.main_release : R.string.main_pull);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mode == SLIDE)
				parent.endSlide((int) dx);
			if (mode == PULL) {
				// Only an ACTION_UP beyond the limit refreshes; a cancel or a short pull just
				// hides the header.
				if (dy > pullLimit && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					refreshing = true;
					header.setText(R.string.main_refreshing);
					refreshListener.onRefresh();
				} else {
					header.setVisibility(GONE);
				}
			}
			break;
		}
		// Once a mode is set, the rest of the gesture is consumed here and never reaches the rows
		// or the scrolling.
		return mode != NONE || super.dispatchTouchEvent(ev);
	}

	/** Rows and scrolling stop taking this gesture once it became a slide or a pull. */
	private void cancel(MotionEvent ev) {
		// A copy is changed to a cancel so the caller's event is left as it was; the copy is
		// recycled after dispatch.
		MotionEvent c = MotionEvent.obtain(ev);
		c.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(c);
		c.recycle();
	}
}
