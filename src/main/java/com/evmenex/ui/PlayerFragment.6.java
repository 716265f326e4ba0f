/*
 * Drives the media player page: it turns playback callbacks from an SDVideoView into messages on
 * uiHandler, shows a loading animation, and enables, hides or re-skins the control bar buttons by
 * mediaType. Every playback callback does nothing unless playerType is 2 and playState is
 * non-zero, so events from a stopped or different player change nothing. updateControlButtons sets
 * up the buttons and, when asked, calls showControls. showControls fades the bar in once and sets
 * controlMode to 0, so later calls do nothing until controlMode is 1 again. The static flags apply
 * to every instance.
 */
package com.evmenex.ui;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.airplayer2.R;
import com.evmenex.utils.AppSettings;
import com.evmenex.video.GalleryView;
import com.evmenex.video.SDVideoView;
import java.util.Timer;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;

//----------------------------------------------------------------------
//	The Fragment for the Media Player Page
//----------------------------------------------------------------------
public class PlayerFragment extends Fragment implements View.OnFocusChangeListener, View.OnTouchListener, View.OnClickListener
{
	public static int playIcon	= R.drawable.play;
	public static int playFocusedIcon	= R.drawable.play_on;
	public static int pauseIcon			= R.drawable.pause;
	public static int pauseFocusedIcon	= R.drawable.pause_on;
	public static boolean hideSeekBar				= false;
	public static boolean autoHideEnabled2			= false;
	public static boolean hideRepeatButton			= false;
	public static boolean hideLockButton			= false;
	public static boolean controlsLocked			= false;
	public Handler uiHandler						= null;
	public	int playerIndex							= 1;
	public	String deviceName						= "";
	public	String coverPath						= "";
	public  String cookieValue						= "";
	
	/**
	 * Used by the error handler as a position: it moves ahead 1000 per retry and is compared
	 * against duration, not filled from buffering updates.
	 */
	private	int bufferPercent						= 0;
	public	int duration								= 0;
	/**
	 * 1 lets showControls run; showControls sets it to 0 after the bar is shown.
	 */
	public	int controlMode  							= 1;
	
	public	int busyState							= 0;
	/**
	 * The four mute drawables swap pairs for one value of WaxPlayService.man; updateControlButtons
	 * picks the first two when the mute button has focus, and within each pair by muted.
	 */
	int muteActiveIcon		= WaxPlayService.man.equals("mPhotool")?R.drawable.mute2_on:R.drawable.mute_on;
	int muteActiveAltIcon	= WaxPlayService.man.equals("mPhotool")?R.drawable.mute_on:R.drawable.mute2_on;
	int muteAltOffIcon		= WaxPlayService.man.equals("mPhotool")?R.drawable.mute2:R.drawable.mute;
	int muteAltIcon			= WaxPlayService.man.equals("mPhotool")?R.drawable.mute:R.drawable.mute2;
	
	public Object webView									= null;
	public GalleryView galleryView							= null;
	public SDVideoView sdVideoView							= null;
	
	private ImageView  logoView	 							= null;
	private	ImageButton playButton							= null;
	private	ImageButton prevButton							= null;
	private	ImageButton muteButton							= null;
	private	ImageButton scaleButton							= null;
	private	ImageButton patternButton						= null;
	private	SeekBar progressBar								= null;
	public LinearLayout controlBar							= null;
	public RelativeLayout overlayLayout						= null;
	private TextView borderBottomView						= null;
	
	public  boolean autoFocus								= false;
	public  boolean muted									= false;
	public  int playerType									= AppSettings.playerSwitch;
	/**
	 * Set to playerType only in onPrepared, so it records the type that actually reached the
	 * prepared state.
	 */
	private int activePlayerType							= AppSettings.playerSwitch;
	public  int playState									= 0;
	public	int pendingVolume								= 0;
	public  int mediaType									= 0;
	private Timer hideTimer									= null;
	
