/*
 * Hosts one numbered player inside the playback service. It routes touch input, restarts
 * interrupted playback when the fragment resumes, and shows confirm dialogs for background play,
 * continuing playback and opening settings. onResume, onTouch and the state queries at the end all
 * read the same playState, busyState, mediaType and finished fields. The dialog methods store each
 * dialog in a field so that its buttons and layout listener can find and dismiss it. Static flags
 * are shared by every instance: they gate logging, dialogs and input handling for all players at
 * once.
 */
package com.evmenex.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;
import com.google.android.gms.ads.AdView;
import com.evmenex.airplayer2.R;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.ConfirmDialog;
import com.evmenex.droidsender.delegate.SenderUtils;
import com.evmenex.droidsender.doodle.DoodleWindow;
import com.evmenex.utils.AppSettings;
import com.evmenex.video.GalleryView;
import com.evmenex.video.HDVideoView;
import com.evmenex.video.SDVideoView;

/**
 * Registers as the focus, touch and click listener for its views, so a single onTouch serves every
 * video, image and native view it hosts.
 */
public class PlayerFragment extends Fragment implements View.OnFocusChangeListener, View.OnTouchListener, View.OnClickListener {
    /**
     * When set, every touch is logged with its action, raw coordinates and input source.
     */
    public static boolean    debugLog           = false;
    /**
     * While set, onTouch derives sourceWidth and sourceHeight from the input device's motion
     * range.
     */
    public static boolean    isLocked           = false;
    /**
     * When false, the background dialogs return at once without building anything.
     */
    public static boolean    dialogsEnabled     = true;
    /**
     * onResume restarts playback only while this is 0.
     */
    public static int        activeSession      = 0;
    /**
     * While set, a secondary mouse button press in onTouch acts as back.
     */
    public static boolean    dialogShowing      = false;
    public Handler           handler            = null;
    /**
     * One-based index: it is passed as playerIndex-1 to focusPlayer and appears in every log line.
     */
    public int               playerIndex        = 1;
    public String            mediaPath          = "";
    public int               viewWidth          = 1;
    public int               viewHeight         = 1;
    public String            mediaUrl           = null;
    public String            mediaTitle         = "";
    public String            cookieValue        = "";
    public String            userAgent          = "";
    /**
     * Position that the continue dialog seeks to when confirmed.
     */
    private int              lastSeek           = 0;
    public boolean           prepared           = false;
    public int               lastPosition       = 0;
    public String            bannerText         = "";
    public int               controlMode        = 1;
    private boolean          paused             = false;
    /**
     * Any nonzero value makes onTouch swallow input and lets onResume attempt a restart.
     * exitToHome sets 2, and isAtEnd treats 1 as finished.
     */
    public int               busyState          = 0;
    /**
     * True while onResume is restarting playback, so isIdle reports false until the restart thread
     * clears it.
     */
    private boolean          finished           = false;
    public long              lastBackPressTime  = 0;
    /**
     * Guards reads of paused in isSuspended.
     */
    private final Object     busyLock           = new Object();
    private final Object     lockC              = new Object();
    public ViewGroup.LayoutParams savedLayoutParams = null;
    public GalleryView       galleryView        = null;
    public HDVideoView       hdVideoView        = null;
    public SDVideoView       sdVideoView        = null;
    private ImageButton      actionButton       = null;
    public ConfirmDialog     castDelegate       = null;
    public ConfirmDialog     airplayDelegate    = null;
    public ConfirmDialog     continueDialog     = null;
    private TextView         borderBottomView   = null;
    public boolean           autoFocus          = false;
    public boolean           bannerHidden       = false;
    private View             adView             = null;
    public int               playerType         = AppSettings.defaultPlayerType;
    /**
     * isPlaying treats 1 as playing and isPausedState treats 3 as paused. onResume restarts only
     * once it is 0.
     */
    public int               playState          = 0;
    public int               mediaType          = 0;
    public int               repeatMode         = 1;
    /**
     * -1 means not yet computed; onTouch fills both in once and then reuses them.
     */
    public int               sourceWidth        = -1;
    public int               sourceHeight       = -1;
    public boolean           doodleEnabled      = false;

    private GestureDetector  gestureDetector    = null;
    
