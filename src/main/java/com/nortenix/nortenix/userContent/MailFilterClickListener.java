/*
 * Switches MailActivity between three folders from three tab views. It unchecks every tab, checks
 * the clicked one, and calls refreshMailList only when the tab's folder differs from
 * activity.folder.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;
import android.widget.CheckedTextView;

// 替代 onClick
class MailFilterClickListener
    implements android.view.View.OnClickListener
{
    final MailActivity activity;

    MailFilterClickListener(MailActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View view)
    {
        activity.inboxTab.setChecked(false);
        activity.sentTab.setChecked(false);
        activity.deletedTab.setChecked(false); //先把其他选中状态取消
        // Any view other than inboxTab or sentTab falls through to folder 0, and a view that is
        // not a CheckedTextView throws ClassCastException here. For example, with folder 1,
        // tapping inboxTab calls refreshMailList(2).
        CheckedTextView textview = (CheckedTextView)view;
        textview.setChecked(true);
        if(textview == activity.inboxTab) //收件箱
        {
            if(activity.folder == 2)
                return;
            activity.refreshMailList(2);
            return;
        }
        if(textview == activity.sentTab) //发件箱
        {
            if(activity.folder == 1)
                return;
            activity.refreshMailList(1);
            return;
        }

        if(activity.folder == 0) //废件箱
            return;
        activity.refreshMailList(0);
    }
}
