/*
 * Dialog button listener that answers AnnounceDetailActivity.askDownloadAttach with false, whereas
 * the detail screen's attachment download button passes true to the same method.
 */
package com.nortenix.nortenix.userContent;

import android.content.DialogInterface;

class AnnounceDetailNegativeListener
    implements android.content.DialogInterface.OnClickListener
{

    final AnnounceDetailActivity activity;

    AnnounceDetailNegativeListener(AnnounceDetailActivity announcedetailactivity)
    {
        activity = announcedetailactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        activity.askDownloadAttach(false);
    }
}
