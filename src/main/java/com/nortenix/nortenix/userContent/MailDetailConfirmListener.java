/*
 * Dialog button listener that calls MailDetailActivity.downloadAttachment(false), while the detail
 * screen's download button passes true to the same method.
 */
package com.nortenix.nortenix.userContent;

import android.content.DialogInterface;

class MailDetailConfirmListener
    implements android.content.DialogInterface.OnClickListener
{
    final MailDetailActivity activity;

    MailDetailConfirmListener(MailDetailActivity maildetailactivity)
    {
        activity = maildetailactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        activity.downloadAttachment(false);
    }
}
