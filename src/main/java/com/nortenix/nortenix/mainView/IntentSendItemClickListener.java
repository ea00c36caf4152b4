package com.nortenix.nortenix.mainView;

import android.view.View;
import android.widget.AdapterView;

import com.nortenix.globalData.ChatItem;
import com.nortenix.globalData.SearchResult;

class IntentSendItemClickListener implements AdapterView.OnItemClickListener {
    final IntentSendActivity activity;

    IntentSendItemClickListener(final IntentSendActivity activity){
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's mode tells whether the row is a recent session or a search result.
        Object item = activity.resultAdapter.getItem(position);
        if(activity.resultAdapter.showMessageList) {
            activity.openSession((ChatItem) item);
        }else{
            activity.openResult((SearchResult) item);
        }
    }
}
