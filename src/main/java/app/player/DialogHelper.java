/*
 * Holds shared static defaults for display and status: a device name, a default size of 1920 by
 * 1080, a lock, status flags and integer state codes from 0 to 4. The overlay, panel, notification
 * and reset methods are static entry points, and each body tests AppSettings.enableFlag before
 * anything else. The whole class is static state shared by every caller and is never instantiated,
 * since it is abstract.
 */
package app.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.widget.RelativeLayout;

import app.overlay.AppSettings;

import com.evmenex.ui.PlayerFragment;

import java.util.concurrent.locks.ReentrantLock;

public abstract class DialogHelper {
	public static String deviceName = "CastPlusTestDevice";
	/**
	 * The default size is public and static, so a change by any class is seen by all readers.
	 */
	public static int width = 1920;
	public static int height = 1080;
	private static final ReentrantLock lock = new ReentrantLock();
	private static boolean ready = true;
	private static boolean running = false;
	private static String message = "";
	private static boolean paused = false;
	private static boolean connected = false;
	public static boolean debug = false;
	private static BroadcastReceiver receiver = null;
	/**
	 * These state codes run from 0 for idle up to 4 for error, and are compared as plain ints
	 * rather than as an enum.
	 */
	public static int stateIdle = 0;
	public static int stateStarting = 1;
	public static int stateReady = 2;
	public static int stateBusy = 3;
	public static int stateError = 4;

	private static Object cacheA = null;
	private static Object cacheB = null;
	private static Object cacheC = null;
	private static Object cacheD = null;

	/**
	 * The orientation and controlBar flags come from the caller together with the fragment and the
	 * container the overlay would attach to.
	 */
	public static void showOverlay(PlayerFragment fragment,
								   RelativeLayout container,
								   int orientation,
								   boolean controlBar){
		if (AppSettings.enableFlag){
		}
	}

	public static void hideOverlay(){
		if (AppSettings.enableFlag){
		}
	}

	public static void showPanel(RelativeLayout container,
								 int direction,
								 boolean topPanel){
		if (AppSettings.enableFlag){
		}
	}

	public static void hidePanel(){
		if (AppSettings.enableFlag){
		}
	}

	public static void showNotification(Context context,
										String message,
										boolean persistent,
										String contentIntent,
										int iconResource,
										int notificationId){
		if (AppSettings.enableFlag){
		}
	}

	public static void dismissNotification(){
		if (AppSettings.enableFlag){
		}
	}

	public static void resetState(){
		if (AppSettings.enableFlag){
		}
	}
}
