/*
 * Dispatches events addressed to the message editor to the MsgSignNewActivity method for each
 * event type.
 */
package com.nortenix.nortenix.userContent;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig.EventType;

/**
 * 留痕消息编辑事件处理
 */
class MsgSignNewHandler extends Handler
{
	final MsgSignNewActivity activity;
	
	//构造器
	MsgSignNewHandler(MsgSignNewActivity act) {
		this.activity = act;
	}
	
	//事件句柄
	@Override
	public void handleMessage(Message msg)
	{
		// msg.what must be an EventType ordinal; any type not listed below is ignored.
		EventType type = EventType.values()[msg.what];
		if(type == EventType.MSG_TRANS_REPORT) {
			//文件传输进度报告
			this.activity.onTransferProgress(msg);
		} else if(type == EventType.UCC_ADD) {
			//添加留痕消息请求结果
			this.activity.onUccAddResult(msg);
		} else if(type == EventType.UPLOAD) {
			//文件上传结果
			this.activity.onUploadResult(msg);
		} else if(type == EventType.UPLOAD_ATTACH) {
			//附件上传结果
			this.activity.onAttachUploaded(msg);
		}
	}
}
