/*
 * Forwards a tap on a chat list row to ChatActivity.selectMessage with the row's position.
 */
package com.nortenix.nortenix.chat;

import android.view.View;
import android.widget.AdapterView;

class ChatItemClickListener implements AdapterView.OnItemClickListener {
    final ChatActivity chatActivity;

    ChatItemClickListener(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the position is passed on; the view and id are not used.
        this.chatActivity.selectMessage(position);
    }
}
