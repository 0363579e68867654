/*
 * Holds the state that the whole process shares: the local store, the signed-in account's id and
 * name, the web service binder and the activity that pages are built in. onCreate opens the store,
 * loads the account and binds WebService. The binder stays null until the connection arrives and
 * becomes null again if it drops, so every caller of getBinder must allow for null.
 */
package com.ralrelix.octopus;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ralrelix.octopus.service.WebBinder;
import com.ralrelix.octopus.service.WebService;

public class OctopusApplication extends Application {
	private WebBinder binder;
	private DBHelper sqlite;
	private Activity activityContext;
	/**
	 * "" means nobody is signed in; PersonActivity tests for exactly this empty value.
	 */
	private String serverId = "";
	private String name = "";

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// A binder of any other type is ignored and getBinder stays null.
			if (service instanceof WebBinder) {
				binder = (WebBinder) service;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		sqlite = new DBHelper(this);
		// The account is loaded before the service is bound, so the server id is ready before the
		// first request.
		updateUser();
		bindService(new Intent(this, WebService.class), connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The service's binder, or null until it is bound.
	 */
	public WebBinder getBinder() {
		return binder;
	}

	public DBHelper getSqlite() {
		return sqlite;
	}

	/**
	 * Reloads the signed-in account from the local store.
	 */
	public void updateUser() {
		String[] account = sqlite.getAccount();
		// account[0] is the uid and account[1] the name, as getAccount returns them.
		serverId = account == null ? "" : account[0];
		name = account == null ? "" : account[1];
	}

	public String getServerId() {
		return serverId;
	}

	public String getName() {
		return name;
	}

	/**
	 * The activity that pages are built in.
	 */
	public Activity getActivityContext() {
		return activityContext;
	}

	public void setActivityContext(Activity activity) {
		activityContext = activity;
	}
}
