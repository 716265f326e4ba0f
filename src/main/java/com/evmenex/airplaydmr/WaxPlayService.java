/*
 * The receiver's service and the hub of the app: it holds the shared settings, the receiver's
 * state and flags, the device name and address, the screens that are running, the on-screen
 * messages and the player's callbacks, and plays a URL on this device's own player (lpb/lps).
 *
 * The receivers themselves (AirPlay, DLNA renderer, Cast, mirroring) live in the app's native
 * library, which is not part of this build. The members that hand values to it keep the values
 * and say so; the player callbacks that would tell a sender through it do nothing else. The
 * maker's servers (activation, code registration, upgrade) are the stand-in vendor.VendorServer,
 * which refuses every code and finds no upgrade.
 */
package com.evmenex.airplaydmr;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.ui.PlayerFragment;
import com.evmenex.ui.WaxPlayer;
import com.evmenex.ui.WaxPlayer1;

import java.io.File;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;

import app.overlay.AppSettings;
import app.res.ToastHelper;
import vendor.VendorServer;

public class WaxPlayService extends Service {

	private static final String TAG = "_ADJNI_";

	/** The running service; null until it is created. */
	public static WaxPlayService instance = null;
	/** The one settings object of the app (callers elsewhere named it config, settingsStore, appSettings, preferences). */
	public static AppSettings settings = null;
	private static Context appContext = null;

	// ---- build flavour and device profile, read by AppSettings.configureForDevice ----
	/** Vendor tag of this build; the maker's own builds start with "EvmeNex". */
	public static String man = "EvmeNex";
	public static int tfb = 0;
	public static int pgb = 0;
	public static int cpuCores = 1;
	/** Per-model tables keyed by lower-case "manufacturer:model"; they came with the native library and are empty here. */
	public static HashMap<String, Integer> enhancedMirrorModels = new HashMap<String, Integer>();
	public static HashMap<String, Integer> hwDecodeMirrorModels = new HashMap<String, Integer>();
	public static HashMap<String, Integer> vitamioEnhancedModels = new HashMap<String, Integer>();
	public static HashMap<String, Integer> vitamioHwDecodeModels = new HashMap<String, Integer>();
	public static HashMap<String, Integer> highResMirrorModels = new HashMap<String, Integer>();
	public static boolean bhNoticeEnabled = true;
	public static boolean silentService = false;
	public static boolean receiversDisabled = false;
	public static boolean airplayDisabled = false;
	public static boolean dlnaDisabled = false;
	public static boolean defaultDialEnabled = true;
	/** Number of player windows (1, 2 or 4); more than one only once multiWindowEnabled. */
	public static int windowCount = 1;
	public static boolean multiWindowEnabled = false;

	// ---- the native library ----
	/** Whether the native receiver library is loaded; it is not part of this build. */
	public static boolean nativeLoaded = false;
	public static boolean nativePlayerLoaded = false;
	public static String nativeLibPath = "";
	public static String nativeLibName = "";
	public static int hws = 0;
	public static long pdp = 0;
	public static long pap = 0;
	public static long pgp = 0;
	/** Photo data pushed by a sender through the native receiver. */
	public static byte[] pd = null;
	public static Object activeSession = null;
	/** The values last handed to the receivers: language, password mode and text, audio buffer. */
	private static int receiverLanguage = 0;
	private static int receiverPasswordMode = 0;
	private static String receiverPassword = "";
	private static int[] receiverBuffer = new int[3];

	// ---- service and receiver state ----
	public static int serviceState = 0;
	public static boolean running = false;
	/**
	 * Restricted (unpaid) mode: rows of the settings list are locked and the billing row shows.
	 * It holds until a purchase is granted.
	 */
	public static boolean streaming = true;
	public static boolean liteMode = false;
	public static boolean adsEnabled = false;
	public static int type1Enabled = 1;
	public static int type2Enabled = 1;
	public static int type4Enabled = 1;
	public static int pd4p = 0;
	public static boolean restrictControls = false;
	public static int senderMode = 0;
	public static boolean inputDisabled = false;
	public static boolean remoteInputEnabled = false;
	public static boolean castConnected = false;
	public static boolean forceHwDecode = false;
	public static boolean screenCapEnabled = false;
	public static int hidReminderMode = 0;
	public static boolean lowRateProgress = false;
	public static int progressInterval = 1000;
	public static int errorDelayMs = 3000;
	public static int amr = 0;
	public static int connectionCount = 0;
	public static int debugLevel = 0;
	public static int logLevel = 0;
	public static int frameDropLevel = 0;
	public static boolean frameDropEnabled = false;
	public static int flushDelayMs = 0;
	public static int performanceLevel = 2;
	public static boolean altLayout = false;
	public static boolean altScreenMode = false;
	public static boolean useAltLayout = false;
	public static boolean clearOverlayOnRelease = false;
	public static boolean forceCompatMode = false;
	public static String proxyConfig = "";
	public static PlayQueue playQueue = null;
	public static BannerController bannerController = null;
	public static int networkQualityGood = 1;
	public static int networkQualityGeneral = 2;
	public static int networkQualityBad = 3;
	public static int networkQualityWorse = 4;
	public static int networkQualityWorst = 5;
	public static int stateBuffering = 1;
	public static int stateNetworkBad = 2;
	public static int stateNetworkWorse = 3;
	public static int loadingDone = 0;

