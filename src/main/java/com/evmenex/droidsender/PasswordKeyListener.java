/*
 * Mirrors UsernameKeyListener for the password field: Back, Escape or D-pad down move focus to the
 * OK button, and D-pad up returns to the username field. Only key-down events of those codes are
 * consumed; all others pass through to the EditText, so typing is unaffected.
 */
package com.evmenex.droidsender;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evmenex.airplayer2.R;

class PasswordKeyListener implements View.OnKeyListener {
	final SenderActivity activity;
	private final Button button;
	private final View view;

	PasswordKeyListener(SenderActivity activity, Button button, View view) {
		this.activity = activity;
		this.button = button;
		this.view = view;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean isHandled = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
			button.requestFocus();
			isHandled = true;
		} else if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			EditText mandatoryEditText = (EditText) view
					.findViewById(R.id.username_edit_smb);
			mandatoryEditText.requestFocus();
			isHandled = true;
		}
		return isHandled;
	}
}
