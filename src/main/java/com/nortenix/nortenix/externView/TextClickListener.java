/*
 * Sends a tap on ActivityText's back button to its goBack method.
 */
package com.nortenix.nortenix.externView;

import android.view.View;

class TextClickListener implements View.OnClickListener {
	final ActivityText owner;
	
	TextClickListener(ActivityText owner){
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if(v == owner.backButton) {
			owner.goBack();
		}
	}
}
