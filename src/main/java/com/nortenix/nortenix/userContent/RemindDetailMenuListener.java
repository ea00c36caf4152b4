/*
 * Popup menu handler for RemindDetailActivity: delete calls onDeleteChoice(true), while enable and
 * disable call setEnabled with true or false. It returns false for every item, whether handled or
 * not.
 */
package com.nortenix.nortenix.userContent;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.nortenix.nortenix.R;

class RemindDetailMenuListener implements PopupMenu.OnMenuItemClickListener {
	final RemindDetailActivity activity;

	

	RemindDetailMenuListener(RemindDetailActivity activity) {
		this.activity = activity;
	}

	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int i = item.getItemId();
		if (i == R.id.delete) {
			activity.onDeleteChoice(true);
		}
		else if (i == R.id.enable) {
			activity.setEnabled(true);
		}
		else if (i == R.id.disable) {
			activity.setEnabled(false);
		}
		return false;
	}
}
