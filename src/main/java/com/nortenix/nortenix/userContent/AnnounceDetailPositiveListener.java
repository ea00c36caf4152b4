/*
 * Dialog button listener that calls AnnounceDetailActivity.askForDelete(false), the counterpart of
 * the detail screen's delete button, which passes true.
 */
package com.nortenix.nortenix.userContent;

import android.content.DialogInterface;

class AnnounceDetailPositiveListener
    implements android.content.DialogInterface.OnClickListener
{

    final AnnounceDetailActivity activity;

    AnnounceDetailPositiveListener(AnnounceDetailActivity announcedetailactivity)
    {
        activity = announcedetailactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        activity.askForDelete(false);
    }
}
