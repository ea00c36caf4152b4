/*
 * Routes messages to RemindNewActivity by EventType ordinal: UCC_ADD results go to handleAddResult
 * and UPLOAD results go to handleUploadResult, while other types are dropped.
 */
package com.nortenix.nortenix.userContent;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig.EventType;

class RemindNewHandler extends Handler {
	final RemindNewActivity activity;

	
	RemindNewHandler(RemindNewActivity activity) {
		this.activity = activity;
	}

	
	@Override
	public void handleMessage(Message msg) {
		EventType type = EventType.values()[msg.what];
		if (type == EventType.UCC_ADD) {
			activity.handleAddResult(msg);
		}
		else if (type == EventType.UPLOAD) {
			activity.handleUploadResult(msg);
		}
	}
}
