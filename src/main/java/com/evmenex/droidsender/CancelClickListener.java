/*
 * Closes the SMB login dialog on Cancel and forgets it, so nothing is opened or saved.
 */
package com.evmenex.droidsender;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final SenderActivity activity;

	CancelClickListener(SenderActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int whichButton) {
		// The null check keeps a second callback from touching a dialog that onPause or
		// ConfirmClickListener already released.
		if (activity.loginDialog != null) {
		activity.loginDialog.cancel();
		activity.loginDialog.dismiss();
		activity.loginDialog = null;
		}
	}
}
