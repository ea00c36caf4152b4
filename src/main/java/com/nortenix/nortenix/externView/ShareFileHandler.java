/*
 * Dispatches messages sent to ShareFileActivity on the handler's thread. msg.what is read as an
 * ordinal of GlobalConfig.EventType. Each of seven event types calls its own callback on the
 * owner, passing the whole Message. Any other type is ignored.
 */
package com.nortenix.nortenix.externView;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.EventType;

class ShareFileHandler extends Handler {
	final ShareFileActivity owner;

	ShareFileHandler(ShareFileActivity owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// msg.what must be a valid ordinal; any other value makes the array lookup throw
		// ArrayIndexOutOfBoundsException.
		EventType eventType = GlobalConfig.EventType.values()[msg.what];
		if(eventType == EventType.MSG_TRANS_REPORT) {
			this.owner.onFileProgress(msg);
		} else if(eventType == EventType.SHAREFILE_LIST_SELF) {
			this.owner.onSelfFileList(msg);
		} else if(eventType == EventType.SHAREFILE_LIST) {
			this.owner.onShareFileList(msg);
		} else if(eventType == EventType.SHAREUSER_LIST) {
			this.owner.onShareUserList(msg);		
		} else if(eventType == EventType.SHAREFILE_INIT) {
			this.owner.onPathMessage(msg);
		} else if(eventType == EventType.DOWNLOAD) {
			this.owner.onDownloadResult(msg);
		} else if(eventType == EventType.UPLOAD) {
			this.owner.onUploadDone(msg);		}
	}

}
