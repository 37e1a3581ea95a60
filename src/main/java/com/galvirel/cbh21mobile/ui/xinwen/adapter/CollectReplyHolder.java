/*
 * Holds the location, title and content views of one saved reply row.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.widget.TextView;

class CollectReplyHolder {
	TextView collect_replay_location, collect_reply_title;
	TextView collect_replay_content;

}
