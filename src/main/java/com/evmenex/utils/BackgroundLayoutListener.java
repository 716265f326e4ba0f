/*
 * Runs on every layout pass of the dialog's view tree and hands the dialog and the adg_bgview id
 * to the CountdownDialog's callback, with the flag true.
 */
package com.evmenex.utils;

import android.view.ViewTreeObserver;

import com.evmenex.airplayer2.R;

/**
 * On each global layout, lets the callback adjust the dialog's background view.
 * 
 */
class BackgroundLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final CountdownDialog countdownDialog;

	BackgroundLayoutListener(CountdownDialog countdownDialog) {
		this.countdownDialog = countdownDialog;
	}

	@Override
	public void onGlobalLayout() {
		try {
			// Both checks are needed because the dismiss listeners null the dialog, and a layout
			// pass can still follow.
			if (countdownDialog.callback != null && countdownDialog.dialog != null)
				countdownDialog.callback.applyBackgroundLayout(countdownDialog.dialog, R.id.adg_bgview, true);
		} catch (Exception e) {
		}
	}

}
