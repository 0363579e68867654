/*
 * Follows Loading2Activity from start against an ApiServer that each test starts with its own data
 * and stop() ends. A first run goes to InitActivity with the channel data; a run after InitOver is
 * set shows the ad and then MainActivity; an update answer shows a dialog that downloads the APK
 * and starts the installer; with no active network MainActivity opens at once. next() idles until
 * the following started activity appears.
 */
package com.ralrelix.octopus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralrelix.octopus.entity.InitOver;
import com.ralrelix.octopus.entity.SetLite;
import com.ralrelix.octopus2.R;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
	private ApiServer server;

	@After
	public void stop() {
		server.stop();
	}

	private static Intent next(Activity from) {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity consumes the intent it returns, so successive calls give
		// successive starts; the one-slot array carries it out of the lambda.
		assertTrue(Harness.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null));
		return next[0];
	}

	@Test
	public void firstStartReachesInitThenLaterStartsShowTheAdAndGoToMain() throws Exception {
		server = Harness.startServer(null);
		Activity first = Robolectric.buildActivity(Loading2Activity.class).setup().get();
		Intent init = next(first);
		assertEquals(InitActivity.class.getName(), init.getComponent().getClassName());
		assertTrue(new JSONObject(init.getStringExtra("obj")).toString().contains("channel_info_id"));

		// With init marked over, the next start shows the ad instead of going to InitActivity.
		new InitOver(RuntimeEnvironment.getApplication()).setIsOver(true);
		Activity second = Robolectric.buildActivity(Loading2Activity.class).setup().get();
		View ad = second.findViewById(R.id.ad_layout);
		assertTrue(Harness.idleUntil(() -> ad.getVisibility() == View.VISIBLE));
		assertNotNull(new SetLite(second).getAds());
		// The screen goes on to MainActivity by itself after showing the ad.
		assertEquals(MainActivity.class.getName(), next(second).getComponent().getClassName());

		// A later click on the ad still starts a VIEW intent for its link.
		ad.performClick();
		Intent browser = next(second);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().contains("platforms=100"));
	}

	@Test
	public void anAdThatCantBeFetchedGivesWayToTheRememberedOne() throws Exception {
		// The version answer names an ad image meant not to be fetchable, while SetLite already
		// holds a working ad at the server's own port; the screen must still show an ad and go on.
		server = Harness.startServerWith(Harness.data().put("version", new JSONObject().put("ads_img_url", "/img/gone.png")));
		new InitOver(RuntimeEnvironment.getApplication()).setIsOver(true);
		new SetLite(RuntimeEnvironment.getApplication()).setAds("http://localhost:" + server.port() + "/img/ad.png");
		Activity start = Robolectric.buildActivity(Loading2Activity.class).setup().get();
		View ad = start.findViewById(R.id.ad_layout);
		assertTrue(Harness.idleUntil(() -> ad.getVisibility() == View.VISIBLE));
		assertEquals(MainActivity.class.getName(), next(start).getComponent().getClassName());
	}

	@Test
	public void updateDialogDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
		// is_must_update true goes with the hidden negative button checked below.
		server = Harness.startServerWith(Harness.data().put("update", new JSONObject().put("title", "新版本2.0").put("message", "修复问题")
				.put("is_must_update", true).put("http_url", "/octopus.apk")));
		Activity start = Robolectric.buildActivity(Loading2Activity.class).setup().get();
		assertTrue(Harness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修复问题", shadowOf(dialog).getMessage().toString());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView progress = start.findViewById(R.id.load_textview);
		// The progress text turns to 已下载 while the APK downloads; the install intent comes after.
		assertTrue(Harness.idleUntil(() -> progress.getText().toString().startsWith("已下载")));
		Intent install = next(start);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void withoutNetworkTheMainScreenOpensAtOnce() {
		// Without an active network the start goes straight to MainActivity: the intent is there
		// with no idling, so no server call is waited for.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		server = Harness.startServer(null);
		Activity start = Robolectric.buildActivity(Loading2Activity.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}
}
