/*
 * The player's picture scale dialog (the scale button of the control bar; not app.player.InfoDialog
 * of the settings list). It offers PlayerFragment.setScaleMode's three modes: 1 fit inside the
 * window, 2 stretch to the window, 3 fill the window and crop. The current mode is checked and
 * focused. A click on another mode closes the dialog (clearing the host's infoDialog) and applies
 * it as the user's choice (setScaleMode source 0), which also stores modes 1 and 2 as the zoom
 * setting. The dialog is placed inside its player's window.
 */
package com.evmenex.ui;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;

import com.evmenex.airplayer2.R;

public class InfoDialog extends PlayerDialog implements View.OnClickListener {
	/** The layout's rows by mode: fit, stretch, fill; its "original" row has no mode behind it. */
	private static final int[] OPTION_IDS = { R.id.scale_mode_1, R.id.scale_mode_4,
			R.id.scale_mode_2 };
	private RadioButton[] options = new RadioButton[OPTION_IDS.length];
	/** The scale mode the dialog opened with. */
	private int current = 1;

	/**
	 * landscape is set by the caller for a tall mirrored picture in a wide window; the choice of
	 * mode does not read it.
	 */
	public InfoDialog(Context context, int layout, int style, int scaleMode, int width,
			int height, boolean landscape, PlayerFragment host) {
		super(context, style, host);
		this.current = scaleMode;
		setContentView(layout);
		View unused = findViewById(R.id.scale_mode_3);
		if (unused != null)
			unused.setVisibility(View.GONE);
		for (int i = 0; i < OPTION_IDS.length; i++) {
			options[i] = (RadioButton) findViewById(OPTION_IDS[i]);
			options[i].setChecked(i + 1 == current);
			if (i + 1 == current)
				options[i].requestFocus();
			options[i].setOnClickListener(this);
		}
		getWindow().setWindowAnimations(R.style.About_dialog);
		fitWidth(width);
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onClick(View v) {
		int picked = 0;
		for (int i = 0; i < options.length; i++) {
			options[i].setChecked(options[i] == v);
			if (options[i] == v)
				picked = i + 1;
		}
		if (host != null && host.infoDialog == this)
			host.infoDialog = null;
		cancel();
		dismiss();
		if (picked > 0 && picked != current && host != null)
			host.setScaleMode(0, picked);
	}
}
