/*
 * Passes database results for the transfer list to TransActivity. msg.what is read as a
 * GlobalConfig.EventType ordinal, and an invalid ordinal throws on the lookup.
 */
package com.nortenix.nortenix.externView;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.EventType;

class TransHandler extends Handler {
	final TransActivity owner;

	TransHandler(TransActivity owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg) {
		EventType eventType = GlobalConfig.EventType.values()[msg.what];
		// Both the list load and the search result are handled by the same owner callback; other
		// event types are ignored.
		if(eventType == EventType.MSG_DB_TRANS_LIST) {
			this.owner.onTransListResult(msg);
		} else if(eventType== EventType.MSG_DB_TRANS_SEARCH) {
			this.owner.onTransListResult(msg);
		}
	}

}
