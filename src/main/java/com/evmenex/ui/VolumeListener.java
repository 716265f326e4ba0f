/*
 * The player's loading dialog (PlayerFragment.showLoadingDialog): the loading or resume message,
 * the title of what plays (setText, message 18) and the buffer fill in percent (setProgress,
 * message 17). Layout 0 takes waxplayer_loading. It cannot be cancelled by itself; the one mode
 * that may be closed with Back does so through the key listener its caller sets. The dialog is
 * placed inside its player's window.
 */
package com.evmenex.ui;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmenex.airplayer2.R;

public class VolumeListener extends PlayerDialog {
	private TextView messageView = null;
	private TextView textView = null;
	private ProgressBar progressBar = null;

	public VolumeListener(Context context, int layout, int style, int messageRes, int width,
			int height, PlayerFragment host) {
		super(context, style, host);
		setContentView(layout != 0 ? layout : R.layout.waxplayer_loading);
		messageView = (TextView) findViewById(R.id.loading_message);
		textView = (TextView) findViewById(R.id.loading_text);
		progressBar = (ProgressBar) findViewById(R.id.loading_progress);
		if (messageView != null && messageRes != 0)
			messageView.setText(messageRes);
		setCancelable(false);
		fitWidth(width);
	}

	/** percent is the buffer fill, 0 to 100. */
	public void setProgress(int percent) {
		if (progressBar != null)
			progressBar.setProgress(percent);
	}

	/** The title line under the message; shown once it is set. */
	public void setText(String text) {
		if (textView == null || text == null)
			return;
		textView.setText(text);
		textView.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
	}
}