	// ---- what the screens show and which rows they offer ----
	public static String deviceName = "";
	public static String ipAddress = "";
	public static String localIp = "";
	public static String hostName = "";
	public static String webAddress = "";
	public static String deviceCode = "";
	public static String version = "";
	public static String versionSuffix = "";
	public static String extraInfo = "";
	public static String serviceName = "";
	public static int port = 0;
	public static int serverAddress = 0;
	public static int serverPort = 0;
	public static String hotspotSubnet = "";
	public static String ssp = null;
	public static String cacheDir = null;
	public static String customCover = null;
	public static AppConstants.DeviceInfo deviceInfo = null;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/** Height handed to the settings dialogs. */
	public static int dialogScale = 0;
	public static boolean hideDetails = false;
	public static boolean hideInfo = false;
	public static boolean hideCast = false;
	public static boolean hideAirplay = false;
	public static boolean hideExtraHint = false;
	public static boolean hideWebHint = false;
	public static boolean mainDisabled = false;
	public static boolean settingsDisabled = false;
	public static boolean senderEnabled = true;
	public static boolean useBuiltinPlayer = true;
	public static boolean castModeSupported = true;
	public static boolean receiverModeSupported = true;
	public static boolean deviceStatusEnabled = true;
	public static boolean slotNoticeEnabled = false;
	public static boolean nearbyRequired = true;
	public static boolean macAvailable = true;
	public static boolean pinEnabled = false;
	public static boolean passwordCodecEnabled = false;
	public static boolean debugUnlockAllowed = false;
	public static int launcherFlags = 0;
	public static int exitFlags = 0;
	public static View adView = null;
	public static View noticeView = null;
	public static View tipView = null;
	public static View echoView = null;
	public static View floatView = null;
	public static int echoMgrState = 0;
	public static int echoViewMode = 0;
	public static int echoViewModeDefault = 0;
	public static String echoMgrApk = "";
	public static Object fourthClientConfig = null;
	public static Object fifthClientConfig = null;
	public static String ad = null;
	public static String billingProducts = null;

	// ---- activation, registration, upgrade (the vendor's servers: stand-in) ----
	public static boolean activationMode = false;
	public static String activationUrl = "";
	public static String activationToken = "";
	public static Activator activator = new Activator();
	public static boolean drmReady = false;
	public static boolean pmLite = false;
	public static boolean pmRunning = false;
	public static boolean pmSupported = false;
	public static boolean upgradeDisabled = false;
	public static boolean upgradeAvailable = false;
	public static boolean upgradePending = false;
	public static int upgradeChannel = 0;
	public static UpgradeInfo upgradeInfo = null;
	private static String regCode = "";
	private static int regState = 0;

	// ---- the screens that are running ----
	/** The home screen (WaxPlayerSetting) while it is in front. */
	public static Context settingsActivity = null;
	/** The settings list (WaxPlayerSetting2) while it is in front (SenderApplication named it settingContext). */
	public static Context settingActivity = null;
	/** The message pop-up WaxPlayer1 while it runs (ToastHelper named it player1). */
	public static WaxPlayer1 emptyPlayer = null;
	/** The player while it runs (callers also named it player, activePlayer, playerActivity). */
	public static WaxPlayer currentPlayer = null;
	public static boolean playerRunning = false;
	public static WindowManager windowManager = null;

	// ---- remote cursor ----
	public static boolean cursorVisible = false;
	public static int i2 = -1;
	public static int j2 = -1;

