/*
 * Base for every screen here: the subclass's onCreate(Bundle) passes its layout to
 * onCreate(Bundle, int), which sets the content view, takes the OctopusApplication and then calls
 * bindView, bindData and bindListener in that order. Screens then use the helpers to find or scale
 * views, to receive Broad messages addressed to their class, to reach the web binder, and to run
 * service requests on new threads.
 */
package com.ralrelix.octopus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ralrelix.octopus.service.WebBinder;
import com.ralrelix.pdm.IBind;
import com.ralrelix.pdm.PDM;

/**
 * A screen that sets its layout, then binds its views, data and listeners.
 */
public abstract class BaseActivity extends Activity implements IBind {
	protected OctopusApplication application;

	protected void onCreate(Bundle savedInstanceState, int layout) {
		super.onCreate(savedInstanceState);
		// The content view must exist before bindView, or findViewById returns nothing.
		setContentView(layout);
		// Set before bindData, because subclasses read application there for the server id, the
		// store and the binder.
		application = (OctopusApplication) getApplication();
		bindView();
		bindData();
		bindListener();
	}

	public View bindViewById(int id) {
		return findViewById(id);
	}

	/**
	 * A view whose fixed sizes are scaled from a 320-wide design, as Page does.
	 */
	public View bindViewByHorizontalAdapteId(int id) {
		View view = findViewById(id);
		// Worked example: with SCREEN_WIDTH 720 and DENSITY 2, scale is 720 / 640 = 1.125, so a
		// fixed width of 200 becomes 225.
		float scale = PDM.SCREEN_WIDTH / (320.0F * PDM.DENSITY);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Only positive sizes are scaled, so MATCH_PARENT and WRAP_CONTENT, which are negative,
		// stay as they are.
		if (params.width > 0) params.width = (int) (params.width * scale);
		if (params.height > 0) params.height = (int) (params.height * scale);
		return view;
	}

	/**
	 * Receives the Broad messages sent to this screen's class, from this app only.
	 */
	protected void registerBroad(BroadcastReceiver receiver) {
		// The action is the receiving class's full name, so each screen gets only the messages
		// aimed at its own class.
		IntentFilter filter = new IntentFilter(getClass().getName());
		// The RECEIVER_NOT_EXPORTED constant exists only from API 33, so older platforms use the
		// overload without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	public WebBinder getWebBinder() {
		// May be null until the application's service connection arrives, so callers that start
		// right away must wait for it.
		return application.getBinder();
	}

	public void startThread(Runnable target) {
		// Starts a fresh thread on every call, with no pooling and no handle kept.
		new Thread(target).start();
	}
}
