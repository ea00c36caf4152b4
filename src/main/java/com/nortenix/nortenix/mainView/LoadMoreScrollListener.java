/*
 * Asks the owning view for another page while the user drags the list down to its end. The owner's
 * pageOffset holds the latest scroll state and pageSize the previous first visible index, which
 * are read again on the next callback.
 */
package com.nortenix.nortenix.mainView;

import android.widget.AbsListView;

import com.nortenix.globalData.GlobalConfig;

/* package */ class LoadMoreScrollListener implements AbsListView.OnScrollListener{

    final CenterListView owner;

    LoadMoreScrollListener(CenterListView owner){
        super();
        this.owner = owner;
    }

    @Override
    public void onScroll(AbsListView lv, int nFirstVisibleItem, int nVisibleItemCount, int nTotalItemCount) {

        boolean atBottom = ((nFirstVisibleItem + nVisibleItemCount) >= nTotalItemCount);
        boolean inMore = nTotalItemCount >= GlobalConfig.listPageSize &&
                owner.pageOffset == 1;
        if (!inMore) {
            return;
        }

        // Fires only in touch scrolling (state 1), with at least a page loaded, at the bottom, and
        // when the first visible row moved down since the last callback.
        if (atBottom && owner.pageSize < nFirstVisibleItem) {
            this.owner.requestList(false);
        }
        this.owner.pageSize = nFirstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
        owner.pageOffset = scrollState;
    }
}
