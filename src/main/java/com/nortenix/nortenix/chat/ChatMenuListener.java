/*
 * Routes popup-menu choices on the chat screen to the chat activity. Each recognised item id runs
 * one activity action: group settings, user info, clear, bookmark, mute or share. Any other id
 * does nothing.
 */
package com.nortenix.nortenix.chat;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.nortenix.nortenix.R;

class ChatMenuListener implements PopupMenu.OnMenuItemClickListener
{
    final ChatActivity activity;

    ChatMenuListener(ChatActivity act) {
        activity = act;
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch(item.getItemId()) {
            case R.id.setting:
                activity.openGroupModify();
                break;
            case R.id.uinfo:
                activity.openUserInfo();
                break;
            case R.id.clearall:
                activity.confirmClear();
                break;

            case R.id.bookmark:
                activity.toggleBookmark();
                break;

            case R.id.mute:
                activity.toggleMute();
                break;

            case R.id.share:
                activity.shareSession();
                break;

            default:
                break;
        }
         
        // Returning false reports the click as not consumed, even when an action above has run.
        return false;
    }
}
