/*
 * Asks RemindActivity to load more reminders as the list is scrolled. onScrollStateChanged stores
 * the scroll state in pageIndex, and onScroll acts only while that state is 1 (touch scrolling)
 * and the list holds at least GlobalConfig.listPageSize items. pageSize keeps the last
 * first-visible position.
 */
package com.nortenix.nortenix.userContent;

import android.widget.AbsListView;

import com.nortenix.globalData.GlobalConfig;

class RemindScrollListener implements AbsListView.OnScrollListener {
	final RemindActivity activity;

	

	RemindScrollListener(RemindActivity activity) {
		this.activity = activity;
	}

	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (totalItemCount >= GlobalConfig.listPageSize && activity.pageIndex == 1) {
			// Loading more items when the last item is visible and scrolling down.
			if (firstVisibleItem + visibleItemCount >= totalItemCount && activity.pageSize < firstVisibleItem) {
				activity.loadReminders();
			}
			// Storing the first visible position means a later callback loads only if the list has
			// moved further down. For example, with stored 11, first 12 and 8 of 20 items visible,
			// it loads and stores 12; another callback at 12 does not load.
			activity.pageSize = firstVisibleItem;
		}
	}

	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		activity.pageIndex = scrollState;
	}
}
