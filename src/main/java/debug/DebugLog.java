/*
 * Debug switches shared by the DLNA layers: the log tag DLNA_Controller writes under, the verbose
 * flag DlnaDelegate raises at log level 3 and above, and the short sleep the controller's waits use.
 */
package debug;

public class DebugLog {
	public static String TAG = "dmc";
	/**
	 * When set, DLNA_Controller opens the UPnP library's loggers to every level.
	 */
	public static boolean verbose = false;

	/**
	 * Sleeps for ms milliseconds; an interrupt ends the sleep early.
	 */
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
