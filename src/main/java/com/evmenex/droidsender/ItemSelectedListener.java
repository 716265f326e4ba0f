/*
 * Requests the next page (with bsync) when the keyboard or D-pad selection reaches the last row of
 * the file list, unless a page is already loading.
 */
package com.evmenex.droidsender;

import android.view.View;
import android.widget.AdapterView;

class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
	final SenderActivity activity;

	ItemSelectedListener(SenderActivity activity) {
		this.activity = activity;
	}

	public void onItemSelected(AdapterView<?> arg0, View view, int position,
			long id) {
		if (activity.loadingCount > 0)
			return;
		int count = activity.fileList.getCount();
		// Any row before the last one, e.g. position 8 of 10, does nothing.
		if (position < count - 1) {
			return;
		}
		activity.loadNextPage(true);
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
