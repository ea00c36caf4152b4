/*
 * Routes clicks on ShareFileActivity's refresh, upload and back views to the matching activity
 * call; a refresh also shows the activity's progress bar.
 */
package com.nortenix.nortenix.externView;

import android.view.View;

class ShareFileClickListener implements View.OnClickListener {
	final ShareFileActivity owner;
	
	ShareFileClickListener(ShareFileActivity owner){
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if(v == this.owner.refreshButton) {	
			this.owner.refresh();
			this.owner.progressBar.setVisibility(View.VISIBLE);
		} else if(v == this.owner.uploadButton) {	
			this.owner.openFilePicker();
		} else if(v == this.owner.backView) {	
			this.owner.closeActivity();
		}
	}

}
