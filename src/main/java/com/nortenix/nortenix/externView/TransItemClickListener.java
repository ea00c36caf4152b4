/*
 * Opens the tapped row through TransActivity.openFile, using the list position directly as the
 * index.
 */
package com.nortenix.nortenix.externView;

import android.view.View;
import android.widget.AdapterView;

class TransItemClickListener implements AdapterView.OnItemClickListener {
	final TransActivity owner;
	
	TransItemClickListener(TransActivity owner){
		this.owner = owner;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		owner.openFile(position);
	}
	
}
