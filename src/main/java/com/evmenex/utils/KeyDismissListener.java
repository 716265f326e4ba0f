/*
 * Handles Back and Escape presses on the CountdownDialog's dialog, closing it if still open and
 * resetting status, without consuming the key event.
 */
package com.evmenex.utils;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Pressing back or escape key dismisses the dialog and resets the status.
 * 
 */
class KeyDismissListener implements DialogInterface.OnKeyListener {
	final CountdownDialog countdownDialog;

	KeyDismissListener(CountdownDialog countdownDialog) {
		this.countdownDialog = countdownDialog;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Filtering on ACTION_DOWN makes one key press act once, not again on key-up.
		if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && event.getAction() == KeyEvent.ACTION_DOWN) {
			// The dialog may already be null after a button click or an earlier key press, but
			// status is reset either way.
			if (countdownDialog.dialog != null) {
				countdownDialog.dialog.cancel();
				countdownDialog.dialog.dismiss();
				countdownDialog.dialog = null;
			}
			countdownDialog.status = 0;
		}
		// Returning false leaves the event unconsumed, so the dialog's default key handling still
		// runs.
		return false;
	}

}
