/*
 * Shows a two-button confirm dialog whose buttons can each run a countdown in their button text
 * and then, when it reaches zero, either become enabled or click themselves. startCountdown arms a
 * handler tick, and the handler rewrites the label once a second through formatButtonText. Both
 * button listeners, the key listener and cancelPrompt close the dialog, null the shared dialog
 * field and set result. Result starts at -1, a positive click sets it to 1, and every other
 * closing path sets it to 0.
 */
package com.evmenex.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.evmenex.airplayer2.R;
import app.dialog.BaseDialog;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.ui.PlayerFragment;

public class CountdownPromptDialog {
	public PlayerFragment host = null;
	public BaseDialog dialog = null;
	private Button positiveButton = null;
	private Button negativeButton = null;
	private int positiveCountdown = 0;
	private int negativeCountdown = 0;
	public int result = -1;

	// Message 1 ticks the positive button countdown, message 2 the negative one
	private Handler countdownHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (dialog == null)
				return;
			switch (msg.what) {
			case 1:
				if (positiveCountdown > 0) {
					positiveCountdown--;
					if (positiveButton != null) {
						String oldText = (String) positiveButton.getText();
						positiveButton.setText(formatButtonText(oldText,
								positiveCountdown));
					}
					countdownHandler.sendEmptyMessageDelayed(1, 1000);
					return;
				}
				if (positiveButton != null) {
					if (!positiveButton.isEnabled()) {
						positiveButton.setEnabled(true);
					} else {
						positiveButton.performClick();
					}
				}
				result = 0;
				break;
			case 2:
				if (negativeCountdown > 0) {
					negativeCountdown--;
					if (negativeButton != null) {
						String oldText = (String) negativeButton.getText();
						negativeButton.setText(formatButtonText(oldText,
								negativeCountdown));
					}
					countdownHandler.sendEmptyMessageDelayed(2, 1000);
					return;
				}
				if (negativeButton != null) {
					if (!negativeButton.isEnabled()) {
						negativeButton.setEnabled(true);
					} else {
						negativeButton.performClick();
					}
				}
				result = 0;
				break;
			}
		}

	};

	public CountdownPromptDialog(Context context, PlayerFragment host) {
		this.host = host;
		BaseDialog.Builder localBuilder = new BaseDialog.Builder(context,
				R.style.WaxDialog, R.style.About_dialog, 0.8F,
				AppConstants.reservedCounter01, R.id.adg_root_view, R.id.adg_title_text,
				R.id.adg_message, R.id.adg_messageP, R.id.adg_confirm_btn, 
				R.id.adg_cancel_btn, R.id.adg_left_padding, R.id.adg_right_padding);
		localBuilder.setPositiveButton(R.string.waxplayer_prompt_dlg_play_yes,
				new DialogInterface.OnClickListener() {
					// Each closing path nulls dialog after closing it, so the countdown handler
					// and the other paths can tell that the dialog is gone.
					public void onClick(DialogInterface paramDialogInterface,
							int paramInt) {
						dialog.cancel();
						dialog.dismiss();
						dialog = null;
						result = 1;
					}
				});
		localBuilder.setNegativeButton(R.string.waxplayer_prompt_dlg_play_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramDialogInterface,
							int paramInt) {
						dialog.cancel();
						dialog.dismiss();
						dialog = null;
						result = 0;
					}
				});
		localBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface paramDialogInterface,
					int paramInt, KeyEvent paramKeyEvent) {
				// Back or Escape key pressed
				if (((4 == paramInt) || (111 == paramInt))
						&& (paramKeyEvent.getAction() == 0)) {
					// Only the key-down action is handled. Returning false still passes the key on
					// to the dialog's own handling.
					if (dialog != null) {
						dialog.cancel();
						dialog.dismiss();
						dialog = null;
					}
					result = 0;
				}
				return false;
			}
		});

		localBuilder.setOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// This runs on every layout pass of the dialog and reapplies the host's background
				// to adg_bgview. Any exception it throws is dropped.
				try {
					if (CountdownPromptDialog.this.host != null) {
						if (dialog != null) {
							CountdownPromptDialog.this.host.positionDialog(dialog, R.id.adg_bgview, true);
						}
					}
				} catch (Exception e) {
				}
			}
		});

		this.dialog = localBuilder.create(false);
	}

	/**
	 * Replaces any suffix starting at the first "(" with the new seconds, so "Play(3s)" with 2
	 * becomes "Play(2s)". A "(" at index 0 is kept. Empty text, null text or a zero count return
	 * the input unchanged.
	 */
	private String formatButtonText(String btnText, int remainTime) {
		if (btnText == null || btnText.length() <= 0 || remainTime <= 0) {
			return btnText;
		}
		int pos = btnText.indexOf("(");
		if (pos > 0) {
			btnText = btnText.substring(0, pos);
		}
		btnText = btnText + "(" + remainTime + "s)";
		return btnText;
	}

	/**
	 * Removes both pending tick kinds before closing, so no countdown can click a button
	 * afterwards.
	 */
	public void cancelPrompt() {
		countdownHandler.removeMessages(2);
		countdownHandler.removeMessages(1);
		if (dialog != null) {
			dialog.cancel();
			dialog.dismiss();
			dialog = null;
		}
		result = 0;
	}

	/**
	 * The dialog must still be non-null when this is called. The first tick comes 200 ms after
	 * this call and each later tick one second after the last. A non-positive count, or a button
	 * kind other than positive or negative, starts nothing.
	 */
	public void startCountdown(int button, int countdown, boolean enableFlag) {
		if (countdown <= 0) {
			return;
		}
		if (button == DialogInterface.BUTTON_POSITIVE) {
			positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (positiveButton == null)
				return;
			positiveButton.setEnabled(enableFlag);
			positiveCountdown = countdown;
			countdownHandler.sendEmptyMessageDelayed(1, 200);
		} else if (button == DialogInterface.BUTTON_NEGATIVE) {
			negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (negativeButton == null)
				return;
			negativeButton.setEnabled(enableFlag);
			negativeCountdown = countdown;
			countdownHandler.sendEmptyMessageDelayed(2, 200);
		}
	}

	public void setMessage(String message) {
		if (dialog != null)
			dialog.setMessage(message);
	}

	public void showDialog() {
		if (dialog != null)
			dialog.show();
	}

	public void setAltMessage(String message) {
		if (dialog != null)
			dialog.setAltMessage(message);

	}
}
