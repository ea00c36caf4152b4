/*
 * Dispatches clicks on the new-announcement screen to AnnounceNewActivity by comparing the view
 * with the activity's fields. Every click first calls showErrorAndReset(0). After that, the
 * recipients button or text, the attachment button or text, attachment delete, send or back
 * triggers its single action.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

// 替代 onClick
class AnnounceNewClickListener
    implements android.view.View.OnClickListener
{
    final AnnounceNewActivity activity;

    AnnounceNewClickListener(AnnounceNewActivity activity1)
    {
        activity = activity1;
    }

    public void onClick(View view)
    {
        activity.showErrorAndReset(0);
        if(view == activity.memberSelectButton || view == activity.memberText) //接收者
        {
            activity.selectMembers();
            return;
        }
        if(view == activity.attachSelectButton || view == activity.attachText) //选择附件
        {
            activity.pickAttachment();
            return;
        }
        if(view == activity.attachDeleteButton) //删除附件
        {
            activity.clearAttachment();
            return;
        }
        if(view == activity.sendButton) //发送
        {
            activity.sendAnnouncement();
            return;
        }
        else if(view == activity.backButton) //返回键
            activity.closeScreen();
    }
}
