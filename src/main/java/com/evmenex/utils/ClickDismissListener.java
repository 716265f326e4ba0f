/*
 * Cancels and dismisses the CountdownDialog's dialog when any button is clicked, then clears its
 * reference and sets status to 0.
 */
package com.evmenex.utils;

import android.content.DialogInterface;

/**
 * Clicking the dialog's button dismisses the dialog and resets the status.
 * 
 */
class ClickDismissListener implements DialogInterface.OnClickListener {
	final CountdownDialog countdownDialog;

	ClickDismissListener(CountdownDialog countdownDialog) {
		this.countdownDialog = countdownDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		countdownDialog.dialog.cancel();
		countdownDialog.dialog.dismiss();
		// Nulling the reference lets the key and layout listeners, which both check for null, skip
		// a dialog already closed here.
		countdownDialog.dialog = null;
		countdownDialog.status = 0;
	}

}
