/*
 * Reloads the current folder through refreshMailList when a list holding at least one page of
 * items is drag-scrolled to its end.
 */
package com.nortenix.nortenix.userContent;

import android.widget.AbsListView;

import com.nortenix.globalData.GlobalConfig;

class MailScrollListener
    implements android.widget.AbsListView.OnScrollListener
{
    final MailActivity activity;

    MailScrollListener(MailActivity activity1)
    {
        activity = activity1;
    }

    public void onScroll(AbsListView abslistview, int i, int j, int k)
    {
        if(k < GlobalConfig.listPageSize || activity.selectedIndex != 1 || i + j < k)
            return;
        else
        {
            activity.refreshMailList(activity.folder);
            return;
        }
    }

    public void onScrollStateChanged(AbsListView abslistview, int i)
    {
        // selectedIndex holds the latest scroll state; Android's touch-scroll state is 1, the only
        // one onScroll acts on.
        activity.selectedIndex = i;
    }
}
