/*
 * Activity that closes itself as soon as it is created; the rest of its code handles teardown,
 * pause and key input for a layout whose views the shown code never sets. Back (or key code 111)
 * while purchaseContainer is visible opens a confirm dialog; confirming hides the container,
 * blanks the web view and shows scrollView. Back while only scrollView is visible finishes the
 * activity. onPause closes all three dialogs, and onDestroy blanks, detaches and destroys the web
 * view and closes the progress dialog.
 */
package com.evmenex.airplaydmr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evmenex.droidsender.delegate.AppConstants;

import app.res.ViewIds;
import app.res.DrawableRes;

import app.dialog.BaseDialog;

public class WaxPlayerPurchase extends Activity implements
		View.OnFocusChangeListener, View.OnClickListener {
	private String url = "";
	private ProgressDialog progressDialog = null;
	/**
	 * Each of these three dialogs is closed and set to null in onPause, so none of them outlives a
	 * pause.
	 */
	public BaseDialog pauseDialog = null;
	public BaseDialog backDialog = null;
	public BaseDialog extraDialog = null;
	private FrameLayout purchaseContainer = null;
	private ScrollView scrollView = null;
	private TextView headerView = null;
	private WebView webView = null;
	private boolean loading = false;
	private ImageButton purchaseButton = null;
	private ImageButton closeButton = null;
	private ImageButton nextButton = null;
	private ImageButton prevButton = null;
	private TextView statusView = null;
	/**
	 * Loads an empty HTML page, clears the tag and the history, and with flag true also detaches
	 * the view from its parent. Each step swallows its own exception, so a view with no parent
	 * skips the removal without stopping the caller.
	 */
	private void clearWebView(boolean flag){
		try{
			webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			webView.setTag(null);
			webView.clearHistory();
		}catch(Throwable t){
		}
		// Only onDestroy passes true; the confirm path passes false so the view stays in the
		// layout.
		if(flag){
			try{
				ViewGroup viewGroup = (ViewGroup)webView.getParent();
				viewGroup.removeView(webView);
			}catch(Throwable t){
			}
		}
	}

	/**
	 * Cancels, dismisses and then nulls the dialog, so a second call does nothing.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		// onFocusChange has an empty body, so a click has no effect.
		onFocusChange(v, true);
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Finishes right after super.onCreate without setting any layout, so the activity goes on
		// to be torn down and none of the view fields are filled here.
		finish();
	}

	@Override
	protected void onDestroy() {
		// The guard covers a web view that was never set; it is detached before destroy and then
		// nulled so a second pass skips it.
		if (webView != null) {
			clearWebView(true);
			webView.destroy();
			webView = null;
		}
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	public void onFocusChange(View arg0, boolean flag) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == 111) {
			if (purchaseContainer.getVisibility() == View.VISIBLE) {
				// Closes any earlier back dialog first, so at most one exists at a time.
				if (backDialog != null) {
					backDialog.cancel();
					backDialog.dismiss();
					backDialog = null;
				}
				BaseDialog.Builder b = new BaseDialog.Builder(this, AppConstants.dialogTheme,
						AppConstants.dialogLayout,0.8f,
						AppConstants.dialogBackground,
						AppConstants.dialogTitleColor,
						AppConstants.dialogMessageColor,
						AppConstants.dialogButtonColor,
						AppConstants.dialogButtonFocusColor,
						AppConstants.dialogButtonBackground,
						AppConstants.dialogButtonFocusBackground,
						AppConstants.dialogDivider, ViewIds.message);
				backDialog = b
						.setTitle(DrawableRes.exit_title)
						.setMessage(DrawableRes.exit_message)
						.setPositiveButton(DrawableRes.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Confirm order: hide the container, blank the web view
										// while keeping it attached, show the scroll view, move
										// focus to the purchase button, then close and null the
										// dialog.
										purchaseContainer
												.setVisibility(View.GONE);
										clearWebView(false);
										scrollView
												.setVisibility(View.VISIBLE);
										purchaseButton.requestFocus();
										if (backDialog != null) {
											backDialog.cancel();
											backDialog.dismiss();
											backDialog = null;
										}
									}
								})
						.setNegativeButton(DrawableRes.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (backDialog != null) {
											backDialog.cancel();
											backDialog.dismiss();
											backDialog = null;
										}
									}
								}).create(true);
				// Returning true consumes the key, so the default back handling does not also run.
				return true;
			} else if (scrollView.getVisibility() == View.VISIBLE) {
				finish();
				return true;
			}
		}
		// Other keys, and back when neither view is visible, fall through to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		if (pauseDialog != null) {
			pauseDialog.cancel();
			pauseDialog.dismiss();
			pauseDialog = null;
		}

		if (backDialog != null) {
			backDialog.cancel();
			backDialog.dismiss();
			backDialog = null;
		}

		if (extraDialog != null) {
			extraDialog.cancel();
			extraDialog.dismiss();
			extraDialog = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
