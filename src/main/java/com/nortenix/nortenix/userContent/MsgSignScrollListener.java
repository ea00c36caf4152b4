/*
 * Loads the next list page while the user drags toward the end. onScrollStateChanged stores the
 * scroll state in activity.pageStart, and onScroll keeps the last first-visible position in
 * activity.pageLength.
 */
package com.nortenix.nortenix.userContent;

import com.nortenix.globalData.GlobalConfig;

class MsgSignScrollListener implements android.widget.AbsListView.OnScrollListener {
    final MsgSignActivity activity;

    MsgSignScrollListener(MsgSignActivity a) {
        activity = a;
    }

    @Override
    public void onScroll(android.widget.AbsListView view, int first, int visibleItemCount, int totalItemCount) {
        // Acts only when the list holds at least a page and the state is 1, touch scrolling.
        if (totalItemCount < GlobalConfig.listPageSize || 1 != activity.pageStart) {
            return;
        }

        // E.g. 20 items with first 12 and 8 visible: 12 + 8 = 20 reaches the end, and a stored 11
        // is below 12, so the next page loads.
        if ((first + visibleItemCount >= totalItemCount) && activity.pageLength < first) {
            activity.loadNextPage();
        }

        activity.pageLength = first;
    }

    @Override
    public void onScrollStateChanged(android.widget.AbsListView view, int state) {
        activity.pageStart = state;
    }
}
