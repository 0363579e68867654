/*
 * Drives InitActivity with a fixed choice list passed in the obj extra. choose builds the screen,
 * ticks two boxes, waits for the application's binder and taps the button. One test runs against a
 * live local server and checks the next screen, the stored tags, the done flag and what the server
 * now returns. The other stops the server first, so the request fails.
 */
package com.ralrelix.octopus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ralrelix.octopus.entity.InitOver;
import com.ralrelix.octopus.listener.ArrayScript;
import com.ralrelix.octopus2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;

/** The first-run screen: choose, subscribe on the server, go on to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {
	private OctopusApplication app = (OctopusApplication) RuntimeEnvironment.getApplication();

	private InitActivity choose() throws Exception {
		// Written with single quotes and bare keys, which org.json accepts.
		JSONObject obj = new JSONObject("{stars:[{channel_info_id:'周杰伦',channel_info_label:'周杰伦'},{channel_info_id:'王菲',"
				+ "channel_info_label:'王菲'}],themes:[{channel_info_id:'电影',channel_info_label:'电影'}],topics:[]}");
		InitActivity init = Robolectric.buildActivity(InitActivity.class,
				new Intent(app, InitActivity.class).putExtra("obj", obj.toString())).setup().get();
		LinearLayout layout = init.findViewById(R.id.init_layout);
		// header, 周杰伦, 王菲, header, 电影
		((CheckBox) layout.getChildAt(1)).setChecked(true);
		((CheckBox) layout.getChildAt(4)).setChecked(true);
		// Pumping the looper here lets the service connection arrive before the click.
		assertTrue(Harness.idleUntil(() -> app.getBinder() != null));
		init.findViewById(R.id.init_button).performClick();
		return init;
	}

	@Test
	public void chosenEntriesAreSubscribedAndMainOpens() throws Exception {
		ApiServer server = Harness.startServer(null);
		InitActivity init = choose();
		// Finishing the screen marks success, and the started Intent is then read once.
		assertTrue(Harness.idleUntil(init::isFinishing));
		assertEquals(MainActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
		// Only the ticked entries are stored, in layout order.
		assertEquals(Arrays.asList("周杰伦", "电影"), app.getSqlite().getTags());
		assertTrue(new InitOver(init).getIsOver());

		final List<String> onServer = new ArrayList<String>();
		// getMyTags returns a Runnable, which runs on its own thread while the main looper is
		// driven below.
		new Thread(app.getBinder().getMyTags("", new ArrayScript() {
			public boolean onResult(String r, String m, JSONObject o) {
				// Accepts the answer only when its result code is 0.
				return r.equals("0");
			}

			public void onItem(int position, int length, JSONObject o) {
				onServer.add(o.optString("channel_info_id"));
			}
		})).start();
		// One entry is expected per ticked box.
		assertTrue(Harness.idleUntil(() -> onServer.size() == 2));
		assertEquals(Arrays.asList("周杰伦", "电影"), onServer);
		// Stopping the server lets the next test start its own.
		server.stop();
	}

	@Test
	public void failedAnswerShowsItsMessageAndStays() throws Exception {
		// Started and stopped at once, so the proxy points at a port where nothing answers and the
		// request fails.
		Harness.startServer(null).stop();
		InitActivity init = choose();
		assertTrue(Harness.idleUntil(() -> ShadowToast.getLatestToast() != null));
		// The failure is shown with the app's network_error string.
		assertEquals(init.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertFalse(init.isFinishing());
		assertNull(shadowOf(init).getNextStartedActivity());
		// The done flag stays unset after a failure.
		assertFalse(new InitOver(init).getIsOver());
	}
}
