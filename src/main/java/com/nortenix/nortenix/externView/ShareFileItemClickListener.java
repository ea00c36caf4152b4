/*
 * Forwards item taps from ShareFileActivity's two lists, the user's own files and other users'
 * files, to the owner as ShareFileEntry objects.
 */
package com.nortenix.nortenix.externView;

import android.view.View;
import android.widget.AdapterView;

class ShareFileItemClickListener implements AdapterView.OnItemClickListener {
	final ShareFileActivity owner;
	
	ShareFileItemClickListener(ShareFileActivity owner){
		this.owner = owner;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The parent view decides which adapter the position indexes: selfList pairs with
		// selfAdapter and otherList with otherAdapter. Taps from any other list do nothing.
		if(parent == this.owner.selfList) {
			ShareFileListAdapter.ShareFileEntry item = (ShareFileListAdapter.ShareFileEntry)this.owner.selfAdapter.getItem(position);
			this.owner.onSelfItemClick(item);
		} else if(parent == this.owner.otherList) {
			ShareFileListAdapter.ShareFileEntry item = (ShareFileListAdapter.ShareFileEntry)this.owner.otherAdapter.getItem(position);
			this.owner.onOtherItemClick(item);
		}
	}
	
}
