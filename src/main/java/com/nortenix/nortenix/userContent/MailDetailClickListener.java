/*
 * Maps clicks on the mail detail screen to MailDetailActivity actions after calling showError(0).
 * The recipient, copy, blind-copy and unread checks are separate ifs, so each is tested in turn.
 * Reply, attachment download and back form one else-if chain.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

class MailDetailClickListener
    implements android.view.View.OnClickListener
{

    final MailDetailActivity activity;

    MailDetailClickListener(MailDetailActivity maildetailactivity)
    {
        activity = maildetailactivity;
    }

    public void onClick(View view)
    {
        activity.showError(0);
        if(view == activity.toViewButton || view == activity.toText) //收件人
            activity.openToMember();
        if(view == activity.ccViewButton || view == activity.ccText) //抄送
            activity.openCcMember();
        if(view == activity.bccViewButton || view == activity.bccText) //密送
            activity.openBccMember();
        if(view == activity.unreadButton || view == activity.unreadText) //显示未读列表
            activity.showUnreadMembers();
        if(view == activity.sendButton) //回复
            activity.openReply();
        else if(view == activity.attachDownloadButton)
            activity.downloadAttachment(true);
        else if(view == activity.backButton) //返回
            activity.goBack();
    }
}
