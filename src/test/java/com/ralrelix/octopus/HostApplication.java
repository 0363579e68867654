/*
 * Registers both services with Robolectric before OctopusApplication.onCreate runs, so a bind made
 * there connects.
 */
package com.ralrelix.octopus;

/**
 * The app as the host runs it here: its services are registered before it binds them.
 */
public class HostApplication extends OctopusApplication {
	@Override
	public void onCreate() {
		Harness.bindServices(this);
		super.onCreate();
	}
}
