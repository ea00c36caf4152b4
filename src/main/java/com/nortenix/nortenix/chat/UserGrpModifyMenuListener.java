/*
 * Maps taps on the group settings popup to the activity's save, delete-confirm, bookmark and mute
 * actions.
 */
package com.nortenix.nortenix.chat;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.nortenix.nortenix.R;

class UserGrpModifyMenuListener implements PopupMenu.OnMenuItemClickListener
{
	final UserGrpModifyActivity activity;
	
	UserGrpModifyMenuListener(UserGrpModifyActivity activity)
	{
        this.activity = activity;
    }
	
	@Override
	public boolean onMenuItemClick(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case R.id.modify:
				this.activity.saveChanges();
				break;
				
			case R.id.delete:
				this.activity.confirmDelete();
				break;
				
			case R.id.bookmark:
				this.activity.toggleBookmark();
				break;
				
			case R.id.mute:
				this.activity.toggleMute();
				break;
		}
		
		// Returning false reports the tap as not consumed; the action has already run by then.
		return false;
	}
}
