/*
 * Opens the detail screen for a tapped announcement row. The position reported by the list is used
 * directly as an index into activity.adapter, and the resulting RecordData is passed to
 * openDetails.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;
import android.widget.AdapterView;

import com.nortenix.globalData.RecordData;

class AnnounceItemClickListener
    implements android.widget.AdapterView.OnItemClickListener
{

    final AnnounceActivity activity;

    AnnounceItemClickListener(AnnounceActivity announceactivity)
    {
        activity = announceactivity;
    }

    public void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        RecordData recorddata = activity.adapter.getItem(i);
        activity.openDetails(recorddata);
    }
}
