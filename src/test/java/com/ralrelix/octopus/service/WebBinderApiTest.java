/*
 * Calls WebBinder methods as the screens do, each on a worker thread, against an ApiServer started
 * in setUp, and checks what reaches the Script callbacks. Got records the result, message, object
 * and items; Paged, Listed and One add only the PageScript, ArrayScript or ObjectScript type that
 * each binder method takes. go() starts a call and waits until result is set, so assertions read a
 * finished callback.
 */
package com.ralrelix.octopus.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrelix.octopus.Harness;
import com.ralrelix.octopus.OctopusApplication;
import com.ralrelix.octopus.listener.ArrayScript;
import com.ralrelix.octopus.listener.ObjectScript;
import com.ralrelix.octopus.listener.PageScript;
import com.ralrelix.octopus.listener.Script;
import com.ralrelix.octopus2.R;
import com.ralrelix.pdm.util.Util;

import android.content.res.Resources;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * WebBinder calls, from the binder WebService hands out, against the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBinderApiTest {
	private OctopusApplication app;
	private WebBinder binder;

	/** What a Script was handed. */
	static class Got implements Script {
		String result, message;
		JSONObject obj;
		List<JSONObject> items = new ArrayList<>();

		public boolean onResult(String result, String message, JSONObject obj) {
			this.result = result;
			this.message = message;
			this.obj = obj;
			return true;
		}

		public void onPage(int current, int pagesize, int count, int pageNum) {
		}

		public void onItem(int position, int length, JSONObject obj) {
			items.add(obj);
		}

		public void onItem(JSONObject obj) {
			items.add(obj);
		}

		/**
		 * One value per item, with Util.getString giving an empty string where the key is missing,
		 * so the list lines up with items.
		 */
		List<String> all(String key) {
			List<String> l = new ArrayList<>();
			for (JSONObject o : items)
				l.add(Util.getString(o, key));
			return l;
		}
	}

	static class Paged extends Got implements PageScript {
	}

	static class Listed extends Got implements ArrayScript {
	}

	static class One extends Got implements ObjectScript {
	}

	@Before
	public void setUp() {
		Harness.startServer(null);
		app = (OctopusApplication) RuntimeEnvironment.getApplication();
		// getBinder() may still be null right after start; binder is read only once it is set.
		assertTrue(Harness.idleUntil(() -> app.getBinder() != null));
		binder = app.getBinder();
	}

	/** Runs the call on a worker thread, as the screens do, until its Script has the answer. */
	private <T extends Got> T go(T script, Function<T, Runnable> call) {
		// result doubles as the done flag, so a callback must set it for the wait to succeed.
		new Thread(call.apply(script)).start();
		assertTrue(Harness.idleUntil(() -> script.result != null));
		return script;
	}

	@Test
	public void accountCollectAndCommentsRoundTrip() throws Exception {
		// The first login, with a name, makes the account; the space and plus in the name check it
		// comes back unchanged.
		Got first = go(new Got(), s -> binder.login("fan@example.com", "pw", "影迷 a+b", 1, s));
		assertEquals("0", first.result);
		JSONObject account = first.obj.getJSONObject("data");
		String uid = account.getString("uid");
		assertEquals("影迷 a+b", account.getString("name"));
		// Logging in again with the same email and no name gives the same uid; a wrong password
		// gives 1.
		Got again = go(new Got(), s -> binder.login("fan@example.com", "pw", "", 1, s));
		assertEquals(uid, again.obj.getJSONObject("data").getString("uid"));
		assertEquals("1", go(new Got(), s -> binder.login("fan@example.com", "bad", "", 1, s)).result);

		Path head = Files.createTempFile("head", ".png");
		Files.write(head, new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 1});
		// upLoadHead runs on this thread and returns the answer; its avatar URL reappears on the
		// user's comments.
		String avatar = binder.upLoadHead(app, head.toString(), uid, "pw").getJSONObject("data").getString("avatar_url");
		assertTrue(avatar.endsWith(".png"));

		assertEquals("0", go(new Got(), s -> binder.collect(uid, "周杰伦", "2", 1, s)).result);
		// A collected item appears in the user's collect list.
		assertEquals(List.of("2"), go(new Paged(), s -> binder.getCollectList(uid, 1, 10, s)).all("channel_brief_info_id"));

		// The full-width mark, percent sign and plus test the comment's encoding.
		String text = "好听！100% a+b";
		Got reply = go(new Got(), s -> binder.reply(uid, "", "2014-05-30 09:00:00", "2", text, "", s));
		assertEquals("0", reply.result);
		String cid = reply.obj.getJSONObject("data").getString("comment_id");
		Paged mine = go(new Paged(), s -> binder.getMyCom(uid, 1, 10, s));
		assertEquals(List.of(text), mine.all("comment_content"));
		assertEquals(List.of("周杰伦新专辑曝光"), mine.all("channel_brief_info_title"));
		assertEquals(List.of(avatar), mine.all("avatar_url"));
		// The new comment is also among item 2's comments, and the item's comment count becomes 1.
		assertEquals(List.of(cid), go(new Paged(), s -> binder.getComment(uid, "2", "", 1, 10, s)).all("comment_id"));
		One content = go(new One(), s -> binder.getContent(uid, "2", "", "周杰伦", s));
		assertEquals(1, Util.getInt(content.items.get(0), "comment_num"));

		assertEquals("0", go(new Got(), s -> binder.deleteCom(uid, cid, "", "", "", "2", s)).result);
		// After deleteCom the comment lists of both the user and the item are empty.
		assertTrue(go(new Paged(), s -> binder.getMyCom(uid, 1, 10, s)).items.isEmpty());
		assertTrue(go(new Paged(), s -> binder.getComment(uid, "2", "", 1, 10, s)).items.isEmpty());
	}

	@Test
	public void subscribedTagsMakeMyListAndTopicPage() {
		// A user with no tags gets result m0002, not an empty list.
		assertEquals("m0002", go(new Listed(), s -> binder.getMyTags("t1", s)).result);
		// Tags go as a comma-ended list; type 1 subscribes.
		assertEquals("0", go(new Got(), s -> binder.takeTag("t1", "春晚特辑,", 1, s)).result);
		assertEquals(List.of("春晚特辑"), go(new Listed(), s -> binder.getMyTags("t1", s)).all("channel_info_id"));

		Resources res = app.getResources();
		// With the app name as the tag the call returns the subscriber's own list, items 1, 6 and
		// 7, reported under the my_subscribe text.
		Paged mine = go(new Paged(), s -> binder.getContentList("t1", res.getString(R.string.app_name) + ",", 1, 10, s, null, res));
		assertEquals(List.of("1", "6", "7"), mine.all("channel_brief_info_id"));
		assertEquals(res.getString(R.string.my_subscribe), Util.getString(Util.getJsonObject(mine.obj, "data"), "tag"));

		// The topic page has three items, the first a special one carrying the topic's
		// description.
		Paged topic = go(new Paged(), s -> binder.getSpecialContentList("t1", "春晚特辑,", 1, 10, s, null, res));
		assertTrue(Util.getBoolean(topic.items.get(0), "isSpecial"));
		assertEquals("春晚台前幕后的故事", Util.getString(topic.items.get(0), "channel_info_description"));
		assertEquals(3, topic.items.size());
	}

	@Test
	public void refusedConnectionGivesMinusOne() throws Exception {
		// A loopback port taken and released at once has no listener; pointing http.proxyPort at
		// it makes requests refused, and each call reports -1.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		assertEquals("-1", go(new Listed(), s -> binder.getMyTags("", s)).result);
		assertEquals("-1", go(new Got(), s -> binder.collect("", "", "2", 1, s)).result);
	}
}
