/*
 * Pages TransActivity's transfer list by asking the owner to load more when a full page is shown
 * and the user drags to the bottom. The owner's selectedIndex field holds the last scroll state
 * and lastIndex holds the last first-visible index.
 */
package com.nortenix.nortenix.externView;

import android.widget.AbsListView;

import com.nortenix.globalData.GlobalConfig;

class TransScrollListener implements AbsListView.OnScrollListener {
	final TransActivity owner;
	
	TransScrollListener(TransActivity owner){
		this.owner = owner;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Works only when the list holds at least one page and the last state is 1, which is
		// AbsListView.SCROLL_STATE_TOUCH_SCROLL.
		if(totalItemCount >= GlobalConfig.listPageSize && owner.selectedIndex == 1) {
			// load the next page once the list is scrolled down to its end
			if(visibleItemCount + firstVisibleItem >= totalItemCount) {
				// Loads only when the first visible index grew since the last call, so reaching
				// the bottom again while dragging upward does not load.
				if(owner.lastIndex < firstVisibleItem) {
					owner.loadMore();
				}
			}
			// Updated only during a touch drag over a full page, so the comparison is always
			// against the previous drag position.
			owner.lastIndex = firstVisibleItem;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		owner.selectedIndex = scrollState;
	}

}
