/*
 * Shows a centred, semi-transparent dialog where the user types a code and confirms it. The code
 * is sent either to the activation manager or to the registration call, depending on
 * WaxPlayService state. The text field's focus and clicks drive the soft keyboard through delayed
 * calls to toggleSoftInput, and softInputVisible records which way it was last toggled. Confirming
 * clears the host screen's dialog reference and closes the dialog.
 */
package com.evmenex.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evmenex.airplayer2.R;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.SenderUtils;

public class RegCodeDialog extends Dialog implements
		android.view.View.OnClickListener, View.OnFocusChangeListener {
	private EditText regCodeInput = null;
	private Button confirmButton = null;
	private Context hostContext = null;
	private boolean softInputVisible = false;
	Window window = null;

	public RegCodeDialog(Context context, int layout, int theme, int screenWidth,
			int screenHeight) {
		super(context, theme);
		window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		hostContext = context;
		setContentView(layout);
		wl = window.getAttributes();
		wl.alpha = 0.8f;
		// Size grows with PlayerFragment.dialogTextUnit. For example, with 40 the width is
		// 10+600=610 and the height is 40+15+240=295, before the width cap below.
		wl.width = 10 + PlayerFragment.dialogTextUnit * 15;
		// Keep a 20px margin inside the available width
		if (wl.width > screenWidth - 20) {
			wl.width = screenWidth - 20;
		}
		wl.height = PlayerFragment.dialogTextUnit + 15
				+ PlayerFragment.dialogTextUnit * 6;
		wl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		window.setWindowAnimations(R.style.About_dialog);
		window.setAttributes(wl);
		setCanceledOnTouchOutside(true);
		initViews();
	}

	private void initViews() {
		// Views are looked up by the ids held in SenderUtils, so the layout passed to the
		// constructor must contain all three or these calls fail.
		TextView title = (TextView) findViewById(SenderUtils.reservedCounter75);
		title.setText(hostContext.getString(R.string.regcode_dialog_title));
		confirmButton = (Button) findViewById(SenderUtils.reservedCounter76);
		confirmButton.setText(R.string.alertdlg_confirm);
		confirmButton.setOnClickListener(this);
		regCodeInput = (EditText) findViewById(SenderUtils.reservedCounter77);
		regCodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
		regCodeInput.setOnClickListener(this);
		regCodeInput.setOnFocusChangeListener(this);
		regCodeInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Navigation and back keys move focus to the confirm button
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP
							|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
							|| keyCode == KeyEvent.KEYCODE_BACK
							|| keyCode == KeyEvent.KEYCODE_ESCAPE) {
						confirmButton.requestFocus();
						return true;
					}
				}
				return false;
			}
		});
		// Taking focus here fires onFocusChange, which shows the keyboard after 200 ms.
		regCodeInput.requestFocus();
	}

	/**
	 * Acts only while the host has a live activationDialog or registerDialog, which is read by
	 * casting ctx to WaxPlayerSetting, then WaxPlayerSetting2. Any exception, including a failed
	 * cast, is swallowed and leaves the keyboard as it was.
	 */
	private void toggleSoftInput(Context ctx, EditText aetv, boolean on) {
		try {
			if (ctx == null
					|| !(((WaxPlayerSetting) ctx).activationDialog != null || ((WaxPlayerSetting2) ctx).registerDialog != null))
				return;
			if (on) {
				// The flag is set before the keyboard call, so a click on the field shows or hides
				// the keyboard in turn even if the call fails.
				softInputVisible = true;
				this.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				InputMethodManager imm = (InputMethodManager) ctx
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(aetv, 0);
			} else {
				softInputVisible = false;
				this.getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				InputMethodManager imm = (InputMethodManager) ctx
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(aetv.getWindowToken(), 0);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == SenderUtils.reservedCounter76) {
			String regcode = regCodeInput.getText().toString();
			// Empty input skips both paths and just closes the dialog.
			if (regcode != null && regcode.length() > 0) {
				// Activation applies only when it is enabled and its state is 0; otherwise the
				// code goes to registration.
				if (WaxPlayService.useActivation
						&& WaxPlayService.activationManager.getActivationState() == 0) {
					// Activation codes are exactly 10 digits
					if (!(regcode.length() == 10 && SenderUtils
							.isAllDigits(regcode))) {
						WaxPlayer.notifier.postMessage(
								5, true,
								"ACTIVATION FORMAT ERROR!", 0);
						// A malformed activation code keeps the dialog open with focus back on the
						// field.
						regCodeInput.requestFocus();
						return;
					}
					else {
						WaxPlayService.activationManager.activate(regcode);
						try {
							if (((WaxPlayerSetting) hostContext).activationDialog != null)
								((WaxPlayerSetting) hostContext).activationDialog = null;
						} catch (Exception ex) {
						}
					}
				} else {
					WaxPlayService.sr(regcode);
					int regStatus = WaxPlayService.getRegStatus();
					// Only status 1 or 0 posts a toast; any other value closes the dialog
					// silently.
					if (regStatus == 1)
						WaxPlayService.postNotification(
								8,
								false,
								hostContext
										.getString(R.string.set_regcode_toast_ok));
					else if (regStatus == 0)
						WaxPlayService.postNotification(
								8,
								false,
								hostContext
										.getString(R.string.set_regcode_toast_bad));
					try {
						// Clearing the host's reference lets it open a new dialog later and stops
						// toggleSoftInput from acting.
						if (((WaxPlayerSetting2) hostContext).registerDialog != null)
							((WaxPlayerSetting2) hostContext).registerDialog = null;
					} catch (Exception ex) {
					}
				}
			}
			try {
				// Errors from closing are ignored, so the click always returns normally.
				cancel();
				dismiss();
			} catch (Exception ex) {
			}
		} else if (v.getId() == SenderUtils.reservedCounter77) {
			// The Handler binds to the calling thread's looper, and the toggle runs 200 ms later
			// using the flag's value at that time.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					toggleSoftInput(hostContext, regCodeInput,
							!softInputVisible);
				}
			}, 200);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onFocusChange(View v, final boolean hasFocus) {
		if (v.getId() == SenderUtils.reservedCounter77) {
			// hasFocus is captured at the event, so the keyboard follows the focus state at the
			// event even if focus has moved again before the 200 ms delay runs out.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					toggleSoftInput(hostContext, regCodeInput, hasFocus);
				}
			}, 200);
		}
	}
}
