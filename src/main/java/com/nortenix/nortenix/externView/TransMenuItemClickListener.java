/*
 * Handles TransActivity's overflow menu: clear_all calls clearAll and delete_all calls
 * clearCompleted.
 */
package com.nortenix.nortenix.externView;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.nortenix.nortenix.R;

class TransMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
	final TransActivity owner;
	
	TransMenuItemClickListener(TransActivity owner){
		this.owner = owner;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.clear_all:
				owner.clearAll();
				break;
			case R.id.delete_all:
				owner.clearCompleted();
				break;
		}			
		// Returns false for every item, so the click is reported as not consumed, even for the two
		// ids it handles.
		return false;
	}
}
