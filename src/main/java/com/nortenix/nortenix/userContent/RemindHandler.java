/*
 * Forwards reminder-list events to RemindActivity: a DB_CHK_LIST reply is appended as a page, and
 * UPDATE triggers a full reload.
 */
package com.nortenix.nortenix.userContent;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig.EventType;

/**
 * 提醒列表事件处理
 */
class RemindHandler extends Handler
{
	final RemindActivity activity;
	
	//构造器
	RemindHandler(RemindActivity act) {
		this.activity = act;
	}
	
	//事件句柄
	@Override
	public void handleMessage(Message msg)
	{
		// msg.what must be an EventType ordinal; other types are ignored.
		EventType type = EventType.values()[msg.what];
		if(type == EventType.DB_CHK_LIST) {
			//数据库查询结果
			this.activity.onRemindersLoaded(msg);
		} else if(type == EventType.UPDATE) {
			//数据刷新
			this.activity.reloadReminders();
		}
	}
}
