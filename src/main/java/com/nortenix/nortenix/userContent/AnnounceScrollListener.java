/*
 * Loads the next announcement page when the user drags the list to its end, sharing listStart and
 * pageSize with AnnounceActivity.
 */
package com.nortenix.nortenix.userContent;

import android.widget.AbsListView;

import com.nortenix.globalData.GlobalConfig;

class AnnounceScrollListener
    implements android.widget.AbsListView.OnScrollListener
{

    final AnnounceActivity activity;

    AnnounceScrollListener(AnnounceActivity announceactivity)
    {
        activity = announceactivity;
    }

    public void onScroll(AbsListView abslistview, int i, int j, int k)
    {
        if(k < GlobalConfig.listPageSize)
            return;
        if(activity.listStart != 1)
            return;
        // For example, with 40 items, 10 visible and first index 30, 30+10>=40, and a load happens
        // only if pageSize was below 30. Repeated callbacks at index 30 therefore load once.
        if(i + j >= k && activity.pageSize < i)
            activity.loadNextPage();
        activity.pageSize = i;
    }

    public void onScrollStateChanged(AbsListView abslistview, int i)
    {
        // Android reports 1 while the user is touch-scrolling, which is the only state onScroll
        // acts on.
        activity.listStart = i;
    }
}
