/*
 * Routes clicks on RemindDetailActivity's views by object identity, after first hiding any error
 * with showError(0). The member views open the member list, the unread views open the unread list,
 * menuButton shows the menu and backButton closes with a result; any other view only clears the
 * error.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

class RemindDetailClickListener implements View.OnClickListener {
	final RemindDetailActivity activity;

	

	RemindDetailClickListener(RemindDetailActivity activity) {
		this.activity = activity;
	}

	
	@Override
	public void onClick(View v) {
		activity.showError(0);
		if (v == activity.memberView || v == activity.memberViewButton) {
			activity.openMemberList();
		}
		else if (v == activity.unreadView || v == activity.unreadButton) {
			activity.openUnreadMemberList();
		}
		else if (v == activity.menuButton) {
			activity.showMenu();
		}
		else if (v == activity.backButton) {
			activity.closeWithResult();
		}
	}
}
