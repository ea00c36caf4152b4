/*
 * Routes messages to AnnounceActivity by the EventType ordinal in msg.what. DB_CHK_LIST goes to
 * onDataLoaded, UPDATE goes to onRefresh, and every other type is dropped; a msg.what outside the
 * ordinal range makes the values() lookup throw.
 */
package com.nortenix.nortenix.userContent;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig.EventType;

class AnnounceHandler extends Handler {
	final AnnounceActivity activity;

	
	AnnounceHandler(AnnounceActivity activity) {
		this.activity = activity;
	}

	
	@Override
	public void handleMessage(Message msg) {
		EventType type = EventType.values()[msg.what];
		if (type == EventType.DB_CHK_LIST) {
			activity.onDataLoaded(msg);
		}
		else if (type == EventType.UPDATE) {
			activity.onRefresh(msg);
		}
	}
}
