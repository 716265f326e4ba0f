/*
 * Runs one video player slot inside a fragment. Two video view back ends are chosen by playerType:
 * 1 uses HDVideoView and 2 uses SDVideoView. Position, duration and size queries are answered from
 * cached fields or from the live view, depending on playState. Control-bar clicks and focus
 * changes drive the UI. Progress ticks and finish events are posted to the shared handler as
 * messages 12 and 15, so handler must be set before those paths run. Banner ads come from the
 * Google Mobile Ads SDK, with a bundled image shown if loading fails. Static fields are shared by
 * every instance.
 */
package com.evmenex.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.airplayer2.R;
import com.evmenex.droidsender.delegate.SenderUtils;
import com.evmenex.utils.AppSettings;
import com.evmenex.utils.SubtitleParser;
import com.evmenex.video.GalleryView;
import com.evmenex.video.HDVideoView;
import com.evmenex.video.SDVideoView;
import java.util.Timer;

public class PlayerFragment extends Fragment implements
		View.OnFocusChangeListener, View.OnTouchListener,
		View.OnClickListener

{
	/**
	 * Static so that onCreateView can replace these ids for every instance at once when the
	 * manufacturer check matches; onFocusChange reads them for the play button.
	 */
	public static int playIcon = R.drawable.play;
	public static int playFocusedIcon = R.drawable.play_on;
	public static int pauseIcon = R.drawable.pause;
	public static int pauseFocusedIcon = R.drawable.pause_on;
	/**
	 * getBufferPercent turns these into a percent as bufferingCount * 100 / bufferingTotal; for
	 * example 3 and 4 give 75.
	 */
	public static int bufferingCount = 0;
	public static int bufferingTotal = 0;
	public static boolean isControlsShown = true;
	/**
	 * onPause branches on this value: 1 stops playback and posts the finish message, while 0 marks
	 * the fragment busy and pauses or resets the media.
	 */
	public static int activeSession = 0;
	public static boolean autoSwitchEnabled = false;
	public Handler handler = null;
	public boolean active = true;
	private Context context = null;
	/**
	 * One-based slot number; onClick passes playerIndex - 1 to selectPlayer.
	 */
	public int playerIndex = 1;
	public String mediaPath = "";
	public int viewWidth = 1;
	public int viewHeight = 1;
	/**
	 * The layout listener in onCreateView compares displayMode and pendingAction with the root
	 * view's on-screen x and y, and viewWidth/viewHeight with its measured size.
	 */
	public int displayMode = 0;
	public int pendingAction = 0;
	/**
	 * getVideoWidth/getVideoHeight return these while playState is 0 or 1; the scale case in
	 * onClick reads them directly.
	 */
	private int videoWidth = 1;
	private int videoHeight = 1;
	public String userAgent = "";
	private int lastSeek = 0;
	public int duration = 0;
	public int position = 0;
	/**
	 * When this is 1, any click on a ready player only shows the controls; other values dispatch
	 * the click by view id.
	 */
	public int controlMode = 1;
	/**
	 * Written under busyLock by markPaused.
	 */
	private boolean paused = false;
	/**
	 * Any non-zero value makes onClick and onFocusChange ignore input and makes onPause return
	 * before its stop logic.
	 */
	public int busyState = 0;
	public long lastBackPressTime = 0;
	private final Object busyLock = new Object();
	/**
	 * These four mute icon ids are fixed per instance. For one manufacturer string the plain and
	 * "2" drawables swap roles, so onFocusChange needs no per-call check.
	 */
	int muteActiveIcon = WaxPlayService.man.equals("mPhotool") ? R.drawable.mute2_on
			: R.drawable.mute_on;
	int muteActiveAltIcon = WaxPlayService.man.equals("mPhotool") ? R.drawable.mute_on
			: R.drawable.mute2_on;
	int muteAltOffIcon = WaxPlayService.man.equals("mPhotool") ? R.drawable.mute2
			: R.drawable.mute;
	int muteAltIcon = WaxPlayService.man.equals("mPhotool") ? R.drawable.mute
			: R.drawable.mute2;
	public Object webView = null;
	public GalleryView galleryView = null;
	public HDVideoView hdVideoView = null;
	public SDVideoView sdVideoView = null;
	private ImageView logoView = null;
	private TextView titleView2 = null;
	private RelativeLayout controlBar2 = null;
	private ImageButton playButton = null;
	private ImageButton prevButton = null;
	private ImageButton muteButton = null;
	private ImageButton scaleButton = null;
	private ImageButton settingButton = null;
	private ImageButton patternButton = null;
	public ImageButton speedButton = null;
	private TextView currentPosView = null;
	private PlaybackMenu busyDialog = null;

	public int dialogDepth = 0;
	public OptionsDialog mainDialog = null;
	public PatternDialog patternDialog = null;
	public InfoDialog dialogHelper = null;
	public RelativeLayout overlayLayout = null;

	private TextView borderBottomView = null;
	public boolean mediaReady = false;
	public boolean bannerHidden = false;
	public boolean surfaceReady = false;
	public boolean muted = false;

	private View rootView = null;
	private SubtitleParser loadTask = null;

	private View adView = null;
	private ImageView adImage = null;
	private boolean adViewLoaded = false;
	private boolean adImageLoaded = false;
	/**
	 * Read from AppSettings when the instance is built. playerType selects the view that is used
	 * (1 HD, 2 SD, any other value none). activePlayerType keeps the initial value and is what
	 * PatternDialog receives.
	 */
	public int playerType = AppSettings.playerSwitch;
	public boolean hardwareDecode = AppSettings.vitamioHwDecEnable;
	private int activePlayerType = AppSettings.playerSwitch;
	/**
	 * In states 0 and 1 the getters return cached fields; the play and scale buttons act only in
	 * states 3 and 4.
	 */
	public int playState = 0;
	public int scaleMode = AppSettings.zoom;
	public int mediaType = 0;
	public int repeatMode = 1;
	private Timer hideTimer = null;

	/**
	 * With code 1 it first posts a final progress update and waits 100 ms. Removing any pending
	 * message 15 before sending leaves exactly one finish message queued. Always returns 1.
	 */
	public int onPlaybackFinished(int code) {
		Log.i("_ADJNI_", "MPlayer[" + this.playerIndex + "]" + ".......gotoFinish");
		if (code == 1) {
			postProgressUpdate(1, -1);
			SenderUtils.sleepMs(100);
		}
		handler.removeMessages(15);
		handler.sendEmptyMessage(15);
		return 1;
	}

	public void markPaused() {
		synchronized (this.busyLock) {
			this.paused = true;
		}
	}

	/**
	 * Returns the cached value in state 0. Otherwise it refreshes from the active view only when
	 * playState is not 1 and isAtEnd() is true. A failure in the view leaves the previous value.
	 */
	public int getPosition() {
		if (this.playState == 0) {
			return this.position;
		}
		if (this.playState != 1 && this.isAtEnd()) {
			try {
				if (this.playerType == 1 && this.hdVideoView != null) {
					this.position = (int) this.hdVideoView.getCurrentPosition();
				} else if (this.playerType == 2 && this.sdVideoView != null) {
					this.position = (int) this.sdVideoView.getCurrentPosition();
				}
			} catch (Exception e) {
			}
		}
		return this.position;
	}

	/**
	 * Posts message 12 after WaxPlayService.progressInterval, capped at 1000 ms; for example an
	 * interval of 2500 gives 1000. The argument matters only as -2 with mediaType 4, which
	 * stretches the delay to 30000 ms when lowRateProgress is on.
	 */
	public void scheduleProgressUpdate(final int seconds) {
		int delay = WaxPlayService.progressInterval;
		if (delay >= 1000) {
			delay = 1000;
		}
		if (seconds == -2 && this.mediaType == 4) {
			if (WaxPlayService.lowRateProgress) {
				delay = 30000;
			}
		}
		final Message msg = Message.obtain();
		msg.what = 12;
		this.handler.sendMessageDelayed(msg, delay);
	}

	/**
	 * Queries the view only while the cached duration is zero or negative, so a known duration is
	 * not re-read. For mediaType 3, any value above 3600000 is replaced by 800, and this applies
	 * to cached values as well.
	 */
	public int getDuration() {
		if (this.playState == 0
				|| this.playState == 1) {
			return this.duration;
		}
		if (this.duration <= 0) {
			try {
				if (this.playerType == 1 && this.hdVideoView != null) {
					this.duration = (int) this.hdVideoView.getDuration();
				} else if (this.playerType == 2 && this.sdVideoView != null) {
					this.duration = (int) this.sdVideoView.getDuration();
				}
			} catch (Exception e) {
			}
		}
		if (this.mediaType == 3 && this.duration > 3600000) {
			this.duration = 800;
		}
		return this.duration;
	}

	/**
	 * Outside states 0 and 1 it returns 0 when no view matches playerType or the view throws.
	 */
	public int getVideoHeight() {
		if (this.playState == 0
				|| this.playState == 1) {
			return videoHeight;
		}
		try {
			if (this.playerType == 1 && this.hdVideoView != null) {
				return this.hdVideoView.getVideoHeight();
			} else if (this.playerType == 2 && this.sdVideoView != null) {
				return this.sdVideoView.getVideoHeight();
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Same structure as getVideoHeight, reading widths instead.
	 */
	public int getVideoWidth() {
		if (this.playState == 0
				|| this.playState == 1) {
			return videoWidth;
		}
		try {
			if (this.playerType == 1 && this.hdVideoView != null) {
				return this.hdVideoView.getVideoWidth();
			} else if (this.playerType == 2 && this.sdVideoView != null) {
				return this.sdVideoView.getVideoWidth();
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Starts at 50 and refreshes the buffer state only while the controls are shown; with the
	 * controls hidden it returns 50 without reading the counters.
	 */
	public int getBufferPercent() {
		int percent = 50;
		try {
			if (isControlsShown) {
				if (WaxPlayer.playService != null) {
					WaxPlayService.updateBufferState();
				}
				// stays at 50 while the total is still zero
				percent = bufferingCount * 100 / bufferingTotal;
			}
		} catch (Exception e) {
		}
		return percent;
	}

	/**
	 * The banner is raised first and the image second, so when both are loaded the image ends up
	 * on top.
	 */
	public void bringAdsToFront() {
		if (this.adView != null && this.adViewLoaded) {
			this.overlayLayout.bringChildToFront(this.adView);
		}
		if (this.adImage != null && this.adImageLoaded) {
			this.overlayLayout.bringChildToFront(this.adImage);
		}
	}

	/**
	 * Synchronized with stopAndRelease on the fragment. Returns 1 when a view was told to pause,
	 * and 0 when none matches playerType or the call throws.
	 */
	public synchronized int pausePlayback() {
		try {
			if (this.playerType == 1 && this.hdVideoView != null) {
				this.hdVideoView.pause();
				return 1;
			}
			if (this.playerType == 2 && this.sdVideoView != null) {
				this.sdVideoView.pause();
				return 1;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Calls resume and then the start method of the current view, which is start4 on the HD view;
	 * the return values match pausePlayback.
	 */
	public synchronized int stopAndRelease() {
		try {
			if (this.playerType == 1 && this.hdVideoView != null) {
				this.hdVideoView.resume();
				this.hdVideoView.start4();
				return 1;
			}
			if (this.playerType == 2 && this.sdVideoView != null) {
				this.sdVideoView.resume();
				this.sdVideoView.start();
				return 1;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Chooses the app id and unit id by package name, initializes the SDK and creates the banner
	 * only once. The listener is replaced on every call. Any exception during setup goes straight
	 * to the image fallback.
	 */
	public void loadAds() {
		try {
			final String appID = (getContext().getPackageName().equals("com.evmenex.airplayer")) ? "<ADMOB_APP_ID_1>"
					: "<ADMOB_APP_ID_2>";
			final String adUnitID = (getContext().getPackageName().equals(
					"com.evmenex.airplayer")) ? "<ADMOB_AD_UNIT_ID_1>"
					: "<ADMOB_AD_UNIT_ID_2>";
			MobileAds.initialize(this.context, appID);
			MobileAds.setAppVolume(0.5f);
			if (this.adView == null) {
				this.adView = new AdView(this.context);
				// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving a full-width banner of
				// wrapped height.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						-1, -2);
				params.addRule(14);// CENTER_HORIZONTAL
				((AdView) this.adView).setLayoutParams(params);
				((AdView) this.adView).setAdSize(AdSize.SMART_BANNER);
				((AdView) this.adView).setAdUnitId(adUnitID);
			}
			((AdView) this.adView).setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int i) {
					Log.i("_ADJNI_", "Ad Failed = " + i);
					try {
						if (PlayerFragment.this != null
								&& PlayerFragment.this.active) {
							PlayerFragment.this.getActivity().runOnUiThread(
									new Runnable() {
										public void run() {
											showFallbackAd();
										}
									});
						}
					} catch (Throwable e) {
					}
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					Log.i("_ADJNI_", "Ad Loaded");
					try {
						if (PlayerFragment.this != null
								&& PlayerFragment.this.active) {
							PlayerFragment.this.getActivity().runOnUiThread(
									new Runnable() {
										public void run() {
											adView.setVisibility(View.VISIBLE);
											SenderUtils.setViewAlpha(adView,
													0.8f);
											// The banner is added to overlayLayout only once;
											// later successful loads just show it and raise it
											// again.
											if (overlayLayout
													.indexOfChild(adView) < 0) {
												overlayLayout.addView(adView);
											}
											adViewLoaded = true;
											bringAdsToFront();
											startAdTimer();
										}
									});
						}
					} catch (Throwable e) {
					}
				}
			});
			final AdRequest adRequest = new AdRequest.Builder().build();
			((AdView) this.adView).loadAd(adRequest);
		} catch (Exception e) {
			Log.i("_ADJNI_", "Ad Exception");
			this.showFallbackAd();
		}
	}

	/**
	 * Sizes the image by a 555 by 166 ratio. When viewWidth / 555 is below 1 or above 2, the width
	 * becomes half the view width. For example, viewWidth 1920 gives k ≈ 3.46, width 960 and
	 * height 960 * 166 / 555 = 287.
	 */
	public void showFallbackAd() {
		this.adImage = (ImageView) getView().findViewById(R.id.ad_view2);
		float k = (float) viewWidth / 555;
		if (k > 2 || k < 1) {
			try {
				final ViewGroup.LayoutParams p = this.adImage.getLayoutParams();
				p.width = viewWidth / 2;
				p.height = p.width * 166 / 555;
				this.adImage.setLayoutParams(p);
			} catch (Exception e) {
			}
		}
		this.adImage.setVisibility(View.VISIBLE);
		SenderUtils.setViewAlpha(this.adImage, 0.8f);
		this.adImageLoaded = true;
		this.bringAdsToFront();
		this.startAdTimer();
	}

	/**
	 * The overlay is enabled only once the surface and the media are both ready and the banner is
	 * not hidden.
	 */
	public void onSurfaceReady() {
		this.surfaceReady = true;
		if (!this.bannerHidden && this.mediaReady) {
			this.setOverlayEnabled(true);
		}
	}

	@Override
	public void onClick(final View v) {
		// Before the media is ready, a click only asks the active player to select this slot,
		// using its zero-based index.
		if (!this.mediaReady) {
			WaxPlayer player = WaxPlayService.activePlayer;
			if (player != null) {
				player.selectPlayer(this.playerIndex - 1, true);
			}
			return;
		}
		if (this.busyState != 0) {
			return;
		}
		WaxPlayer player = WaxPlayService.activePlayer;
		if (player == null || !player.isRunning || this.isSuspended()) {
			return;
		}
		// For media types 5 to 7 with the banner hidden, clicks on the SD native view are ignored
		// for one manufacturer string.
		if ((this.mediaType == 5 || this.mediaType == 6 || this.mediaType == 7)
				&& this.bannerHidden && v.getId() == R.id.SDNativeView
				&& WaxPlayService.man.equals("BenQ_SuZhou")) {
			return;
		}
		if (this.controlMode == 1) {
			this.showControls(true);
			return;
		}
		Dialog dialog = null;
		switch (v.getId()) {
		case R.id.mutebutton:
			if (WaxPlayer.playService != null) {
				WaxPlayer.playService.setMute(this.mediaPath, !this.muted);
			}
			break;
		case R.id.playbutton:
			// When isPausedState() is true it calls pause2 and notifies a pause; otherwise it
			// calls tryResume and notifies a resume.
			if (this.playState != 3
					&& this.playState != 4) {
				break;
			}
			if (this.isPausedState()) {
				this.pause2(true, 1, 0);
				if (WaxPlayer.playService != null) {
					WaxPlayer.playService.notifyPaused(this.mediaPath);
				}
				break;
			}
			this.tryResume(1);
			if (WaxPlayer.playService != null) {
				WaxPlayer.playService.notifyResumed(this.mediaPath);
				break;
			}
			break;
		// Reports the state, sets the paused flag and stops, then posts the finish message with
		// code 0, so no final progress update is sent.
		case R.id.stopbutton:
			if (!this.isSuspended()) {
				WaxPlayer.reportPlayState(this.mediaPath, this.repeatMode, 1);
				this.markPaused();
				this.gotoStop2(false, 1, true);
				this.onPlaybackFinished(0);
			}
			break;
		case R.id.scalebutton:
			if (this.playState != 3
					&& this.playState != 4) {
				break;
			}
			// Set when the video is tall and the view is wide, both past a 1.5 ratio; for example
			// a 1080x1920 video in a 1920x1080 view gives 1.78 on both sides.
			boolean landscape = false;
			if ((WaxPlayService.activePlayer.layoutMode == 1 || this.bannerHidden)
					&& (this.mediaType == 4 || this.mediaType == 5 || this.mediaType == 6)
					&& (float) this.videoHeight / (float) this.videoWidth > 1.5f
					&& (float) this.viewWidth / (float) this.viewHeight > 1.5f) {
				landscape = true;
			}
			this.dialogHelper = new InfoDialog(this.getContext(),
					R.layout.waxplayer_scale_n1, R.style.WaxDialog,
					this.scaleMode, this.viewWidth, this.viewHeight, landscape,
					this);
			dialog = dialogHelper;
			break;
		case R.id.settingbutton:
			this.showSettingsDialog();
			break;
		case R.id.ctrl_playspeed_icon:
		case R.id.ctrl_playspeed_list:
			this.mainDialog = new OptionsDialog(this.getContext(),
					R.layout.waxplayer_speed, R.style.WaxDialog,
					this.viewWidth, this.viewHeight, this);
			dialog = this.mainDialog;
			break;
		case R.id.patternbutton:
			this.patternDialog = new PatternDialog(this.getContext(),
					R.layout.waxplayer_pattern, R.style.WaxDialog,
					this.activePlayerType, this.hardwareDecode,
					PlayerFragment.autoSwitchEnabled,
					1, this.viewWidth,
					this.viewHeight, 1, this);
			dialog = this.patternDialog;
			break;
		}
		// Only the scale, speed and pattern cases build a dialog; mute, play, stop and settings
		// act directly.
		if (dialog != null) {
			dialog.show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		Log.i("_ADJNI_", "MPlayer[" + this.playerIndex + "]"
				+ " onCreate called");
		// The manufacturer check also swaps in the play/pause icon ids and the layout taken from
		// SenderUtils counters, and these icon ids are static for all instances.
		int layoutId = R.layout.waxplayer_main2;
		if (WaxPlayService.man.equals("OCEANWING")) {
			playIcon = SenderUtils.reservedCounter54;
			playFocusedIcon = SenderUtils.reservedCounter55;
			pauseIcon = SenderUtils.reservedCounter56;
			pauseFocusedIcon = SenderUtils.reservedCounter57;
			layoutId = SenderUtils.reservedCounter52;
		}
		this.rootView = inflater.inflate(layoutId, parent, false);
		// re-apply the video rectangle whenever the view moves or resizes
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int[] locInt = new int[2];
						rootView.getLocationOnScreen(locInt);
						int x = locInt[0];
						int y = locInt[1];
						int w = rootView.getWidth();
						int h = rootView.getHeight();
						// The listener fires on every layout pass, so this comparison keeps
						// setVideoRect from running when neither the position nor the size has
						// changed.
						if (displayMode != x || pendingAction != y
								|| viewWidth != w || viewHeight != h) {
							setVideoRect(x, y, w, h);
						}
					}
				});
		return this.rootView;
	}

	@Override
	public void onDestroy() {
		Log.i("_ADJNI_", "MPlayer[" + this.playerIndex + "]"
				+ " onDestroy called");
		// Clears the ad state before the base class tears the fragment down.
		this.resetAdState(true, true, false);
		super.onDestroy();
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		// Swaps each button's background between its focused and unfocused drawable. The mute and
		// play icons also depend on muted and isPausedState(). The stop button id updates
		// prevButton.
		if (this.busyState != 0) {
			return;
		}
		Resources rs = null;
		ImageButton btn = null;
		switch (v.getId()) {
		case R.id.mutebutton:
			final boolean m = this.muted;
			if (hasFocus) {
				if (m) {
					btn = this.muteButton;
					rs = this.getResources();
					btn.setBackgroundDrawable(rs
							.getDrawable(this.muteActiveIcon));
				} else {
					btn = this.muteButton;
					rs = this.getResources();
					btn.setBackgroundDrawable(rs
							.getDrawable(this.muteActiveAltIcon));
				}
			} else {
				if (m) {
					btn = this.muteButton;
					rs = this.getResources();
					btn.setBackgroundDrawable(rs
							.getDrawable(this.muteAltOffIcon));
				} else {
					btn = this.muteButton;
					rs = this.getResources();
					btn.setBackgroundDrawable(rs.getDrawable(this.muteAltIcon));
				}
			}
			break;
		case R.id.playbutton:
			final boolean p = this.isPausedState();
			if (hasFocus) {
				if (p) {
					btn = this.playButton;
					rs = this.getResources();
					btn.setBackgroundDrawable(rs
							.getDrawable(pauseFocusedIcon));
				} else {
					btn = this.playButton;
					rs = this.getResources();
					btn.setBackgroundDrawable(rs
							.getDrawable(playFocusedIcon));
				}
			} else {
				if (p) {
					btn = this.playButton;
					rs = this.getResources();
					btn.setBackgroundDrawable(rs.getDrawable(pauseIcon));
				} else {
					btn = this.playButton;
					rs = this.getResources();
					btn.setBackgroundDrawable(rs.getDrawable(playIcon));
				}
			}
			break;
		case R.id.stopbutton:
			if (hasFocus) {
				btn = this.prevButton;
				rs = this.getResources();
				btn.setBackgroundDrawable(rs.getDrawable(R.drawable.stop_on));
			} else {
				btn = this.prevButton;
				rs = this.getResources();
				btn.setBackgroundDrawable(rs.getDrawable(R.drawable.stop));
			}
			break;
		case R.id.scalebutton:
			if (hasFocus) {
				btn = this.scaleButton;
				rs = this.getResources();
				btn.setBackgroundDrawable(rs.getDrawable(R.drawable.scale_on));
			} else {
				btn = this.scaleButton;
				rs = this.getResources();
				btn.setBackgroundDrawable(rs.getDrawable(R.drawable.scale));
			}
			break;
		case R.id.settingbutton:
			if (hasFocus) {
				btn = this.settingButton;
				rs = this.getResources();
				btn.setBackgroundDrawable(rs
						.getDrawable(R.drawable.setting_on));
			} else {
				btn = this.settingButton;
				rs = this.getResources();
				btn.setBackgroundDrawable(rs.getDrawable(R.drawable.setting));
			}
			break;
		case R.id.ctrl_playspeed_icon:
			if (hasFocus) {
				btn = this.speedButton;
				rs = this.getResources();
				btn.setBackgroundDrawable(rs.getDrawable(R.drawable.speed_on));
			} else {
				btn = this.speedButton;
				rs = this.getResources();
				btn.setBackgroundDrawable(rs.getDrawable(R.drawable.speed_off));
			}
			break;
		case R.id.patternbutton:
			if (hasFocus) {
				btn = this.patternButton;
				rs = this.getResources();
				btn.setBackgroundDrawable(rs.getDrawable(R.drawable.pattern_on));
			} else {
				btn = this.patternButton;
				rs = this.getResources();
				btn.setBackgroundDrawable(rs.getDrawable(R.drawable.pattern));
			}
			break;
		}
	}

	@Override
	public void onPause() {
		Log.i("_ADJNI_", "MPlayer[" + this.playerIndex + "]"
				+ " onPause called");
		super.onPause();
		try {
			if (this.adView != null) {
				((AdView) this.adView).pause();
			}
		} catch (Exception e) {
		}
		// Dialogs and the overlay are torn down before the busy check, so they close even while
		// the fragment is busy.
		this.closeDialogs(0);
		this.removeOverlayView();
		final PlayerFragment self = this;
		if (this.busyState != 0) {
			return;
		}
		if (PlayerFragment.activeSession == 1) {
			if (!this.isSuspended()) {
				self.markPaused();
				if (self.playState != 0) {
					self.gotoStop2(false, 1, true);
				}
			} else {
				// wait up to 3 seconds for the player to shut down
				int waitCount = 3000;
				while (self.playerType != 0 && waitCount > 0) {
					SenderUtils.sleepMs(50);
					waitCount -= 50;
				}
				SenderUtils.sleepMs(500);
			}
			WaxPlayer player = WaxPlayService.activePlayer;
			// The finish message is posted when no player exists or the player is still running.
			if (player == null || player.isRunning) {
				self.onPlaybackFinished(0);
			}
		} else if (PlayerFragment.activeSession == 0) {
			// Set before the checks. Within this method, clearBusy runs only in the branch that
			// stops playback, so the other outcomes leave busyState at 1.
			self.busyState = 1;
			WaxPlayer player = WaxPlayService.activePlayer;
			if (player != null && player.isRunning
					&& !self.isSuspended()) {
				if (self.mediaType == 3
						|| self.mediaType == 0) {
					self.resetMediaState();
				} else {
					self.markPaused();
					// The gallery view is released before stopping, and only if one exists.
					if (self.galleryView != null) {
						self.releaseGalleryView();
					}
					if (self.playState != 0) {
						self.gotoStop2(false, 1, false);
						if (WaxPlayer.playService != null) {
							WaxPlayer.playService.notifyPaused(self.mediaPath);
						}
					}
					self.clearBusy();
				}
			}
		}
	}

}
