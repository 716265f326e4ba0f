/*
 * The player's engine dialog (the pattern button of the control bar), the player's form of the
 * settings list's engine choice (app.player.DialController, same arguments): 1 the system
 * MediaPlayer view, 2 the ijk view, 3 an outside player app. The engine playing now is checked and
 * focused. A click on another engine closes the dialog (clearing the host's patternDialog); 1 and
 * 2 switch the playing item over through PlayerFragment.switchPlayer (on a thread of its own, as
 * that call may wait for pending seeks), 3 hands it to an outside player (the host's message 23,
 * as play does for engine 3).
 */
package com.evmenex.ui;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;

import com.evmenex.airplayer2.R;

public class PatternDialog extends PlayerDialog implements View.OnClickListener {
	private RadioButton firstOption = null;
	private RadioButton secondOption = null;
	private RadioButton thirdOption = null;
	/** The engine the dialog opened with. */
	private int current = 1;
	private boolean hardwareDecode = false;

	/**
	 * autoSwitch, level and mode are passed as the settings list passes them (the player gives
	 * PlayerFragment.autoSwitchEnabled, 1 and 1); the engine choice reads none of them.
	 */
	public PatternDialog(Context context, int layout, int style, int playerType,
			boolean hardwareDecode, boolean autoSwitch, int level, int width, int height,
			int mode, PlayerFragment host) {
		super(context, style, host);
		this.current = playerType;
		this.hardwareDecode = hardwareDecode;
		setContentView(layout);
		firstOption = (RadioButton) findViewById(R.id.pattern_option_1);
		secondOption = (RadioButton) findViewById(R.id.pattern_option_2);
		thirdOption = (RadioButton) findViewById(R.id.pattern_option_3);
		firstOption.setChecked(current == 1);
		secondOption.setChecked(current == 2);
		thirdOption.setChecked(current == 3);
		if (firstOption.isChecked())
			firstOption.requestFocus();
		else if (secondOption.isChecked())
			secondOption.requestFocus();
		else if (thirdOption.isChecked())
			thirdOption.requestFocus();
		firstOption.setOnClickListener(this);
		secondOption.setOnClickListener(this);
		thirdOption.setOnClickListener(this);
		getWindow().setWindowAnimations(R.style.About_dialog);
		fitWidth(width);
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onClick(View v) {
		firstOption.setChecked(v == firstOption);
		secondOption.setChecked(v == secondOption);
		thirdOption.setChecked(v == thirdOption);
		final int picked = v == firstOption ? 1 : (v == secondOption ? 2 : 3);
		if (host != null && host.patternDialog == this)
			host.patternDialog = null;
		cancel();
		dismiss();
		if (picked == current || host == null)
			return;
		if (picked == 3) {
			host.handler.sendEmptyMessage(23);
			return;
		}
		final PlayerFragment player = host;
		new Thread() {
			public void run() {
				player.switchPlayer(picked, hardwareDecode);
			}
		}.start();
	}
}
