/*
 * Signs in on PersonActivity with the account set by Weibo.setAccount, posts a comment through the
 * application's binder, then checks that the person screen shows, opens and deletes it. A fresh
 * ApiServer runs for each test and stops after it, and token() reads the stored token for the
 * current server id from the sina table.
 */
package com.ralrelix.octopus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.TextView;

import com.ralrelix.octopus2.R;
import com.weibo.sdk.android.Weibo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import apistub.ApiServer;

/** My comments and the Weibo sign-in, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PersonActivityTest {
	/**
	 * A field initializer, so JUnit's new instance per test starts a new server.
	 */
	private ApiServer server = Harness.startServer(null);
	private OctopusApplication app = (OctopusApplication) RuntimeEnvironment.getApplication();

	@After
	public void stop() {
		server.stop();
	}

	private String token() {
		Cursor c = app.getSqlite().getReadableDatabase().rawQuery("select token from sina where uid=?", new String[] { app.getServerId() });
		// Gives null when the account has no token row.
		String t = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return t;
	}

	private String text(PersonActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void weiboSignInThenMyCommentShowsOpensAndDeletes() {
		Weibo.setAccount("5550001", "tok1", "3600");
		PersonActivity person = Robolectric.buildActivity(PersonActivity.class).setup().get();
		person.findViewById(R.id.person_weibo_button).performClick();
		// The server id stays empty until sign-in completes.
		assertTrue(Harness.idleUntil(() -> !app.getServerId().equals("")));
		assertEquals("微博用户5550001", app.getName());
		assertEquals("tok1", token());

		final String[] result = new String[1];
		// The comment goes in through the binder on its own thread, as the screens call it; result
		// 0 means the server stored it.
		new Thread(app.getBinder().reply(app.getServerId(), "", "2014-05-30 09:00:00", "2", "好消息", "",
				(r, m, o) -> {
					result[0] = r;
					return false;
				})).start();
		assertTrue(Harness.idleUntil(() -> "0".equals(result[0])));

		// Signed in already: the new token is kept for the account and the list reloads.
		Weibo.setAccount("5550001", "tok2", "3600");
		person.findViewById(R.id.person_weibo_button).performClick();
		// title_text exists only once the reloaded list shows a row.
		assertTrue(Harness.idleUntil(() -> person.findViewById(R.id.title_text) != null));
		assertEquals("tok2", token());
		assertEquals("微博用户5550001", text(person, R.id.name_text));
		// The comment is under a minute old, and 刚刚 is what DateUtil.countTimeByMin gives for such
		// a gap in CoreTest.
		assertEquals("刚刚", text(person, R.id.time_text));
		assertEquals("好消息", text(person, R.id.com_text));
		assertEquals("周杰伦新专辑曝光", text(person, R.id.title_text));

		person.findViewById(R.id.title_text).performClick();
		assertEquals(ContentActivity.class.getName(), shadowOf(person).getNextStartedActivity().getComponent().getClassName());

		// The long click opens a dialog whose positive button deletes the comment.
		person.findViewById(R.id.main_layout).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The reload after the delete asks the server again: the comment is gone there too.
		assertTrue(Harness.idleUntil(() -> person.findViewById(R.id.title_text) == null));
	}
}
