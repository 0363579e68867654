/*
 * Declares three setup steps that take and return nothing, so whatever each step needs must
 * already be held by the implementer.
 */
package com.ralrelix.pdm;

/**
 * A screen part that binds its views, then its data, then its listeners.
 */
public interface IBind {
	void bindView();

	void bindData();

	void bindListener();
}
