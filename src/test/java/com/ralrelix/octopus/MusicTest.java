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

	static View clickRow(ListView l, int pos) {
		View row = l.getAdapter().getView(pos, null, l);
		l.performItemClick(row, pos, pos);
		return row;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void toast(String text) {
		assertTrue(text, Harness.idleUntil(() -> {
			String t = ShadowToast.getTextOfLatestToast();
			return t != null && t.startsWith(text);
		}));
	}

	@Test
	public void recommendedScreen() {
		TuijianMusicActivity a = Robolectric.buildActivity(TuijianMusicActivity.class).setup().get();
		assertTrue(Harness.idleUntil(() -> dialog() != null)); // init result
		ListView l = a.findViewById(R.id.list);
		assertEquals(36, l.getAdapter().getCount());
		View row = clickRow(l, 2);

		DataSource ds = DataSource.toDataSource("http://api.example/music/60067602744.mp3");
		ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer[] mp = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((p, s) -> mp[0] = s);
		row.findViewById(R.id.lingsheng_img).performClick();
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // 试听
		assertTrue(Harness.idleUntil(() -> mp[0] != null && mp[0].getState() == ShadowMediaPlayer.State.STARTED));
		assertEquals(ds, mp[0].getDataSource());

		row.findViewById(R.id.quanqu_img).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("取消下载");

		a.findViewById(R.id.ll3).performClick();
		assertEquals(Baoyue6Activity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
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
		File song = tmp.newFile("song.mp3");
		Files.write(song.toPath(), new byte[] { 1, 2, 3 });
		StandIn.setPaid(song.toURI().toString());
		Download.downloadPath = tmp.getRoot() + "/music/";
		Baoyue6Activity a = Robolectric.buildActivity(Baoyue6Activity.class).setup().get();
		clickRow(a.findViewById(R.id.list), 0).findViewById(R.id.quanqu_img).performClick();
		AlertDialog ask = dialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Harness.idleUntil(() -> dialog() != ask));
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // 下载
		toast("下载成功");
		assertTrue(ShadowToast.showedToast("开始下载"));
		assertEquals(3, new File(Download.downloadPath + "五羊.mp3").length());
	}
}
