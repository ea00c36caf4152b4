/*
 * Dialog button listener that keeps AnnounceDetailActivity but has an empty onClick, so pressing
 * it never reaches the activity.
 */
package com.nortenix.nortenix.userContent;

import android.content.DialogInterface;

class AnnounceDetailDismissListener
    implements android.content.DialogInterface.OnClickListener
{

    final AnnounceDetailActivity activity;

    AnnounceDetailDismissListener(AnnounceDetailActivity announcedetailactivity)
    {
        activity = announcedetailactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
    }
}