	private ImageView animIcon						= null;
	/**
	 * True at the start of each loading cycle, so updateStateIcon runs once per cycle and later
	 * updates only call applyIconForState.
	 */
	private boolean 	firstLoad = true;
	
	private void initPlayerListeners()
	{
		// Views are released first, so the listeners below attach to whatever view
		// setupSdVideoView leaves in sdVideoView.
		releaseAllViews();
		setupSdVideoView();
		sdVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(IMediaPlayer mp, int errcode, int extra) {
				Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] Error1.......begin\n");
				
				if(playerType == 2 && playState != 0)
				{
					// Suspension is checked both before and after message 4 is sent, so a
					// suspended page neither retries nor shows an error.
					if(isSuspended()) return true;
	
					uiHandler.sendEmptyMessage(4);
					// skip a second ahead and retry while retries remain and the end is not near
					if(pendingVolume < AppSettings.keepAliveSeconds && bufferPercent + 30000 < duration && duration < 230400000
							&& (playState == 3 || playState == 4))
					{
						bufferPercent += 1000;
						// Counts retries against AppSettings.keepAliveSeconds, which limits how
						// many times a run of errors can skip ahead.
						pendingVolume++;
						uiHandler.sendEmptyMessage(9);
						return true;
					}
					if(isSuspended()) return true;
	
					// Once no retry applies, the page is marked paused and the codes are shown in
					// hex; for example errcode -1 and extra 255 post "ffffffff-ff".
					markPaused();
					postTextMessage(Integer.toHexString(errcode) + "-" + Integer.toHexString(extra));
				}
				// Every path returns true, which reports the error to the player as handled.
				return true;
			}
		});

		sdVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(IMediaPlayer mp) {
				Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] prepare1.......begin\n");
				if(playerType != 2 || playState == 0) return;
	
				activePlayerType = playerType;
				// In playState 1 the start is deferred through scheduleDelayedStart; in any other
				// active state message 4 is sent and a seek message (0, 0, -1) is posted.
				if(playState != 1)
				{
					uiHandler.sendEmptyMessage(4);
					postSeekMessage(0, 0, -1);
				}
				else
				{
					scheduleDelayedStart();
				}
				// The zoom setting is posted after either branch, so every prepared stream uses
				// AppSettings.zoom.
				postArgsMessage(1, AppSettings.zoom);
			}
		});

		sdVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(IMediaPlayer mp) {
				Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] onCompletion1.......\n");
				if(playerType != 2 || playState == 0) return;
				// Unlike the other callbacks, completion is also ignored while suspended.
				if(isSuspended()) return;

				uiHandler.sendEmptyMessage(4);
				scheduleProgressUpdate(0);
			}
		});

		sdVideoView.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(IMediaPlayer mp) {
				Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] onSeekComplete1.......\n");
				if(playerType != 2 || playState == 0) return;
				uiHandler.sendEmptyMessage(6);
				// Runs after message 6, so the readiness check follows the seek notification.
				checkPlaybackReady(true);
			}
		});
		
		sdVideoView.setOnTimedTextListener(new IMediaPlayer.OnTimedTextListener() {
			
			@Override
			public void onTimedText(IMediaPlayer mp, IjkTimedText text) {
				if (playerType != 2 || playState == 0)
					return;
				// A null event or null text becomes an empty string, so postTitle clears the title
				// instead of receiving null.
				String cur = "";
				if (text != null && text.getText() != null)
					cur = text.getText();
				
				postTitle(cur);
			}
		});
		
		sdVideoView.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {

			@Override
			public void onVideoSizeChanged(IMediaPlayer mp, int tWidth, int tHeight, int width, int height) {

				Log.i("_ADJNI_" , "MPlayer[" + playerIndex + "] onVideoSizeChanged1: (" + tWidth + "x" + tHeight + ")");
				if(playerType != 2 || playState == 0) return;
				
				postVideoSize(tWidth, tHeight);
				
			}
		});
		
		sdVideoView.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(IMediaPlayer mp, int percent) {
				if(playerType != 2 || playState == 0) return;
				// The buffering percent is passed straight to sendSeekMessage; bufferPercent is
				// left unchanged.
				sendSeekMessage(percent);
			}
		});
	}

	private void updateLoading(int mode)
	{
		// The loading icon is never touched when AppSettings.hwsCapable is 0.
		if(AppSettings.hwsCapable == 0) return;
		try
		{
			if(mode == WaxPlayService.loadingDone)
			{
				animIcon.clearAnimation();
				animIcon.setVisibility(View.GONE);
				// Resetting here starts the next loading cycle with updateStateIcon again.
				firstLoad = true;
			}
			else
			{
				animIcon.setVisibility(View.VISIBLE);
				if(firstLoad)
				{
					updateStateIcon(mode);
					firstLoad = false;
				}
				else
					applyIconForState(mode);
			}
		}
		catch(Exception e)
		{
		}
	}
	
	private void updateControlButtons(int shouldHide, int updateState)
	{
		// Nothing changes while busy or before overlayLayout exists, and the auto-hide and restore
		// steps are skipped too.
		if(busyState != 0 || overlayLayout == null) return;
		
		if(updateState == 1) scheduleAutoHide(false);
		// Dialogs are closed before the lock check, so they close even when controlsLocked stops
		// the button updates.
		closeDialogs(1);
		if(controlsLocked) return;
		
		// Media types 3 to 7 have no play or repeat control; focus moves to prevButton instead.
		if (mediaType == 4 || mediaType == 5 || mediaType == 6 || mediaType == 7 || mediaType == 3) 
		{
			if(!hideRepeatButton)
			{
				patternButton.setEnabled(false);
				patternButton.setFocusable(false);
				patternButton.setVisibility(View.GONE);
			}
			playButton.setEnabled(false);
			playButton.setFocusable(false);
			playButton.setVisibility(View.GONE);
			if(autoFocus)
				prevButton.requestFocus();
		} 
		else 
		{
			if(!hideRepeatButton)
			{
				patternButton.setEnabled(true);
				patternButton.setFocusable(true);
				patternButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.pattern));
			}
			playButton.setEnabled(true);
			playButton.setFocusable(true);
			playButton.setVisibility(View.VISIBLE);
			// The focused state and isPausedState together pick one of four play/pause drawables.
			if(playButton.isFocused())
				playButton.setBackgroundDrawable(isPausedState()?
						getResources().getDrawable(pauseFocusedIcon):getResources().getDrawable(playFocusedIcon));
			else
				playButton.setBackgroundDrawable(isPausedState()?
						getResources().getDrawable(pauseIcon):getResources().getDrawable(playIcon));
			if(autoFocus)
				playButton.requestFocus();
			// For one WaxPlayService.man value, seeking and play are disabled even for playable
			// media, and focus goes to prevButton.
			if(WaxPlayService.man.equals("OCEANWING"))
			{
				progressBar.setEnabled(false);
				progressBar.setFocusable(false);
				playButton.setEnabled(false);
				playButton.setFocusable(false);
				if(autoFocus)
					prevButton.requestFocus();
			}
		}

		// Runs after the media-type branch, so restrictControls overrides any enabling done above.
		if(WaxPlayService.restrictControls)
		{
			patternButton.setEnabled(false);
			patternButton.setFocusable(false);
			progressBar.setEnabled(false);
			progressBar.setFocusable(false);
			muteButton.setEnabled(false);
			muteButton.setFocusable(false);
		}
		else
		{
			if(muteButton.isFocused())
				muteButton.setBackgroundDrawable(muted?
						getResources().getDrawable(muteActiveIcon):getResources().getDrawable(muteActiveAltIcon));
			else
				muteButton.setBackgroundDrawable(muted?
						getResources().getDrawable(muteAltOffIcon):getResources().getDrawable(muteAltIcon));
		}

		if (mediaType == 7) {
			LinearLayout leftBar = (LinearLayout)getView().findViewById(            R.id.ctrl_showtime);
			leftBar.setVisibility(View.GONE);
			scaleButton.setEnabled(false);
			scaleButton.setFocusable(false);
			scaleButton.setVisibility(View.GONE);
		}

		if (mediaType == 2) 
		{
			if(!hideLockButton)
			{
				scaleButton.setEnabled(false);
				scaleButton.setFocusable(false);
				scaleButton.setVisibility(View.GONE);
			}
			// The gallery is created and started only when none exists, so repeated calls reuse
			// it, while bringAdsToFront runs every time.
			if(busyState == 0)
			{
				if(galleryView == null)
				{
					createGalleryView();
					galleryView.startGallery();
					setMediaInfo(true, false, "", "", "", "", "");
				}
				bringAdsToFront();
			}
		} 
		else 
		{
			if(!hideLockButton)
			{
				scaleButton.setEnabled(true);
				scaleButton.setFocusable(true);
				scaleButton.setVisibility(View.VISIBLE);
				scaleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.scale));
			}
			// Leaving media type 2 releases any gallery that is still open.
			if(galleryView != null) releaseGalleryView();
		}
		
		if(updateState == 1) hasPendingRestore();
		// Shows the bar without starting the hide timer, because autoHide is false.
		if(shouldHide == 1) showControls(false);
	}
	
	private boolean showControls(boolean autoHide)
	{
		// Returns false when busy, locked or without an overlay, so callers can tell the bar was
		// not shown.
		if (busyState != 0 || controlsLocked) return false;
		if(overlayLayout == null) return false;
		
		if(controlMode == 1)
		{
			Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] onShowControllor called");

			if (mediaType == 4 || mediaType == 5 || mediaType == 6 || mediaType == 7 || mediaType == 3) 
			{
				playButton.setEnabled(false);
				playButton.setFocusable(false);
				playButton.setVisibility(View.GONE);
				patternButton.setEnabled(false);
				patternButton.setFocusable(false);
				patternButton.setVisibility(View.GONE);
				progressBar.setEnabled(false);
				progressBar.setFocusable(false);
				progressBar.setVisibility(View.INVISIBLE);
			} 
			else 
			{
				playButton.setEnabled(true);
				playButton.setFocusable(true);
				playButton.setVisibility(View.VISIBLE);
				if(!hideRepeatButton)
				{
					patternButton.setEnabled(true);
					patternButton.setFocusable(true);
					patternButton.setVisibility(View.VISIBLE);
				}
				// When hideSeekBar is set, the progress bar keeps whatever state it had before.
				if(!hideSeekBar)
				{
					progressBar.setEnabled(true);
					progressBar.setFocusable(true);
					progressBar.setVisibility(View.VISIBLE);
				}
			}

			if (mediaType == 3 || mediaType == 7) 
			{
				muteButton.setEnabled(false);
				muteButton.setFocusable(false);
				muteButton.setVisibility(View.GONE);
			} 
			else 
			{
				muteButton.setEnabled(true);
				muteButton.setFocusable(true);
				muteButton.setVisibility(View.VISIBLE);
				if(WaxPlayService.restrictControls)
				{
					muteButton.setEnabled(false);
					muteButton.setFocusable(false);
				}
			}

			uiHandler.sendEmptyMessage(30);
			
			// Returning early here leaves controlMode at 1 and the bar hidden for media types 4 to
			// 7.
			if(WaxPlayService.man.equals("OCEANWING"))
			{
				if(mediaType == 4 || mediaType == 5 || mediaType == 6 || mediaType == 7)
					return false;
				playButton.bringToFront();
				playButton.setVisibility(View.VISIBLE);
				playButton.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
			}
			controlBar.setVisibility(View.VISIBLE);
			controlBar.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
			setControlBarAlpha(true);
			// Clearing controlMode makes further calls return false until it is set back to 1.
			controlMode = 0;
			if(autoFocus)
				prevButton.requestFocus();

			// The hide timer starts only when the bar was actually shown and the caller asked for
			// auto-hide.
			if(autoHide) startControlsHideTimer();
			return true;
		}
		return false;
	}
}
