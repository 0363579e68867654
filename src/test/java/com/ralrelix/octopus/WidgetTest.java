/*
 * Checks the app's own ListView and SlideWidget through drags made by MainScreenTest.drag. make()
 * gives every test a fresh list with one child and listeners that count loads and refreshes; up()
 * is a 200-pixel upward drag, and the counts show which drags fire and which are held back until
 * stopLoadData or stopRefreshData.
 */
package com.ralrelix.octopus;

import static com.ralrelix.octopus.MainScreenTest.drag;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.ralrelix.octopus.widget.ListView;
import com.ralrelix.octopus.widget.SlideWidget;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules of the list and slide widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private ListView list;
	private int loads, refreshes;

	@Before
	public void make() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		list = new ListView(a, null);
		list.addView(new View(a));
		list.setOnLoadDataListener(() -> loads++);
		list.setOnRefreshListener(() -> refreshes++);
	}

	private void up() {
		drag(list, 100, 300, 100, 100);
	}

	@Test
	public void loadsOnceUntilStoppedAndNeverAfterNoMoreData() {
		up();
		up();
		// The second pull is ignored while the first load is unfinished.
		assertEquals(1, loads);
		list.stopLoadData();
		up();
		assertEquals(2, loads);
		list.noMoreData();
		list.stopLoadData();
		up();
		assertEquals(2, loads);
		list.removeAllViews();
		up();
		assertEquals("no rows, nothing to load", 2, loads);
		list.addView(new View(list.getContext()));
		up();
		assertEquals(3, loads);
	}

	@Test
	public void refreshesOnFullPullUntilStopped() {
		// A 30-pixel pull is too short; 200 pixels refreshes.
		drag(list, 100, 100, 100, 130);
		assertEquals("short pull", 0, refreshes);
		drag(list, 100, 100, 100, 300);
		drag(list, 100, 100, 100, 300);
		assertEquals(1, refreshes);
		list.stopRefreshData();
		drag(list, 100, 100, 100, 300);
		assertEquals(2, refreshes);
	}

	@Test
	public void slideReportsAndKeepsThird() {
		SlideWidget slide = new SlideWidget(list.getContext(), null);
		List<String> calls = new ArrayList<>();
		slide.setOnSlideListener((p, a, d) -> calls.add(p + "," + a + "," + d));
		// With the tag at 300, a 90-pixel drag reports its way back to 0, while a 150-pixel one
		// ends with the list at 300.
		list.setTag(300);
		list.setParent(slide);
		drag(list, 10, 100, 100, 100);
		assertEquals("[0,2,0, 0,0,45, 0,0,90, 0,1,0]", calls.toString());
		calls.clear();
		drag(list, 10, 100, 160, 100);
		assertEquals("[0,2,0, 0,0,75, 2,0,150, 2,1,150]", calls.toString());
		assertEquals(300, list.getTranslationX(), 0);
		calls.clear();
		// setMoveX(false) stops sideways moves and their reports.
		list.setMoveX(false);
		drag(list, 10, 100, 160, 100);
		assertEquals(0, calls.size());
	}
}
