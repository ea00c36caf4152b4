/*
 * Opens a tapped mail. The list position indexes activity.mailAdapter, and that item is cast to
 * RecordData and passed to openDetails; an item of another type would throw ClassCastException.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;
import android.widget.AdapterView;

import com.nortenix.globalData.RecordData;

// 替代 onItemClick
class MailItemClickListener
    implements android.widget.AdapterView.OnItemClickListener
{

    final MailActivity activity;

    MailItemClickListener(MailActivity mailactivity)
    {
        activity = mailactivity;
    }

    public void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        RecordData recorddata = (RecordData)activity.mailAdapter.getItem(i);
        activity.openDetails(recorddata);
    }
}
