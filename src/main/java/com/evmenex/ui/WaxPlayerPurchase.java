/*
 * Holds a purchase screen built around a WebView, an info scroll area and three confirm dialogs,
 * and tears them down as the activity pauses or ends. onCreate only calls finish(), so no layout
 * is set here and the view fields start out null. Back while the web frame is visible asks for
 * confirmation before returning to the info area. Back over the info area closes the activity.
 */
package com.evmenex.ui;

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

import com.evmenex.airplayer2.R;
import com.evmenex.droidsender.delegate.ConfirmDialog;
import com.evmenex.droidsender.delegate.SenderUtils;

public class WaxPlayerPurchase extends Activity implements View.OnFocusChangeListener, View.OnClickListener {

    public ConfirmDialog purchaseDialog = null;
    public ConfirmDialog settingsDialog = null;
    public ConfirmDialog errorDialog = null;
    private FrameLayout frameLayout = null;
    private ScrollView scrollInfo = null;
    private WebView webView = null;
    private ImageButton mBtnFD = null;
    private ProgressDialog progress = null;

    /**
     * Loads an empty page and clears the tag and history; when clear is true it also detaches the
     * WebView from its parent. Each step has its own try block, so a failure in the first still
     * lets the detach run, and all failures are ignored.
     */
    private void resetWebView(boolean clear)
    {
        try
        {
            webView.loadDataWithBaseURL(null, "", "text/html",  "utf-8", null);
            webView.setTag(null);
            webView.clearHistory();
        }
        catch(Throwable ex)
        {
        }

        try
        {
            if(clear)
                ((ViewGroup) webView.getParent()).removeView(webView);
        }
        catch(Throwable ex)
        {
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed to onFocusChange as if the view had gained focus.
        onFocusChange(v,true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Closes the activity right after creation, before any content view is set.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        // The WebView is emptied and detached from its parent before destroy() is called, and then
        // the field is cleared. The progress dialog is closed in either case.
        if(webView!=null)
        {
            resetWebView(true);
            webView.destroy();
            webView = null;
        }
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
            // While the web frame is showing, Back replaces any open settingsDialog with a new
            // confirm dialog and is consumed.
            if(frameLayout.getVisibility()==View.VISIBLE) {
                if(settingsDialog!=null)
                {
                    settingsDialog.cancel();
                    settingsDialog.dismiss();
                    settingsDialog = null;
                }
                ConfirmDialog.Builder inputDialog = new ConfirmDialog.Builder(this,
                        R.style.WaxDialog,
                        R.style.About_dialog,
                        0.8f,
                        SenderUtils.reservedCounter01,
                        R.id.adg_root_view,
                        R.id.adg_title_text,
                        R.id.adg_message,
                        R.id.adg_messageP,
                        R.id.adg_confirm_btn,
                        R.id.adg_cancel_btn,
                        R.id.adg_left_padding,
                        R.id.adg_right_padding
                );
                inputDialog.setTitle(R.string.waxplayer_alert_gotosetting_title2);
                inputDialog.setMessage(R.string.pay_cancel_msg);
                inputDialog.setPositiveButton(R.string.alertdlg_confirm,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Confirming hides the web frame and empties the page while
                                // leaving the WebView in its parent, then shows the info area and
                                // focuses mBtnFD.
                                frameLayout.setVisibility(View.GONE);
                                resetWebView(false);
                                scrollInfo.setVisibility(View.VISIBLE);
                                mBtnFD.requestFocus();
                                if(settingsDialog!=null)
                                {
                                    settingsDialog.cancel();
                                    settingsDialog.dismiss();
                                    settingsDialog = null;
                                }
                            }
                        });
                inputDialog.setNegativeButton(R.string.alertdlg_cancel,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Cancel only closes the prompt and leaves the web frame as it is.
                                if(settingsDialog!=null)
                                {
                                    settingsDialog.cancel();
                                    settingsDialog.dismiss();
                                    settingsDialog = null;
                                }
                            }
                        });
                // The dialog from build(true) is kept in settingsDialog so that onPause and the
                // next Back can close it.
                settingsDialog = inputDialog.build(true);
                return true;
            }
            else if(scrollInfo.getVisibility()==View.VISIBLE)
            {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing when progress is null, so onDestroy can call it unconditionally.
     */
    private void dismissProgress()
    {
        if(progress!=null)
        {
            progress.cancel();
            progress.dismiss();
            progress = null;
        }
    }

    @Override
    protected void onPause()
    {
        // Every dialog is cancelled, dismissed and set to null on pause, so none outlives the
        // visible activity and later null checks skip them.
        if(purchaseDialog!=null)
        {
            purchaseDialog.cancel();
            purchaseDialog.dismiss();
            purchaseDialog = null;
        }
        if(settingsDialog!=null)
        {
            settingsDialog.cancel();
            settingsDialog.dismiss();
            settingsDialog = null;
        }
        if(errorDialog!=null)
        {
            errorDialog.cancel();
            errorDialog.dismiss();
            errorDialog = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
