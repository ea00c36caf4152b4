package com.nortenix.nortenix.mainView;

import android.view.View;
import android.widget.AdapterView;

import com.nortenix.globalData.SearchHistory;
import com.nortenix.globalData.SearchResult;

class SearchItemClickListener implements AdapterView.OnItemClickListener {
    final SearchActivity activity;

    SearchItemClickListener(final SearchActivity activity){
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A history row refills the search box; a result row is returned to the caller.
        Object item = activity.adapter.getItem(position);
        if(item instanceof SearchHistory) {
            activity.fillSearchText((SearchHistory) item);
        }else if(item instanceof SearchResult){
            activity.finishWithResult((SearchResult) item);
        }
    }
}
