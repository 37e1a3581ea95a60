/*
 * Receives a request's result, which RequestDaoTask passes as the response or null.
 */
package com.galvirel.cbh21mobile.network;

public interface UICallBackDao {
	public void callBack(Object result);
}
