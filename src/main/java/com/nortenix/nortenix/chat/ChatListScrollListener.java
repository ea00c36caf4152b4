package com.nortenix.nortenix.chat;

import android.widget.AbsListView;

import com.nortenix.globalData.GlobalConfig;

class ChatListScrollListener implements AbsListView.OnScrollListener {
    final ChatActivity chatActivity;

    ChatListScrollListener(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Acts only on lists holding at least one full page, and only while the scroll state is 1;
        // minPos is tracked only then.
        if (totalItemCount >= GlobalConfig.listPageSize && this.chatActivity.lastPos == 1) {
            // Older logs load once the top is reached while moving upward, e.g. the first item
            // going from 2 to 0.
            if (firstVisibleItem <= 0 && this.chatActivity.minPos > firstVisibleItem) {
                this.chatActivity.loadOlderLogs();
            }
            this.chatActivity.minPos = firstVisibleItem;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stored for the state check in onScroll.
        this.chatActivity.lastPos = scrollState;
    }
}
