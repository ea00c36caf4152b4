/*
 * Pages ActivitySysMsg's list by asking the owner to load more once a full page is shown and the
 * user has dragged to the bottom. The owner's pageOffset field holds the last scroll state and
 * pageCount holds the last first-visible index.
 */
package com.nortenix.nortenix.externView;

import android.widget.AbsListView;

import com.nortenix.globalData.GlobalConfig;

class SysMsgScrollListener implements AbsListView.OnScrollListener {
	final ActivitySysMsg owner;
	
	SysMsgScrollListener(ActivitySysMsg owner){
		this.owner = owner;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Works only when the list holds at least one page and the last state is 1, which is
		// AbsListView.SCROLL_STATE_TOUCH_SCROLL, so flings and layout passes never trigger
		// loading.
		if(totalItemCount >= GlobalConfig.listPageSize && owner.pageOffset == 1) {
			// load the next page once the list is scrolled down to its end
			if(visibleItemCount + firstVisibleItem >= totalItemCount) {
				// A growing first-visible index means the user moved down; at the bottom, dragging
				// back up does not load again.
				if(owner.pageCount < firstVisibleItem) {
					owner.loadMore();
				}
			}
			owner.pageCount = firstVisibleItem;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		owner.pageOffset = scrollState;
	}

}
