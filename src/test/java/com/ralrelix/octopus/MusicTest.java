/*
 * Drives TuijianMusicActivity and Baoyue6Activity under Robolectric: tests click list rows through
 * clickRow, press buttons of the latest AlertDialog, then wait with Harness.idleUntil for a toast,
 * a started activity or a playing ShadowMediaPlayer. preview catches the player a row creates and
 * checks its data source, and initThreads lets recommendedScreen check that the init thread ends
 * with its screen.
 */
package com.ralrelix.octopus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.cmsc.cmmusic.common.StandIn;
import com.ralrelix.octopus.util.zhongyin.Download;
import com.ralrelix.octopus.util.zhongyin.TuijianMusicActivity;
import com.ralrelix.octopus2.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void unpaid() {
		StandIn.reset();
	}

	/** Scrolls the row into the list, as shown, and clicks it. */
	static View clickRow(ListView l, int pos) {
		l.setSelection(pos);
		Harness.idle(200);
		// setSelection only requests the scroll, so the list is idled to lay out first; children
		// count from the first visible row, e.g. position 5 with rows from 3 shown is child 2.
		View row = l.getChildAt(pos - l.getFirstVisiblePosition());
		l.performItemClick(row, pos, pos);
		return row;
	}

	static ShadowMediaPlayer preview(View row, String musicNo) {
		DataSource ds = DataSource.toDataSource("http://api.example/music/" + musicNo + ".mp3");
		// Registered before the click because ShadowMediaPlayer needs media info for a source when
		// the player sets it: 1000 ms long, no preparation delay.
		ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer[] mp = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((p, s) -> mp[0] = s);
		row.findViewById(R.id.lingsheng_img).performClick();
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // 试听
		// Waits until the player reaches STARTED; the data source check then shows it plays this
		// row's song and no other.
		assertTrue(Harness.idleUntil(() -> mp[0] != null && mp[0].getState() == ShadowMediaPlayer.State.STARTED));
		assertEquals(ds, mp[0].getDataSource());
		return mp[0];
	}

	static int initThreads() {
		// Matches by class name suffix, so threads of earlier screens count too; callers compare
		// with a count taken beforehand.
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getClass().getName().endsWith("TuijianMusicActivity$InitThread")) n++;
		return n;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void toast(String text) {
		// Matches by prefix, so a longer message passes; the expected text is the failure message.
		assertTrue(text, Harness.idleUntil(() -> {
			String t = ShadowToast.getTextOfLatestToast();
			return t != null && t.startsWith(text);
		}));
	}

	@Test
	public void recommendedScreen() {
		// Taken before the screen exists, so threads left by other tests cancel out in the final
		// check.
		int before = initThreads();
		ActivityController<TuijianMusicActivity> screen = Robolectric.buildActivity(TuijianMusicActivity.class).setup();
		TuijianMusicActivity a = screen.get();
		assertTrue(Harness.idleUntil(() -> dialog() != null)); // init result
		ListView l = a.findViewById(R.id.list);
		assertEquals(36, l.getAdapter().getCount());
		View row = clickRow(l, 2);
		preview(row, "60067602744");

		// Without a paid state set, confirming the quanqu_img dialog ends in a toast starting
		// 取消下载.
		row.findViewById(R.id.quanqu_img).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("取消下载");

		a.findViewById(R.id.ll3).performClick();
		assertEquals(Baoyue6Activity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		screen.pause().stop().destroy();
		assertTrue("init thread ends with the screen", Harness.idleUntil(() -> initThreads() == before));
	}

	/** A row scrolled away and shown again for another song offers that song. */
	static void recycledRowTakesItsNewSong(android.app.Activity a) throws Exception {
		// music_no is indexed by list position and gives the song a reused row must preview.
		java.lang.reflect.Field f = a.getClass().getDeclaredField("music_no");
		f.setAccessible(true);
		String[] musicNo = (String[]) f.get(a);
		ListView l = a.findViewById(R.id.list);
		View row = clickRow(l, 0);
		// The loop stops once the same View reports a later position, meaning the list reused it,
		// or after 20 one-row scrolls.
		int pos = 0;
		for (int i = 0; i < 20 && pos <= 0; i++) { // scrolled up a row at a time, as a finger does
			l.scrollListBy(row.getHeight());
			Harness.idle(100);
			pos = l.getPositionForView(row);
		}
		assertTrue("row reused", pos > 0);
		// The reused row must preview the song at its new position, not the song of row 0.
		preview(row, musicNo[pos]);
	}

	@Test
	public void recycledRowsOnBothScreens() throws Exception {
		recycledRowTakesItsNewSong(Robolectric.buildActivity(TuijianMusicActivity.class).setup().get());
		recycledRowTakesItsNewSong(Robolectric.buildActivity(Baoyue6Activity.class).setup().get());
	}

	@Test
	public void packageScreenUnpaid() {
		Baoyue6Activity a = Robolectric.buildActivity(Baoyue6Activity.class).setup().get();
		ListView l = a.findViewById(R.id.list);
		assertEquals(30, l.getAdapter().getCount());
		a.findViewById(R.id.goumai).performClick();
		toast("订购失败");

		clickRow(l, 3).findViewById(R.id.lingsheng_img).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 确认: download
		toast("取消下载");

		a.findViewById(R.id.back_btn).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void paidDownloadSavesFile() throws Exception {
		// The paid state points at a local three-byte file and downloads go into the temporary
		// folder, so a final length of 3 shows the file arrived whole.
		File song = tmp.newFile("song.mp3");
		Files.write(song.toPath(), new byte[] { 1, 2, 3 });
		StandIn.setPaid(song.toURI().toString());
		Download.downloadPath = tmp.getRoot() + "/music/";
		Baoyue6Activity a = Robolectric.buildActivity(Baoyue6Activity.class).setup().get();
		clickRow(a.findViewById(R.id.list), 0).findViewById(R.id.quanqu_img).performClick();
		AlertDialog ask = dialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A second dialog follows the first; waiting for one other than ask keeps the next press
		// off the old one.
		assertTrue(Harness.idleUntil(() -> dialog() != ask));
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // 下载
		toast("下载成功");
		assertTrue(ShadowToast.showedToast("开始下载"));
		assertEquals(3, new File(Download.downloadPath + "五羊.mp3").length());
	}
}
