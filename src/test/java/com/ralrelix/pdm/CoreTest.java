/*
 * Checks shared helpers one by one: Util's JSON getters and getFileName, Broad's intent payload,
 * WebRequest on a refused port, the step boundaries of DateUtil.countTimeByMin, and DBHelper's
 * account and tag storage through OctopusApplication.
 */
package com.ralrelix.pdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralrelix.octopus.DBHelper;
import com.ralrelix.octopus.OctopusApplication;
import com.ralrelix.octopus.page.ListPage;
import com.ralrelix.pdm.net.WebRequest;
import com.ralrelix.pdm.util.DateUtil;
import com.ralrelix.pdm.util.Util;

import java.net.ServerSocket;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	@Test
	public void jsonGettersGiveEmptyValuesForAbsentOrWrongTypes() throws Exception {
		// The JSON mixes a string, a null, a number and a boolean written as strings, a bare
		// number and a mixed array.
		JSONObject obj = new JSONObject("{\"s\":\"x\",\"n\":null,\"i\":\"7\",\"b\":\"true\",\"o\":3,\"a\":[{\"k\":1},2]}");
		assertEquals("", Util.getString(obj, "missing"));
		assertEquals("", Util.getString(obj, "n"));
		assertEquals("", Util.getString(null, "s"));
		// Numeric and boolean strings are parsed; other text gives 0 or false.
		assertEquals(7, Util.getInt(obj, "i"));
		assertEquals(0, Util.getInt(obj, "s"));
		assertEquals(true, Util.getBoolean(obj, "b"));
		assertFalse(Util.getBoolean(obj, "s"));
		// A value of another type gives null instead of throwing, as do an array index past the
		// end and a null array.
		assertNull(Util.getJsonObject(obj, "o"));
		assertNull(Util.getJsonArray(obj, "s"));
		JSONArray array = Util.getJsonArray(obj, "a");
		assertEquals(1, Util.getInt(Util.getJsonObject(array, 0), "k"));
		assertNull(Util.getJsonObject(array, 1));
		assertNull(Util.getJsonObject(array, 5));
		assertNull(Util.getJsonObject((JSONArray) null, 0));
		assertNull(Util.newJsonObject("not json"));
		// The name keeps its leading slash: it starts at the last slash.
		assertEquals("/app.apk", Util.getFileName("http://h/d/app.apk"));
	}

	@Test
	public void broadCarriesItsTypeAndValuesToTheTargetClass() {
		Application app = RuntimeEnvironment.getApplication();
		final Broad[] got = new Broad[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broad arrives as the Serializable extra named data.
				got[0] = (Broad) intent.getSerializableExtra("data");
			}
		}, new IntentFilter(CoreTest.class.getName()), Context.RECEIVER_NOT_EXPORTED);
		Broad.send(app, CoreTest.class, 5, new String[] { "page", "zindex", "name" }, new Object[] { ListPage.class, 2, "八卦" });
		// Receivers run on the main looper, so it is idled before got is read.
		ShadowLooper.idleMainLooper();
		assertEquals(5, got[0].getType());
		assertEquals(ListPage.class, got[0].getClazz("page"));
		assertEquals(2, got[0].getInt("zindex"));
		assertEquals("八卦", got[0].getString("name"));
		// Absent keys give an empty string and 0.
		assertEquals("", got[0].getString("absent"));
		assertEquals(0, got[0].getInt("absent"));
	}

	@Test
	public void postObjectGivesNullWhenRefused() throws Exception {
		// A port bound and closed at once has nothing listening, so the post is refused.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		WebRequest request = WebRequest.getInstance("http://localhost:" + port + "/");
		request.setParameter("uid", 1);
		assertNull(request.postObject("http://localhost:" + port + "/user.do?method=getVersion"));
	}

	@Test
	public void relativeTimeAtItsBoundaries() {
		String now = "2026-03-10 12:00:00";
		// Each pair sits on both sides of a boundary: under a minute is 刚刚, minutes count up to
		// 59, 60 minutes become hours, 24 hours become days, and from 30 days back the plain date
		// is shown, as the last, 30-day gap gives.
		assertEquals("刚刚", DateUtil.countTimeByMin(now, "2026-03-10 11:59:01"));
		assertEquals("1分钟前", DateUtil.countTimeByMin(now, "2026-03-10 11:59:00"));
		assertEquals("59分钟前", DateUtil.countTimeByMin(now, "2026-03-10 11:00:01"));
		assertEquals("1小时前", DateUtil.countTimeByMin(now, "2026-03-10 11:00:00"));
		assertEquals("23小时前", DateUtil.countTimeByMin(now, "2026-03-09 12:00:01"));
		assertEquals("1天前", DateUtil.countTimeByMin(now, "2026-03-09 12:00:00"));
		assertEquals("29天前", DateUtil.countTimeByMin(now, "2026-02-09 12:00:00"));
		assertEquals("2026-02-08", DateUtil.countTimeByMin(now, "2026-02-08 12:00:00"));
	}

	@Test
	public void accountIsOneRowAndTagsAreKeptOnceEach() {
		OctopusApplication app = (OctopusApplication) RuntimeEnvironment.getApplication();
		DBHelper db = app.getSqlite();
		// No account is stored yet, so the server id is empty.
		assertEquals("", app.getServerId());
		db.upDateAccout("1", "w1", "甲", "", "", "", 100, 0);
		db.upDateAccout("2", "w2", "乙", "", "", "", 100, 0);
		app.updateUser();
		// upDateAccout keeps a single row: after two calls and updateUser the second account is
		// current.
		assertEquals("2", app.getServerId());
		assertEquals("乙", app.getName());
		db.addTag("八卦");
		db.addTag("电影");
		// A tag added twice is kept once, in first-added order.
		db.addTag("八卦");
		assertEquals(Arrays.asList("八卦", "电影"), db.getTags());
		db.delAll();
		assertEquals(0, db.getTags().size());
	}
}
