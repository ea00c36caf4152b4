/*
 * Item click handler for RemindActivity's list. It takes the RecordData at the clicked position
 * from activity.adapter and passes it to openReminderDetail.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;
import android.widget.AdapterView;

import com.nortenix.globalData.RecordData;

class RemindItemClickListener implements AdapterView.OnItemClickListener {
	final RemindActivity activity;

	

	RemindItemClickListener(RemindActivity activity) {
		this.activity = activity;
	}

	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RecordData item = activity.adapter.getItem(position);
		activity.openReminderDetail(item);
	}
}
