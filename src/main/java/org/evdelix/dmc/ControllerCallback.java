/*
 * Notifications sent after a device is added to or removed from the controller's renderer or
 * server list.
 */
package org.evdelix.dmc;

public interface ControllerCallback {

	/**
	 * This callback is invoked to notify the listener that the number of
	 * renderers has changed
	 */
	public void onRenderersChanged();

	/**
	 * This callback is invoked to notify the listener that the number of
	 * servers has changed
	 */
	public void onServersChanged();

}
