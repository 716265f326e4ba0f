/*
 * Builds, layers and tears down the rendering views for one player inside overlayLayout, and keeps
 * the on-screen controls in step with playback. The setup methods create a GalleryView,
 * HDVideoView, SDVideoView, HDImageView or SDNativeView only when it is missing, reusing stored
 * LayoutParams and attributes. Depending on USE_ADD_VIEW, each view is then either added to
 * overlayLayout or just made visible, and the control bars are raised above it. The release
 * methods reverse this: they stop or release playback according to playState and detach views only
 * when busyState is 0. refreshPlaybackProgress is the periodic tick that drives the clock, seek
 * bar, subtitles, stall detection and resume seeking, and nearly every entry point returns early
 * while busyState is non-zero.
 */
package com.evmenex.ui;
import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.airplayer2.R;
import com.evmenex.droidsender.delegate.ConfirmDialog;
import com.evmenex.droidsender.delegate.SenderUtils;
import com.evmenex.utils.AppSettings;
import com.evmenex.utils.PlayList;
import com.evmenex.utils.SubtitleParser;
import com.evmenex.video.GalleryView;
import com.evmenex.video.HDImageView;
import com.evmenex.video.HDVideoView;
import com.evmenex.video.SDNativeView;
import com.evmenex.video.SDVideoView;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlayerFragment extends Fragment implements
		View.OnFocusChangeListener, View.OnTouchListener, View.OnClickListener {
	/**
	 * When true, views are added to and removed from overlayLayout and their fields nulled on
	 * release; when false, views stay attached and are toggled between VISIBLE and GONE.
	 */
	public static boolean USE_ADD_VIEW = true;
	/**
	 * Static, so shared by every instance: while true, hiding and auto-hiding do nothing and
	 * controlBar is not raised above new media views.
	 */
	public static boolean controlsLocked = false;
	/**
	 * Gates SDNativeView: it is created for mediaType 4 to 7 only when this is true, and
	 * releaseSdViews considers it only when this is true.
	 */
	public static boolean isAutoRotate   = true;

	public Handler          handler          = null;
	public boolean          active           = true;
	public long             createdAt        = System.currentTimeMillis();
	private     Context     context          = null;
	public int     playerNumber     = 1;
	public String  mediaPath        = "";
	public FrameLayout containerLayout = null;
	public int     viewWidth        = 1;
	public int     pendingAction    = 0;
	public String  mediaUrl         = null;
	public String  audioPath        = "";
	public String  cookieValue      = "";
	/**
	 * Holds the last playback position in milliseconds written by refreshPlaybackProgress.
	 */
	private int    bufferPercent    = 0;
	private int    lastSeek         = 0;
	public boolean hlsMode           = false;
	/**
	 * Pending resume target read once on a progress tick past one second. Values of 100 or more
	 * are seconds offset by 100; values between 0 and 100 are a fraction of duration. It is reset
	 * to 0 after use.
	 */
	private float brightnessLevel   = 0.0F;
	public  int    duration         = 0;
	private int    loadingShown     = 0;
	/**
	 * anchorPositionMs and currentIndex drive stall detection: the position is compared with the
	 * anchor every 8 ticks, then the anchor and counter are reset.
	 */
	public  int    anchorPositionMs = 0;
	public  int    currentIndex     = 0;
	/**
	 * When true, the first tick past one second looks up a saved position for mediaUrl; the flag
	 * is cleared after that single attempt.
	 */
	private boolean isPaused 	  	= false;
	/**
	 * 0 means the control bar is shown; hideControlsIfVisible sets it to 1 after hiding.
	 */
	public  int     controlMode      = 1;
	public  int     busyState        = 0;
	private boolean isBuffering      = false;

	private final Object				         lockC            		    = new Object();
	/**
	 * galleryParams, galleryAttrs and galleryIndex build the HDVideoView. Each LayoutParams field
	 * must be non-null before its setup method creates a view, because width and height are
	 * written to it without a check.
	 */
	public ViewGroup.LayoutParams   galleryParams    		= null;
	public AttributeSet             galleryAttrs     		= null;
	public int                      galleryIndex     		= 0;
	/**
	 * hdVideoParams, hdVideoAttrs and hdVideoIndex build the SDVideoView.
	 */
	public ViewGroup.LayoutParams   hdVideoParams    		= null;
	public AttributeSet             hdVideoAttrs     		= null;
	public int                      hdVideoIndex     		= 0;
	public ViewGroup.LayoutParams   nativeLayoutParams 		= null;
	public AttributeSet             nativeAttrs        		= null;
	public int                      nativeStyle        		= 0;
	/**
	 * galleryLayoutParams and galleryAttributes build the GalleryView, with errorCode passed as
	 * the constructor's third argument.
	 */
	public ViewGroup.LayoutParams   galleryLayoutParams     = null;
	public AttributeSet             galleryAttributes       = null;
	public int                      errorCode               = 0;
	public ViewGroup.LayoutParams   imageLayoutParams  		= null;
	public AttributeSet             attributes         		= null;
	public int                      imageStyle         		= 0;
	/**
	 * Typed as Object and cast to WebView at each use.
	 */
	public Object webView     = null;
	public GalleryView galleryView  = null;
	public HDVideoView hdVideoView  = null;
	public SDVideoView sdVideoView  = null;
	public HDImageView hdImageView  = null;
	public SDNativeView sdNativeView = null;
	private ImageView logoView = null;
	private RelativeLayout controlBar2 = null;
	private TextView bufferingView = null;
	private ImageButton playButton   = null;
	private SeekBar progressBar   = null;
	public LinearLayout controlBar   = null;
	private TextView durationView    = null;
	private TextView currentPosView  = null;
	/**
	 * While this is null, each progress tick past one second sends message 12 to the player's
	 * uiHandler.
	 */
	public ConfirmDialog continueDialog = null;
	public RelativeLayout overlayLayout = null;
	public  boolean   autoFocus		= false;
	private SubtitleParser secondaryTimeline = null;
	private SubtitleParser primaryTimeline   = null;

	/**
	 * releaseHdViews keeps the HDImageView only when mediaType is 3 and this is 1.
	 */
	public int playerType = AppSettings.playerSwitch;
	/**
	 * Release uses 1 to call stopPlayback, any other non-zero value to call release, and 0 to skip
	 * both; the progress tick runs only at 3.
	 */
	public int playState  = 0;
	public int mediaType  = 0;
	public int repeatMode = 1;

	private ImageView animIcon = null;
	private Object animDrawable = null;

	/**
	 * Toggles the controls. If hideControlsIfVisible hid them, the progress timer is cancelled;
	 * otherwise they are shown. Nothing happens while busy, locked, or while playState is 0 or 1.
	 */
	private void autoHideControls() {
		if (busyState != 0 || controlsLocked) return;
		if (playState == 0 || playState == 1) return;
		if (hideControlsIfVisible()) {
			cancelProgressTimer();
			return;
		}
		showControls(true);
	}

	/**
	 * Only mediaType 1 with a non-negative mpBufferDuration gets a delay. For example, a setting
	 * of 3 gives 3000 ms: playback is paused now and resumeAfterBuffer(3000) runs later. A zero
	 * delay, or any other media type, calls resumeAfterBuffer(0) at once.
	 */
	private void scheduleDelayedStart() {
		int delay = 0;
		if (AppSettings.mpBufferDuration >= 0 && mediaType == 1) {
			delay = AppSettings.mpBufferDuration * 1000;
		}
		if (delay <= 0) {
			resumeAfterBuffer(0);
			return;
		}
		final int delayMs = delay;
		// Bound to the main looper so the delayed resume runs on the UI thread.
		Handler h = new Handler(getContext().getMainLooper());
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				resumeAfterBuffer(delayMs);
			}
		}, delay);
		// Pausing follows the post, so the buffer period runs while paused until the runnable
		// resumes playback.
		if (delay > 0) {
			pausePlayback();
		}
	}

	private void createGalleryView() {
		if (busyState != 0) return;
		if (galleryView == null) {
			if (galleryAttributes == null) {
				galleryView = new GalleryView(getContext());
			} else {
				// If the attribute-based constructor throws, the plain constructor is used
				// instead.
				try {
					galleryView = new GalleryView(getContext(), galleryAttributes, errorCode);
				} catch (Exception e) {
					galleryView = new GalleryView(getContext());
				}
			}
			galleryLayoutParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
			galleryLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			galleryView.setLayoutParams(galleryLayoutParams);
			galleryView.setId(R.id.GalleryView);
			// A new gallery starts INVISIBLE; only the non-add path below makes it visible here.
			galleryView.setVisibility(View.INVISIBLE);
		}
		galleryView.owner = this;
		galleryView.setFocusable(false);
		galleryView.setFocusableInTouchMode(false);
		galleryView.setOnTouchListener(this);
		if (USE_ADD_VIEW) {
			// The index check prevents re-adding a child that already has a parent, which addView
			// rejects with IllegalStateException.
			if (overlayLayout.indexOfChild(galleryView) < 0) {
				overlayLayout.addView(galleryView);
			}
		} else {
			galleryView.setVisibility(View.VISIBLE);
		}
		// Raising the media view pulls it above the controls, so bringControlsToFront must follow.
		overlayLayout.bringChildToFront(galleryView);
		bringControlsToFront();
	}

	private void setupHdVideoView() {
		if (hdVideoView == null) {
			// Styled attributes are used only when not busy.
			if (galleryAttrs != null && busyState == 0) {
				try {
					hdVideoView = new HDVideoView(getContext(), galleryAttrs, galleryIndex);
				} catch (Exception e) {
					hdVideoView = new HDVideoView(getContext());
				}
			} else {
				hdVideoView = new HDVideoView(getContext());
				// While busy, a bare view is created and the method returns before its layout
				// params and id are set.
				if (busyState != 0) return;
			}
			galleryParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
			galleryParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			hdVideoView.setLayoutParams(galleryParams);
			hdVideoView.setId(R.id.HDVideoView);
		}
		hdVideoView.player = this;
		if (busyState != 0) return;
		// If the player's main layout is hidden, the video view is faded out so it does not appear
		// over hidden UI.
		if (WaxPlayService.player.mainLayout.getVisibility() == View.INVISIBLE
				|| WaxPlayService.player.mainLayout.getVisibility() == View.GONE) {
			hdVideoView.fadeOut();
		}
		hdVideoView.setFocusable(false);
		hdVideoView.setFocusableInTouchMode(false);
		hdVideoView.setOnTouchListener(this);
		// For mediaType 3 the HDImageView is layered into the overlay instead; the HDVideoView is
		// still created and linked to this player but not added.
		if (mediaType == 3) {
			View newImageView = null;
			if (hdImageView == null) {
				if (attributes == null) {
					hdImageView = new HDImageView(getContext());
				} else {
					try {
						hdImageView = new HDImageView(getContext(), attributes, imageStyle);
					} catch (Exception e) {
						hdImageView = new HDImageView(getContext());
					}
				}
				imageLayoutParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
				imageLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				hdImageView.setLayoutParams(imageLayoutParams);
				hdImageView.setId(R.id.HDImageView);
			}
			hdImageView.host = this;
			hdImageView.setFocusable(false);
			hdImageView.setFocusableInTouchMode(false);
			hdImageView.setOnTouchListener(this);
			newImageView = hdImageView;
			if (USE_ADD_VIEW) {
				if (overlayLayout.indexOfChild(newImageView) < 0) {
					overlayLayout.addView(newImageView);
				}
			} else {
				newImageView.setVisibility(View.VISIBLE);
			}
			overlayLayout.bringChildToFront(newImageView);
		} else {
			if (USE_ADD_VIEW) {
				if (overlayLayout.indexOfChild(hdVideoView) < 0) {
					overlayLayout.addView(hdVideoView);
				}
			} else {
				hdVideoView.setVisibility(View.VISIBLE);
			}
			overlayLayout.bringChildToFront(hdVideoView);
		}
		bringControlsToFront();
	}

	private void setupSdVideoView() {
		if (sdVideoView == null) {
			// Unlike the HD path, layout params and id are applied even when busy, because no
			// early return comes before them.
			if (hdVideoAttrs != null && busyState == 0) {
				try {
					sdVideoView = new SDVideoView(getContext(), hdVideoAttrs, hdVideoIndex);
				} catch (Exception e) {
					sdVideoView = new SDVideoView(getContext());
				}
			} else {
				sdVideoView = new SDVideoView(getContext());
			}
			hdVideoParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
			hdVideoParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			sdVideoView.setLayoutParams(hdVideoParams);
			sdVideoView.setId(R.id.SDVideoView);
		}
		sdVideoView.player = this;
		if (busyState != 0) return;
		if (WaxPlayService.player.mainLayout.getVisibility() == View.INVISIBLE
				|| WaxPlayService.player.mainLayout.getVisibility() == View.GONE) {
			sdVideoView.fadeOut();
		}
		sdVideoView.setFocusable(false);
		sdVideoView.setFocusableInTouchMode(false);
		sdVideoView.setOnTouchListener(this);
		if (USE_ADD_VIEW) {
			if (overlayLayout.indexOfChild(sdVideoView) < 0) {
				overlayLayout.addView(sdVideoView);
			}
		} else {
			sdVideoView.setVisibility(View.VISIBLE);
		}
		overlayLayout.bringChildToFront(sdVideoView);
		// For mediaType 4 to 7 with auto-rotate on, SDNativeView replaces SDVideoView. In add mode
		// the SDVideoView just added is hidden and removed; otherwise it is set GONE.
		if ((mediaType == 4
				|| mediaType == 5
				|| mediaType == 6
				|| mediaType == 7) && isAutoRotate) {
			if (sdNativeView == null) {
				if (nativeAttrs == null) {
					sdNativeView = new SDNativeView(getContext());
				} else {
					try {
						sdNativeView = new SDNativeView(getContext(), nativeAttrs, nativeStyle);
					} catch (Exception e) {
						sdNativeView = new SDNativeView(getContext());
					}
				}
				nativeLayoutParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
				nativeLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				sdNativeView.setLayoutParams(nativeLayoutParams);
				sdNativeView.setId(R.id.SDNativeView);
			}
			if (WaxPlayService.player.mainLayout.getVisibility() == View.INVISIBLE
					|| WaxPlayService.player.mainLayout.getVisibility() == View.GONE) {
				// Keeps the native view paused while the main layout is hidden.
				sdNativeView.pause();
			}
			sdNativeView.player = this;
			sdNativeView.setFocusable(false);
			sdNativeView.setFocusableInTouchMode(false);
			sdNativeView.setOnTouchListener(this);
			if (USE_ADD_VIEW) {
				if (sdVideoView != null && overlayLayout.indexOfChild(sdVideoView) >= 0) {
					WaxPlayer.HideWholeLayoutSubview(sdVideoView);
					overlayLayout.removeView(sdVideoView);
				}
				if (overlayLayout.indexOfChild(sdNativeView) < 0) {
					overlayLayout.addView(sdNativeView);
				}
			} else {
				sdVideoView.setVisibility(View.GONE);
				sdNativeView.setVisibility(View.VISIBLE);
			}
			overlayLayout.bringChildToFront(sdNativeView);
			// Listeners are attached only after the native view is in the layout and in front.
			setupSdNativeListeners();
		}
		bringControlsToFront();
	}

	/**
	 * Each release step checks busyState itself, so while busy these calls may stop playback but
	 * leave views attached.
	 */
	private void releaseAllViews() {
		releaseHdViews();
		releaseSdViews();
		releaseGalleryView();
		releaseWebView();
		releaseExtraViews();
	}

	private void releaseWebView() {
		if (webView != null && busyState == 0) {
			// Each stage has its own try block, so a failure while pausing or destroying still
			// lets the view be detached.
			try {
				if (Build.VERSION.SDK_INT >= 11) {
					((WebView) webView).onPause();
				}
			} catch (Throwable e) {}
			try {
				((WebView) webView).clearHistory();
				((WebView) webView).clearCache(true);
				((WebView) webView).loadUrl("about:blank");
				((WebView) webView).freeMemory();
				((WebView) webView).destroy();
			} catch (Throwable e) {}
			try {
				// In visibility mode the destroyed WebView stays referenced and is only hidden.
				if (USE_ADD_VIEW) {
					if (overlayLayout.indexOfChild((WebView) webView) >= 0) {
						WaxPlayer.HideWholeLayoutSubview((WebView) webView);
						overlayLayout.removeView((WebView) webView);
					}
					webView = null;
				} else {
					((WebView) webView).setVisibility(View.GONE);
				}
			} catch (Throwable e) {}
		}
	}

	private void releaseGalleryView() {
		if (galleryView != null) {
			// Playback is stopped even while busy; detaching waits for busyState 0.
			if (galleryView.isPlaying()) {
				galleryView.stop();
			}
			if (busyState == 0) {
				galleryView.owner = null;
				if (USE_ADD_VIEW) {
					if (overlayLayout.indexOfChild(galleryView) >= 0) {
						WaxPlayer.HideWholeLayoutSubview(galleryView);
						overlayLayout.removeView(galleryView);
					}
					galleryView = null;
				} else {
					galleryView.setVisibility(View.GONE);
				}
			}
		}
	}

	private void releaseHdViews() {
		if (hdVideoView != null) {
			// playState 1 stops playback with stopPlayback(true); any other non-zero state hands
			// busyState to release; 0 does neither.
			if (playState == 1) {
				hdVideoView.stopPlayback(true);
			} else if (playState != 0) {
				hdVideoView.release(busyState);
			}
			if (busyState == 0) {
				hdVideoView.player = null;
				if (USE_ADD_VIEW) {
					if (overlayLayout.indexOfChild(hdVideoView) >= 0) {
						WaxPlayer.HideWholeLayoutSubview(hdVideoView);
						overlayLayout.removeView(hdVideoView);
					}
					hdVideoView = null;
				} else {
					hdVideoView.setVisibility(View.GONE);
				}
			}
		}
		// While busy, the image view is left untouched.
		if (busyState != 0) return;
		// The image view survives only in the mediaType 3 with playerType 1 case; otherwise it is
		// stopped, recycled and detached.
		if (hdImageView != null && (mediaType != 3 || playerType != 1)) {
			hdImageView.stop(true);
			hdImageView.recycle();
			hdImageView.host = null;
			if (USE_ADD_VIEW) {
				if (overlayLayout.indexOfChild(hdImageView) >= 0) {
					WaxPlayer.HideWholeLayoutSubview(hdImageView);
					overlayLayout.removeView(hdImageView);
				}
				hdImageView = null;
			} else {
				hdImageView.setVisibility(View.GONE);
			}
		}
	}

	private void releaseExtraViews() {
		WaxPlayService.releaseOverlayViews(overlayLayout, busyState, USE_ADD_VIEW);
	}

	private void releaseSdViews() {
		if (sdVideoView != null) {
			if (playState == 1) {
				sdVideoView.stopPlayback(true);
			} else if (playState != 0) {
				sdVideoView.release(busyState);
			}
			if (busyState == 0) {
				sdVideoView.player = null;
				if (USE_ADD_VIEW) {
					if (overlayLayout.indexOfChild(sdVideoView) >= 0) {
						WaxPlayer.HideWholeLayoutSubview(sdVideoView);
						overlayLayout.removeView(sdVideoView);
					}
					sdVideoView = null;
				} else {
					sdVideoView.setVisibility(View.GONE);
				}
			}
		}
		// The native view is released for any non-zero playState, passing false as the second
		// argument.
		if (isAutoRotate && sdNativeView != null) {
			if (playState != 0) {
				sdNativeView.release(busyState, false);
			}
			if (busyState == 0) {
				sdNativeView.player = null;
				if (USE_ADD_VIEW) {
					if (overlayLayout.indexOfChild(sdNativeView) >= 0) {
						WaxPlayer.HideWholeLayoutSubview(sdNativeView);
						overlayLayout.removeView(sdNativeView);
					}
					sdNativeView = null;
				} else {
					sdNativeView.setVisibility(View.GONE);
				}
			}
		}
	}

	private void showToastIcon() {
		// A value of 0 suppresses the toast. Otherwise an image-only toast is shown at the bottom,
		// offset 10 pixels, built on the application context.
		if (AppSettings.hwsCapable == 0) return;
		ImageView iv = new ImageView(getActivity().getApplicationContext());
		iv.setImageDrawable(getResources().getDrawable(R.drawable.hws_ic_toast));
		Toast toast = new Toast(getActivity().getApplicationContext());
		toast.setGravity(Gravity.BOTTOM, 0, 10);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(iv);
		toast.show();
	}

	private void startIconAnimation() {
		if (AppSettings.hwsCapable == 0) return;
		// AnimatedVectorDrawable exists only from API 21, so older devices skip the animation;
		// animIcon must already be set.
		if (Build.VERSION.SDK_INT >= 21) {
			animDrawable = animIcon.getDrawable();
			((AnimatedVectorDrawable) animDrawable).start();
		}
	}

	/**
	 * Returns true when busy or locked, or when it has just hidden the controls. Returns false
	 * when they were already hidden, which autoHideControls reads as a request to show them.
	 */
	private boolean hideControlsIfVisible() {
		if (busyState != 0 || controlsLocked) return true;
		if (controlMode == 0) {
			Log.i("_ADJNI_", "MPlayer[" + playerNumber + "] onHideControllor called");
			setControlBarAlpha(false);
			// Only when WaxPlayService.man equals this value does the play button fade along with
			// the bar.
			if (WaxPlayService.man.equals("OCEANWING")) {
				playButton.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
				playButton.setVisibility(View.INVISIBLE);
			}
			controlBar.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
			controlBar.setVisibility(View.INVISIBLE);
			controlMode = 1;
			return true;
		} else if (WaxPlayService.man.equals("OCEANWING") && playButton.getVisibility() == View.VISIBLE) {
			playButton.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
			playButton.setVisibility(View.INVISIBLE);
		}
		return false;
	}

	private void bringControlsToFront() {
		// When locked, controlBar is not raised, so a new media view can sit above it; controlBar2
		// is always raised.
		if (!controlsLocked) {
			controlBar.bringToFront();
		}
		controlBar2.bringToFront();
	}

	private void updateProgressRange() {
		if (busyState != 0) return;
		if (overlayLayout == null) return;
		String durStr = null;
		int newMax = getDuration();
		if (newMax <= 0) return;
		// Treated as an unknown length: mediaType 3 above 800, or any other type at or above
		// 230400000. The placeholder text is shown and seeking is disabled.
		if ((mediaType == 3 && newMax > 800)
				|| (mediaType != 3 && newMax >= 230400000)) {
			durStr = "--:--:--";
			durationView.setText(durStr);
			progressBar.setEnabled(false);
			progressBar.setFocusable(false);
		} else {
			durStr = SenderUtils.formatDuration(newMax / 1000);
			progressBar.setMax(newMax);
			// Keyboard seek step depends on length: 5400000 ms exceeds 1000000 and steps 30 s;
			// 600000 ms steps 5 s.
			progressBar.setKeyProgressIncrement(newMax > 1000000 ? 30000 : 5000);
			durationView.setText(durStr);
			progressBar.setEnabled(true);
			progressBar.setFocusable(true);
		}
	}

	private void refreshPlaybackProgress() {
		if (busyState != 0) return;
		showAdIfNeeded(false);
		if (bufferingView != null) {
			// bufferingView shows the wall-clock time and refreshes on every tick, whatever the
			// playState.
			bufferingView.setText(new SimpleDateFormat("HH:mm:ss").format(new Date()).toString());
			if (bufferingView.getVisibility() != View.VISIBLE) {
				bufferingView.setVisibility(View.VISIBLE);
			}
		}
		// Everything below runs only while playState is 3 and the reported duration exceeds 800.
		if (playState != 3 || getDuration() <= 800) return;
		if (isSuspended() || isBuffering) return;
		if (repeatMode == 4 && mediaType == 1) return;
		int pos = getPosition();
		// Uses the duration field, not getDuration(). With duration 60000, a position of 59500
		// returns here, as does a negative position.
		if (pos < 0 || pos > duration - 1000) return;
		if (playState == 3 && (mediaType == 1 || mediaType == 2)) {
			// The first sample seeds the anchor. On every eighth tick, an anchor of 10000 with a
			// position of 10300 (diff 300) shows loading if none is shown; a position of 14000
			// (diff 4000) schedules hiding if loading is shown.
			if (anchorPositionMs == 0) {
				anchorPositionMs = pos;
			}
			currentIndex++;
			if (currentIndex >= 8) {
				int diff = Math.abs(pos - anchorPositionMs);
				if (diff > 500 && loadingShown == 1) {
					scheduleAutoHide(false);
				} else if (diff < 500 && loadingShown == 0) {
					showLoadingIfNeeded();
				}
				currentIndex = 0;
				anchorPositionMs = pos;
			}
		}
		if (pos > 1000) {
			// For mediaType 2 the current video size is posted on every tick past one second
			// whenever either dimension is positive.
			if (mediaType == 2) {
				int videoW = getVideoWidth();
				int videoH = getVideoHeight();
				if (videoW > 0 || videoH > 0) {
					Log.i("_ADJNI_", "MPlayer[" + playerNumber + "] Detect VideoSizeChanged("
							+ videoW + "x" + videoH + ")");
					postVideoSize(videoW, videoH);
				}
			}
			if (brightnessLevel > 0.0F) {
				if ((mediaType == 1 || mediaType == 2)
						&& duration > 30000 && duration < 230400000) {
					// The cast applies before the multiply, so 130.7 gives 30 * 1000 = 30000,
					// which is not above 30000, so no seek. A level of 0.25 on 600000 ms gives
					// 150000, which is seeked to.
					if (brightnessLevel >= 100.0F) {
						lastSeek = (int) (brightnessLevel - 100.0F) * 1000;
					} else {
						lastSeek = (int) (duration * brightnessLevel);
					}
					if (lastSeek > 30000 && lastSeek < duration - 30000) {
						scheduleSeek(lastSeek, 1);
					}
				}
				brightnessLevel = 0.0F;
				Log.i("_ADJNI_", "MPlayer[" + playerNumber + "] Continue playing mode1 " + lastSeek);
			} else if (isPaused) {
				if ((mediaType == 1 || mediaType == 2)
						&& duration > 30000 && duration < 230400000) {
					// The saved entry holds position and duration; the seek is offered only when
					// the saved duration matches exactly and the position is more than 30 s from
					// both ends.
					int[] prevPos = PlayList.plg(mediaUrl);
					if (prevPos != null) {
						lastSeek = prevPos[0];
						if (duration == prevPos[1] && lastSeek > 30000 && lastSeek < duration - 30000) {
							// An autoResume of 1 seeks directly; otherwise the user is asked with
							// the continue dialog and the hide timer starts.
							if (AppSettings.autoResume == 1) {
								scheduleSeek(lastSeek, 1);
							} else {
								showContinueDialog();
								startControlsHideTimer();
							}
						}
					}
				}
				isPaused = false;
				Log.i("_ADJNI_", "MPlayer[" + playerNumber + "] Continue playing mode2 " + lastSeek);
			}
			if (continueDialog == null) {
				WaxPlayer player = WaxPlayService.player;
				if (player != null) {
					player.uiHandler.sendEmptyMessage(12);
				}
			}
		}
		// mediaType 1 looks up the primary timeline at the position; mediaType 2 uses the
		// secondary timeline 400 ms ahead.
		if (mediaType == 1 && primaryTimeline != null && primaryTimeline.size() > 0) {
			updateSubtitle(primaryTimeline.indexAt(pos));
		} else if (mediaType == 2) {
			if (secondaryTimeline != null && secondaryTimeline.size() > 0) {
				updateSubtitle(secondaryTimeline.indexAt(pos + 400), false);
			}
		}
		String posStr = SenderUtils.formatDuration(pos / 1000);
		currentPosView.setText(posStr);
		bufferPercent = pos;
		// For long mediaType 2 streams only the position text updates; the seek bar and the
		// position report are skipped.
		if (mediaType == 2 && duration >= 230400000) return;
		progressBar.setProgress(pos);
		WaxPlayService.reportPlayPosition(mediaPath, pos, duration);
		// In HLS mode, reaching within 500 ms of the end ends playback: duration 120000 with
		// position 119600 gives 120100 ≥ 120000, so it pauses, sends message 4 and schedules an
		// immediate update.
		if (hlsMode && pos + 500 >= duration && duration < 230400000) {
			pausePlayback();
			handler.sendEmptyMessage(4);
			scheduleProgressUpdate(0);
		}
	}

}
