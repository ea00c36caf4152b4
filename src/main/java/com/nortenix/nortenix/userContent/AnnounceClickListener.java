/*
 * Click listener that closes AnnounceActivity through closeWithResult, whichever view it is
 * attached to.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

class AnnounceClickListener implements View.OnClickListener {
	final AnnounceActivity activity;

	

	AnnounceClickListener(AnnounceActivity activity) {
		this.activity = activity;
	}

	

	@Override
	public void onClick(View v) {
		activity.closeWithResult();
	}
}
