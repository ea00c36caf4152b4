/*
 * Dialog button listener that holds MailDetailActivity but does nothing on click, so it never
 * calls the activity.
 */
package com.nortenix.nortenix.userContent;

import android.content.DialogInterface;

class MailDetailDismissListener
    implements android.content.DialogInterface.OnClickListener
{

    final MailDetailActivity activity;

    MailDetailDismissListener(MailDetailActivity maildetailactivity)
    {
        activity = maildetailactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
    }
}
