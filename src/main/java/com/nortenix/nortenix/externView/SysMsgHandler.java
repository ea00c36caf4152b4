/*
 * Dispatches messages for ActivitySysMsg by reading msg.what as an EventType ordinal. Only
 * DB_SYSMSG_LIST is acted on, and it goes to onSysMsgLoaded.
 */
package com.nortenix.nortenix.externView;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig.EventType;

class SysMsgHandler extends Handler {
	final ActivitySysMsg sysMsgActivity;
	SysMsgHandler(ActivitySysMsg _this){
		sysMsgActivity = _this;
	}
	@Override
	public void handleMessage(Message msg){
		switch(EventType.values()[msg.what]){
		case DB_SYSMSG_LIST:
			sysMsgActivity.onSysMsgLoaded(msg);
			break;
		}
	}
}
