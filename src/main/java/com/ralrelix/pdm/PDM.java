/*
 * Holds display size, density, app version and device id in static fields. They keep their
 * defaults (0, 0f or null) until start runs with an activity, and start sets all of them except
 * SHOW_HEIGHT and CHANNEL.
 */
package com.ralrelix.pdm;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * Device facts shared by the whole app; start fills them from the first activity.
 */
public class PDM {
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public static int SHOW_HEIGHT;
	public static float DENSITY;
	public static int scale;
	public static String VERSION;
	public static String DEVICE_ID;
	public static String CHANNEL;

	public static void start(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		SCREEN_WIDTH = dm.widthPixels;
		SCREEN_HEIGHT = dm.heightPixels;
		DENSITY = dm.density;
		// Rounds density to a whole factor of at least 1: 0.75 gives 1, 1.5 gives 2 and 2.625
		// gives 3.
		scale = Math.max(1, Math.round(dm.density));
		try {
			VERSION = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package leaves an empty version rather than null.
			VERSION = "";
		}
		DEVICE_ID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
