/*
 * Requests the next page whenever the scroll state changes while the last row is visible and no
 * page is loading.
 */
package com.evmenex.droidsender;

import android.widget.AbsListView;

class ScrollListener implements AbsListView.OnScrollListener {
	final SenderActivity activity;

	ScrollListener(SenderActivity activity) {
		this.activity = activity;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (activity.loadingCount > 0)
			return;
		int lastVisiblePosition = view.getLastVisiblePosition();
		int count = view.getCount();

		// E.g. 20 rows with row 19 visible triggers a request; loadNextPage itself stops once
		// every reported item is listed.
		if (lastVisiblePosition == count - 1)
			activity.loadNextPage(true);
	}
}
