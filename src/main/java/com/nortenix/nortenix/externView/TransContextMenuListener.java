/*
 * Builds the long-press menu for TransActivity's transfer list with open, share, remove-from-list
 * and delete-file actions.
 */
package com.nortenix.nortenix.externView;

import android.view.ContextMenu;
import android.view.View;

import com.nortenix.nortenix.R;

class TransContextMenuListener implements View.OnCreateContextMenuListener {
	final TransActivity owner;
	
	TransContextMenuListener(TransActivity owner){
		this.owner = owner;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The item ids are TransActivity's action constants, which its menu handling matches; the
		// order values 0 to 3 fix the display order.
		menu.add(0, TransActivity.actionOpen, 0, owner.getString(R.string.comm_open));
		menu.add(0, TransActivity.actionShare, 1, owner.getString(R.string.comm_share));
		menu.add(0, TransActivity.actionRemove, 2, owner.getString(R.string.menu_clear));
		menu.add(0, TransActivity.actionDelete, 3, owner.getString(R.string.menu_delfile));
	}
}
