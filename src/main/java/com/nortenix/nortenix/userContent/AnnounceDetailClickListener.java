/*
 * Routes clicks from the announcement detail screen to AnnounceDetailActivity actions by comparing
 * the clicked view with the activity's view fields. Every click first calls showProgressWhenDB(0).
 * After that, at most one action runs: attachment download, member view, unread list, delete or
 * close. A view that matches none of the fields gets only that first call.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

class AnnounceDetailClickListener
    implements android.view.View.OnClickListener
{

    final AnnounceDetailActivity activity;

    AnnounceDetailClickListener(AnnounceDetailActivity announcedetailactivity)
    {
        activity = announcedetailactivity;
    }

    public void onClick(View view)
    {
        activity.showProgressWhenDB(0);
        if(view == activity.attachDownloadButton)
        {
            activity.askDownloadAttach(true);
            return;
        }
        if(view == activity.memberText || view == activity.memberViewButton)
        {
            activity.openMemberView();
            return;
        }
        if(view == activity.unreadText || view == activity.unreadButton)
        {
            activity.openUnreadMembers();
            return;
        }
        if(view == activity.deleteButton)
        {
            activity.askForDelete(true);
            return;
        }
        if(view == activity.backButton)
            activity.closeScreen();
    }
}
