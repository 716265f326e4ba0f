/*
 * The player's busy dialog (PlayerFragment.showBusyDialog): a spinner while a seek runs, closed
 * by hideDialogIfIdle once nothing is pending. Layout 0 takes waxplayer_busy. The dialog is placed
 * inside its player's window.
 */
package com.evmenex.ui;

import android.app.Dialog;
import android.content.Context;

import com.evmenex.airplayer2.R;

public class PlaybackMenu extends Dialog {
	private PlayerFragment host = null;

	public PlaybackMenu(Context context, int layout, int style, int width, int height,
			PlayerFragment host) {
		super(context, style);
		this.host = host;
		setContentView(layout != 0 ? layout : R.layout.waxplayer_busy);
	}

	@Override
	public void show() {
		if (host != null)
			host.positionDialog(this, 0, true);
		super.show();
	}
}
