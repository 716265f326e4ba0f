/*
 * What the player's own dialogs (scale, speed, engine, loading) share: a width in the player's
 * text units (PlayerFragment.dialogTextUnit) within the player window, and their place inside that
 * window, which the host sets as they show.
 */
package com.evmenex.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

abstract class PlayerDialog extends Dialog {
	protected PlayerFragment host = null;

	PlayerDialog(Context context, int style, PlayerFragment host) {
		super(context, style);
		this.host = host;
	}

	/** Twelve text units wide, at most width - 20; left as it is while the text size is unknown. */
	protected void fitWidth(int width) {
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		if (PlayerFragment.dialogTextUnit > 0) {
			wl.width = PlayerFragment.dialogTextUnit * 12;
			if (wl.width > width - 20)
				wl.width = width - 20;
		}
		window.setAttributes(wl);
	}

	@Override
	public void show() {
		if (host != null)
			host.positionDialog(this, 0, true);
		super.show();
	}
}
