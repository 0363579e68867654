/*
 * Prepares the JVM and Robolectric for the app. startServer replaces any running ApiServer and
 * points the HTTP and HTTPS proxy properties at it, so the app's unchanged URLs reach it.
 * bindServices builds both services and registers their binders so that bindService connects.
 * idleUntil and idle move the main looper in 100 ms steps while real time passes, so worker
 * threads can finish network calls and post back. The static server means only one server runs at
 * a time.
 */
package com.ralrelix.octopus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ralrelix.octopus.page.PageHolder;
import com.ralrelix.octopus.service.WebService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import apistub.ApiServer;

/**
 * The host's part for runs and tests: the service stand-in behind the JVM proxy setting, the
 * app's two services bound, and the main looper driven while worker threads talk to the server.
 */
public class Harness {
	private static ApiServer server;

	public static ApiServer startServer(String dataFile) {
		// Stopping the previous server first lets each run's data replace the last.
		if (server != null) server.stop();
		server = ApiServer.start(dataFile);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.setProperty("https.proxyHost", "localhost");
		// HTTPS traffic goes to the server's tunnelPort instead of port.
		System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
		return server;
	}

	/** The stand-in's default data, for a run to change before startServerWith. */
	public static JSONObject data() throws Exception {
		// The file is read fresh on each call, so changes one caller makes never reach another.
		return new JSONObject(Files.readString(Path.of("stubs/apistub/data.json")));
	}

	public static ApiServer startServerWith(JSONObject data) throws Exception {
		File file = File.createTempFile("data", ".json");
		// The temporary file is deleted when the JVM exits.
		file.deleteOnExit();
		Files.writeString(file.toPath(), data.toString());
		return startServer(file.getPath());
	}

	/**
	 * Robolectric creates no service on bindService: build both and register their binders.
	 */
	public static void bindServices(Application app) {
		// create runs each service's onCreate before onBind is asked for its binder.
		WebService web = Robolectric.buildService(WebService.class).create().get();
		PageHolder holder = Robolectric.buildService(PageHolder.class).create().get();
		register(app, WebService.class, web.onBind(new Intent(app, WebService.class)));
		register(app, PageHolder.class, holder.onBind(new Intent(app, PageHolder.class)));
	}

	private static void register(Application app, Class<?> clazz, android.os.IBinder binder) {
		// Robolectric then answers bindService for this Intent with the given component and
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, clazz), new ComponentName(app, clazz), binder);
	}

	/**
	 * Runs the main looper, its clock moving on, until cond holds; false after 20 s.
	 */
	public static boolean idleUntil(BooleanSupplier cond) {
		// The limit is in wall-clock time, not looper time, because worker threads need real time
		// to answer.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Each round moves the looper clock 100 ms and runs whatever became due, then checks
			// cond.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (cond.getAsBoolean()) return true;
			// The short real sleep gives background threads time to post their results.
			sleep(20);
		}
		return false;
	}

	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Unlike idleUntil, this always runs for the full time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(20);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
