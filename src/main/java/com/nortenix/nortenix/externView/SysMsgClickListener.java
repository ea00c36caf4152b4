/*
 * Sends a tap on ActivitySysMsg's back button to its goBack method.
 */
package com.nortenix.nortenix.externView;

import android.view.View;

class SysMsgClickListener implements View.OnClickListener {
	final ActivitySysMsg owner;
	
	SysMsgClickListener(ActivitySysMsg owner){
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if(v == owner.backButton) {
			owner.goBack();
		}
	}
}
