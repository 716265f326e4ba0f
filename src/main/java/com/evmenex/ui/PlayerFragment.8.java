/*
 * Drives one player screen. It picks the HD or SD video view from playerType, keeps the control
 * bar, loading dialog and busy dialog in step with playback, and reports state changes to
 * WaxPlayer.playService. Daemon timers run off the UI thread and hand their work back by sending
 * numbered messages to handler. Nearly every UI method first checks busyState and
 * WaxPlayer.finishing and returns early when either is set. Dialogs are tracked by dialogDepth,
 * dialogState and loadingShown, so callers must open and close them through the methods here to
 * keep those counters consistent.
 */
package com.evmenex.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.airplayer2.R;
import com.evmenex.droidsender.delegate.ConfirmDialog;
import com.evmenex.droidsender.delegate.SenderUtils;
import com.evmenex.utils.AppSettings;
import com.evmenex.utils.SubtitleParser;
import com.evmenex.video.GalleryView;
import com.evmenex.video.HDVideoView;
import com.evmenex.video.SDVideoView;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerFragment extends Fragment implements View.OnFocusChangeListener, View.OnTouchListener, View.OnClickListener {

	public static int pauseIcon = R.drawable.pause;

	/**
	 * Static, so every instance shares one lock when it adds or removes its overlay view through
	 * the window manager.
	 */
	private final static Object overlayLock = new Object();

	public static boolean debugLog = false;
	
	public static boolean autoHideEnabled2 = false;
	public static boolean hideRepeatButton = false;
	public static boolean hideLockButton = false;
	
	/**
	 * These static flags are read by resetControls (controlsLocked), showLoadingDialog
	 * (isFlinging) and removeOverlayView (adaptiveFlag), so setting them affects every instance.
	 */
	public static boolean controlsLocked = false;
	
	public static boolean isFlinging = false;

	public static boolean adaptiveFlag = true;

	public Handler handler=null;
	private Context context=null;
	public int playerIndex=1;
	public String mediaPath="";
	public int viewWidth=1;
	public int viewHeight=1;
	public int displayMode=0;
	public int pendingAction=0;
	@SuppressWarnings("unused")
	private int videoWidth=1;
	@SuppressWarnings("unused")
	private int videoHeight=1;
	public String mediaUrl=null;
	public String cookie="";
	public String albumName="";
	public String cookieValue="";
	public String userAgent="";
	public int bufferedPercent=0;
	private int bufferPercent = 0;
	private int lastSeek = 0;
	public boolean hlsMode=false;
	private float brightnessLevel=0;
	public int lastPosition=0;
	public String bannerText="";
	private int loadingShown=0;
	private int errorCount2=0;
	public int anchorPositionMs=0;
	public int currentIndex=0;
	private int bufferedPos=0;
	private int dialogState=0;
	/**
	 * A nonzero value makes most methods here return without touching the UI. It is also passed to
	 * suspend(), and it makes stopPlayback use postPlayState instead of sendPlayState.
	 */
	public int busyState=0;
	private boolean stopped=false;
	public long lastBackPressTime=0L;
	/**
	 * A value of -1 means no pause time is recorded. tryResume refuses any position earlier than
	 * this value.
	 */
	public int lastPauseTime=-1;
	private final Object busyLock=new Object();
	private final Object lockD=new Object();

	public int nativeStyle = 0;
	public ViewGroup.LayoutParams imageLayoutParams = null;
	public AttributeSet attributes = null;
	public Object webView = null;
	public GalleryView galleryView = null;
	public HDVideoView hdVideoView=null;
	public SDVideoView sdVideoView=null;
	private LinearLayout controlsContainer=null;
	private LinearLayout bottomBar=null;
	private ImageView logoView=null;
	private TextView titleView2=null;
	private TextView brightnessView=null;
	private ImageButton playButton=null;
	private ImageButton prevButton=null;
	private ImageButton muteButton=null;
	private ImageButton scaleButton=null;
	private ImageButton settingButton=null;
	private ImageButton patternButton=null;
	private View focusView=null;
	private SeekBar progressBar=null;
	public LinearLayout controlBar=null;
	public ImageButton speedButton=null;
	private TextView elapsedView=null;
	private TextView durationView=null;
	private TextView currentPosView=null;
	private VolumeListener gestureHelper=null;
	private PlaybackMenu busyDialog=null;

	public int dialogDepth=0;
	public String castSessionId=null;
	public ConfirmDialog castDelegate=null;

	public RelativeLayout overlayLayout=null;
	private int overlayColor=0xFF000000;
	private TextView borderBottomView=null;
	public boolean autoFocus=false;
	public boolean bannerHidden=false;
	public boolean altColorMode=false;
	private SubtitleParser primaryTimeline=null;
	private int selectedIndex=-1;
	
	private Timer progressTimer=null;
	private TimerTask controlsHideTask=null;
	
	@SuppressWarnings("unused")
	private TextView debugTextView=null;
	/**
	 * These are copied from AppSettings when the instance is created, so later changes to the
	 * settings do not reach an existing player. playerType 1 uses hdVideoView and 2 uses
	 * sdVideoView.
	 */
	public int playerType=AppSettings.playerSwitch;
	public boolean hardwareDecode=AppSettings.vitamioHwDecEnable;
	public int playState=0;
	public int mediaType=0;
	/**
	 * The value 4 with mediaType 1 makes stopPlayback release the web view. applyAmazonMovFix acts
	 * only when the value is 1.
	 */
	public int repeatMode=1;
	private int dragX=-1;
	private int chapterIndex=-1;
	
	
	private WindowManager windowManager=null;
	private ImageView overlayView=null;
	
	private Timer hideTimer=null;
	private Timer dragTimer=null;
	private TimerTask dragTimerTask=null;

	private BroadcastReceiver networkReceiver=null;
	
	private ImageView animIcon=null;
	
	private Drawable networkIconWorse=null;
	private Drawable networkIconBad=null;
	private Drawable bufferIconDrawable=null;
	private Drawable loadIconDrawable=null;
	private Drawable castIconDrawable=null;
	private Drawable networkAnimBad=null;	
	
	// Shows the animated icon for the given network state and starts its animation
	private void updateStateIcon(int type){
		// When hwsCapable is 0, no icon is changed and no animation starts.
		if (AppSettings.hwsCapable == 0) return;
		if ( type==WaxPlayService.stateNetworkWorse && loadIconDrawable!=null){
			animIcon.setImageDrawable(loadIconDrawable);
		}else if (type==WaxPlayService.stateNetworkBad && networkAnimBad!=null){
			animIcon.setImageDrawable(networkAnimBad);			
		}else if (type == WaxPlayService.stateBuffering && castIconDrawable!=null){
			animIcon.setImageDrawable(castIconDrawable);
		}else{
			return;
		}
		// Reached only after a drawable was set. An unknown state, or a null drawable for that
		// state, returns earlier, so no animation starts without an image.
		startIconAnimation();
	}
		
	private void stopPlayback(boolean pause)
	{
		Log.i("_ADJNI_", "MPlayer["+playerIndex+"].......Stop "+pause);
		
		if (repeatMode == 4 && mediaType == 1 )
		{
			// The release is posted to the main looper, so the view is handled on the UI thread.
			// It runs later, so stopPlayback returns before the web view is released.
			new Handler(getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                	releaseWebView();
                }
            });			
		}
		else
		{
			try{
				if (mediaType == 7) {
					
					Intent castIntent = new Intent();
					castIntent.setAction("castplus.intent.action.disconnect");
					getContext().sendBroadcast(castIntent);

					// Wait up to 1.5 seconds for the cast session to disconnect
					int delay = 1500;
					// Polls every 10 ms for at most 150 rounds. For example, if castConnected
					// turns false after about 300 ms, the loop ends after about 30 sleeps.
					while (delay>0)
					{
						if (WaxPlayService.castConnected == false) break;
						SenderUtils.sleepMs(10);
						delay-=10;
					}
					
					if (networkReceiver!=null){
						getContext().unregisterReceiver(networkReceiver);
					}
				}
				else if (pause)
				{
					// With pause set, the view is suspended with the current busyState. Without
					// it, the view is fully released. Either way only the view that matches
					// playerType is touched.
					if (playerType == 1)
					{
						if (hdVideoView != null)
							hdVideoView.suspend(busyState);
					}
					else if(playerType == 2)
					{
						if (sdVideoView != null)
							sdVideoView.suspend(busyState);
					}	
				}else{
					if (playerType == 1)
					{
						if (hdVideoView != null)
							hdVideoView.release(true);
					}
					else if(playerType == 2)
					{
						if (sdVideoView != null)
							sdVideoView.release(true);
					}					
				}
			}catch(Exception e){}
		}

		// Stopped state 3 is queued through postPlayState while busy, and sent at once through
		// sendPlayState otherwise.
		if(WaxPlayer.playService != null){
			if (busyState != 0){
				WaxPlayer.playService.postPlayState(mediaPath, 3);
			}else{
				WaxPlayer.playService.sendPlayState(mediaPath, 3, true);
			}
		}
		
		if ((WaxPlayService.senderMode>0) && (castSessionId!=null)){
			SenderUtils.disconnectBluetoothHid(getContext(), castSessionId);
		}
		// These two fields are cleared and set on every path, including the web view and cast
		// branches.
		castSessionId=null;
		stopped=true;
		Log.i("_ADJNI_", "MPlayer["+playerIndex+"].......Stop Return1");
	}

	// Stops playback only when back is pressed twice within 2 seconds
	private void onBackPressedHandler(){
		long currentTime= System.currentTimeMillis();
		// A value of 0 means there was no earlier press. For example, presses at t and t+1500 ms
		// stop playback, while a press at t+2500 ms shows the toast again and starts a new window.
		if (lastBackPressTime !=0 && currentTime-lastBackPressTime<2000){
			// If the player is suspended, the second press does nothing and the timestamp is left
			// unchanged.
			if (!isSuspended())
			{
				markPaused();
				gotoStop2(false,1,true);
				onPlaybackFinished(0);
			}
		}else{
			WaxPlayService.showToast(8, false, getString(R.string.waxplayer_toast_backkeytwice), 2000, false);
			lastBackPressTime=currentTime;
		}
	}
	
	/**
	 * Covers the same three states as updateStateIcon but uses the static drawables, and it never
	 * starts an animation.
	 */
	private void applyIconForState(int type){		
		if(AppSettings.hwsCapable == 0) return;
		if ((type == WaxPlayService.stateNetworkWorse)&&(networkIconWorse!=null)){
			animIcon.setImageDrawable(networkIconWorse);
		}else if ((type == WaxPlayService.stateNetworkBad)&&(networkIconBad!=null)){
			animIcon.setImageDrawable(networkIconBad);
		}else if ((type==WaxPlayService.stateBuffering)&&(bufferIconDrawable!=null)){
			animIcon.setImageDrawable(bufferIconDrawable);
		}
	}
	
	/**
	 * Acts only while loadingShown is 1. It clears the flag, then sends message 4 when restart is
	 * set or calls dismissOverlay directly. currentIndex and anchorPositionMs are reset whenever
	 * the early returns are passed.
	 */
	private void scheduleAutoHide(boolean restart){
		if (busyState!=0) return;
		if (WaxPlayer.finishing) return;
		if (loadingShown==1){
			loadingShown=0;
			if (restart){
				handler.sendEmptyMessage(4);
			}else{
				dismissOverlay();
			}
		}
		currentIndex=0;
		anchorPositionMs=0;
	}

	// Forces hardware decoding for .mov files on Amazon Fire TV devices
	private void applyAmazonMovFix(){
		try{
			// Every condition must hold: SD player, repeatMode 1, a URL ending in .mov or
			// containing ".mov?" after its first character, the matching manufacturer and model
			// prefix, API 16 or higher, and hardware decoding neither on nor set up. A null
			// mediaUrl throws in toLowerCase and is caught, leaving hardwareDecode unchanged.
			if (playerType==2 &&
				repeatMode==1 && (mediaUrl.toLowerCase().endsWith(".mov") || 
					mediaUrl.toLowerCase().indexOf(".mov?")>0)
						&& Build.MANUFACTURER.equalsIgnoreCase("Amazon") &&	Build.MODEL.toLowerCase().startsWith("aft") &&
						Build.VERSION.SDK_INT >= 16 && hardwareDecode==false && AppSettings.vitamioHwDecSetup==false)
				hardwareDecode=true;
		}catch(Exception ex){
		}
	}
	
	/**
	 * dialogDepth counts nested opens. closeAll 1 sets it to zero, and otherwise each call lowers
	 * it by one down to zero. For example, at depth 2 the first call leaves the dialog open at 1
	 * and the second dismisses it. The count drops even when the method then returns because
	 * busyState is set.
	 */
	private void hideDialogIfIdle(int closeAll){
		if (closeAll == 1) dialogDepth = 0;
		if (dialogDepth>0) dialogDepth--;
		if (busyState!=0) return;
		if (WaxPlayer.finishing) return;
		if (dialogDepth == 0)
		{
			if (handler!=null){
				handler.removeMessages(5);
			}
			if (busyDialog!=null){
				busyDialog.cancel();
				busyDialog.dismiss();
				busyDialog=null;
		        // Focus is restored only on a normal close with autoFocus on. It prefers the child
		        // saved when the dialog opened, if that child is still enabled, and falls back to
		        // the control bar.
		        if (closeAll == 0 && autoFocus){
					if (focusView!=null && focusView.isEnabled()){
						focusView.requestFocus();
					}else{
						controlBar.requestFocus();
					}
		        }
			}
		}
	}

	private void setControlBarDimmed(boolean dimmed){
		if (busyState!=0) return;
		SenderUtils.setViewAlpha(controlBar, dimmed ? 0.8f : 1.0f);
	}

	// Posts the control bar update after 15 seconds while playing
	private void startControlsTimer(){
		// Cancelling first keeps at most one task pending. When busy, the method still cancels but
		// schedules nothing.
		cancelControlsTimer();
		if (busyState!=0) return;
		if (progressTimer==null){
			// The timer thread is a daemon, so it does not keep the process alive.
			progressTimer=new Timer(true);
			try{
				controlsHideTask=new TimerTask(){
					@Override
					public void run() {
						// Runs on the timer thread. Clearing the field lets the next
						// startControlsTimer build a fresh Timer, and the message is posted only
						// while playState is 3.
						progressTimer=null;
						if (playState==3){
							postSeekMessage(1,0,-1);
						}
					}
				};
				// Timer.schedule throws IllegalStateException on a cancelled timer and
				// IllegalArgumentException on a negative delay. Both are only logged, so the task
				// then never runs.
				progressTimer.schedule(controlsHideTask, 15000L);
			}catch(IllegalArgumentException e){
				Log.i("_ADJNI_", "MPlayer["+playerIndex+"] init CTRLBAR Timer error!");
			}catch(IllegalStateException e){
				Log.i("_ADJNI_", "MPlayer["+playerIndex+"] CTRLBAR Timer state error!");
			}
		}
	}

	/**
	 * The delay comes from the caller, and a negative value ends in the logged
	 * IllegalArgumentException.
	 */
	private void startDragTimer(int delay){
		cancelDragTimer();
		if (dragTimer==null){
			dragTimer=new Timer(true);
			try{
				dragTimerTask=new TimerTask(){
					@Override
					public void run() {
						// dragX and chapterIndex are read when the task fires, not when it is
						// scheduled, so later changes to them are carried in message 24.
						Message msg = Message.obtain();
						msg.arg1 = dragX;
						msg.arg2 = chapterIndex;
						msg.what = 24;
						handler.sendMessage(msg);
					}
				};
				dragTimer.schedule(dragTimerTask, delay);
			}catch(IllegalArgumentException e){
				Log.i("_ADJNI_", "MPlayer["+playerIndex+"] init Drag Timer error!");
			}catch(IllegalStateException e){
				Log.i("_ADJNI_", "MPlayer["+playerIndex+"] Drag Timer state error!");
			}
		}
	}

	private void removeOverlayView(){
		// When adaptiveFlag is false, this method is a no-op and any overlay view stays attached.
		if (!adaptiveFlag) return;
		synchronized (overlayLock) {
			cancelHideTimer();
			if (overlayView!=null){
				windowManager.removeView(overlayView);
				overlayView=null;
			}
		}
	}

	public void resetPlaybackState()
	{
		autoFocus = false;
		overlayColor=0xFF000000;
		setOverlayVisible(false);
	}

	public void restoreControls(){
		altColorMode=false;
		// The overlay is turned back on only when the banner is not hidden and autoFocus is set.
		if (bannerHidden==false && autoFocus){
			setOverlayEnabled(true);			
		}
	}

	public void refreshSubtitleState(){
    	bannerHidden=false;
        scheduleSubtitle(bannerText,10);

        if (WaxPlayService.bannerController!=null){
    		restorePlayerState(true);
        	// playerIndex counts from 1 while the controller takes a zero-based index. A returned
        	// flag of 1 marks the banner as hidden.
        	int flags=WaxPlayService.bannerController.queryBannerState((playerIndex-1),false);
        	if (flags==1){
            	bannerHidden=true;     		
        	}        	
        }
	}

    public int getPlayMode(){
    	// Returns 2 (HID route) for mediaType 4–7 when sender mode is on and HID is ready. It
    	// returns 1 for remote input with mediaType 4, and 0 otherwise or when input is disabled.
    	// For example, mediaType 4 with HID not ready and remote input enabled gives 1.
    	if (!WaxPlayService.inputDisabled){
	    	if (WaxPlayService.senderMode>0 && SenderUtils.isHidReady()){
	    		if (mediaType == 4 || mediaType==5 || mediaType==6 || mediaType==7) return 2;    		
	    	}
	    	if (WaxPlayService.remoteInputEnabled && mediaType == 4) return 1;
    	}
    	return 0;
    }

    public int tryResume(int position){
        synchronized(lockD){
    		// Returns 0 for states 0 and 1 and for mediaType 3–7. It returns 1 for any other state
    		// except 4, so only a paused player goes on to resume.
    		if (playState==0 || playState==1 || mediaType==4 || mediaType==5 || mediaType==6 || mediaType == 7 || (mediaType==3)) return 0;
        	if (playState != 4) return 1;

    		Log.i("_ADJNI_", "MPlayer["+playerIndex+"].......Resume");

    		// A position before the recorded pause is refused and the pause time is kept. For
    		// example, after pausing at 5000, tryResume(4000) returns 0.
    		if (position<lastPauseTime) return 0;
        	lastPauseTime=-1;
        	
        	// Only a result of 1 marks the player as playing and notifies the service. Any other
        	// value is returned unchanged, with lastPauseTime already cleared.
        	int loaded=stopAndRelease();
        	if (loaded == 1){
        		WaxPlayService.prepareResume();
        		playState=3;
        		postSeekMessage(1,0,-1);
        		WaxPlayService.notifyResumed(mediaPath);
            }
       		return loaded;
       }
    }
    
    private void sendKeyEvent(int key){
    	if (sdVideoView!=null){
        	if (debugLog) Log.i("_ADJNI_", "MPlayer["+playerIndex+"] PutKeyEvent: "+key);
        	// In HID mode the key is first sent as a mouse button, and the video view gets it only
        	// if that returns 0 or less. Nothing is sent when sdVideoView is null, even in HID
        	// mode.
        	if (getPlayMode()==2 && SenderUtils.sendMouseButton(getContext(), castSessionId, 0, key)>0) return;
    		sdVideoView.sendKey(0,key);
    	}
    }
    
    private void setupButtonListeners() {
		playButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		muteButton.setOnClickListener(this);
		// A hidden button gets no listeners: hideLockButton governs scaleButton, hideRepeatButton
		// governs patternButton, and autoHideEnabled2 governs settingButton.
		if (hideLockButton == false)
			scaleButton.setOnClickListener(this);
		if (hideRepeatButton == false)
			patternButton.setOnClickListener(this);
		if (autoHideEnabled2 == false)
			settingButton.setOnClickListener(this);
		speedButton.setOnClickListener(this);
		elapsedView.setOnClickListener(this);
		playButton.setOnFocusChangeListener(this);
		prevButton.setOnFocusChangeListener(this);
		muteButton.setOnFocusChangeListener(this);
		if (hideLockButton == false)
			scaleButton.setOnFocusChangeListener(this);
		if (hideRepeatButton == false)
			patternButton.setOnFocusChangeListener(this);
		if (autoHideEnabled2 == false)
			settingButton.setOnFocusChangeListener(this);
		speedButton.setOnFocusChangeListener(this);
		speedButton.setNextFocusUpId(R.id.progressbar);
		speedButton.setNextFocusLeftId(R.id.settingbutton);
		speedButton.setNextFocusRightId(R.id.stopbutton);
    }
	
    private void sendSeekMessage(int position){
    	Message m = Message.obtain();
    	m.arg1 = position;
    	m.what = 17;
    	// Removing queued message 17 first leaves only this newest seek pending. Rapid seeks
    	// therefore collapse to the last position.
    	handler.removeMessages(17);
        handler.sendMessage(m);
    }
    
	private void showLoadingIfNeeded(){
		if (busyState!=0) return;
		if (WaxPlayer.finishing) return;
		// Each time the dialog is shown from here, errorCount2 goes up, so once it reaches 1 this
		// path shows no more dialogs. While the dialog is up, later calls only refresh its
		// progress with bufferedPos.
		if (errorCount2<1){
			if (loadingShown == 0){
				loadingShown=1;
				errorCount2++;
				showLoadingDialog(2);
			}
			if (dialogState==1 && gestureHelper!=null) 
				gestureHelper.setProgress(bufferedPos);
		}
    }
	
	private void showLoadingDialog(int mode){
		if (busyState!=0) return;
		// context must be a WaxPlayer. No dialog opens while one of its menus is open
		// (openMenuIndex 0 or more).
		if (context!=null && ((WaxPlayer)context).openMenuIndex>=0) return;
		if (WaxPlayer.finishing) return;
		if(isFlinging) return;
		// Mode 2 keeps the loadingShown flag it was called with. Other modes clear it through
		// scheduleAutoHide(false) first.
		if (mode!=2) scheduleAutoHide(false);
		// Closes the busy dialog regardless of the depth count, so the two dialogs are never shown
		// together.
		hideDialogIfIdle(1);
    	// No loading dialog is shown for mediaType 4–7, or when one is already up (dialogState 1).
    	if (mediaType==4||mediaType==5||mediaType==6 || mediaType==7 || dialogState==1) return;
    	int moor=(mode==1)?R.string.waxplayer_toast_continuation:R.string.waxplayer_toast_loading;
    	// The focused control is saved here so hideDialogIfIdle can give focus back to it later.
    	focusView=controlBar.getFocusedChild();
    	gestureHelper=new VolumeListener(getContext(), 0 ,R.style.WaxDialog2,moor,viewWidth,viewHeight,this);
    	// Only mode 2 can be dismissed with Back or Escape. Both paths reset dialogState and
    	// loadingShown so the next buffering event starts clean.
    	if (mode==2){
            gestureHelper.setOnCancelListener(new DialogInterface.OnCancelListener() {               
				@Override
				public void onCancel(DialogInterface dialog) {
					if (gestureHelper!=null){
						gestureHelper.dismiss();
						gestureHelper = null;
	                    dialogState = 0;
	                    loadingShown=0;
					}
				}
            });
            gestureHelper.setOnKeyListener(new DialogInterface.OnKeyListener() {               
				@Override
				public boolean onKey(DialogInterface dialog,int keyCode,KeyEvent event) {
					if((keyCode==KeyEvent.KEYCODE_BACK||keyCode==KeyEvent.KEYCODE_ESCAPE)&& event.getAction()==KeyEvent.ACTION_DOWN && gestureHelper!=null){
						gestureHelper.cancel();
						gestureHelper.dismiss();
						gestureHelper = null;
	                    dialogState = 0;
	                    loadingShown=0;
					}
					// Returns false so the dialog's default key handling still runs after the
					// reset.
					return false;
				}
            });
    	}
    	gestureHelper.show();
    	dialogState=1;
	}
	
	private void showBusyDialog(){
		if (busyState!=0) return;
		if (context!=null && ((WaxPlayer)context).openMenuIndex>=0) return;
		if (WaxPlayer.finishing) return;
		scheduleAutoHide(false);
    	// Keeps a single instance that the user cannot cancel. It goes away only through
    	// hideDialogIfIdle.
    	if (busyDialog==null){
        	focusView=controlBar.getFocusedChild();
    		busyDialog=new PlaybackMenu(getContext(), 0 ,R.style.WaxDialog2,viewWidth,viewHeight,this);
    		busyDialog.setCancelable(false);
    		busyDialog.show();    		
    	}
	}
	
	private void resetControls(int option) {
		// The gallery is released before the busy check, so this happens even while busy.
		if (galleryView!=null) releaseGalleryView();
		if (busyState!=0) return;
        if (overlayLayout==null) return;
		closeDialogs(0);
		if (controlsLocked){
			return;
		}
		playButton.setEnabled(false);
		playButton.setFocusable(false);
		// The scale button is disabled for mediaType 1, 2, 4, 5 and 6, or when option is 1, unless
		// it is hidden.
		if ((mediaType==2 || mediaType==1 || mediaType==4 || mediaType==5 || mediaType==6 || option ==1) && hideLockButton == false){
			scaleButton.setEnabled(false);
			scaleButton.setFocusable(false);
		}
		durationView.setText("--:--:--");
		currentPosView.setText("00:00:00");
		progressBar.setProgress(0);
		// A max of 0 together with the placeholder times shows an empty, unknown-length track
		// until new values are set.
		progressBar.setMax(0);
		if (option==1){
			showControls(false);
    	}else if(mediaType==3){
    		refreshControlState();    		
    	}
		if (autoFocus) prevButton.requestFocus();    	
    }

    private void openSettings() {
    	Intent i = new Intent();
        i.setClass(getActivity(), WaxPlayerSetting2.class);
        SenderUtils.startActivityCompat(getActivity(), i);
    }
    
    private void updateSubtitle(int timeStamp){
    	if (busyState!=0) return;
		// The same index twice in a row does nothing. A negative index or a missing timeline keeps
		// the default text instead of a cue.
		if (this.selectedIndex==timeStamp) return;
		this.selectedIndex=timeStamp;
		Spanned text=Html.fromHtml("");
		if (timeStamp>=0 && primaryTimeline!=null){
			text=primaryTimeline.getSpannedText(timeStamp);	
		}
		setOsdText(text);
    }

    private void updateLayoutForOrientation() {
    	// For 1920x1080 (landscape), the logo is 480, the bar width is 1920/2-100 = 860, and the
    	// left margin is twice the title text size. For 1080x1920 (portrait), the logo is 540, the
    	// bar is 880 and the top margin gets the gap. A landscape width of 400 or less uses half
    	// the width, for example 150 for 300.
    	LinearLayout.LayoutParams newBottomBarParams=new LinearLayout.LayoutParams(bottomBar.getLayoutParams());
    	ViewGroup.LayoutParams newLogoParams=logoView.getLayoutParams();
    	if (viewWidth>viewHeight ) {  
			controlsContainer.setOrientation(LinearLayout.HORIZONTAL);	
			controlsContainer.setGravity(Gravity.CENTER_VERTICAL);
			newLogoParams.width = newLogoParams.height = viewWidth/4;
			newBottomBarParams.width = (viewWidth>400 ? viewWidth/2-100 : viewWidth/2);	
			newBottomBarParams.leftMargin = ((int) titleView2.getTextSize())*2;
			newBottomBarParams.topMargin = 0;
		} else {
			controlsContainer.setOrientation(LinearLayout.VERTICAL);
			controlsContainer.setGravity(Gravity.CENTER_HORIZONTAL);
			newLogoParams.width = newLogoParams.height = viewWidth/2;
			newBottomBarParams.width = (viewWidth>200?viewWidth-200:viewWidth);
			newBottomBarParams.leftMargin = 0;
			newBottomBarParams.topMargin = ((int) titleView2.getTextSize())*2;
		}
    	bottomBar.setLayoutParams(newBottomBarParams);
    	logoView.setLayoutParams(newLogoParams);
    }

    private void updateTextSizes(){
    	if (brightnessView!=null) {
        	// Scales with the view width. For 1920 this gives about 54.9 px text with a shadow
        	// radius of about 11, and the debug text gets 12 px.
        	float textSize=(this.viewWidth/35.0f);
        	brightnessView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        	brightnessView.setShadowLayer((textSize/5.0f), 0, 0, Color.BLACK);
        }
        if (debugTextView!=null) debugTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,(this.viewWidth / 160.0f));
	}
}
