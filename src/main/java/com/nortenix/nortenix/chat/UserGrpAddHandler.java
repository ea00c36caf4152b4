/*
 * Dispatches results posted to UserGrpAddActivity's handler: the message's what is read as an
 * EventType ordinal, ADD goes to handleCreateResult and UPLOAD to handleUploadResult, and other
 * types are ignored.
 */
package com.nortenix.nortenix.chat;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig.EventType;

class UserGrpAddHandler extends Handler
{
	final UserGrpAddActivity activity;
	
    UserGrpAddHandler(UserGrpAddActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg)
    {
    	EventType eventType = EventType.values()[msg.what];
    	if (eventType == EventType.ADD)
    		this.activity.handleCreateResult(msg);
		else if (eventType == EventType.UPLOAD)
			this.activity.handleUploadResult(msg);
    }
}
