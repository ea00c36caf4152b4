package com.nortenix.nortenix.mainView;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;

class SearchHandler extends Handler {
    final SearchActivity activity;

    SearchHandler(final SearchActivity activity){
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what must be an EventType ordinal; the DB replies with the event of the request.
        GlobalConfig.EventType event = GlobalConfig.EventType.values()[msg.what];
        if(event == GlobalConfig.EventType.DB_SEARCH_HISTORY)
        {
            activity.onHistoryLoaded(msg);
        }
        else if(event == GlobalConfig.EventType.DB_SEARCH)
        {
            activity.onSearchResult(msg);
        }
    }
}
