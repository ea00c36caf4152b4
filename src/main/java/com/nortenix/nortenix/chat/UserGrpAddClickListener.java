/*
 * Routes clicks on UserGrpAddActivity's buttons to the matching activity method, comparing the
 * clicked view by identity against the activity's button fields.
 */
package com.nortenix.nortenix.chat;

import android.view.View;

class UserGrpAddClickListener implements View.OnClickListener
{
	final UserGrpAddActivity activity;
	
	UserGrpAddClickListener(UserGrpAddActivity activity)
    {
        this.activity = activity;
    }
	
	@Override
	public void onClick(View v)
	{
		// Clearing the error first means any click, even one matching no button, hides the
		// previous message before the new action runs.
		this.activity.showError(0);
		
		if (v == this.activity.memberSelButton)
			this.activity.selectMember();
		else if (v == this.activity.admin1SelButton)
			this.activity.selectAdmin1();
		else if (v == this.activity.admin2SelButton)
			this.activity.selectAdmin2();
		else if (v == this.activity.allowSelButton)
			this.activity.selectAllow();
		else if (v == this.activity.disallowSelButton)
			this.activity.selectDisallow();
		else if (v == this.activity.okButton)
			this.activity.submitForm();
		else if (v == this.activity.backButton)
			this.activity.cancel();
	}
}
