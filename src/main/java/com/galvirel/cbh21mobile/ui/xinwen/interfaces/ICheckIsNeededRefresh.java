package com.galvirel.cbh21mobile.ui.xinwen.interfaces;

/**
 * Asks the implementer to check whether it needs to refresh.
 *
 */
public interface ICheckIsNeededRefresh {

	/**
	 * Called when the implementer should decide whether its content needs reloading.
	 */
	public void checkRefresh();
}
