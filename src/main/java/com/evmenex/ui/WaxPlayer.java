/*
 * The player: a full-screen activity that hosts up to four PlayerFragment windows, one for each
 * sender (the fragment's senderHost). WaxPlayerHandler is its handler: message
 * 4 adds a window's fragment, 5 removes one, 9 closes the player once no window is left, 6 lays
 * the windows out again. The service hands it URLs to play (playUrl); each window plays on a
 * thread of its own through PlayerFragment.play and reports its state back to the service.
 */
package com.evmenex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.overlay.AppSettings;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.doodle.DoodleMenu;
import com.evmenex.droidsender.doodle.DoodleWindow;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class WaxPlayer extends FragmentActivity {

	public static final String EXTRA_HOST = "host";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_TITLE = "title";
	/** The protocol number of plays that come from this device's own sender. */
	public static final int LOCAL_PROTOCOL = 8;

	/** The service the windows report to (callers also named it service, instance, notifier). */
	public static WaxPlayService playService = null;
	public static final ReentrantLock playerLock = new ReentrantLock();
	/** The hotspot helper of the info panel; it needs root, so there is none. */
	public static Object hotspotManager = null;
	public static boolean finishing = false;
	public static boolean dialogsLocked = false;
	public static boolean dialogsSuppressed = false;
	public static boolean overlayLocked = false;
	public static boolean simpleControls = false;
	/** Number of windows that hold a fragment. */
	public static int playerCount = 0;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/** Per sender and protocol: 1 once the user stopped the item, 0 when it started or failed. */
	private static final HashMap<String, Integer> sessionStates = new HashMap<String, Integer>();

	/** True from creation until the player closes (callers also named it ready, active, isActive, isForeground). */
	public boolean isRunning = false;
	/** The player's handler (PlayerFragment also named it handler). */
	public Handler uiHandler = null;
	public FrameLayout mainLayout = null;
	public final PlayerFragment[] players = new PlayerFragment[4];
	public final int[] playerContainerIds = new int[4];
	private final FrameLayout[] containers = new FrameLayout[4];
	public PlayerFragment playerFragment = null;
	public int pauseState = 0;
	public int holdCount = 0;
	/** 1 for one window filling the screen. */
	public int playerMode = 1;
	public int targetOrientation = 0;
	public int backMode = 0;
	public int layoutMode = 0;
	public int screenMode = 0;
	/** Index of the player menu that is open, -1 when none is. */
	public int openMenuIndex = -1;
	public Object doodleMenu = null;
	public boolean doodleMenuVisible = false;
	public boolean doodleMenuClosed = false;
	/** The doodle window while it is open (AppConstants.runMarkCommand's markstart opens it). */
	public Object mediaHandle = null;
	private int selectedPlayer = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("_ADJNI_", "MActivity onCreate called");
		finishing = false;
		uiHandler = new WaxPlayerHandler(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		mainLayout = new FrameLayout(this);
		mainLayout.setBackgroundColor(0xFF000000);
		setContentView(mainLayout);
		if (AppSettings.doodleView == 1)
			doodleMenu = new DoodleMenu(this, mainLayout);
		applyWindowFlags(getWindow());
		isRunning = true;
		WaxPlayService.currentPlayer = this;
		WaxPlayService.playerRunning = true;
		playIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		playIntent(intent);
	}

	@Override
	protected void onDestroy() {
		Log.i("_ADJNI_", "MActivity onDestroy called");
		isRunning = false;
		restoreState(true, false);
		if (WaxPlayService.currentPlayer == this) {
			WaxPlayService.currentPlayer = null;
			WaxPlayService.playerRunning = false;
		}
		super.onDestroy();
	}

	private void playIntent(Intent intent) {
		if (intent == null || intent.getStringExtra(EXTRA_URL) == null)
			return;
		playUrl(intent.getStringExtra(EXTRA_HOST), intent.getStringExtra(EXTRA_URL),
				intent.getIntExtra(EXTRA_TYPE, 0), intent.getStringExtra(EXTRA_TITLE));
	}

	/**
	 * Plays url for the sender at host in that sender's window; a new sender gets a free window
	 * (up to the service's window count), or else the first one. The fragment plays on a thread
	 * of its own once its view exists.
	 */
	public void playUrl(final String host, final String url, final int type, final String title) {
		if (Thread.currentThread() != getMainLooper().getThread()) {
			runOnUiThread(new Runnable() {
				public void run() {
					playUrl(host, url, type, title);
				}
			});
			return;
		}
		int slot = -1;
		int count = Math.max(1, Math.min(players.length, WaxPlayService.windowCount));
		// A window whose item has ended (suspended) is about to be removed (its message 15, then 5):
		// the next item takes a window of its own, which that removal leaves in place.
		for (int i = 0; i < players.length; i++)
			if (players[i] != null && players[i].isSuspended() && count < players.length)
				count++;
		for (int i = 0; i < players.length && slot < 0; i++)
			if (players[i] != null && host.equals(players[i].senderHost) && !players[i].isSuspended())
				slot = i;
		for (int i = 0; i < count && slot < 0; i++)
			if (players[i] == null)
				slot = i;
		if (slot < 0)
			slot = 0;
		final PlayerFragment fragment;
		if (players[slot] == null) {
			FrameLayout container = new FrameLayout(this);
			container.setId(View.generateViewId());
			mainLayout.addView(container);
			containers[slot] = container;
			playerContainerIds[slot] = container.getId();
			fragment = new PlayerFragment(this, slot + 1, host, container);
			players[slot] = fragment;
			uiHandler.sendMessage(uiHandler.obtainMessage(4, host));
		} else {
			fragment = players[slot];
		}
		selectedPlayer = slot;
		new Thread() {
			public void run() {
				// PlayerFragment.play needs the fragment's views, built at its first layout: wait for them (up to 10 s).
				for (int t = 0; t < 200 && (fragment.getView() == null || fragment.overlayLayout == null) && isRunning; t++)
					sleepQuietly(50);
				if (!isRunning || fragment.getView() == null || fragment.overlayLayout == null)
					return;
				if (!fragment.isIdle())
					fragment.stop(false, 1);    // reported under the host it played for
				fragment.senderHost = host;
				fragment.mediaType = type;
				fragment.protocol = LOCAL_PROTOCOL;
				WaxPlayService.reportLocalState(host, 1);
				int ret = fragment.play(url, "", 0.0f, 100, 0, title, "");
				Log.i("_ADJNI_", "MActivity play " + url + " = " + ret);
				if (ret != 1 && WaxPlayService.lps(host) == 1)
					WaxPlayService.reportLocalState(host, 0);
				else if (ret == 1)
					runOnUiThread(new Runnable() {
						public void run() {
							focusPlayer(fragment.playerIndex - 1, true);
						}
					});
			}
		}.start();
	}

	private static void sleepQuietly(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// ---- the window slots, used by WaxPlayerHandler ----

	/**
	 * add 1: the window whose fragment for path waits to be added. add -1: the window of the
	 * fragment with the 1-based index (or, without one, the window for path). -1 when none.
	 */
	public int findPlayerSlot(int add, int index, String path) {
		if (add < 0 && index > 0 && index <= players.length && players[index - 1] != null)
			return index - 1;
		for (int i = 0; i < players.length; i++) {
			PlayerFragment p = players[i];
			if (p == null || path == null || !path.equals(p.senderHost))
				continue;
			if (add > 0 && p.isAdded())
				continue;
			return i;
		}
		return -1;
	}

	/** Lays the windows out: one fills the screen, two side by side, three or four in a 2x2 grid. */
	public void relayoutPlayers() {
		int n = 0;
		for (PlayerFragment p : players)
			if (p != null)
				n++;
		playerCount = n;
		playerMode = n <= 1 ? 1 : 2;
		int w = mainLayout.getWidth() > 0 ? mainLayout.getWidth() : screenWidth;
		int h = mainLayout.getHeight() > 0 ? mainLayout.getHeight() : screenHeight;
		int k = 0;
		for (int i = 0; i < players.length; i++) {
			FrameLayout c = containers[i];
			if (c == null)
				continue;
			if (players[i] == null) {
				mainLayout.removeView(c);
				containers[i] = null;
				continue;
			}
			FrameLayout.LayoutParams lp;
			if (n <= 1) {
				lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			} else if (n == 2) {
				lp = new FrameLayout.LayoutParams(w / 2, h);
				lp.leftMargin = k * (w / 2);
			} else {
				lp = new FrameLayout.LayoutParams(w / 2, h / 2);
				lp.leftMargin = (k % 2) * (w / 2);
				lp.topMargin = (k / 2) * (h / 2);
			}
			c.setLayoutParams(lp);
			k++;
		}
	}

	public void clearPlayers() {
		for (int i = 0; i < players.length; i++) {
			players[i] = null;
			playerContainerIds[i] = 0;
		}
		relayoutPlayers();
	}

	/** Closes the player; with finish the activity ends. */
	public void closePlayback(boolean finish) {
		if (finish) {
			isRunning = false;
			finishing = true;
			finish();
		}
	}

	/** A window of the given sender and protocol ("*" and -1 match any) is mirroring (media types 4-7). */
	public boolean isLocked(String host, int protocol) {
		for (PlayerFragment p : players) {
			if (p == null)
				continue;
			if (!"*".equals(host) && !host.equals(p.senderHost))
				continue;
			if (protocol >= 0 && p.protocol != protocol)
				continue;
			if (p.mediaType >= 4 && p.mediaType <= 7)
				return true;
		}
		return false;
	}

	/** No window plays anything. */
	public boolean isIdle() {
		for (PlayerFragment p : players)
			if (p != null && !p.isIdle())
				return false;
		return true;
	}

	public boolean isStopping() {
		return finishing || isFinishing();
	}

	public int getVideoWidth(String host) {
		PlayerFragment p = findPlayer(host);
		return p == null ? 0 : p.getVideoWidth();
	}

	public int getVideoHeight(String host) {
		PlayerFragment p = findPlayer(host);
		return p == null ? 0 : p.getVideoHeight();
	}

	private PlayerFragment findPlayer(String host) {
		for (PlayerFragment p : players)
			if (p != null && ("*".equals(host) || host.equals(p.senderHost)))
				return p;
		return null;
	}

	/** Moves the focus to a window (zero-based); its fragment gets the keys (callers also named it selectPlayer). */
	public void focusPlayer(int index, boolean focus) {
		if (index < 0 || index >= players.length || players[index] == null)
			return;
		selectedPlayer = index;
		// The focused window's border shows, and its controls and keys answer (setOverlayEnabled sets autoFocus).
		for (int i = 0; i < players.length; i++)
			if (players[i] != null)
				players[i].setOverlayEnabled(i == index);
		View v = players[index].getView();
		if (focus && v != null)
			v.requestFocus();
	}

	/** Whether the window with this 1-based index has the focus. */
	public boolean isPlayerSelected(int index) {
		return index - 1 == selectedPlayer;
	}

	private PlayerFragment selectedFragment() {
		if (selectedPlayer >= 0 && selectedPlayer < players.length && players[selectedPlayer] != null)
			return players[selectedPlayer];
		for (PlayerFragment p : players)
			if (p != null)
				return p;
		return null;
	}

	/** Closes the doodle menu; restore closes the doodle window too, unless keep is set. */
	public void restoreState(boolean restore, boolean keep) {
		doodleMenuVisible = false;
		if (restore && !keep) {
			if (mediaHandle instanceof DoodleWindow)
				((DoodleWindow) mediaHandle).release();
			mediaHandle = null;
		}
	}

	/** Shows the doodle menu over a mirror session, unless the user closed it in this session. */
	public void showDoodleMenu() {
		if (doodleMenu == null || doodleMenuClosed)
			return;
		doodleMenuVisible = true;
		runOnUiThread(new Runnable() {
			public void run() {
				((DoodleMenu) doodleMenu).show();
			}
		});
	}

	/** Full screen, screen kept on, navigation hidden (callers also named it setupDialogWindow). */
	public void applyWindowFlags(Window window) {
		if (window == null)
			return;
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/** Shows (or hides) the system bars over the player. */
	public void updateControls(boolean show) {
		if (show)
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		else
			applyWindowFlags(getWindow());
	}

	/** Hides the system bars after ms. */
	public void scheduleHide(int ms) {
		uiHandler.sendEmptyMessageDelayed(1, ms);
	}

	/** Counts the windows again. */
	public void refreshStatus() {
		relayoutPlayers();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		PlayerFragment p = selectedFragment();
		if (p != null && p.handleKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		PlayerFragment p = selectedFragment();
		if (p != null && p.handleKeyUp(keyCode, event))
			return true;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		PlayerFragment p = selectedFragment();
		if (p != null && p.handleMotion(event))
			return true;
		return super.onGenericMotionEvent(event);
	}

	/** Hides a view before it is taken off its layout. */
	public static void HideWholeLayoutSubview(View view) {
		if (view != null)
			view.setVisibility(View.GONE);
	}

	/** Marks the item of a sender and protocol as stopped by the user (1) or not (0). */
	public static void setSessionState(String host, int protocol, int state) {
		synchronized (sessionStates) {
			sessionStates.put(host + "#" + protocol, state);
		}
	}

	/** 1 when the user stopped the sender's item on this protocol, else 0. */
	public static int getSessionState(String host, int protocol) {
		synchronized (sessionStates) {
			Integer state = sessionStates.get(host + "#" + protocol);
			return state == null ? 0 : state;
		}
	}
}
