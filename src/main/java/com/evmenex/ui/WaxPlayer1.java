/*
 * An invisible, full-window activity that either shows the message passed in its "toast" intent
 * extra or backs straight out. While alive it is published in WaxPlayService.emptyPlayer and
 * cleared on destroy. Each resume first closes any earlier dialog, then shows the message or calls
 * goBack. Confirming the message, or pressing back or escape on it, finishes the activity, while a
 * pause only closes the dialog.
 */
package com.evmenex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;

import app.dialog.BaseDialog;

import app.res.DrawableIds;
import app.res.StringIds;
import app.res.ViewIds;

public class WaxPlayer1 extends Activity {
	private BaseDialog dialog = null;
	public View rootView = null;
	
	/**
	 * Any exception thrown by onBackPressed is swallowed, so a failed back press leaves the
	 * activity open.
	 */
	public void goBack() {
	    try {
	        onBackPressed();
	    } catch (Exception ex) {
	    }
	}
	/**
	 * Cancels, dismisses and nulls the dialog so repeat calls do nothing; only when go is true
	 * does it also finish the activity.
	 */
	public void closeDialog(boolean go) {
		if (dialog != null) {
			dialog.cancel();
			dialog.dismiss();
			dialog = null;
		}
		if (go) {
			WaxPlayer1.this.finish();
		}
	}

	public void showMessage(String msg) {
		try {
			BaseDialog.Builder builder = new BaseDialog.Builder(this,
				AppConstants.dialogTheme, AppConstants.dialogLayout, 0.8F, 
				AppConstants.dialogBackground, AppConstants.dialogTitleColor, AppConstants.dialogMessageColor,
				AppConstants.dialogButtonColor, AppConstants.dialogButtonFocusColor, AppConstants.dialogButtonBackground,
				AppConstants.dialogButtonFocusBackground, AppConstants.dialogDivider, ViewIds.message)
					.setTitle(StringIds.tipsTitle).setMessage(msg)
					.setPositiveButton(StringIds.ok, 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							closeDialog(true);
						}
					})
					.setOnKeyListener(new Dialog.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							// An action of 0 is ACTION_DOWN, so the close fires once per press
							// rather than again on release; returning false leaves the key to the
							// dialog's own handling.
							if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
									&& event.getAction() == 0) {
								closeDialog(true);
							}
							return false;
						}
					});
			// If building the dialog throws, the exception is swallowed and no message appears, so
			// the activity stays open and blank.
			dialog = builder.create(true);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("_ADJNI_", "MPlayerEmp onCreate called");

		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (!AppConstants.translucentWindow) {
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			this.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		}
		this.getWindow().setBackgroundDrawableResource(
				DrawableIds.windowBackground);
		// Publishes this instance to the service until onDestroy clears it.
		WaxPlayService.emptyPlayer = WaxPlayer1.this;
		 rootView = new View(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(lp);
		// The root view fills the window but is given alpha 0, so only the window background
		// shows.
		AppConstants.setViewAlpha(rootView,
				0);
		setContentView(rootView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.i("_ADJNI_", "MPlayerEmp onDestroy called");
		WaxPlayService.emptyPlayer = null;
		rootView = null;
	}

	@Override
	protected void onPause() {
		Log.i("_ADJNI_", "MPlayerEmp onPause called");
		closeDialog(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i("_ADJNI_", "MPlayerEmp onResume called");

		String errshow = this.getIntent().getStringExtra("toast");
		// Closing first means a resume never leaves an older dialog behind the new one.
		closeDialog(false);
		if (errshow != null) {
			showMessage(errshow);
		} else goBack()  ;
	}
	
}
