package com.galvirel.cbh21mobile.ui.im.util;

/**
 * 联系人在线状态。除offline和subscribe外，其余常量与Presence.Mode同名，
 * 以便用StatusMode.valueOf(mode.name())转换；ordinal即存库的状态值。
 */
public enum StatusMode {
	/**
	 * Stored values are ordinals, so reordering or inserting constants changes saved statuses.
	 */
	offline, // 离线
	dnd, // 请勿打扰
	xa, // 长时间离开
	away, // 离开
	available, // 在线
	chat, // 可以聊天
	subscribe // 请求添加好友
}