    public boolean           backPressed        = false; 

    @Override
    public void onResume() {
        Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] onResume called");
        super.onResume();
        try {
            // Ad failures are swallowed so they can never block the playback restart below.
            if(adView != null) ((AdView)adView).resume(); // Resume any paused ad views
        }
        catch (Exception ex) {
        }

        // Restarts only when the service player is active, this fragment is not suspended, no
        // session is active, and the fragment was left busy, for example by exitToHome.
        if (WaxPlayService.player != null && WaxPlayService.player.active && !isSuspended() && activeSession == 0 && busyState != 0) {
            // Marks the restart as in progress so isIdle returns false until it completes.
            finished = true;
            busyState = 0;
            // Media types 0 and 3 are never restarted; only finished is cleared for them.
            if (mediaType != 3
                    &&  mediaType != 0) {
                if (playState != 0) {
                    // Stops any playback still running before replaying.
                    gotoStop2(false, 1, false);
                }
                // playState is checked again because the stop may leave it nonzero; in that case
                // the restart is skipped.
                if (playState == 0) {
                    if (mediaType != 3) {
                        // Runs on a background thread so that play does not block the UI thread.
                        // Message 3 is posted to the handler before playback starts.
                        new Thread() {
                            public void run() {
                                handler.sendEmptyMessage(3);
                                // Replays mediaUrl from lastPosition with the saved cookie and
                                // user agent. A result of 1 counts as success, and only then is
                                // the service told of state 3 and the session.
                                if (PlayerFragment.this.play(mediaUrl, "", 0.0f,
                                        0, lastPosition,
                                        PlayerFragment.this.cookieValue,
                                        PlayerFragment.this.userAgent) == 1) {
                                    if (WaxPlayer.service != null) {
                                        WaxPlayer.service.updatePlayState(mediaPath, 3);
                                        WaxPlayer.service.updateSession(mediaPath);
                                    }
                                }
                                // Cleared whether play succeeded or not, so isIdle can report true
                                // again.
                                PlayerFragment.this.finished = false;
                            }
                        }.start();
                    } else {
                        finished = false;
                    }
                } else {
                    finished = false;
                }
            } else {
                finished = false;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (debugLog)
            Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] onTouch called = " + event.getAction() + "@" + ((int)event.getRawX()) + "," + ((int)event.getRawY()) + " from " + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ? event.getSource() : -1));
        // Without autoFocus, a touch only moves focus to this player (zero-based index) and is
        // consumed.
        if(!autoFocus) {
            if (WaxPlayService.player!=null)
                WaxPlayService.player.focusPlayer(playerIndex-1, true);
            return true;
        }
        // Input is swallowed while the fragment is busy, such as after exitToHome.
        if (busyState != 0) {
            return true;
        }
        if (WaxPlayService.player != null && WaxPlayService.player.active && !isSuspended()) {
            // Only while a dialog is showing or back was pressed. getButtonState needs API 14, and
            // any exception simply falls through to normal handling.
            if(dialogShowing || backPressed) {
              // A secondary button press acts as back
              try {
                if (Build.VERSION.SDK_INT >= 14) {
                  if(event.getButtonState() == MotionEvent.BUTTON_SECONDARY && event.getAction() == MotionEvent.ACTION_DOWN) {
                    onBackPressedHandler();
                    return true;
                  }
                }
              }
              catch (Exception ex) {
              }
            }
            // Gestures go to the native view only in control mode 1 with the banner hidden and a
            // positive play mode, or when the service has this player selected.
            if (view.getId() == R.id.SDNativeView && gestureDetector != null
                    && ((controlMode == 1 && bannerHidden && getPlayMode() > 0) || WaxPlayService.player.isPlayerSelected(playerIndex))) {
                // Example: with a device X range of 4096, viewWidth 960 and screenWidth 1920,
                // sourceWidth = 4096*960/1920 = 2048. The cast applies to the range before the
                // multiplication, so integer arithmetic follows.
                if(isLocked && (sourceWidth < 0 || sourceHeight < 0)) { // Scale the input device's coordinate range to the view size
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        try {
                            InputDevice device = event.getDevice();
                            sourceWidth = (int)device.getMotionRange(MotionEvent.AXIS_X, event.getSource()).getRange()*viewWidth/WaxPlayer.screenWidth;
                            sourceHeight = (int)device.getMotionRange(MotionEvent.AXIS_Y, event.getSource()).getRange()*viewHeight/WaxPlayer.screenHeight;
                        }
                        catch (Exception ex) {
                        }
                    }
                }
                // In doodle mode, down maps to 0, move to 2, and up or cancel to 1. Other actions
                // are dropped, but the event is still consumed.
                if(doodleEnabled) {
                    int eventType = -1;
                    if(event.getAction() == MotionEvent.ACTION_DOWN) eventType = 0;
                    if(event.getAction() == MotionEvent.ACTION_MOVE) eventType = 2;
                    else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        eventType = 1;
                    }
                    if(eventType >= 0) {
                        try {
                            // Shapes use raw screen coordinates and an uptime timestamp, not
                            // view-relative positions.
                            SenderUtils.addDoodleShape(new DoodleWindow.TouchEvent(eventType, (int)event.getRawX(), (int)event.getRawY(), SystemClock.uptimeMillis()));
                        }
                        catch(Exception e) {
                        }
                    }
                    return true;
                } else {
                    return gestureDetector.onTouchEvent(event);
                }
            } else {
                // A down press on any hosted video, image or native view shows the auto-hiding
                // controls.
                if (event.getAction() == MotionEvent.ACTION_DOWN && (view.getId() == R.id.HDVideoView || view.getId() == R.id.SDVideoView || view.getId() == R.id.GalleryView ||
                    view.getId() == R.id.HDImageView || view.getId() == R.id.SDNativeView )) {
                    // Controls are skipped only when media type is 5, 6 or 7, the banner is
                    // hidden, the touch is on the native view, and the service's manufacturer
                    // string matches one specific value.
                    if(( mediaType != 5 && mediaType != 6 && mediaType != 7 )
                            || !bannerHidden
                            || view.getId() != R.id.SDNativeView
                            || !WaxPlayService.man.equals("BenQ_SuZhou")) {
                        autoHideControls();
                    }
                    return true;
                } else {
                    // Other events are claimed only if the gallery exists and reports that it
                    // handles touch.
                    return galleryView != null && galleryView.handlesTouch();
                }
            }
        }
        // Touches on an inactive or suspended player are consumed so they go no further.
        return true;
    }

    /**
     * Hides the banner, then schedules bannerText as a subtitle with argument 10.
     */
    public void markNativeReady() {
        bannerHidden = true;
        scheduleSubtitle(bannerText, 10);
    }
    
    /**
     * First of a two-step flow. Confirm dismisses this dialog and opens showBackgroundTypeDialog,
     * which reuses the airplayDelegate field; cancel only dismisses.
     */
    public void showBackgroundDialog() {
        if(!dialogsEnabled) return;
        if(WaxPlayer.dialogsSuppressed) return;
        ConfirmDialog.Builder bdlg = new ConfirmDialog.Builder(getContext(), R.style.WaxDialog, R.style.About_dialog, 0.8f, SenderUtils.reservedCounter01,
                R.id.adg_root_view, R.id.adg_title_text, R.id.adg_message, R.id.adg_messageP,
                R.id.adg_confirm_btn, R.id.adg_cancel_btn, R.id.adg_left_padding, R.id.adg_right_padding);
        bdlg.setTitle(R.string.waxplayer_alert_gotosetting_title);
        bdlg.setMessage(R.string.waxplayer_alert_gotobackground_msg);
        bdlg.setPositiveButton(R.string.alertdlg_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (PlayerFragment.this.airplayDelegate!=null) {
                    PlayerFragment.this.airplayDelegate.cancel();
                    PlayerFragment.this.airplayDelegate.dismiss();
                    PlayerFragment.this.airplayDelegate=null;
                }
                PlayerFragment.this.showBackgroundTypeDialog();
            }
        });

        bdlg.setNegativeButton(R.string.alertdlg_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (PlayerFragment.this.airplayDelegate!=null) {
                    PlayerFragment.this.airplayDelegate.cancel();
                    PlayerFragment.this.airplayDelegate.dismiss();
                    PlayerFragment.this.airplayDelegate=null;
                }
            }
        });
        // Repositions the dialog on every layout pass so that it stays placed after a resize.
        // Errors are ignored.
        bdlg.setLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    if (PlayerFragment.this == null || PlayerFragment.this.airplayDelegate == null)
                        return;
                    PlayerFragment.this.positionDialog(PlayerFragment.this.airplayDelegate, R.id.adg_bgview, true);
                }
                catch (Exception ex) {
                }
            }
        });
        
        // Positioned once right after show, and again by the layout listener on later layouts.
        airplayDelegate = bdlg.create(false);
        airplayDelegate.show();
        positionDialog(airplayDelegate, R.id.adg_bgview, true);
    }

    /**
     * Both buttons leave to the home screen. Only the positive one first saves the background play
     * preference as true.
     */
    public void showBackgroundTypeDialog() {
        if(!dialogsEnabled) return;
        if(WaxPlayer.dialogsSuppressed) return;
        ConfirmDialog.Builder bdlg = new ConfirmDialog.Builder(getContext(), R.style.WaxDialog, R.style.About_dialog, 0.8f, SenderUtils.reservedCounter01,
                R.id.adg_root_view, R.id.adg_title_text, R.id.adg_message, R.id.adg_messageP,
                R.id.adg_confirm_btn, R.id.adg_cancel_btn, R.id.adg_left_padding, R.id.adg_right_padding);
        bdlg.setTitle(R.string.waxplayer_alert_gotosetting_title);
        bdlg.setMessage(R.string.waxplayer_alert_gotobackground_msg2);

        bdlg.setPositiveButton(R.string.waxplayer_alert_gotobackground_type2, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            WaxPlayService.preferences.setBackgroundPlay(true);
            PlayerFragment.this.exitToHome();
          }
        });

        bdlg.setNegativeButton(R.string.waxplayer_alert_gotobackground_type1, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            PlayerFragment.this.exitToHome();
          }
        });

        bdlg.setLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    if (PlayerFragment.this == null || PlayerFragment.this.airplayDelegate == null)
                        return;
                    PlayerFragment.this.positionDialog(PlayerFragment.this.airplayDelegate, R.id.adg_bgview, true);
                }
                catch (Exception ex) {
                }
            }
        });

        airplayDelegate = bdlg.create(false);
        airplayDelegate.show();
        positionDialog(airplayDelegate, R.id.adg_bgview, true);
    }

    /**
     * Setting busyState to 2 makes onTouch ignore input, and lets onResume restart playback when
     * the user returns.
     */
    public void exitToHome() {
        if(galleryView != null) releaseGalleryView();
        busyState = 2;
        if (airplayDelegate!=null) {
            airplayDelegate.cancel();
            airplayDelegate.dismiss();
            airplayDelegate=null;
        }
        Intent i = new Intent(Intent.ACTION_MAIN);
        // NEW_TASK is set on the intent that launches the home screen, whose action is MAIN and
        // category is HOME.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }
    
    /**
     * Confirm seeks to lastSeek with argument 1 unless the fragment is suspended. Both buttons
     * then dismiss and clear continueDialog.
     */
    public void showContinueDialog() {
        ConfirmDialog.Builder bdlg = new ConfirmDialog.Builder(getContext(), R.style.WaxDialog, R.style.About_dialog, 0.8f, SenderUtils.reservedCounter01,
                R.id.adg_root_view, R.id.adg_title_text, R.id.adg_message, R.id.adg_messageP,
                R.id.adg_confirm_btn, R.id.adg_cancel_btn, R.id.adg_left_padding, R.id.adg_right_padding);
        bdlg.setTitle(R.string.waxplayer_alert_gotosetting_title);
        bdlg.setMessage(R.string.waxplayer_toast_continuation_check);
        bdlg.setPositiveButton(R.string.alertdlg_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!PlayerFragment.this.isSuspended()) {
                    PlayerFragment.this.scheduleSeek(PlayerFragment.this.lastSeek, 1);
                }
                if (PlayerFragment.this.continueDialog!=null) {
                    PlayerFragment.this.continueDialog.cancel();
                    PlayerFragment.this.continueDialog.dismiss();
                    PlayerFragment.this.continueDialog=null;
                }
            }
        });

        bdlg.setNegativeButton(R.string.alertdlg_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (PlayerFragment.this.continueDialog!=null) {
                    PlayerFragment.this.continueDialog.cancel();
                    PlayerFragment.this.continueDialog.dismiss();
                    PlayerFragment.this.continueDialog=null;
                }
            }
        });
        bdlg.setLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    if(PlayerFragment.this == null || PlayerFragment.this.continueDialog == null) return;
                    positionDialog(PlayerFragment.this.continueDialog, R.id.adg_bgview, true);
                }
                catch (Exception ex) {
                }
            }
        });
        continueDialog = bdlg.create(false);
        continueDialog.show();
        positionDialog(continueDialog, R.id.adg_bgview, true);
    }

    /**
     * Confirm runs markPaused, a stop, onPlaybackFinished(0) and then openSettings, in that order
     * and only when not suspended. Either button then clears castDelegate.
     */
    public void showSettingsDialog() {
        ConfirmDialog.Builder bdlg = new ConfirmDialog.Builder(getContext(), R.style.WaxDialog, R.style.About_dialog, 0.8f, SenderUtils.reservedCounter01,
                R.id.adg_root_view, R.id.adg_title_text, R.id.adg_message, R.id.adg_messageP,
                R.id.adg_confirm_btn, R.id.adg_cancel_btn, R.id.adg_left_padding, R.id.adg_right_padding);
        bdlg.setTitle(R.string.waxplayer_alert_gotosetting_title);
        bdlg.setMessage(R.string.waxplayer_alert_gotosetting_msg);
        bdlg.setPositiveButton(R.string.alertdlg_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!PlayerFragment.this.isSuspended()) {
                    PlayerFragment.this.markPaused();
                    PlayerFragment.this.gotoStop2(false, 1, true);
                    PlayerFragment.this.onPlaybackFinished(0);
                    PlayerFragment.this.openSettings();
                }
                if (PlayerFragment.this.castDelegate!=null) {
                    PlayerFragment.this.castDelegate.cancel();
                    PlayerFragment.this.castDelegate.dismiss();
                    PlayerFragment.this.castDelegate=null;
                }
            }
        });

        bdlg.setNegativeButton(R.string.alertdlg_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (PlayerFragment.this.castDelegate!=null) {
                    PlayerFragment.this.castDelegate.cancel();
                    PlayerFragment.this.castDelegate.dismiss();
                    PlayerFragment.this.castDelegate=null;
                }
            }
        });
        bdlg.setLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    if(PlayerFragment.this == null || PlayerFragment.this.castDelegate == null) return;
                    positionDialog(PlayerFragment.this.castDelegate, R.id.adg_bgview, true);
                }
                catch (Exception ex) {
                }
            }
        });
        castDelegate = bdlg.create(false);
        castDelegate.show();
        positionDialog(castDelegate, R.id.adg_bgview, true);
    }

    /**
     * Reads paused under busyLock rather than directly.
     */
    public boolean isSuspended() {
        synchronized (busyLock) {
            return paused;
        }
    }

    /**
     * False whenever playerType is 0, whatever playState holds.
     */
    public boolean isPlaying() {
        return !(playerType == 0 || playState != 1);
    }

    public boolean isPausedState() {
        return !(playerType == 0 || playState != 3);
    }

    /**
     * Checks run in order. busyState 1 is always at the end. Playback states 0 and 1 are never at
     * the end. Repeat mode 4 with media type 1 counts as ended, and media type 3 always does.
     * Otherwise the active HD or SD view reports its own completion, and any exception yields
     * false.
     */
    public boolean isAtEnd() {
        if(busyState == 1) return true;
        if(playState == 0 || playState == 1) return false;
        if(repeatMode == 4 && mediaType == 1) return true;
        if(mediaType == 3) return true;
        try {
            if(playerType == 1 && hdVideoView != null) return hdVideoView.isCompleted();
            if(playerType == 2 && sdVideoView != null) return sdVideoView.isCompleted();
        }
        catch(Exception e) {
        }
        return false;
    }

    /**
     * Idle means not busy with state 1, no restart in progress, and playState 0.
     */
    public boolean isIdle() {
        return busyState != 1 && !finished && playState == 0;
    }

}
