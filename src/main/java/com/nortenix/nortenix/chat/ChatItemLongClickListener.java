/*
 * Opens the message menu for a long-pressed chat list row, passing the row position to
 * ChatActivity.showMsgMenu.
 */
package com.nortenix.nortenix.chat;

import android.view.View;
import android.widget.AdapterView;

class ChatItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final ChatActivity chatActivity;

    ChatItemLongClickListener(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        this.chatActivity.showMsgMenu(position);
        // Returning true marks the long press as handled.
        return true;
    }
}
