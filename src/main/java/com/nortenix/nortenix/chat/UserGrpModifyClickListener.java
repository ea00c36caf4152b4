/*
 * Routes clicks on UserGrpModifyActivity's buttons to its pick, menu and exit methods, matching
 * the clicked view by identity against the activity's fields.
 */
package com.nortenix.nortenix.chat;

import android.view.View;

class UserGrpModifyClickListener implements View.OnClickListener
{
	final UserGrpModifyActivity activity;
	
	UserGrpModifyClickListener(UserGrpModifyActivity activity) 
	{
        this.activity = activity;
    }
	
	@Override
    public void onClick(View v)
	{
		// showError(0) hides the error text and resets the activity to idle, clearing busy, before
		// any action runs.
		this.activity.showError(0);
		
		if (v == this.activity.memberSelButton)
			this.activity.pickMember();
		else if (v == this.activity.admin1SelButton)
			this.activity.pickAdmin1();
		else if (v == this.activity.admin2SelButton)
			this.activity.pickAdmin2();
		else if (v == this.activity.allowSelButton)
			this.activity.pickAllowed();
		else if (v == this.activity.disallowSelButton)
			this.activity.pickDisallowed();
		else if (v == this.activity.menuButton)
			this.activity.showMenu();
		else if (v == this.activity.backButton)
			this.activity.exitWithoutSaving();
    }
}
