/*
 * Forwards every click on the view it is attached to into AnnounceActivity.openNewAnnounce,
 * whichever view fired it.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

class AnnounceAddClickListener
    implements android.view.View.OnClickListener
{

    final AnnounceActivity activity;

    AnnounceAddClickListener(AnnounceActivity announceactivity)
    {
        activity = announceactivity;
    }

    public void onClick(View view)
    {
        activity.openNewAnnounce();
    }
}
