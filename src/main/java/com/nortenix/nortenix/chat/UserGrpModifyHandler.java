/*
 * Delivers server results back to UserGrpModifyActivity on its handler: what is an EventType
 * ordinal, and MODIFY, DEL and UPLOAD go to the matching result method.
 */
package com.nortenix.nortenix.chat;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig.EventType;

class UserGrpModifyHandler extends Handler
{
	final UserGrpModifyActivity activity;
	
    UserGrpModifyHandler(UserGrpModifyActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg)
    {
    	// A what outside the EventType range throws here.
    	EventType eventType = EventType.values()[msg.what];
		if (eventType == EventType.MODIFY)
			this.activity.onModifyResult(msg);
		else if (eventType == EventType.DEL)
			this.activity.onDeleteResult(msg);
		else if (eventType == EventType.UPLOAD)
			this.activity.onUploadResult(msg);
    }
}
