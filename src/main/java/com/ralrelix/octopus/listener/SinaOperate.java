/*
 * An action handed to the Weibo sign-in listener; PersonActivity's own reloads its list.
 */
package com.ralrelix.octopus.listener;

public interface SinaOperate {
	void operate();
}
