/*
 * Hosts one video player instance and translates remote-control keys, scroll wheels and dialog
 * requests into actions on whichever of three video views is active. Callers hand in a screen
 * rectangle through setVideoRect, which builds or resizes the views and records their layout
 * params. Most UI work is posted to the shared handler as numbered messages rather than done
 * inline, so these methods can be called off the UI thread. The static flags are shared by every
 * instance, while per-player state such as playerType, mediaType, controlMode and the dialog
 * references belongs to this fragment.
 */
package com.evmenex.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.google.android.gms.ads.AdView;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.ConfirmDialog;
import com.evmenex.droidsender.delegate.SenderUtils;
import com.evmenex.droidsender.doodle.DoodleMenu;
import com.evmenex.utils.AppSettings;
import com.evmenex.utils.CountdownPromptDialog;
import com.evmenex.video.HDVideoView;
import com.evmenex.video.SDNativeView;
import com.evmenex.video.SDVideoView;
import java.util.Timer;

public class PlayerFragment extends Fragment implements
		View.OnFocusChangeListener, View.OnTouchListener, View.OnClickListener {
	/**
	 * Indexed by speedIndex; the default index 1 selects 1.0f, so index 3, for example, means
	 * 2.0f.
	 */
	public static Float PLAYBACK_SPEEDS[] = new Float[] { 0.5f, 1.0f, 1.5f,
			2.0f, 3.0f };

	/**
	 * Read as the current level by the up/down volume keys in handleKeyUp; static, so every player
	 * sees the same value.
	 */
	public static int bufferingCount = 0;
	/**
	 * Divisor used in handleKeyUp to scale the stepped level into the value passed to setVolume.
	 */
	public static int errorCount = 0;
	public static boolean soundEnabled = true;
	public static boolean aspectLocked = true;
	public static boolean dialogShowing = false;
	public static boolean autoHideEnabled2 = false;
	public static boolean controlsLocked = false;
	public static boolean adaptiveFlag = true;
	public static boolean audioEnabled = true;
	/**
	 * When positive, this key code acts as an extra select key alongside DPAD_CENTER and ENTER in
	 * both key handlers.
	 */
	public static int defaultNetworkQuality = -1;
	public static boolean debugLog = false;

	public Handler handler = null;
	public int playerIndex = 1;
	public String mediaPath = "";
	public int viewWidth = 1;
	public int viewHeight = 1;
	public int displayMode = 0;
	public int pendingAction = 0;
	public String audioPath = "";
	public String coverPath = "";
	public String artistName = "";
	public String cookie = "";
	public String albumName = "";
	public String cookieValue = "";

	private float brightnessLevel = 0;
	public int lastPosition = 0;
	public int duration = 0;
	public String bannerText = "";

	private int pendingSeeks = 0;
	private int dialogState = 0;

	public int controlMode = 1;
	private boolean paused = false;

	public int busyState = 0;
	private boolean isBuffering = false;
	/**
	 * Guards the paused flag so clearBusy can reset it from another thread.
	 */
	private final Object busyLock = new Object();

	/**
	 * Captured from hdVideoView at the end of setVideoRect, after the views are laid out for the
	 * new rectangle.
	 */
	public ViewGroup.LayoutParams galleryParams = null;
	public ViewGroup.LayoutParams hdVideoParams = null;
	public ViewGroup.LayoutParams nativeLayoutParams = null;
	public Object pendingPayload = null;

	public HDVideoView hdVideoView = null;
	public SDVideoView sdVideoView = null;
	public SDNativeView sdNativeView = null;

	private int focusedId = -1;
	private ImageView logoView = null;
	private ImageButton scaleButton = null;
	private SeekBar progressBar = null;
	public int speedIndex = 1;

	public OptionsDialog mainDialog = null;
	public PatternDialog patternDialog = null;
	public InfoDialog dialogHelper = null;
	public BtHidSelectDialog hidDialog = null;
	public ConfirmDialog castDelegate = null;
	public ConfirmDialog airplayDelegate = null;
	public ConfirmDialog continueDialog = null;
	public RelativeLayout overlayLayout = null;
	private int overlayColor = Color.BLACK;
	public boolean autoFocus = false;
	public boolean altColorMode = false;
	public CountdownPromptDialog loadingTask = null;

	private View adView = null;
	private ImageView adImage = null;
	private Timer adTimer = null;
	private int adShowCount = 0;
	private boolean adViewLoaded = false;
	private boolean adImageLoaded = false;

	/**
	 * Starts from the global setting and is changed per player only through switchPlayer.
	 */
	public int playerType = AppSettings.playerSwitch;
	public boolean hardwareDecode = AppSettings.vitamioHwDecEnable;

	private int activePlayerType = AppSettings.playerSwitch;
	public int playState = 0;
	public int scaleMode = AppSettings.zoom;
	public int mediaType = 0;
	public int repeatMode = 1;
	public int dpadLayout = -1;
	/**
	 * Set once a held select key has produced a long press, so the matching key-up does not also
	 * send a click.
	 */
	private boolean longPressHandled = false;
	public boolean doodleEnabled = false;
	private ImageView cursorIcon = null;
	private Timer hideTimer = null;
	public boolean backPressed = false;

	/**
	 * The first call builds the views because overlayLayout is still null; later calls close
	 * dialogs and reapply scaleMode for the new size. In both cases orientation layout and text
	 * sizes are refreshed before the view params are read back.
	 */
	public void setVideoRect(int left, int top, int width, int height) {
		displayMode = left;
		pendingAction = top;
		viewWidth = width;
		viewHeight = height;
		if (overlayLayout == null) {
			Log.i("_ADJNI_","MPlayer["+playerIndex+"] initUI = "+viewWidth+"x"+viewHeight+"@"+displayMode+","+pendingAction);
			initViews();
		} else {
			Log.i("_ADJNI_","MPlayer["+playerIndex+"] Resize = "+viewWidth+"x"+viewHeight+"@"+displayMode+","+pendingAction);
			closeDialogs(0);
			setScaleMode(2, scaleMode);
		}
		updateLayoutForOrientation();
		updateTextSizes();
		if (hdVideoView != null)
			galleryParams = hdVideoView.getLayoutParams();
		if (sdVideoView != null)
			hdVideoParams = sdVideoView.getLayoutParams();
		if (sdNativeView != null)
			nativeLayoutParams = sdNativeView.getLayoutParams();
	}

	/**
	 * Places a dialog inside the player rectangle instead of the screen centre, with 80% opacity
	 * and no background dim.
	 */
	public void positionDialog(Dialog dialog, int contentViewId, boolean useViewSize) {
		WaxPlayer player = WaxPlayService.currentPlayer;
		if (player != null) {
			player.setupDialogWindow(dialog.getWindow());
		}
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		int width = 0, height = 0;
		try {
			View rootView = window.getDecorView();
			// With an id, the size comes from that child view. Without one it comes from the
			// window params, which may hold non-positive values, and those trigger the measure
			// fallback below.
			if (contentViewId != 0) {
				rootView = dialog.findViewById(contentViewId);
				width = rootView.getWidth();
				height = rootView.getHeight();
			} else {
				width = params.width;
				height = params.height;
			}
			// A view that has not been laid out yet reports 0x0, so it is measured unconstrained
			// to get a usable size.
			if (width <= 0 || height <= 0) {
				rootView.measure(View.MeasureSpec.UNSPECIFIED,
						View.MeasureSpec.UNSPECIFIED);
				width = rootView.getMeasuredWidth();
				height = rootView.getMeasuredHeight();
			}
		} catch (Exception e) {
		}
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		params.alpha = 0.8f;
		if (width > 0 && height > 0) {
			// The rectangle origin is made relative to the sender bounds only when it lies at or
			// past them. This avoids shifting a value that is already relative into negative
			// space.
			int offsetX = displayMode;
			if (offsetX >= SenderUtils.boundsLeft)
				offsetX -= SenderUtils.boundsLeft;
			int offsetY = pendingAction;
			if (offsetY >= SenderUtils.boundsTop)
				offsetY -= SenderUtils.boundsTop;
			// Centres the dialog in the rectangle; e.g. displayMode 100, boundsLeft 0, viewWidth
			// 1280 and a width of 400 give x = 100 + 440 = 540.
			if (useViewSize) {
				offsetX += (viewWidth - width) / 2;
				offsetY += (viewHeight - height) / 2;
				params.x = offsetX;
				params.y = offsetY;
			} else if (params.x < offsetX || params.y < offsetY) {
				params.x += offsetX;
				params.y += offsetY;
			}
			params.gravity = Gravity.TOP | Gravity.LEFT;
		}
		window.setAttributes(params);
	}

	public void sendTextMessage(String text) {
		Message msg = Message.obtain();
		msg.obj = text;
		msg.what = 27;
		// Removing queued 27 messages first means only the newest text is delivered when several
		// arrive quickly.
		handler.removeMessages(27);
		handler.sendMessage(msg);
	}

	/**
	 * The text is held in bannerText rather than in the message, so a later call overwrites it
	 * even if an earlier delayed message is still pending.
	 */
	public void scheduleSubtitle(String text, int delayMs) {
		bannerText = text;
		handler.sendEmptyMessageDelayed(32, delayMs);
	}

	public void gotoStop2(boolean resetState, int fromUser, boolean playNext) {
		Log.i("_ADJNI_","MPlayer["+playerIndex+"] gotoStop("+resetState+", "+fromUser+", "+playNext+")");
		// Stops before reporting, so the service is told about a stop that has already happened;
		// the reset through onPlaybackFinished comes last.
		stop(false, fromUser);
		if (playNext && WaxPlayer.playService != null)
			WaxPlayer.playService.reportStop(mediaPath, WaxPlayer.buildStopState(mediaPath, repeatMode));
		if (resetState)
			onPlaybackFinished(fromUser);
	}

	/**
	 * Ignored unless forced or mediaType is 2. The album argument is stored in this.cookie and the
	 * cookie argument in albumName. Message 36 is posted even when updateInfo is false.
	 */
	public void setMediaInfo(boolean force, boolean updateInfo, String cover,
			String artist, String album, String cookie, String path) {
		if (!force && mediaType != 2)
			return;
		if (updateInfo) {
			coverPath = cover;
			artistName = SenderUtils.unescapeString(artist);
			this.cookie = SenderUtils.unescapeString(album);
			albumName = SenderUtils.unescapeString(cookie);
			audioPath = path;
		}
		handler.sendEmptyMessage(36);
	}

	/**
	 * The three flags work independently, so callers can cancel the timer without dropping a
	 * loaded ad, or zero the counter that showAdIfNeeded checks.
	 */
	public void resetAdState(boolean removeView, boolean cancelTimer,
			boolean resetCount) {
		if (removeView) {
			try {
				if (adView != null) {
					// The view is removed from the overlay only if it is still attached, but it is
					// destroyed either way; any exception is swallowed so the state below is
					// always cleared.
					int index = overlayLayout.indexOfChild(adView);
					if (index >= 0)
						overlayLayout.removeView(adView);
					((AdView) adView).destroy();
				}
			} catch (Exception e) {
			}
			adView = null;
			adViewLoaded = false;
			if (adImage != null) {
				adImage.setVisibility(View.GONE);
			}
			adImage = null;
			adImageLoaded = false;
		}
		if (cancelTimer) {
			if (adTimer != null) {
				adTimer.cancel();
				adTimer = null;
			}
		}
		if (resetCount) {
			adShowCount = 0;
		}
	}

	/**
	 * Returns false, letting the key pass on, unless autoFocus is set and the current player is in
	 * the foreground and not suspended. With controlMode 1 and a positive play mode, arrows move a
	 * cursor; otherwise arrows seek and select toggles playback.
	 */
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		if(debugLog)
			Log.i("_ADJNI_","MPlayer["+playerIndex+"] onKeyDown called = "+keyCode+" from "+(Build.VERSION.SDK_INT >= 9 ? event.getSource() : -1));
		if (!autoFocus)
			return false;
		if (WaxPlayService.currentPlayer != null
				&& WaxPlayService.currentPlayer.isForeground && !isSuspended()) {
			boolean isKeyDown = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
					|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
					|| keyCode == KeyEvent.KEYCODE_DPAD_UP
					|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
			boolean isKeyDpad = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
					|| keyCode == KeyEvent.KEYCODE_ENTER
					|| (defaultNetworkQuality > 0 && keyCode == defaultNetworkQuality);
			if (isKeyDown || isKeyDpad) {
				if (controlMode == 1 && getPlayMode() > 0) {
					int count;
					// The first press starts tracking and counts as one; repeats use the repeat
					// count, so a held arrow moves the cursor further per event.
					if (event.getRepeatCount() == 0) {
						longPressHandled = false;
						event.startTracking();
						count = 1;
					} else {
						count = event.getRepeatCount();
					}
					// Holding the select key turns into a single long press
					if (!longPressHandled && count > 2 && isKeyDpad) {
						sendLongPress(0, 0, true);
						longPressHandled = true;
						return true;
					}
					int dx;
					int dy;
					// On BenQ devices the directions are forwarded as key events instead
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						if (WaxPlayService.man.equals("BenQ_SuZhou")) {
							sendKeyEvent(dpadLayout == 1 ? 37 : keyCode);
							return true;
						}
						dy = 0;
						dx = 5;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						if (WaxPlayService.man.equals("BenQ_SuZhou")) {
							sendKeyEvent(dpadLayout == 1 ? 39 : keyCode);
							return true;
						}
						dy = 0;
						dx = -5;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
						if (WaxPlayService.man.equals("BenQ_SuZhou")) {
							sendKeyEvent(dpadLayout == 1 ? 38 : keyCode);
							return true;
						}
						dx = 0;
						dy = 5;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
						if (WaxPlayService.man.equals("BenQ_SuZhou")) {
							sendKeyEvent(dpadLayout == 1 ? 40 : keyCode);
							return true;
						}
						dx = 0;
						dy = -5;
					} else {
						return true;
					}
					// Repeats double the delta and halve the number of events. With count 4, dx 5
					// becomes 10 and the loop sends 2 events; count 3 also sends 2; a single press
					// sends one event of 5.
					int step = 1;
					if (count > 1) {
						step = 2;
						dx += dx;
						dy += dy;
					}
					for (int i = 0; i < count; i += step) {
						sendMouseEvent(cursorIcon, 1, dx, dy, 500);
					}
					return true;
				}
				// Seeking is allowed only for mediaType 1 or 2 with a duration below the cutoff.
				if (aspectLocked && controlMode == 1) {
					boolean showControls = false;
					if ((mediaType == 1 || mediaType == 2)
							&& duration < 230400000) {
						if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
							focusedId = progressBar.getProgress();
							// Bars longer than 300000 step by 60000, others by 10000. At progress
							// 5000 on a 200000 bar, left gives -5000, which clamps to 0 without
							// scheduling a seek, while the bar still moves to 0.
							focusedId -= progressBar.getMax() > 300000 ? 60000
									: 10000;
							if (focusedId < 0
									|| focusedId > progressBar.getMax())
								focusedId = 0;
							else
								scheduleSeek(focusedId, 0);
							progressBar.setProgress(focusedId);
						} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
							focusedId = progressBar.getProgress();
							focusedId += progressBar.getMax() > 300000 ? 60000
									: 10000;
							// Overshooting the end clamps to max without a seek; landing exactly
							// on max still schedules one.
							if (focusedId < 0
									|| focusedId > progressBar.getMax())
								focusedId = progressBar.getMax();
							else
								scheduleSeek(focusedId, 0);
							progressBar.setProgress(focusedId);
						} else if (keyCode == KeyEvent.KEYCODE_ENTER
								|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
							// When isPausedState returns false, the player resumes and reports a
							// resume; otherwise it pauses and reports a pause. Either way the
							// service learns the new state.
							if (!isPausedState()) {
								tryResume(1);
								if (WaxPlayer.playService != null) {
									WaxPlayer.playService.reportResume(mediaPath);
								}
								return true;
							}
							pause2(true, 1, 0);
							if (WaxPlayer.playService != null) {
								WaxPlayer.playService.reportPause(mediaPath);
							}
						} else if (keyCode == KeyEvent.KEYCODE_MENU) {
							showControls = true;
						}
						if (!controlsLocked && showControls)
							showControls(true);
					}
				}
			}
		}
		// Arrow and select keys in the seeking path also fall through to here, so they are
		// reported as unhandled after acting.
		return false;
	}

	/**
	 * On API 12+ a vertical scroll (action 8, axis 9) from a pointer device in cursor mode becomes
	 * one of two key codes chosen by the sign and by dpadLayout. It returns true even if reading
	 * the axis throws; older APIs always return false.
	 */
	public boolean handleMotion(MotionEvent event) {
		if (Build.VERSION.SDK_INT >= 12) {
			try {
				if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) == 0
						|| event.getAction() != 8 || controlMode != 1
						|| getPlayMode() <= 0)
					return false;
				float value = event.getAxisValue(9);
				sendKeyEvent(value < 0 ? (dpadLayout == 1 ? 34 : 93)
						: (dpadLayout == 1 ? 33 : 92));
			} catch (Exception e) {
			}
			return true;
		}
		return false;
	}

	public void clearBusy() {
		synchronized (busyLock) {
			paused = false;
		}
	}

	/**
	 * Out-of-range indices are ignored. Only player types 1 and 2 receive the speed, but
	 * speedIndex is updated for any type unless the view call throws.
	 */
	public void setPlaybackSpeed(int speedIndex) {
		if (speedIndex < 0 || speedIndex >= PLAYBACK_SPEEDS.length)
			return;
		try {
			float speed = PLAYBACK_SPEEDS[speedIndex];
			if (playerType == 1 && hdVideoView != null)
				hdVideoView.setPlaybackSpeed(speed);
			else if (playerType == 2 && sdVideoView != null)
				sdVideoView.setPlaybackSpeed(speed);
			this.speedIndex = speedIndex;
			handler.sendEmptyMessage(30);
		} catch (Exception e) {
		}
	}

	public void postArgsMessage(int flag1, int flag2) {
		Message msg = Message.obtain();
		msg.arg1 = flag1;
		msg.arg2 = flag2;
		msg.what = 34;
		handler.removeMessages(34);
		handler.sendMessage(msg);
	}

	public void switchPlayer(int playerType, boolean hardware) {
		// Does nothing when nothing changes, in play states 0 and 1, or for mediaTypes 3 to 7.
		if (this.playerType == playerType && hardwareDecode == hardware)
			return;
		if (playState == 0 || playState == 1)
			return;
		if (mediaType == 3 || mediaType == 4 || mediaType == 5
				|| mediaType == 6 || mediaType == 7)
			return;
		activePlayerType = playerType;
		this.playerType = playerType;
		hardwareDecode = hardware;
		Log.i("_ADJNI_", "MPlayer[" + playerIndex +"].......SWITCH to "
				+ this.playerType);
		// Blocks the calling thread for up to 5000 ms, polling every 50 ms (at most 100 polls),
		// until pendingSeeks drops to zero; message 19 is then posted either way.
		if (isBuffering) {
			isBuffering = false;
			int timeout = 5000;
			while (pendingSeeks > 0 && timeout > 0) {
				SenderUtils.sleepMs(50);
				timeout -= 50;
			}
		}
		handler.sendEmptyMessage(19);
	}

	public void postTextMessage(String text) {
		Message msg = Message.obtain();
		msg.obj = text;
		msg.what = 2;
		handler.removeMessages(2);
		handler.sendMessage(msg);
	}

	public void showAdIfNeeded(boolean autoAdvance) {
		// Loads ads on the first call, or when autoAdvance is set and neither ad view exists; the
		// counter prevents reloading on plain repeat calls.
		if (adShowCount == 0 || (autoAdvance && adView == null && adImage == null)) {
			if (WaxPlayService.adsEnabled) {
				resetAdState(true, true, false);
				loadAds();
				++adShowCount;
			}
		}
	}

	/**
	 * Ignored while busyState is non-zero. Volume and call keys skip the foreground branch and
	 * return false, so the system still handles them.
	 */
	public boolean handleKeyUp(int keyCode, KeyEvent event) {
		if(debugLog)
			Log.i("_ADJNI_","MPlayer["+playerIndex+"] onKeyUp called = "+keyCode+" from "+(Build.VERSION.SDK_INT >= 9 ? event.getSource() : -1));
		if (!autoFocus)
			return false;
		if (busyState != 0)
			return false;
		boolean isDirectional = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
		boolean isSelection = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER
				|| (defaultNetworkQuality > 0 && keyCode == defaultNetworkQuality);
		boolean isNotVolume = !(keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_ENDCALL);
		if (WaxPlayService.currentPlayer != null
				&& WaxPlayService.currentPlayer.isForeground && !isSuspended()
				&& isNotVolume) {
			if (controlMode == 1) {
				if (getPlayMode() > 0) {
					// Arrow and select key-ups are consumed in cursor mode because their work
					// happened on key-down; select sends the click only if no long press already
					// fired.
					if (isDirectional)
						return true;
					if (isSelection) {
						if (!longPressHandled)
							updateCursorIcons(0, 0, true);
						return true;
					}
				}
				if ((dialogShowing || backPressed)
						&& (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
					onBackPressedHandler();
					return true;
				}
				// With aspectLocked, select and left/right were already used for seeking on
				// key-down, so their key-ups are swallowed here.
				if (aspectLocked && (isSelection
						|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
						|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT))
					return true;
				int volume;
				// Up and down step the level from bufferingCount by one and scale it by 100 /
				// errorCount. With bufferingCount 5 and errorCount 15, up sends 6 * 100 / 15 = 40.
				// mediaType 3 is excluded.
				if (soundEnabled && keyCode == KeyEvent.KEYCODE_DPAD_UP
						&& mediaType != 3) {
					getBufferPercent();
					volume = bufferingCount + 1;
				} else if (soundEnabled && keyCode == KeyEvent.KEYCODE_DPAD_DOWN
						&& mediaType != 3) {
					getBufferPercent();
					volume = bufferingCount - 1;
				} else {
					autoHideControls();
					if ((keyCode == KeyEvent.KEYCODE_BACK
							|| keyCode == KeyEvent.KEYCODE_ESCAPE)
							&& mediaType == 2
							&& !WaxPlayService.man.equals("TRIPATH")) {
						if (WaxPlayService.currentPlayer != null
								&& WaxPlayService.currentPlayer.backMode == 1)
							showBackgroundDialog();
					}
					return true;
				}
				setVolume(volume * 100 / errorCount, true);
				return true;
			}
			// Outside cursor mode, only back, escape and menu get handled; any other key restarts
			// the hide timer and is reported as unhandled.
			if (keyCode == KeyEvent.KEYCODE_BACK
					|| keyCode == KeyEvent.KEYCODE_ESCAPE
					|| keyCode == KeyEvent.KEYCODE_MENU) {
				autoHideControls();
				return true;
			}
			startControlsHideTimer();
		}
		return false;
	}

	/**
	 * Skipped while busy or while dialogs are locked globally. Each dialog is cancelled, then
	 * dismissed, then dropped, so a later show creates a fresh one.
	 */
	public void closeDialogs(int mode) {
		if (busyState != 0)
			return;
		if (WaxPlayer.dialogsLocked)
			return;
		if (mainDialog != null) {
			mainDialog.cancel();
			mainDialog.dismiss();
			mainDialog = null;
		}
		if (patternDialog != null) {
			patternDialog.cancel();
			patternDialog.dismiss();
			patternDialog = null;
		}
		if (dialogHelper != null) {
			dialogHelper.cancel();
			dialogHelper.dismiss();
			dialogHelper = null;
		}
		if (hidDialog != null) {
			hidDialog.cancel();
			hidDialog.dismiss();
			hidDialog = null;
		}
		if (castDelegate != null) {
			castDelegate.cancel();
			castDelegate.dismiss();
			castDelegate = null;
		}
		if (airplayDelegate != null) {
			airplayDelegate.cancel();
			airplayDelegate.dismiss();
			airplayDelegate = null;
		}
		if (continueDialog != null) {
			continueDialog.cancel();
			continueDialog.dismiss();
			continueDialog = null;
		}
		if (loadingTask != null) {
			loadingTask.cancelPrompt();
		}
		// Only mode 0 also removes the overlay, and only when dialogState is 1; setVideoRect uses
		// mode 0 on resize.
		if (dialogState == 1 && mode == 0) {
			dismissOverlay();
		}
	}

	public void setOverlayEnabled(boolean enabled) {
		// Always sets autoFocus, which both key handlers require before doing anything, even when
		// the overlay colour is set back to black.
		autoFocus = true;
		overlayColor = enabled ? (altColorMode ? 0xFFFFC1C1 : 0xFFFFFF99)
				: Color.BLACK;
		setOverlayVisible(true);
	}

	/**
	 * Returns false if the current player or its doodleMenu is missing or of the wrong type. Every
	 * listener callback does nothing unless isAtEnd() holds, and each one forwards a mark command
	 * to the current player.
	 */
	public boolean setupDoodleMenu() {
		try {
			DoodleMenu menu = (DoodleMenu) (WaxPlayService.currentPlayer.doodleMenu);
			menu.setDoodleMenuListener(new DoodleMenu.Listener() {
				@Override
				public void onBack() {
					if (!isAtEnd())
						return;
					SenderUtils.runMarkCommand(WaxPlayService.currentPlayer,
							"markback,");
				}

				@Override
				public void onPenColorChanged(int color) {
					if (!isAtEnd())
						return;
					SenderUtils.runMarkCommand(
							WaxPlayService.currentPlayer,
							"marksetpen,col="
									+ (color & 0x00FFFFFF));
				}

				@Override
				public void onMarkModeChanged(int drawingMode) {
					if (!isAtEnd())
						return;
					if (drawingMode != 0) {
						SenderUtils.runMarkCommand(WaxPlayService.currentPlayer,
								"markstart,");
						// Entering drawing mode saves adaptiveFlag into audioEnabled before
						// forcing it true; leaving drawing mode goes through restorePlayerState
						// instead.
						audioEnabled = adaptiveFlag;
						adaptiveFlag = true;
						doodleEnabled = true;
					} else
						restorePlayerState(false);
				}

				@Override
				public void onShapeChanged(int shapeMode) {
					if (!isAtEnd())
						return;
					if (shapeMode == 1) {
						SenderUtils.runMarkCommand(WaxPlayService.currentPlayer,
								"marksettype,type=rect");
					} else if (shapeMode == 2) {
						SenderUtils.runMarkCommand(WaxPlayService.currentPlayer,
								"marksettype,type=doodle");
					} else
						return;
				}

				@Override
				public void onPenWidthChanged(int brushSize) {
					if (!isAtEnd())
						return;
					SenderUtils.runMarkCommand(WaxPlayService.currentPlayer,
							"marksetpen,wid=" + brushSize);
				}

				@Override
				public void onClear() {
					if (!isAtEnd())
						return;
					SenderUtils.runMarkCommand(WaxPlayService.currentPlayer,
							"markclear,");
				}

				@Override
				public void onClose() {
					if (!isAtEnd())
						return;
					try {
						((DoodleMenu) WaxPlayService.currentPlayer.doodleMenu).hideMenu();
						WaxPlayService.currentPlayer.doodleMenuClosed = true;
					} catch (Exception e) {
					}
					// Any queued 31 is dropped and a new one is posted 50 ms later, so rapid
					// closes cause a single follow-up.
					handler.removeMessages(31);
					handler.sendEmptyMessageDelayed(31, 50);
				}

				@Override
				public void onOptionSelected(int option) {
					if (!isAtEnd())
						return;
				}
			});
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
