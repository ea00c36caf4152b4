/*
 * Sends taps on TransActivity's menu view to its overflow menu and taps on its back view to
 * closeActivity.
 */
package com.nortenix.nortenix.externView;

import android.view.View;

class TransClickListener implements View.OnClickListener {
	final TransActivity owner;
	
	TransClickListener(TransActivity owner){
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if(v == owner.menuView) {	
			this.owner.showOverflowMenu();
		} else if(v == owner.backView) {
			this.owner.closeActivity();
		}
	}
}
