/*
 * Routes messages to RemindDetailActivity by EventType ordinal: UCJ_DOWNLOADED goes to
 * onFileDownloaded, DB_CHK_LOAD to onRemindLoaded and UCC_UNREAD to onUnreadLoaded. Other types
 * are dropped, and an out-of-range msg.what makes values() indexing throw.
 */
package com.nortenix.nortenix.userContent;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig.EventType;

class RemindDetailHandler extends Handler {
	final RemindDetailActivity activity;

	
	RemindDetailHandler(RemindDetailActivity activity) {
		this.activity = activity;
	}

	
	@Override
	public void handleMessage(Message msg) {
		EventType type = EventType.values()[msg.what];
		if (type == EventType.UCJ_DOWNLOADED) {
			activity.onFileDownloaded(msg);
		}
		else if (type == EventType.DB_CHK_LOAD) {
			activity.onRemindLoaded(msg);
		}
		else if (type == EventType.UCC_UNREAD) {
			activity.onUnreadLoaded(msg);
		}
	}
}
