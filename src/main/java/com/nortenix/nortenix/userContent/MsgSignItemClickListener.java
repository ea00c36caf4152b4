/*
 * Opens the detail for the RecordData at the tapped position, read from activity.adapter.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

import com.nortenix.globalData.RecordData;

class MsgSignItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final MsgSignActivity activity;

    MsgSignItemClickListener(MsgSignActivity a) {
        activity = a;
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> av, View view, int pos, long id) {
        RecordData dl = activity.adapter.getItem(pos);
        activity.openDetail(dl);
    }
}
