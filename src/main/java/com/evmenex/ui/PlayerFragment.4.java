/*
 * Watches a player instance through startup, buffering and playback, and keeps its on-screen text,
 * subtitle lines and mouse forwarding in step. Most UI work goes to `handler` as numbered
 * messages, while Timers post message 7 on a fixed period and the cancel helpers tear them down.
 * runPlaybackLoop polls playState every 50 ms, retries with another playerType when switching is
 * allowed, and on success starts the global timer and reports playback. The shared busyState gates
 * nearly everything: any nonzero value makes dismissOverlay, startGlobalTimer and updateSubtitle
 * return early, and 1 aborts the loop's waits.
 */
package com.evmenex.ui;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.SenderUtils;
import com.evmenex.utils.AppSettings;
import com.evmenex.utils.SubtitleParser;
import com.evmenex.video.SDNativeView;
import com.evmenex.video.SDVideoView;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerFragment extends Fragment implements
		View.OnFocusChangeListener, View.OnTouchListener, View.OnClickListener {
	/**
	 * Static monitor shared by every instance, held while sendMouseEvent writes
	 * cursorLayoutParams.
	 */
	private static final Object syncLock=new Object();

	public Handler handler=null;
	private Context context=null;
	
	public static boolean adaptiveFlag=true;
	public static boolean autoSwitchEnabled = false;
	public static boolean forceSwitchEnabled = false;
	/**
	 * Base for every wait in runPlaybackLoop: at 60000 the start wait is 20000 ms and the
	 * buffering wait with delay 0 is 48000 ms.
	 */
	public static int longTimeoutMs = 60000;
	public int playerNumber=1;
	public String mediaPath="";
	public int displayMode=0;
	public int pendingAction=0;
	private int videoWidth=1;
	private int videoHeight=1;
	public String mediaUrl=null;
	public String altUrl=null;
	public String audioInfo="";
	public String userAgent="";
	public int bufferedPercent=0;
	public boolean hlsMode=false;
	public int duration=0;
	private int syncCounter=0;
	/**
	 * Decremented once per runPlaybackLoop call whatever its outcome.
	 */
	private int pendingSeeks=0;
	private int dialogState=0;
	public int busyState=0;
	public long lastBackPressTime=0L;
	private final Object lockC = new Object();

	public SDVideoView sdVideoView = null;
	public SDNativeView sdNativeView = null;

	private LinearLayout bottomBar = null;
	private ImageView logoView = null;
	private TextView lyricLine1View = null;	
	private TextView titleView2 = null;	
	private TextView brightnessView = null;
	private RelativeLayout controlBar2 = null;
	private View focusView = null;
	
	public LinearLayout controlBar = null;
	public static boolean debugLog = false;
	public static boolean isLocked = false;
	private VolumeListener gestureHelper = null;
	public static boolean fallbackEnabled = true;	
	public static boolean autoHideEnabled2 = false;
	public String castSessionId = null;
	public boolean autoFocus = false;
	private SubtitleParser subtitleTrack = null;
	private SubtitleParser loadTask = null;
	private SubtitleParser primaryTimeline = null;
	/**
	 * Last subtitle index drawn; starting at -1 lets position 0 draw the first time.
	 */
	private int selectedIndex = -1;
	private Timer globalTimer = null;
	private TimerTask globalTask = null;
	private Timer progressTimer = null;
	public int playerType = AppSettings.playerSwitch;
	public int playState = 0;
	/**
	 * Milliseconds spent in the buffering and playing waits, carried from one into the next so
	 * both share one budget.
	 */
	public int bufferCount=0;
	private boolean isReleased=false;
	public int mediaType = 0;
	public int repeatMode = 1;
	private boolean cursorShown=false;
	public int sourceWidth = -1;	
	public int audioTrackIndex = -1;
	/**
	 * Sidecar subtitle suffixes, built once and shared by all instances.
	 */
	private static ArrayList<String> playlistUrls;

	private WindowManager.LayoutParams cursorLayoutParams = null;
	private ImageView cursorIcon = null;
	private ImageView centerIcon = null;

	private Timer hideTimer = null;
	private Timer dragTimer = null;

	/**
	 * Closes the gesture helper only when dialogState is 1 and the overlay is not locked, then
	 * with autoFocus hands focus to focusView if enabled, else to controlBar.
	 */
	private void dismissOverlay() {
		if (busyState != 0)
			return;
		if (!WaxPlayer.overlayLocked) {
			if (dialogState == 1) {
				if (gestureHelper != null) {
					gestureHelper.cancel();
					gestureHelper.dismiss();
					gestureHelper = null;
				}
				
				if ( autoFocus ) {
					if ( focusView != null && focusView.isEnabled()) {
						focusView.requestFocus();
					} else {
						controlBar.requestFocus();
					}
	
				}
				dialogState = 0;
			}
		}
	}
	
	/**
	 * Drops the reference after cancelling because a cancelled java.util.Timer cannot be scheduled
	 * again.
	 */
	private void cancelProgressTimer() {
		if (busyState != 0 && progressTimer == null)
			return;
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
	}

	private void cancelMouseTimer() {
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer = null;
		}
	}

	private void cancelIdleTimer() {
		if (dragTimer != null) {
			dragTimer.cancel();
			dragTimer = null;
		}
	}

	/**
	 * Makes at most two attempts (action 0 and 1) and returns 1 only once playState reaches 3;
	 * delay extends every budget, and completed controls the failure cleanup.
	 */
	private int runPlaybackLoop(int action, int delay, boolean completed) {
		int result = 0;
		while (action < 2 && busyState!=1) {

			int timer1 = longTimeoutMs / 3;
			while ((busyState!=1) && (playerType != 0) && (playState == 0)
					&& timer1 > 0) {
				SenderUtils.sleepMs(50);
				timer1 -= 50;
			}
			bufferCount = 0;
			// Bounded by (longTimeoutMs + delay) * 4 / 5; with 60000 and delay 5000 that is 52000
			// ms, leaving 13000 ms of the 65000 total for the next wait.
			while ((busyState!=1) && (playerType != 0) && (playState == 1)
					&& bufferCount < (longTimeoutMs + delay) * 4 / 5) {
				SenderUtils.sleepMs(50);
				bufferCount += 50;
			}
			if ((busyState!=1) && (playerType != 0) && (playState == 2)) {
				// Ends when playState or playerType drops to 0, isAtEnd() returns true, or the
				// total budget is spent.
				while ((busyState!=1) && playerType != 0 && playState != 0
						&& !isAtEnd() && bufferCount < longTimeoutMs + delay) {
					SenderUtils.sleepMs(50);
					bufferCount += 50;
				}
				int currentType = playerType;
				if (currentType != 0 && playState != 0
						&& bufferCount < longTimeoutMs + delay) 
				{
					// Player 1 with a negative duration and auto-switch either moves to player 2
					// and retries (fallback off) or takes a fixed duration (fallback on).
					if (currentType == 1 && getDuration() < 0
							&& mediaType != 3 && autoSwitchEnabled)
					{
						if (!fallbackEnabled) {
							playerType = 2;
							isReleased = true;
							handler.sendEmptyMessage(9);
							SenderUtils.sleepMs(1000);
							action++;
							continue;
						}
						Log.i("_ADJNI_", "MPlayer[" + playerNumber + "]...duration = " + getDuration());
						duration = 230400000;
					} else if (getDuration() <= 0 && mediaType != 3) {
						// Waits up to 5000 ms for player 1 or 3000 ms otherwise; both are
						// multiples of 50, so timer2 hits exactly 0 only when no duration arrived,
						// while a stop leaves it positive and keeps duration.
						int timer2 = (playerType == 1) ? 5000 : 3000;
						while (timer2 > 0 && playerType != 0
								&& playState != 0) {
							SenderUtils.sleepMs(50);
							timer2 -= 50;
							if (getDuration() > 0)
								break;
						}
						if (timer2 == 0) {
							// no duration reported
							duration = 230400000;
						}
					}
				}
				// Still inside the budget, so playback is confirmed: state 3, messages 4 and 8,
				// and an immediate seek message with arg1 1.
				if (playerType != 0 && playState != 0
						&& bufferCount < longTimeoutMs + delay) {
					playState = 3;
					handler.sendEmptyMessage(4);
					handler.sendEmptyMessage(8);
					postSeekMessage(1, 0, -1);
				}
			}
			if (playerType != 0 && playState == 3) {
				if (mediaType == 3) {
					handler.sendEmptyMessage(12);
				}				
				if (mediaType == 1) {
					// bufferedPercent is read here as the port; only values 56789 to 56798 start
					// the sidecar subtitle search.
					int port = bufferedPercent;
					if (port >= 56789 && port <= 56798) {
						// for subtitle
						if(playlistUrls==null) {
							playlistUrls = new ArrayList<String>();
							playlistUrls.add(".srt");
							playlistUrls.add(".ssa");
							playlistUrls.add(".ass");
						}
						if(WaxPlayService.instance.canLoadSubtitles()) {
							new Thread() {
								@Override
				                public void run() { 
				                	for(int tx=0;tx<playlistUrls.size() && playState!=0;tx++) {
					                	String xurl = mediaUrl.substring(0, mediaUrl.lastIndexOf('.')) + playlistUrls.get(tx);
					                	primaryTimeline = new SubtitleParser();
					                	if(primaryTimeline.loadSubtitle(xurl, 15000)>0) {
											if (WaxPlayService.liteMode) {
												WaxPlayService service = WaxPlayer.playService;
												if (service != null) {
													service.showMessage(8, false, getContext().getString(com.evmenex.airplayer2.R.string.set_srt_disabled_lite), 0);
												}
											}
											break;
					                	} else {
					                		primaryTimeline.clear();
					                		primaryTimeline = null;					                	
					                	}
					                }
				                }
				            }.start();							
						}
					}
				}
				
				// First tick after 500 ms, then every 500 ms.
				startGlobalTimer(500, 500);
				WaxPlayService.onPlaybackStarted();

				String surl = mediaUrl;
				if (mediaType == 4 || mediaType == 5 
						|| mediaType == 6 || mediaType == 7 ) {
					surl = "http://mirroring_"+mediaType; 
				}
				if(hlsMode) surl = altUrl;
				WaxPlayService.reportPlaying(mediaPath, mediaType, repeatMode, surl, duration);
				// busyState may have turned 1 during reporting, so playback is stopped and the
				// title reset instead of announcing a media start.
				if (busyState == 1) {
					gotoStop2(false, 1, false);
					WaxPlayService service = WaxPlayer.playService;
					if(service != null) {
						service.resetTitle(mediaPath);
					}
				} else if (mediaType == 1 || mediaType == 2 ) {
					WaxPlayService.onMediaStarted();
				}
				result = 1;
				break;
			}
			// On failure with player 1 still active, auto-switch moves to player 2, while
			// forceSwitchEnabled keeps type 1 and only restarts it; either way one retry follows.
			if((autoSwitchEnabled || forceSwitchEnabled) && playerType==1 && playState!=0)
			{
				if(!forceSwitchEnabled) playerType = 2;
				isReleased = true;
				handler.sendEmptyMessage(9);
				SenderUtils.sleepMs(1000);
				action++;
				continue;				
			}			
			// A first attempt already on player 2 gets one plain retry.
			if (action == 0 && playState != 0 && playerType == 2) {
				action++;
				continue;
			}
			break;
		}
		if(busyState==1 && playState != 0) playState = 0;
		pendingSeeks--;
		// Failed runs with completed set post message 4 and pause with empty text unless
		// isSuspended() reports true.
		if (result == 0 && completed) {
			handler.sendEmptyMessage(4);
			if (!isSuspended()) {
				markPaused();
				postTextMessage("");
			}
		}
		return result;
	}

	/**
	 * Removes any queued message 25 first, so only the latest mouse position is pending.
	 */
	private void postDelayedMouseMessage(int x, int y, int delay) {
		cancelPendingMove();
		Message msg = Message.obtain();
		msg.arg1 = x;
		msg.arg2 = y;
		msg.what = 25;
		handler.sendMessageDelayed(msg, delay);
	}
	
	/**
	 * Message 26 carries type in arg1, value in arg2 and the text in obj.
	 */
	private void postMessageWithText(int type, String text, int value) {
		Message msg = Message.obtain();
		msg.obj = text;
		msg.arg1 = type;
		msg.arg2 = value;
		msg.what = 26;
		handler.sendMessage(msg);
	}
					
	/**
	 * Only a -255 result from the viewer triggers an access request, and a granted request leaves
	 * the path in WaxPlayerSetting.pendingText; exceptions are swallowed.
	 */
	public static void applyPathSetting(Context context, String path) {
		int result = SenderUtils.openFileWithViewer(context, path);
		if (result < 0 && result == -255) {
			try {
				if(WaxPlayService.requestAccess(context, 3)>0) {
					WaxPlayerSetting.pendingText = path;
				}				
			} catch (Exception excp) {
			}
		}
	}
	
	/**
	 * Empty or null text clears the view and makes controlBar2 INVISIBLE, keeping its layout
	 * space; lite mode does nothing.
	 */
	private void setOsdText(Spanned text) {
		if (WaxPlayService.liteMode)
			return;
		if (text != null && text.length() != 0) {
			brightnessView.setText(text);

			if (controlBar2.getVisibility() != View.VISIBLE) {
				controlBar2.setVisibility(View.VISIBLE);
			}
		} else {
			brightnessView.setText("");

			if (controlBar2.getVisibility() == View.VISIBLE) {
				controlBar2.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void checkWebViewSdk(WebView webView, String js) {
		try {
			int sdkInt = Build.VERSION.SDK_INT;
		} catch (Throwable t) {
		}
	}
	
	private void sendMouseEvent(ImageView obj, int type, int the_x, int the_y,
			int delay) {
		// Without sdNativeView all edges stay -1, giving w = h = 1, so the method returns without
		// sending anything.
		int w=-1, h=-1, x0=-1, x1=-1, y0=-1, y1=-1;
		if(sdNativeView!=null) { 
			x0=sdNativeView.rectLeft; 
			x1=sdNativeView.rectRight; 
			y0=sdNativeView.rectTop; 
			y1=sdNativeView.rectBottom; 
		}
		// Edges are inclusive: a rect from 0 to 1919 gives w = 1920.
		w=x1-x0+1; h=y1-y0+1;
		if (w <= 1 || h <= 1) return;
		// scale from the source resolution to the output size
		if(isLocked && sourceWidth>0 && audioTrackIndex>0) { 
			the_x=the_x*w/sourceWidth;
			the_y=the_y*h/audioTrackIndex;
		}
		if ( adaptiveFlag ) {
			removeOverlayView();

			synchronized (syncLock) {
				cursorLayoutParams.x = the_x;
				cursorLayoutParams.y = the_y;
	
				if (context != null) {
					int screenMode = ((WaxPlayer) context).screenMode;
				}
	
				// Types other than 1 become rect-relative and are clamped to 1..w-1 and 1..h-1; x0
				// = 100 and x = 50 give -50, clamped to 1.
				if (type != 1) {
					the_x = the_x - x0;
					the_y = the_y - y0;					
					if (the_x <= 0 ) { the_x = 1; }
					if (the_y <= 0) { the_y = 1; } 
					if ( the_x >=w) { the_x = w - 1; }
					if ( the_y >=h) { the_y = h - 1; }								
				}
			}
		}
		
		if (sdVideoView != null) {
			if (debugLog)
				Log.i("_ADJNI_", "MPlayer[" + playerNumber
						+ "] PutMiceEvent: " + type + "@" + the_x + "," + the_y
						+ "/" + w + "x" + h);
			
			// In play mode 2 the event goes through SenderUtils with negated coordinates, type 2
			// first sends action 2 and pauses 10 ms, and a result above 0 skips the local
			// putMouseEvent.
			if (getPlayMode() == 2) {
				int action;
				if (type == 3 || (type == 1 && cursorShown)) {
					action = 1;
				} else {
					if (type == 2) {
						SenderUtils.sendMouseEvent(getContext(), castSessionId, 2, -the_x, -the_y, 0);
						SenderUtils.sleepMs(10);
					}
					action = 0;
				}
				if (SenderUtils.sendMouseEvent(getContext(), castSessionId, action, -the_x, -the_y, 0) > 0)
					return;
			}

			sdVideoView.putMouseEvent(type, the_x, the_y, w, h);
		}	
	}	
	
	/**
	 * text1 goes to lyricLine1View and text2 to titleView2; bottomBar is shown when either is
	 * non-empty but never hidden here.
	 */
	private void setTitleText(String text1, String text2) {
		if (WaxPlayService.liteMode)
			return;
		
		if (text1 != null && text1.length() != 0) {
			lyricLine1View.setText(text1);
			if (lyricLine1View.getVisibility() != View.VISIBLE) {
				lyricLine1View.setVisibility(View.VISIBLE);
			}
			
			if (bottomBar.getVisibility() != View.VISIBLE) {
				bottomBar.setVisibility(View.VISIBLE);
			}
		} else {
			lyricLine1View.setText("");
			if (lyricLine1View.getVisibility() == View.VISIBLE) {
				lyricLine1View.setVisibility(View.INVISIBLE);
			}
		}
		if (text2 != null && text2.length() != 0) {
			titleView2.setText(text2);
			// A second line makes lyricLine1View visible even when text1 was empty.
			if (lyricLine1View.getVisibility() != View.VISIBLE) {
				lyricLine1View.setVisibility(View.VISIBLE);
			}			
			if (titleView2.getVisibility() != View.VISIBLE) {
				titleView2.setVisibility(View.VISIBLE);
			}
			if (bottomBar.getVisibility() != View.VISIBLE) {
				bottomBar.setVisibility(View.VISIBLE);
			}			
		} else {
			titleView2.setText("");
			if (titleView2.getVisibility() == View.VISIBLE) {
				titleView2.setVisibility(View.INVISIBLE);
			}			
		}
	}

	private void cancelPendingMove() {
		handler.removeMessages(25);
	}

	/**
	 * Removing queued messages 14 and 11 leaves only the newest seek pending; with a delay an
	 * immediate copy with arg2 0 goes first and the full message follows.
	 */
	private void postSeekMessage(int t1, int t2, int delay) {
		Message msg = Message.obtain();
		msg.arg1 = t1;
		msg.arg2 = t2;
		msg.what = 11;
		handler.removeMessages(14);
		handler.removeMessages(11);
		if (delay > 0) {
			// A separate Message is needed because the obtained one is itself sent later.
			Message msg2 = new Message();
			msg2.copyFrom(msg);
			msg2.arg2 = 0;
			handler.sendMessage(msg2);
			handler.sendMessageDelayed(msg, delay);
		} else {
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Runs the call on the web view's UI thread; any throwable from posting is ignored.
	 */
	private void postWebAction(final WebView web, final String jsstr) {
		try {
			web.post(new Runnable() {
				@Override
				public void run() {
					checkWebViewSdk(web, jsstr);
				}
			});
		} catch (Throwable t) {
			// do nothing
		}
	}
	
	/**
	 * forceShow or a non-adaptive mode sends the events at 0,0; type 3 is sent before type 4.
	 */
	private void updateCursorIcons(int x, int y, boolean forceShow) {
		ImageView target = cursorIcon;
		if (forceShow || !adaptiveFlag) {
			x = y = 0;
		}
		sendMouseEvent(target, 3, x, y, 0);
		sendMouseEvent(centerIcon, 4, x, y, 500);
	}
	
	private void cancelGlobalTimer() {
		if (busyState != 0 && globalTimer == null)
			return;
		if (globalTimer != null) {
			globalTimer.cancel();
			globalTimer = null;
		}
	}
	
	/**
	 * Creates at most one timer; the daemon thread never keeps the process alive, and schedule
	 * errors are logged, not thrown.
	 */
	private void startGlobalTimer(int delay, int period) {
		if (busyState != 0)
			return;
		if (globalTimer == null) {
			globalTimer = new Timer(true);
			try {
				globalTask = new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(7);
					}
				};
				globalTimer.schedule(globalTask, delay, period);
			} catch (IllegalArgumentException e) {
				Log.i("_ADJNI_", "MPlayer[" + playerNumber
						+ "] init global Timer error!");
			} catch (IllegalStateException e) {
				Log.i("_ADJNI_", "MPlayer[" + playerNumber + "] Timer state error!");
			}
		}
	}
	
	/**
	 * Sends a type 2 event, reset to 0,0 under the same rule as updateCursorIcons.
	 */
	private void updateGIconPosition(int x, int y, boolean forceShow) {
		ImageView target = centerIcon;
		if (forceShow || !adaptiveFlag) {
			x = y = 0;
		}
		sendMouseEvent(target, 2, x, y, 500);
	}

	private void updateSubtitle(int position, boolean force) {

		if (busyState != 0)
			return;
		// Repeats of the same non-negative index are skipped, but negative positions always
		// redraw.
		if (position >= 0 && selectedIndex == position)
			return;
		selectedIndex = position;
		String line1 = "";
		String line2 = "";
		// position 4 shows entries 4 and 5, a negative position shows entry 0 in the second row,
		// and force clears both lines.
		if (!force) {
			if (position >= 0 && subtitleTrack != null) {
				line1 = subtitleTrack.getText(position);
				line2 = subtitleTrack.getText(position + 1);
			} else if (position < 0 && subtitleTrack != null) {
				line2 = subtitleTrack.getText(0);
			}
		}
		
		setTitleText(line1, line2);
	}
}
