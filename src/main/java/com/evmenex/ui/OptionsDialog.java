/*
 * The player's playback speed dialog (the speed button of the control bar): one radio button per
 * entry of PlayerFragment.speedLabels, the current speedIndex checked and focused. A click on
 * another speed closes the dialog (clearing the host's mainDialog) and sets that speed through
 * PlayerFragment.setPlaybackSpeed. The dialog is placed inside its player's window.
 */
package com.evmenex.ui;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;

import com.evmenex.airplayer2.R;

public class OptionsDialog extends PlayerDialog implements View.OnClickListener {
	private static final int[] OPTION_IDS = { R.id.speed_option_1, R.id.speed_option_2,
			R.id.speed_option_3, R.id.speed_option_4, R.id.speed_option_5 };
	private RadioButton[] options = new RadioButton[OPTION_IDS.length];
	/** The speed index the dialog opened with. */
	private int current = 1;

	public OptionsDialog(Context context, int layout, int style, int width, int height,
			PlayerFragment host) {
		super(context, style, host);
		setContentView(layout);
		current = host != null ? host.speedIndex : 1;
		for (int i = 0; i < OPTION_IDS.length; i++) {
			options[i] = (RadioButton) findViewById(OPTION_IDS[i]);
			if (options[i] == null)
				continue;
			if (i < PlayerFragment.speedLabels.length) {
				options[i].setText(PlayerFragment.speedLabels[i]);
			} else {
				options[i].setVisibility(View.GONE);
				continue;
			}
			options[i].setChecked(i == current);
			if (i == current)
				options[i].requestFocus();
			options[i].setOnClickListener(this);
		}
		getWindow().setWindowAnimations(R.style.About_dialog);
		fitWidth(width);
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onClick(View v) {
		int picked = -1;
		for (int i = 0; i < options.length; i++) {
			if (options[i] == null)
				continue;
			options[i].setChecked(options[i] == v);
			if (options[i] == v)
				picked = i;
		}
		if (host != null && host.mainDialog == this)
			host.mainDialog = null;
		cancel();
		dismiss();
		if (picked >= 0 && picked != current && host != null)
			host.setPlaybackSpeed(picked);
	}
}
