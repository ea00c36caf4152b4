/*
 * Handles messages for AnnounceNewActivity on the Looper thread it was created on. It passes
 * progress, add results, upload results and attachment-upload results to their callbacks and drops
 * every other type.
 */
package com.nortenix.nortenix.userContent;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;

// 消息处理
class AnnounceNewHandler extends Handler
{
    final AnnounceNewActivity activity;

    AnnounceNewHandler(AnnounceNewActivity activity)
    {
        super();
        this.activity = activity;
    }

    public void handleMessage(Message msg)
    {
        // A what value beyond the EventType range throws ArrayIndexOutOfBoundsException instead of
        // being ignored.
        GlobalConfig.EventType type = GlobalConfig.EventType.values()[msg.what];
        if(type == GlobalConfig.EventType.MSG_TRANS_REPORT) //进度
            activity.onProgress(msg);
        else if(type == GlobalConfig.EventType.UCC_ADD)     //发送操作结果
            activity.onContentModified(msg);
        else if(type == GlobalConfig.EventType.UPLOAD)      //上传操作结果
            activity.onUploadResult(msg);
        else if(type == GlobalConfig.EventType.UPLOAD_ATTACH)
            activity.onAttachUploaded(msg);
    }
}
