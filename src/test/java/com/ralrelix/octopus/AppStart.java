/*
 * start runs the screens in a loop, pumping the main looper through Harness until the current
 * activity starts another. Robolectric only records started activities, so the loop builds each
 * next one from its recorded Intent. print walks the view tree through collect to list the visible
 * texts. snapshot draws the final screen to a PNG under target.
 */
package com.ralrelix.octopus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: runs the app from its launcher against the service stand-in, as the
 * host would, and prints each screen it passes until one waits for the user. A data file of
 * one's own can be given with -Ddata=PATH.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Harness.startServer(System.getProperty("data"));
		// setup runs create, start and resume, so the first screen's layout exists before it is
		// printed.
		Activity screen = Robolectric.buildActivity(Loading2Activity.class).setup().get();
		print(screen);
		// Only these two screens end the loop; any other screen has to start another one.
		while (!(screen instanceof InitActivity || screen instanceof MainActivity)) {
			final Activity now = screen;
			final Intent[] next = new Intent[1];
			// The array lets the lambda hand the found Intent out. getNextStartedActivity removes
			// what it returns, so each Intent is seen once.
			if (!Harness.idleUntil(() -> (next[0] = shadowOf(now).getNextStartedActivity()) != null)) {
				System.out.println("no next screen; stays on " + now.getClass().getSimpleName());
				break;
			}
			// An Intent with no component, such as an implicit view action, is only printed, and
			// the loop waits again on the same screen.
			if (next[0].getComponent() == null) {
				System.out.println("hands on to another app: " + next[0]);
				continue;
			}
			// The next screen is given its Intent, so its extras reach it.
			screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
			print(screen);
		}
		// Three more seconds of looper time let late answers fill the final screen before it is
		// printed again.
		Harness.idle(3000);
		print(screen);
		snapshot(screen.getWindow().getDecorView(), new File("target/start.png"));
	}

	static void print(Activity screen) {
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		System.out.println("== " + screen.getClass().getSimpleName() + ":" + texts);
	}

	static void collect(View view, StringBuilder texts) {
		// isShown is false when any parent is hidden, and returning early also skips the whole
		// subtree.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	static void snapshot(View view, File file) {
		try {
			// createBitmap throws for a zero size, so each side is at least 1 when the view has
			// not been laid out.
			int w = Math.max(1, view.getWidth()), h = Math.max(1, view.getHeight());
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			view.draw(new android.graphics.Canvas(bitmap));
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screen written to " + file);
		} catch (Throwable e) {
			System.out.println("no screen picture: " + e);
		}
	}
}
