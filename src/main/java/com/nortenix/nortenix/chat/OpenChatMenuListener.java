/*
 * Popup menu handler. The create item opens group-add and the open item opens member selection. It
 * returns false in every case, so the click is reported as not consumed.
 */
package com.nortenix.nortenix.chat;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.nortenix.nortenix.R;

class OpenChatMenuListener implements PopupMenu.OnMenuItemClickListener {

    final ActivityOpenChat activity;
    OpenChatMenuListener(ActivityOpenChat activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem target) {
        int id = target.getItemId();
        if(id == R.id.create) {
            activity.openGroupAdd();
            return false;
        }

        if(id == R.id.open) {
            activity.openMemberSelect();
        }

        return false;
    }
}