	// ---- the built-in player: lpb/lps ----
	/** Changes with each play request, so a sender's waiter can tell its item from a later one. */
	public static int playSession = 0;
	/** How long a sender waits for a started item to begin playing, in ms. */
	public static int startTimeout = 15000;
	private static final HashMap<String, Integer> localStates = new HashMap<String, Integer>();
	private static final int MESSAGE_DURATION = 3000;

	/** Asks the maker's activation server (stand-in: refuses every code). */
	public static class Activator {
		private int state = 0;

		public int getState() {
			return state;
		}

		public void activate(String code) {
			state = VendorServer.activate(code);
			if (settings != null)
				settings.setActivationResult(state);
		}
	}

	/** The details of a found upgrade. */
	public static class UpgradeInfo {
		private final String versionName;

		UpgradeInfo(String versionName) {
			this.versionName = versionName;
		}

		public String getVersionName() {
			return versionName;
		}
	}

	/** The queue of items a sender has lined up. */
	public static class PlayQueue {
		public int size = 0;
	}

	/** Whether a window's banner is hidden (1) for a zero-based window index. */
	public interface BannerController {
		int queryBannerState(int index, boolean update);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "WaxPlayService onCreate");
		instance = this;
		WaxPlayer.playService = this;
		prepare(this);
		PlayerFragment.autoSwitchEnabled = true;    // the ijk engine is there: the settings' choice of it holds
		if (settings == null)
			settings = new AppSettings(this);
		refreshIdentity();
		passwordCodecEnabled = true;
		running = true;
		serviceState = 1;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The home screen starts it with startForegroundService: it goes to the foreground with a
		// plain notification (the app's name and icon), in a channel of its own from API 26.
		CharSequence name = getApplicationInfo().loadLabel(getPackageManager());
		Notification.Builder builder = new Notification.Builder(this);
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(TAG, name, NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, TAG);
		}
		startForeground(1, builder.setContentTitle(name).setSmallIcon(getApplicationInfo().icon).build());
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "WaxPlayService onDestroy");
		running = false;
		serviceState = 0;
		if (WaxPlayer.playService == this)
			WaxPlayer.playService = null;
		instance = null;
		super.onDestroy();
	}

	/**
	 * Fills the device values that AppSettings and the screens read before the service runs:
	 * CPU cores, screen size, work and cache directories, version and addresses.
	 */
	public static void prepare(Context context) {
		if (context == null)
			return;
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		cpuCores = Runtime.getRuntime().availableProcessors();
		try {
			DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
			screenWidth = Math.max(dm.widthPixels, dm.heightPixels);
			screenHeight = Math.min(dm.widthPixels, dm.heightPixels);
			dialogScale = screenHeight;
		} catch (Exception e) {
		}
		try {
			if (ssp == null)
				ssp = appContext.getFilesDir().getAbsolutePath();
			cacheDir = appContext.getCacheDir().getAbsolutePath();
		} catch (Exception e) {
		}
		try {
			windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		} catch (Exception e) {
		}
		try {
			version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		if (deviceInfo == null) {
			deviceInfo = new AppConstants().new DeviceInfo();
			deviceInfo.context = appContext;
		}
		refreshAddress();
	}

	/** Reads the device's IPv4 address from its interfaces (the first one that is up and not loopback). */
	private static void refreshAddress() {
		String ip = "";
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements() && ip.length() == 0) {
				NetworkInterface ni = nis.nextElement();
				if (!ni.isUp() || ni.isLoopback())
					continue;
				Enumeration<InetAddress> addrs = ni.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress a = addrs.nextElement();
					if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
						ip = a.getHostAddress();
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		ipAddress = ip;
		localIp = ip;
	}

	/** Takes the device name (also named in the help texts) and the code from the settings. */
	private static void refreshIdentity() {
		if (settings == null)
			return;
		try {
			deviceName = settings.getNickname();
			AppConstants.helpInfix = deviceName;
			deviceCode = settings.getActivationCode();
		} catch (Exception e) {
		}
	}

	/** The home screen hands itself to the service when it is created. */
	public static void attachSettings(Activity activity) {
		settingsActivity = activity;
	}

	// ---- the built-in player ----

	/**
	 * Plays url on this device's own player for the sender at host: type is 1 video, 2 audio,
	 * 3 image, 9 text. The running player takes it, or WaxPlayer is started with it. Until the
	 * player reports, lps(host) answers -1.
	 */
	public static void lpb(String host, String url, int type, String title) {
		reportLocalState(host, -1);
		playSession++;
		WaxPlayer player = currentPlayer;
		if (player != null && player.isRunning) {
			player.playUrl(host, url, type, title);
			return;
		}
		Context ctx = instance != null ? instance : appContext;
		if (ctx == null)
			return;
		Intent intent = new Intent(ctx, WaxPlayer.class);
		intent.putExtra(WaxPlayer.EXTRA_HOST, host);
		intent.putExtra(WaxPlayer.EXTRA_URL, url);
		intent.putExtra(WaxPlayer.EXTRA_TYPE, type);
		intent.putExtra(WaxPlayer.EXTRA_TITLE, title);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/** State of the built-in player for host: below 0 nothing yet, 0 idle or ended, 1 starting, 2 playing. */
	public static int lps(String host) {
		synchronized (localStates) {
			Integer state = localStates.get(host);
			return state == null ? -1 : state;
		}
	}

	/** The player's report of its state for host, as lps answers it. */
	public static void reportLocalState(String host, int state) {
		if (host == null)
			return;
		synchronized (localStates) {
			localStates.put(host, state);
		}
	}

	// ---- the player's callbacks ----
	// Started, playing and stopped set what lps answers. The rest would go to the sender through
	// the receivers of the native library, which are not part of this build.

	public static void reportPlaying(String path, int mediaType, int protocol, String url, int duration) {
		reportLocalState(path, 2);
	}

	public static void notifyStopped(String path, int mediaType, int protocol, int position, int stopState, int queued) {
		reportLocalState(path, 0);
	}

	public void reportStop(String path, int stopState) {
		reportLocalState(path, 0);
	}

	public static void reportPlayPosition(String path, int position, int duration) {
	}

	public static void notifySeek(String path, int arg1, int arg2) {
	}

	public static void notifyPaused(String path) {
	}

	public static void notifyResumed(String path) {
	}

	public static void notifyMuted(String path, boolean mute) {
	}

	public static void onPlaybackResumed(String path) {
	}

	public static void onPlaybackStarted() {
	}

	public static void onMediaStarted() {
	}

	public static void onSeekRequested() {
	}

	public static void onStopping() {
	}

	public static void prepareResume() {
	}

	public static void updateBufferPercent(String path, int percent) {
	}

	/** The device's music volume and its maximum, which the player's up/down keys step (PlayerFragment.bufferingCount/Total). */
	public static void updateBufferState() {
		Context ctx = instance != null ? instance : appContext;
		if (ctx == null)
			return;
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		PlayerFragment.bufferingCount = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		PlayerFragment.bufferingTotal = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public static void notifySessionStart(String path) {
	}

	public static void notifySessionPrepared(String path) {
	}

	public static void notifySessionStop(String path) {
	}

	public static void notifySessionLayout(String path, int left, int top, int width, int height) {
	}

	public void notifyPlaying(String path) {
	}

	public void resetTitle(String path) {
	}

	public void postPlayState(String path, int state) {
	}

	public void sendPlayState(String path, int state, boolean now) {
	}

	public void reportPause(String path) {
	}

	public void reportResume(String path) {
	}

	/** Mutes the built-in player's item of the sender at path (the control bar's mute button). */
	public void setMute(String path, boolean mute) {
		WaxPlayer player = currentPlayer;
		if (player != null)
			for (PlayerFragment p : player.players)
				if (p != null && path != null && path.equals(p.senderHost))
					p.setMuted(mute);
	}

	public void updatePlayState(String path, int state) {
	}

	public void updateSession(String path) {
	}

	/** The ad overlay with tag was shown for elapsed ms; the report went to the vendor. */
	public static void ppad(String tag, int elapsed) {
	}

	/** Sets the device's media volume, 0-100. save has no stored setting behind it. */
	public static void setVolume(int volume, boolean save) {
		Context ctx = instance != null ? instance : appContext;
		if (ctx == null)
			return;
		try {
			AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(volume * max / 100f), 0);
		} catch (Exception e) {
		}
	}

	/** Media type of a URL by its extension: 2 audio, 3 image, otherwise 1 video. */
	public static int getMediaType(String url) {
		if (url == null)
			return 1;
		String u = url.toLowerCase();
		int q = u.indexOf('?');
		if (q > 0)
			u = u.substring(0, q);
		String[] audio = {".mp3", ".aac", ".m4a", ".flac", ".wav", ".ogg", ".wma", ".ape"};
		String[] image = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};
		for (String ext : audio)
			if (u.endsWith(ext))
				return 2;
		for (String ext : image)
			if (u.endsWith(ext))
				return 3;
		return 1;
	}

	/** Tells the running player to lay out its windows again (the window count changed). */
	public void updateWindowLayout() {
		WaxPlayer player = currentPlayer;
		if (player != null && player.uiHandler != null)
			player.uiHandler.sendEmptyMessage(6);
	}

	/** Mirroring views and vendor overlays are the native library's; there is nothing to attach or release. */
	public static void attachNativeView(Fragment fragment, ViewGroup layout, int viewId, boolean addView) {
	}

	public static void releaseOverlayViews(ViewGroup layout, int busyState, boolean addView) {
	}

	public static void registerFourthClient(Activity activity, int id, Object config) {
	}

	public static void registerFifthClient(Activity activity, int id, Object config) {
	}

	/** The Bluetooth input reminder; with hidReminderMode 0 it is never asked for. */
	public static void showHidPrompt(Activity activity, int index, boolean show) {
	}

	/** Runs a shell command (mode 1: through su) and returns its exit code, or -1 when it cannot run. */
	public static int rcmd(String cmd, int mode) {
		try {
			String[] argv = mode == 1 ? new String[]{"su", "-c", cmd} : new String[]{"sh", "-c", cmd};
			Process p = new ProcessBuilder(argv).redirectErrorStream(true).start();
			try {
				p.getOutputStream().close();
				InputStream in = p.getInputStream();
				byte[] buf = new byte[4096];
				while (in.read(buf) != -1) {
				}
				in.close();
				return p.waitFor();
			} finally {
				p.destroy();
			}
		} catch (Throwable e) {
			return -1;
		}
	}

	/** Asks for storage access (type 3); returns 1 when it is granted, 0 when it was asked for. */
	public static int requestAccess(Context context, int type) {
		if (Build.VERSION.SDK_INT < 23)
			return 1;
		if (context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			return 1;
		if (context instanceof Activity)
			((Activity) context).requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, type);
		return 0;
	}

	// ---- settings and the receivers ----

	/** Settings changed: the name and code are taken again; the receivers would restart in the native library. */
	public static void notifySettingsChanged(int what, int how) {
		refreshIdentity();
	}

	public static void restartServices(int what, int how) {
		refreshIdentity();
	}

	/** The network changed: the address is read again. */
	public static void restartNetwork(Activity activity, int result, boolean restart) {
		refreshAddress();
	}

	/** Keeps the language handed to the receivers. */
	public static void sl(int language, String tag) {
		receiverLanguage = language;
	}

	/** Keeps the connection password (mode 0 none/fixed, 1 dynamic) handed to the receivers. */
	public static void stpw(int dynamic, String password) {
		receiverPasswordMode = dynamic;
		receiverPassword = password;
	}

	/** Keeps the audio buffer, bitrate override and spare value handed to the receivers. */
	public static void stpb(int buffer, int bitrate, int spare) {
		receiverBuffer = new int[]{buffer, bitrate, spare};
	}

	/** The password codec (1 to store, 0 to show); the password is kept as typed, so the text stays as it is. */
	public static String cd(String text, int mode) {
		return text;
	}

	/** The device's hardware address as "xx:xx:xx:xx:xx:xx", or "" when no interface has one. */
	public static String ha2(int index, String name) {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				byte[] mac = nis.nextElement().getHardwareAddress();
				if (mac == null || mac.length != 6)
					continue;
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0)
						sb.append(':');
					sb.append(String.format("%02x", b));
				}
				return sb.toString();
			}
		} catch (Exception e) {
		}
		return "";
	}

	/** The receiver's name as it is advertised. */
	public static String ik() {
		return deviceName;
	}

	/** Device state as the registration server sees it: 0 not registered, 1 registered. */
	public static int queryDeviceState() {
		return regState;
	}

	public static int getStateCode() {
		return queryDeviceState();
	}

	public static String getStatusText() {
		return String.valueOf(queryDeviceState());
	}

	/** Announces the device to the registration server before an upgrade check; the stand-in wants nothing. */
	public static void ia(String info) {
	}

	/** Stores a registration code for checkCode. */
	public static void sr(String code) {
		regCode = code == null ? "" : code;
	}

	/** Registers the stored code: 1 accepted, 0 rejected (the stand-in rejects every code). */
	public static int checkCode() {
		int r = VendorServer.register(regCode);
		if (r == 1)
			regState = 1;
		return r;
	}

	/** -11 while the device is not activated. */
	public static int checkActivation() {
		return activator.getState() == 1 ? 0 : -11;
	}

	/** Licence of the OEM package: the stand-in never grants it. */
	public static boolean isAuthorized() {
		return false;
	}

	/** The device id of the pm component; without it there is none. */
	public static String oid(int index, String name) {
		return "";
	}

	public static void startPm(Context context) {
	}

	/** Asks for an upgrade; false when none is found (always, with the stand-in). */
	public static boolean checkUpgrade(Activity activity, int mode, int channel) {
		String found = VendorServer.findUpgrade(version, channel);
		upgradeAvailable = found != null;
		upgradeInfo = found != null ? new UpgradeInfo(found) : null;
		return upgradeAvailable;
	}

	public static boolean isMirroring() {
		WaxPlayer player = currentPlayer;
		return player != null && player.isRunning && player.isLocked("*", -1);
	}

	public static void openHiddenSettings(Context context) {
		Intent intent = new Intent();
		intent.setClassName(context, "com.evmenex.airplaydmr.WaxPlayerPurchase");
		AppConstants.startActivitySafely(context, intent);
	}

	public static void installApk(Activity activity, String apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apk)), "application/vnd.android.package-archive");
		AppConstants.startActivitySafely(activity, intent);
	}

	/** The echo manager is a vendor app that this build does not name. */
	public static void openEchoManager(Activity activity) {
	}

	// ---- the home screen's extra views (vendor content; none in this build) ----

	public static void showAdView(Activity activity, int mode, View view) {
		showView(activity, view);
	}

	public static void showNoticeView(Activity activity, int mode, View view) {
		showView(activity, view);
	}

	public static void showTipView(Activity activity, int mode, View view) {
		showView(activity, view);
	}

	public static void showEchoView(Activity activity, int mode, View view) {
		showView(activity, view);
	}

	public static void showFloatView(Activity activity, int mode, View view) {
		showView(activity, view);
	}

	public static void hideAdView(int mode) {
		hideView(adView);
	}

	public static void hideNoticeView(int mode) {
		hideView(noticeView);
	}

	public static void hideTipView(int mode) {
		hideView(tipView);
	}

	public static void hideEchoView(int mode) {
		hideView(echoView);
	}

	public static void hideFloatView(int mode) {
		hideView(floatView);
	}

	private static void showView(Activity activity, View view) {
		if (activity == null || view == null || view.getParent() != null)
			return;
		activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private static void hideView(View view) {
		if (view != null && view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
	}

	// ---- the sender's saved SMB hosts ----

	public void SavePrefs() {
		if (settings != null)
			settings.saveSmbMaps();
	}

	public boolean addServerAddress(String address) {
		return settings != null && settings.addSmbIp(address);
	}

	public boolean canLoadSubtitles() {
		return settings != null && settings.isSubtitleEnable();
	}

	// ---- on-screen messages ----

	public static void showMessage(int pos, boolean large, String msg) {
		showMessage(pos, large, msg, 0);
	}

	/**
	 * Shows msg in the message box (app.res.ToastHelper) at position 1-9, for duration ms (0: the
	 * usual time), from any thread. When the app may not draw overlays and none of its screens is
	 * in front, the message pop-up WaxPlayer1 shows it instead.
	 */
	public static void showMessage(final int pos, final boolean large, final String msg, int duration) {
		final int ms = duration > 0 ? duration : MESSAGE_DURATION;
		final Context ctx = instance != null ? instance : appContext;
		if (ctx == null)
			return;
		Runnable show = new Runnable() {
			public void run() {
				if (frontScreen() == null && msg != null && msg.length() > 0 && !AppConstants.canDrawOverlays(ctx.getApplicationContext())) {
					Intent intent = new Intent(ctx, WaxPlayer1.class);
					intent.putExtra("toast", msg);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
					return;
				}
				ToastHelper.show2(ctx, pos, large, msg, ms);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			show.run();
		else
			new Handler(Looper.getMainLooper()).post(show);
	}

	/** The fifth value (callers pass it for the home screen's slot notice) has no counterpart in the message box. */
	public static void showMessage(int pos, boolean large, String msg, int duration, boolean flag) {
		showMessage(pos, large, msg, duration);
	}

	/** The app's screen that is in front, if any. */
	private static Context frontScreen() {
		if (currentPlayer != null && currentPlayer.isRunning)
			return currentPlayer;
		if (emptyPlayer != null)
			return emptyPlayer;
		if (settingActivity != null)
			return settingActivity;
		return settingsActivity;
	}
}
