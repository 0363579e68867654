/*
 * Runs MainActivity against the local server, whose default data gets three extra text items, and
 * works the screen only through its views. Helpers find the top page's list and rows, a row by
 * title and texts by id, click a menu entry and send a four-step drag. Every wait goes through
 * Harness.idleUntil so worker threads can answer. The tests cover the subscriptions page with
 * loading more and refreshing, a tag page swiped away, a topic page, a page started by a
 * broadcast, and ads, articles and collections.
 */
package com.ralrelix.octopus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrelix.octopus.page.ListPage;
import com.ralrelix.octopus.page.PageHolder;
import com.ralrelix.octopus.widget.ListView;
import com.ralrelix.octopus2.R;
import com.ralrelix.pdm.Broad;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The main screen, its pages and the article screen against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private MainActivity main;
	/**
	 * Holds one child per open page, and the last child is the page on top.
	 */
	private ViewGroup pages;

	@Before
	public void start() throws Exception {
		// Two more items than a page holds, so there is a second page.
		JSONObject d = Harness.data();
		// Each date is built by appending the digit, so i must stay below 10.
		for (int i = 1; i <= 3; i++)
			d.getJSONArray("items").put(new JSONObject().put("channel_brief_info_id", "x" + i).put("channel_brief_info_type", 1)
					.put("channel_brief_info_date", "2014-05-0" + i + " 08:00:00").put("channel_brief_info_title", "old" + i)
					.put("resourcetype", "text").put("channel_brief_info_content", "c"));
		Harness.startServerWith(d);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		pages = main.findViewById(R.id.main_pages);
		// The first page shows 10 rows once it has loaded.
		waitRows(10);
	}

	private ListView top() {
		return pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.page_listview);
	}

	static ViewGroup rows(ListView l) {
		// The list's first child wraps its content, and that wrapper's second child holds the
		// rows.
		return (ViewGroup) ((ViewGroup) l.getChildAt(0)).getChildAt(1);
	}

	private void waitRows(int n) {
		// Also waits for a first page to exist, because top() fails on an empty container.
		assertTrue("rows " + n, Harness.idleUntil(() -> pages.getChildCount() > 0 && rows(top()).getChildCount() == n));
	}

	private String title() {
		return ((TextView) main.findViewById(R.id.main_title)).getText().toString();
	}

	private View row(String title) {
		ViewGroup r = rows(top());
		for (int i = 0; i < r.getChildCount(); i++)
			if (text(r.getChildAt(i), R.id.content_title_text).equals(title)) return r.getChildAt(i);
		throw new AssertionError(title);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void menu(String item) {
		// Opens the menu, then clicks every entry whose text matches.
		main.findViewById(R.id.main_menu_btn).performClick();
		ViewGroup m = main.findViewById(R.id.main_menu);
		for (int i = 0; i < m.getChildCount(); i++)
			if (((TextView) m.getChildAt(i)).getText().equals(item)) m.getChildAt(i).performClick();
	}

	static void drag(View v, int x0, int y0, int x1, int y1) {
		long t = SystemClock.uptimeMillis();
		// Down, a move to the midpoint, a move to the end and then up, all with the same
		// timestamp.
		int[][] steps = { { MotionEvent.ACTION_DOWN, x0, y0 }, { MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2 },
				{ MotionEvent.ACTION_MOVE, x1, y1 }, { MotionEvent.ACTION_UP, x1, y1 } };
		for (int[] s : steps)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, s[0], s[1], s[2], 0));
	}

	private void toast(String text) {
		// Compares the latest toast each round, so an earlier toast with other text does not
		// count.
		assertTrue(text, Harness.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void subscriptionsPageAndRefresh() {
		assertEquals("八爪娱乐", title());
		ViewGroup r = rows(top());
		// Row 0 is the ad row rather than an article.
		assertEquals("今日推广", text(r.getChildAt(0), R.id.content_tag_text));
		assertEquals(View.VISIBLE, row("周杰伦新专辑曝光").findViewById(R.id.content_simple_text).getVisibility());
		ImageView tip = row("周杰伦新专辑曝光").findViewById(R.id.tuijian_img);
		// The tip image loads in the background; a drawable appearing shows it arrived.
		assertTrue(Harness.idleUntil(() -> tip.getDrawable() != null));
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals(View.VISIBLE, row("王菲演唱会门票开售").findViewById(R.id.img_layout).getVisibility());
		// 1 << 20 scrolls far past the end, reaching the bottom whatever the content height.
		top().scrollTo(0, 1 << 20);
		// Dragging up from the bottom loads more, taking the rows from 10 to 12.
		drag(top(), 100, 300, 100, 100);
		waitRows(12);
		top().scrollTo(0, 0);
		// Dragging down at the top refreshes, and the rows go back to 10.
		drag(top(), 100, 100, 100, 300);
		waitRows(10);
	}

	@Test
	public void tagSpecialAndSwipeBack() {
		// Adds the tag to the local store so the menu offers it.
		main.application.getSqlite().addTag("周杰伦");
		menu("周杰伦");
		waitRows(2);
		assertTrue(Harness.idleUntil(() -> title().equals("周杰伦")));
		// A rightward drag of 240 px goes to the page's slide handling, and the tag page leaves.
		drag(top(), 10, 100, 250, 100);
		// Waits for both the page count and the title, because they change separately.
		assertTrue(Harness.idleUntil(() -> pages.getChildCount() == 1 && title().equals("八爪娱乐")));
		waitRows(10);
		row("春晚特辑").performClick();
		// The topic page has three rows, the first being the topic's header.
		waitRows(3);
		assertEquals("春晚台前幕后的故事", text(rows(top()).getChildAt(0), R.id.special_text));
		assertEquals("春晚特辑", title());

		// An article opened from the topic leaves the topic's refresh with its header.
		row("春晚节目单公布").performClick();
		// Keeps the current header view so the test can tell when the refresh has replaced it.
		View header = rows(top()).getChildAt(0);
		drag(top(), 100, 100, 100, 300);
		// A new header object shows the list was rebuilt, and its row count and header text must
		// survive the article visit.
		assertTrue(Harness.idleUntil(() -> rows(top()).getChildAt(0) != header));
		assertEquals(3, rows(top()).getChildCount());
		assertEquals("春晚台前幕后的故事", text(rows(top()).getChildAt(0), R.id.special_text));
	}

	@Test
	public void startAndClearBeforeAnyPageStartsThePage() {
		// Built directly rather than bound, so this holder starts with no pages.
		PageHolder holder = Robolectric.buildService(PageHolder.class).create().get();
		FrameLayout parent = new FrameLayout(main);
		((PageHolder.PageBinder) holder.onBind(null)).setParent(parent);
		// Broadcasts a start-and-clear with page name, class and z-index to a holder that has no
		// page yet.
		Broad.send(main, PageHolder.class, PageHolder.PAGE_START_AND_LIST_CLEAR, new String[] { "name", "page", "zindex" },
				new Object[] { "周杰伦", ListPage.class, PageHolder.FRONT });
		// One child in parent means the page was created.
		assertTrue(Harness.idleUntil(() -> parent.getChildCount() == 1));
	}

	@Test
	public void adArticleAndCollections() {
		// The ad row opens a browser view Intent rather than an app screen.
		rows(top()).getChildAt(0).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().endsWith("/gg.html"));

		row("周杰伦新专辑曝光").performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		// The article screen is built from the captured Intent, so it receives the row's extras.
		ContentActivity c = Robolectric.buildActivity(ContentActivity.class, open).setup().get();
		assertEquals("周杰伦新专辑曝光", ((TextView) c.findViewById(R.id.article_title)).getText().toString());
		// The body arrives from the server later, so only its start is awaited.
		assertTrue(Harness.idleUntil(() -> ((TextView) c.findViewById(R.id.article_body)).getText().toString().startsWith("周杰伦的新专辑")));
		c.findViewById(R.id.article_send).performClick();
		// Sending an empty comment shows its toast at once, with no wait.
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		c.findViewById(R.id.article_collect).performClick();
		// The collect answer comes back over the network, so its toast is awaited.
		toast("收藏成功");

		menu("我的收藏");
		// The collection page lists the one article just saved.
		waitRows(1);
		assertEquals("我的收藏", title());
		rows(top()).getChildAt(0).performClick();
		assertEquals(ContentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// A long press removes the saved article, and the list then becomes empty.
		rows(top()).getChildAt(0).performLongClick();
		toast("已取消收藏");
		waitRows(0);
	}
}
