package com.galvirel.cbh21mobile.ui.im.util;

/**
 * Connection phases, with separate states for network-triggered and delayed reconnects.
 */
public enum ConnectionState {
	OFFLINE,
	CONNECTING,
	ONLINE,
	DISCONNECTING,
	DISCONNECTED,
	RECONNECT_NETWORK,
	RECONNECT_DELAYED
}
