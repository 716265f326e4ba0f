/*
 * Moves focus inside the SMB login dialog from the username field: D-pad up jumps to the OK
 * button, and Back, Escape or D-pad down move to the password field. Only key-down events of those
 * codes are consumed; returning false lets all other keys reach the EditText.
 */
package com.evmenex.droidsender;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evmenex.airplayer2.R;

class UsernameKeyListener implements View.OnKeyListener {
	final SenderActivity activity;
	private final Button button;
	private final View view;

	UsernameKeyListener(SenderActivity activity, Button button, View view) {
		this.activity = activity;
		this.button = button;
		this.view = view;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean isHandled = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			button.requestFocus();
			isHandled = true;
		} else if (event.getAction() == KeyEvent.ACTION_DOWN
				&& (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
			EditText mandatoryEditText = (EditText) view
					.findViewById(R.id.password_edit_smb);
			mandatoryEditText.requestFocus();
			isHandled = true;
		}
		return isHandled;
	}
}
