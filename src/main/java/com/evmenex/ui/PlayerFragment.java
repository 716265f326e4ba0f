/*
 * Declares the state of a support-library Fragment that presents media playback. A large block of
 * static fields holds settings and flags shared by every instance. Instance fields hold
 * per-fragment playback data such as the media path, URLs, positions, duration and buffer
 * percentages. Further fields reference the video, image and gallery views, the on-screen
 * controls, dialogs, drawables, and the Timer/TimerTask pairs used for scheduled work. Almost
 * every reference starts null and most counters start at 0 or -1, so each must be assigned before
 * it is used.
 */
package com.evmenex.ui;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.video.GalleryView;
import com.evmenex.video.HDImageView;
import com.evmenex.video.HDVideoView;
import com.evmenex.video.SDNativeView;
import com.evmenex.video.SDVideoView;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import app.overlay.AppSettings;
import com.evmenex.airplayer2.R;
import com.evmenex.droidsender.delegate.AppConstants;
import app.dialog.BaseDialog;
import com.evmenex.droidsender.doodle.DoodleMenu;
import com.evmenex.droidsender.doodle.DoodleWindow;
import com.evmenex.utils.CountdownPromptDialog;
import com.evmenex.utils.PlayList;
import com.evmenex.utils.SubtitleParser;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;

/**
 * Implementing the focus, touch and click listener interfaces lets the fragment register itself as
 * the handler for its own views, so one object receives events from all of its controls and can
 * branch on the View passed in.
 */
public class PlayerFragment extends Fragment implements
		View.OnFocusChangeListener, View.OnTouchListener,
		View.OnClickListener {

	/**
	 * Static fields belong to the class, not to one fragment, so a value written through one
	 * instance is seen by every other instance in the process and outlives the fragment that set
	 * it.
	 */
	public static int controlsMode;
	public static String castTitle = "";
	public static int adTimerDelay = 15000;
	/**
	 * Sidecar subtitle suffixes, built once and shared by all instances.
	 */
	private static ArrayList<String> playlistUrls;
	/**
	 * speedLabels and PLAYBACK_SPEEDS are parallel arrays of length 5, where the label at index i
	 * names the factor at the same index; for example, index 2 pairs "1.5X" with 1.5f. Adding or
	 * reordering a speed means editing both arrays together, or the labels and factors fall out of
	 * step.
	 */
	public static String[] speedLabels = { "0.5X", "1X", "1.5X", "2X", "3X" };
	/**
	 * Declared as boxed Float[], so each element is an object that is unboxed when read as a
	 * float. speedIndex and speedStep both start at 1, the position of "1X" and 1.0f in these
	 * arrays.
	 */
	public static Float[] PLAYBACK_SPEEDS = { 0.5f, 1.0f, 1.5f, 2.0f, 3.0f };
	public static boolean sharedEnabled = false;
	public static int sharedDelayMs = 15000;

	/**
	 * The icon IDs come from the R class of com.evmenex.airplayer2 rather than this package, so
	 * those drawables must exist in that resource set. Each play and pause icon has a plain
	 * variant and an _on variant.
	 */
	public static int playIcon = com.evmenex.airplayer2.R.drawable.play;
	public static int playFocusedIcon = com.evmenex.airplayer2.R.drawable.play_on;
	public static int pauseIcon = com.evmenex.airplayer2.R.drawable.pause;
	public static int pauseFocusedIcon = com.evmenex.airplayer2.R.drawable.pause_on;

	/**
	 * longTimeoutMs holds 60000, four times the 15000 held by adTimerDelay, sharedDelayMs and
	 * hideControlsDelayMs.
	 */
	public static int longTimeoutMs = 60000;
	public static int hideControlsDelayMs = 15000;

	/**
	 * syncLock is static, so synchronizing on it excludes threads across all fragment instances.
	 * By contrast, busyLock, playLock, lockC and lockD are per instance and only exclude threads
	 * working on the same fragment. All five are final, so a monitor's identity never changes.
	 */
	private static final Object syncLock = new Object();

	/**
	 * autoHideEnabled and autoHideEnabled2 are independent flags with opposite defaults (true and
	 * false), and setting one leaves the other untouched.
	 */
	public static boolean autoHideEnabled = true;
	/**
	 * defaultNetworkQuality and lastRotation start at -1, so any first real value, including 0, differs from
	 * the initial one.
	 */
	public static int defaultNetworkQuality = -1;
	/**
	 * Minimum number of scroll callbacks in a gesture before the cursor reacts; with the default
	 * 1, the first scroll already qualifies.
	 */
	public static int minScrollEvents = 1;
	public static boolean sharedLoop = false;
	public static boolean doubleTapEnabled = true;
	/**
	 * While set, onTouch derives sourceWidth and sourceHeight from the input device's motion
	 * range.
	 */
	public static boolean isLocked = false;
	/**
	 * Read as the current level by the up/down volume keys in handleKeyUp; static, so every player
	 * sees the same value.
	 */
	public static int bufferingCount = 0;
	/**
	 * Divisor used in handleKeyUp to scale the stepped level into the value passed to setVolume.
	 */
	public static int bufferingTotal = 0;
	public static int sharedMode = 0;
	public static boolean soundEnabled = true;
	public static boolean retryEnabled = true;
	public static boolean aspectLocked = true;
	public static int surfaceWidth = 0;
	public static int surfaceHeight = 0;
	public static boolean sharedReady = false;
	public static boolean isControlsShown = true;
	/**
	 * When true, views are added to and removed from overlayLayout and their fields nulled on
	 * release; when false, views stay attached and are toggled between VISIBLE and GONE.
	 */
	public static boolean USE_ADD_VIEW = true;
	/**
	 * When false, the background dialogs return at once without building anything.
	 */
	public static boolean dialogsEnabled = true;
	public static boolean fallbackEnabled = true;
	public static boolean isVolumeShown = true;
	/**
	 * onPause branches on this value: 1 stops playback and posts the finish message, while 0 marks
	 * the fragment busy and pauses or resets the media.
	 */
	public static int activeSession = 0;
	/**
	 * While set, a secondary mouse button press in onTouch acts as back.
	 */
	public static boolean dialogShowing = false;
	public static boolean hideSeekBar = false;
	/**
	 * Hides the setting button; initViews forces it to true when WaxPlayer.simpleControls is set.
	 */
	public static boolean autoHideEnabled2 = false;
	public static boolean hideRepeatButton = false;
	public static boolean hideLockButton = false;
	/**
	 * Static, so shared by every instance: while true, hiding and auto-hiding do nothing and
	 * controlBar is not raised above new media views.
	 */
	public static boolean controlsLocked = false;
	public static boolean isFlinging = false;
	public static boolean forceSwitch = false;
	public static boolean dialogEnabled = true;
	public static boolean fallbackToAndroid = true;
	/**
	 * Chooses absolute cursor events (type 6, and type 4 at the fling point) over relative ones
	 * (type 1 with scroll distances).
	 */
	public static boolean adaptiveFlag = true;
	public static int lastRotation = -1;
	public static boolean autoSwitchEnabled = false;
	public static boolean forceSwitchEnabled = false;

	/**
	 * handler starts null and must be created before anything posts to it. A Handler built without
	 * a Looper argument binds to the Looper of the thread that creates it.
	 */
	public Handler handler = null;
	public boolean active = true;
	/**
	 * createdAt is read once, when the instance is constructed. System.currentTimeMillis follows
	 * the wall clock, so intervals measured from it can jump if the device time is changed.
	 */
	public long createdAt = System.currentTimeMillis();
	private Context context = null;
	public int speedStep = 1;
	public String senderHost = "";
	public FrameLayout containerLayout = null;
	/**
	 * viewWidth, viewHeight, videoWidth and videoHeight start at 1 rather than 0, so a ratio
	 * formed from them before real sizes arrive gives 1 instead of dividing by zero.
	 */
	public int viewWidth = 1;
	public int viewHeight = 1;
	/**
	 * The layout listener in onCreateView compares viewLeft and viewTop with the root
	 * view's on-screen x and y, and viewWidth/viewHeight with its measured size. displayMode is
	 * the mode the video and image views read (0, or 2 where the player outlives its surface).
	 */
	public int displayMode = 0;
	public int viewLeft = 0;
	public int viewTop = 0;
	/**
	 * getVideoWidth/getVideoHeight return these while playState is 0 or 1; the scale case in
	 * onClick reads them directly.
	 */
	private int videoWidth = 1;
	private int videoHeight = 1;
	public String mediaUrl = null;
	public String altUrl = null;
	public String audioInfo = "";
	public String deviceName = "";
	public String audioPath = "";
	public String coverPath = "";
	public String artistName = "";
	public String cookie = "";
	public String albumName = "";
	public String cookieValue = "";
	public String userAgent = "";
	public int urlPort = 0;
	/**
	 * Holds the last playback position in milliseconds written by refreshPlaybackProgress.
	 */
	private int lastPositionMs = 0;
	/**
	 * Position that the continue dialog seeks to when confirmed.
	 */
	private int lastSeek = 0;
	public boolean hlsMode = false;
	/**
	 * Pending resume target read once on a progress tick past one second. Values of 100 or more
	 * are seconds offset by 100; values between 0 and 100 are a fraction of duration. It is reset
	 * to 0 after use.
	 */
	private float startPosition = 0;
	public int lastPosition = 0;
	public int duration = 0;
	public String bannerText = "";
	private int loadingShown = 0;
	private int loadingShowCount = 0;
	public int position = 0;
	/**
	 * anchorPositionMs and currentIndex drive stall detection: the position is compared with the
	 * anchor every 8 ticks, then the anchor and counter are reset.
	 */
	public int anchorPositionMs = 0;
	public int currentIndex = 0;
	private int bufferedPos = 0;
	/**
	 * When true, the first tick past one second looks up a saved position for mediaUrl; the flag
	 * is cleared after that single attempt.
	 */
	private boolean isPaused = false;
	/**
	 * Decremented once per runPlaybackLoop call whatever its outcome.
	 */
	private int pendingSeeks = 0;
	private int dialogState = 0;
	/**
	 * 0 means the control bar is shown; hideControlsIfVisible sets it to 1 after hiding.
	 */
	public int controlMode = 1;
	/**
	 * Written under busyLock by markPaused.
	 */
	private boolean paused = false;
	/**
	 * A nonzero value makes most methods here return without touching the UI. It is also passed to
	 * suspend(), and it makes stopPlayback use postPlayState instead of sendPlayState.
	 */
	public int busyState = 0;
	/**
	 * True while onResume is restarting playback, so isIdle reports false until the restart thread
	 * clears it.
	 */
	private boolean finished = false;
	private boolean isControlsVisible = true;
	private boolean stopped = false;
	public long lastBackPressTime = 0L;
	private boolean isBuffering = false;
	/**
	 * A value of -1 means no pause time is recorded. tryResume refuses any position earlier than
	 * this value.
	 */
	public int lastPauseTime = -1;

	/**
	 * Guards the paused flag so clearBusy can reset it from another thread.
	 */
	private final Object busyLock = new Object();
	private final Object playLock = new Object();
	private final Object lockC = new Object();
	private final Object lockD = new Object();

	/**
	 * The four mute icon IDs are chosen once per instance from WaxPlayService.man. When it equals
	 * "mPhotool", the mute and mute2 drawables swap roles; for example, muteActiveIcon becomes
	 * mute2_on instead of mute_on. equals is called on man, so man must be non-null when the
	 * fragment is constructed, or field initialisation throws NullPointerException.
	 */
	int muteActiveIcon = WaxPlayService.man.equals("mPhotool") ? com.evmenex.airplayer2.R.drawable.mute2_on
			: com.evmenex.airplayer2.R.drawable.mute_on;
	int muteActiveAltIcon = WaxPlayService.man.equals("mPhotool") ? com.evmenex.airplayer2.R.drawable.mute_on
			: com.evmenex.airplayer2.R.drawable.mute2_on;
	int muteAltOffIcon = WaxPlayService.man.equals("mPhotool") ? com.evmenex.airplayer2.R.drawable.mute2
			: com.evmenex.airplayer2.R.drawable.mute;
	int muteAltIcon = WaxPlayService.man.equals("mPhotool") ? com.evmenex.airplayer2.R.drawable.mute
			: com.evmenex.airplayer2.R.drawable.mute2;

	/**
	 * Each view kind keeps a LayoutParams, an AttributeSet and an int slot side by side: gallery,
	 * HD video, native, a second gallery set, and image. All start as null or 0.
	 */
	public ViewGroup.LayoutParams galleryParams = null;

	public AttributeSet galleryAttrs = null;

	public int galleryIndex = 0;

	/**
	 * hdVideoParams, hdVideoAttrs and hdVideoIndex build the SDVideoView.
	 */
	public ViewGroup.LayoutParams hdVideoParams = null;

	public AttributeSet hdVideoAttrs = null;

	public int hdVideoIndex = 0;

	public ViewGroup.LayoutParams nativeLayoutParams = null;

	public AttributeSet nativeAttrs = null;

	public int nativeStyle = 0;

	/**
	 * galleryLayoutParams and galleryAttributes build the GalleryView, with galleryStyle passed as
	 * the constructor's third argument.
	 */
	public ViewGroup.LayoutParams galleryLayoutParams = null;

	public AttributeSet galleryAttributes = null;

	public int galleryStyle = 0;

	public ViewGroup.LayoutParams imageLayoutParams = null;

	public AttributeSet attributes = null;

	public int imageStyle = 0;

	/**
	 * Typed as Object and cast to WebView at each use.
	 */
	public Object webView = null;

	/**
	 * The gallery, HD video, SD video, HD image and SD native view references all start null, so
	 * code using any of them must check which one has been created.
	 */
	public GalleryView galleryView = null;

	public HDVideoView hdVideoView = null;

	public SDVideoView sdVideoView = null;

	public HDImageView hdImageView = null;

	public SDNativeView sdNativeView = null;

	/**
	 * Pending seek target from the seek bar, in milliseconds because it is divided by 1000 for the
	 * label, or -1 when no seek is pending.
	 */
	private int focusedId = -1;

	/**
	 * True while a finger drags the seek bar thumb; while set, progress changes only update the
	 * label and the seek waits for onStopTrackingTouch.
	 */
	private boolean isTransitioning = false;

	private LinearLayout controlsContainer = null;
	private LinearLayout bottomBar = null;
	private ImageView logoView = null;
	private TextView titleView = null;
	private TextView albumView = null;
	private TextView artistView = null;
	private TextView lyricLine1View = null;
	private TextView titleView2 = null;
	private TextView brightnessView = null;
	private RelativeLayout controlBar2 = null;
	private RelativeLayout bannerLayout = null;
	private TextView castIcon = null;
	private TextView castTitleView = null;
	private TextView bufferingView = null;
	private ImageButton playButton = null;
	private ImageButton prevButton = null;
	private ImageButton muteButton = null;
	private ImageButton scaleButton = null;
	private ImageButton settingButton = null;
	private ImageButton patternButton = null;
	private View focusView = null;
	private SeekBar progressBar = null;
	public LinearLayout controlBar = null;
	public LinearLayout lockLayout = null;
	public ImageButton speedButton = null;
	private TextView elapsedView = null;
	public int speedIndex = 1;
	private TextView durationView = null;
	private TextView currentPosView = null;

	private VolumeListener loadingDialog = null;
	private PlaybackMenu playbackMenu = null;
	public int dialogDepth = 0;
	public OptionsDialog mainDialog = null;
	public PatternDialog patternDialog = null;
	public InfoDialog infoDialog = null;
	public BtHidSelectDialog hidDialog = null;
	public boolean hasSubtitle = false;
	public String castSessionId = null;
	public app.dialog.BaseDialog castDelegate = null;
	public app.dialog.BaseDialog airplayDelegate = null;
	/**
	 * While this is null, each progress tick past one second sends message 12 to the player's
	 * uiHandler.
	 */
	public app.dialog.BaseDialog continueDialog = null;

	public RelativeLayout overlayLayout = null;
	/**
	 * 0xFF000000 is an ARGB colour with alpha FF, which is fully opaque black.
	 */
	private int overlayColor = 0xFF000000;

	private TextView borderTopView = null;
	private TextView borderBottomView = null;
	private TextView borderLeftView = null;
	private TextView borderRightView = null;

	public boolean autoFocus = false;
	public boolean bannerHidden = false;
	public boolean altColorMode = false;
	public boolean muted = false;
	private View rootView = null;

	public com.evmenex.utils.CountdownPromptDialog countdownDialog = null;
	private com.evmenex.utils.SubtitleParser lyricParser = null;
	private com.evmenex.utils.SubtitleParser lyricLoader = null;
	private com.evmenex.utils.SubtitleParser subtitleParser = null;
	/**
	 * Last subtitle index drawn; starting at -1 lets position 0 draw the first time.
	 */
	private int selectedIndex = -1;

	/**
	 * A java.util.Timer runs its TimerTasks on its own background thread, not the main thread, so
	 * view changes made from those tasks must be passed back to the UI thread. A cancelled Timer
	 * cannot schedule again and has to be replaced by a new instance.
	 */
	private Timer globalTimer = null;
	private TimerTask globalTask = null;
	private Timer progressTimer = null;
	private TimerTask controlsHideTask = null;
	private ViewGroup.LayoutParams logLayoutParams = null;

	private TextView debugTextView = null;
	private View adView = null;
	private ImageView adImage = null;

	private Timer adTimer = null;
	private TimerTask adTimerTask = null;
	private int adShowCount = 0;
	private boolean adViewLoaded = false;
	private boolean adImageLoaded = false;

	/**
	 * playerType, hardwareDecode, activePlayerType and scaleMode copy the AppSettings defaults
	 * when the fragment is built. Because they are primitives, later changes to those defaults do
	 * not reach an existing instance.
	 */
	public int playerType = AppSettings.playerSwitch;
	public boolean hardwareDecode = AppSettings.vitamioHwdecEnable;
	/**
	 * Set to playerType only in onPrepared, so it records the type that actually reached the
	 * prepared state.
	 */
	private int activePlayerType = AppSettings.playerSwitch;
	/**
	 * Release uses 1 to call stopPlayback, any other non-zero value to call release, and 0 to skip
	 * both; the progress tick runs only at 3.
	 */
	public int playState = 0;
	/**
	 * Milliseconds spent in the buffering and playing waits, carried from one into the next so
	 * both share one budget.
	 */
	public int bufferCount = 0;
	public int errorSkipCount = 0;
	private boolean isReleased = false;
	public int scaleMode = AppSettings.zoom;
	public int mediaType = 0;
	/**
	 * The value 4 with mediaType 1 makes stopPlayback release the web view. applyAmazonMovFix acts
	 * only when the value is 1.
	 */
	public int protocol = 1;
	public int dpadLayout = -1;
	/**
	 * Set by onLongPress so that the next single tap goes to updateGIconPosition instead of
	 * updateCursorIcons.
	 */
	private boolean isLandscape = false;
	/**
	 * Per-gesture state that onDown resets: cursorShown records that a show event (type 3) was
	 * already sent, so it is sent at most once per gesture.
	 */
	private boolean cursorShown = false;
	private boolean isHardwareAccel = false;
	/**
	 * Counts scroll callbacks since the last onDown, including ones later rejected, and is
	 * compared against minScrollEvents.
	 */
	private int frameCount = 0;
	/**
	 * sourceWidth, sourceHeight, lastTouchX and lastTouchY start at -1, which keeps "not yet set"
	 * apart from a legitimate 0.
	 */
	public int sourceWidth = -1;
	public int sourceHeight = -1;
	/**
	 * lastTouchX and lastTouchY hold the last raw touch coordinates, or -1 until onShowPress or an
	 * accepted scroll sets them.
	 */
	private int lastTouchX = -1;
	private int lastTouchY = -1;
	public boolean doodleEnabled = false;

	private WindowManager.LayoutParams cursorLayoutParams = null;
	private WindowManager windowManager = null;
	private GestureDetector gestureDetector = null;
	private ImageView cursorIcon = null;
	private ImageView centerIcon = null;
	private ImageView overlayView = null;
	/**
	 * Unlike progressTimer, globalTimer, adTimer and dragTimer, hideTimer has no paired TimerTask
	 * field.
	 */
	private Timer hideTimer = null;
	private Timer dragTimer = null;
	private TimerTask dragTimerTask = null;
	public boolean backPressed = false;
	private BroadcastReceiver networkReceiver = null;
	private ImageView animIcon = null;
	private Drawable networkIconWorse = null;
	private Drawable networkIconBad = null;
	private Drawable bufferIconDrawable = null;
	private Drawable loadIconDrawable = null;
	private Drawable castIconDrawable = null;
	private Drawable networkAnimBad = null;
	/**
	 * True at the start of each loading cycle, so updateStateIcon runs once per cycle and later
	 * updates only call applyIconForState.
	 */
	private boolean firstLoad = true;
	/**
	 * animDrawable is typed Object, so it must be cast before it can be used as any drawable type.
	 */
	private Object animDrawable = null;

	public static boolean overlayShown = false;
	public static boolean restoreRequested = false;
	public static boolean exitPending = false;
	public int playerIndex = 1;
	/**
	 * Gates SDNativeView: it is created for mediaType 4 to 7 only when this is true, and
	 * releaseSdViews considers it only when this is true.
	 */
	public static boolean isAutoRotate = true;
	private int syncCounter=0;
	public static boolean debugLog = false;
	public static boolean audioEnabled = true;
	private TextView autoHideView;
	private int mode = 1;
	public static boolean debugEnabled = false;
	/**
	 * Filled once with the duration label's text size in pixels, and only while it is not yet
	 * positive, so later instances keep the first value.
	 */
	public static int dialogTextUnit = 0;
	/**
	 * Static, so every instance shares one lock when it adds or removes its overlay view through
	 * the window manager.
	 */
	private final static Object overlayLock = new Object();
	public Object pendingPayload = null;
	/**
	 * Set once a held select key has produced a long press, so the matching key-up does not also
	 * send a click.
	 */
	private boolean longPressHandled = false;
	public String mediaTitle = "";
	public boolean prepared = false;
	public ViewGroup.LayoutParams savedLayoutParams = null;
	private ImageButton actionButton = null;
	/**
	 * Read by the views and set nowhere in the tree. fastSeekEnabled: HDImageView decodes a photo
	 * on a thread and reports through message 21 instead of returning the result at once.
	 * allowProxy: SDVideoView opens its player on a ready surface (true, as HDVideoView always
	 * does) or only in displayMode 2. isCasting: SDNativeView keeps display mode 3 with several
	 * sessions.
	 */
	public static boolean fastSeekEnabled = false;
	public static boolean allowProxy = true;
	public boolean isCasting = false;

    public PlayerFragment(Context context, int i, String path, FrameLayout layout) {
        super();
        this.context = context;
        this.playerIndex = i;
        this.senderHost = path;
        this.containerLayout = layout;
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (WaxPlayService.currentPlayer != null && WaxPlayService.currentPlayer.isRunning) {
                    String tmpStr = "";
                    switch (msg.what) {
                        case 1:
                        {
                            msg.obj.toString();
                            return;
                        }

                        case 2:
                            dismissOverlay();
                            resetControls(0);
                            WaxPlayer.setSessionState(senderHost, protocol, 0);
                            gotoStop2(false, 1, true);
                            if (isSuspended()) {
                                clearBusy();
                            }
                            Message m2 = Message.obtain();
                            m2.what = 13;
                            tmpStr = msg.obj.toString();
                            if (tmpStr != null && tmpStr.length() > 0) {
                                m2.obj = tmpStr;
                            }
                            handler.sendMessageDelayed(m2, WaxPlayService.errorDelayMs);
                            if (WaxPlayService.debugLevel != 0) {
                                try {
                                    Runtime.getRuntime().exec("logcat -d -f /mnt/sdcard/AirPin_debug.txt");
                                } catch (IOException e) {
                                }
                            }
                            return;

                        case 3:
                            showLoadingDialog(0);
                            return;

                        case 4:
                            dismissOverlay();
                            return;

                        case 5:
                            showBusyDialog();
                            return;

                        case 6:
                            hideDialogIfIdle(0);
                            return;

                        case 7:
                            refreshPlaybackProgress();
                            return;

                        case 8:
                            handler.sendEmptyMessage(33);
                            updateProgressRange();
                            return;

                        case 19:
                            if (playState == 0 || playState == 1 || isSuspended()) {
                                return;
                            }
                            showLoadingDialog(0);
                            // falls through to prepare the player

                        case 9:     // Prepare the player and start playback
                            if (playState == 0) {
                                updateSubtitle(-1);
                                updateSubtitle(-1, true);
                            }
                            if (busyState == 1 || overlayLayout == null) {
                                return;
                            }
                            muted = false;
                            Log.i("_ADJNI_", "MPlayer[" + playerIndex + "].......Start Prepare for " + playerType);
                            long tStart = System.currentTimeMillis();
                            synchronized (lockD) {
                                if (mediaType == 7) {
                                    releaseAllViews();
                                    playState = 3;
                                    startIconAnimation();
                                } else if (protocol == 4 && mediaType == 1) {
                                    releaseAllViews();
                                    playState = 1;
                                    loadWebPage(mediaUrl);
                                    backPressed = true;
                                } else {
                                    if (playerType == 2 && WaxPlayService.forceHwDecode) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            hardwareDecode = true;
                                        } else {
                                            hardwareDecode = AppSettings.vitamioHwdecEnable;
                                        }
                                    }
                                    try {
                                        if (errorSkipCount == 0) {
                                            if (playerType == 1) {
                                                setupMediaListeners();
                                            } else if (playerType == 2) {
                                                initPlayerListeners();
                                            }
                                        } else {
                                            sdVideoView.reinitialize(busyState);
                                        }
                                        if (isReleased) {
                                            playState = 1;
                                        }
                                        isReleased = false;
                                        if (playState == 0 && pendingSeeks > 0) {
                                            playState = 1;
                                            AppConstants.sleep(50);
                                        }
                                        if (playerType == 1) {
                                            mediaUrl = audioInfo != null && audioInfo.length() > 0 ? audioInfo : mediaUrl;
                                            if (userAgent != null && userAgent.length() > 0) {
                                                hdVideoView.setUserAgent(userAgent);
                                            }
                                            hdVideoView.setVideoPath(mediaUrl);
                                            if (lastPositionMs > 0) {
                                                hdVideoView.seekTo((long) lastPositionMs);
                                            }
                                            hdVideoView.start2();
                                        } else if (playerType == 2) {
                                            mediaUrl = deviceName != null && deviceName.length() > 0 ? deviceName : mediaUrl;
                                            if (mediaType == 3) {
                                                byte[] imgData = WaxPlayService.pd;
                                                final String PFX_TAG = "bytearray://";
                                                if (mediaUrl.startsWith(PFX_TAG) && imgData != null && imgData.length > 0) {
                                                    mediaUrl = mediaUrl.substring(PFX_TAG.length());
                                                    try {
                                                        File f = new File(mediaUrl);
                                                        f.createNewFile();
                                                        OutputStream outputStream = new FileOutputStream(f);
                                                        try {
                                                            outputStream.write(imgData, 0, imgData.length);
                                                        } finally {
                                                            outputStream.close();
                                                        }
                                                    } catch (IOException e1) {
                                                        Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] write image data error: " + e1);
                                                    }
                                                }
                                            }
                                            if (userAgent != null && userAgent.length() > 0) {
                                                sdVideoView.setUserAgent(userAgent);
                                            }
                                            sdVideoView.setVideoPath(mediaUrl);
                                            if (mediaType == 2) {
                                                sdVideoView.setBufferSize(32 * 1024);
                                            }
                                            if (lastPositionMs > 0) {
                                                sdVideoView.seekTo((long) lastPositionMs);
                                            }
                                            sdVideoView.start4();
                                        }
                                    } catch (Exception ex) {
                                        playerType = 0;
                                    }
                                    speedIndex = 1;
                                    handler.sendEmptyMessage(30);
                                }
                            }
                            Log.i("_ADJNI_", "MPlayer[" + playerIndex + "].......Start Prepare done in " + (System.currentTimeMillis() - tStart) + " msec");
                            return;

                        case 10:    // Seek
                            if (playState == 0 || playState == 1 || isSuspended() || msg.arg1 < 0 || (getDuration() > 0 && msg.arg1 > getDuration())) {
                                return;
                            }
                            dialogDepth++;
                            showBusyDialog();
                            Log.i("_ADJNI_", "MPlayer[" + playerIndex + "].......Start Seekto " + msg.arg1);
                            tStart = System.currentTimeMillis();
                            synchronized (lockD) {
                                if (playState == 4) {
                                    playState = 3;
                                    if (WaxPlayer.playService != null) {
                                        WaxPlayer.playService.notifyPlaying(senderHost);
                                    }
                                    WaxPlayService.notifyResumed(senderHost);
                                }
                                postSeekMessage(0, 0, -1);
                                try {
                                    if (playerType == 1 && hdVideoView != null) {
                                        hdVideoView.seekTo((long) msg.arg1);
                                        hdVideoView.start2();
                                    } else if (playerType == 2 && sdVideoView != null) {
                                        sdVideoView.seekTo((long) msg.arg1);
                                        sdVideoView.start4();
                                    }
                                    WaxPlayService.onSeekRequested();
                                } catch (Exception ex) {
                                }
                            }
                            Log.i("_ADJNI_", "MPlayer[" + playerIndex + "].......Start Seekto done in " + (System.currentTimeMillis() - tStart) + " msec");
                            return;

                        case 11:
                            updateControlButtons(msg.arg1, msg.arg2);
                            return;

                        case 12:
                            if (mediaType == 3) {
                                resetControls(0);
                                return;
                            } else if (mediaType == 1 && duration > 30 * 1000 && duration < 64 * 60 * 60 * 1000 && position < duration - 30 * 1000) {
                                return;
                            }
                            if (!isSuspended()) {
                                markPaused();
                                gotoStop2(true, 1, true);
                            }
                            return;

                        case 13:
                            if (!isSuspended()) {
                                markPaused();
                            }
                            if (msg.obj != null) {
                                tmpStr = msg.obj.toString();
                                if (tmpStr != null && tmpStr.length() > 0) {
                                    WaxPlayService.showMessage(8, false, tmpStr);
                                }
                            }
                            onPlaybackFinished(0);
                            return;

                        case 14:
                            resetControls(msg.arg1);
                            return;

                        case 15:
                            restorePlayerState(true);
                            if (active) {
                                if (!isSuspended()) {
                                    markPaused();
                                }
                                if (hdImageView != null && mediaType == 3) {
                                    hdImageView.finish();
                                }
                                Message msg2 = Message.obtain();
                                msg2.what = 5;
                                msg2.arg1 = playerIndex;
                                msg2.obj = senderHost;
                                if (WaxPlayService.currentPlayer != null) {
                                    WaxPlayService.currentPlayer.uiHandler.sendMessage(msg2);
                                }
                                active = false;
                            }
                            return;

                        case 16:    // Video size
                            videoWidth = msg.arg1;
                            videoHeight = msg.arg2;
                            boolean refreshed = false;
                            if (mediaType == 2 && (videoWidth > 0 || videoHeight > 0)) {
                                mediaType = 1;
                                refreshed = true;
                            } else if (mediaType == 1 && videoWidth <= 0 && videoHeight <= 0) {
                            }
                            if (refreshed) {
                                updateControlButtons(1, 0);
                            }
                            return;

                        case 17:    // Buffer percentage
                            if (msg.arg1 != bufferedPos) {
                                bufferedPos = msg.arg1;
                                if (bufferedPos < 0) {
                                    bufferedPos = 0;
                                }
                                if (bufferedPos > 100) {
                                    bufferedPos = 100;
                                }
                                if (dialogState == 1 && loadingDialog != null) {
                                    loadingDialog.setProgress(bufferedPos);
                                }
                                WaxPlayService.updateBufferPercent(senderHost, bufferedPos);
                            }
                            return;

                        case 18:
                            if (dialogState == 1 && loadingDialog != null) {
                                loadingDialog.setText((String) msg.obj);
                            }
                            return;

                        case 20:    // Restart
                            onPlaybackFinished(0);
                            Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] Restart DONE ...");
                            return;

                        case 21:
                            if (!isSuspended() && busyState == 0 && hdImageView != null) {
                                hdImageView.crossFade(msg.arg1);
                            }
                            return;

                        case 22:
                            removeOverlayView();
                            return;

                        case 23:    // Open the media in an external player
                            try {
                                if (mediaUrl != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(mediaUrl), mediaType == 2 ? "audio/mpeg" : (mediaType == 3 ? "image/jpeg" : "video/mp4"));
                                    AppConstants.startActivitySafely(getActivity(), intent);
                                }
                            } catch (Exception ex) {
                                WaxPlayService.showMessage(8, false, getString(R.string.waxplayer_toast_extplayer_fail));
                            }
                            markPaused();
                            onPlaybackFinished(0);
                            return;

                        case 24:
                            if (WaxPlayService.currentPlayer != null && WaxPlayService.currentPlayer.isRunning && !isSuspended() && isAtEnd() && controlMode == 1 && getPlayMode() > 0) {
                                if (adaptiveFlag) {
                                    sendMouseEvent(centerIcon, 4, msg.arg1, msg.arg2, 500);
                                } else if (getPlayMode() == 2) {
                                    sendMouseEvent(centerIcon, 4, 0, 0, 500);
                                }
                            }
                            return;

                        case 25:
                            updateCursorIcons(msg.arg1, msg.arg2, false);
                            return;

                        case 26:        // Play prompt dialog
                            try {
                                countdownDialog = new CountdownPromptDialog(getActivity(), PlayerFragment.this);
                                countdownDialog.setAltMessage("UNKNOWN");
                                if (msg.arg1 == 1) {
                                    countdownDialog.setAltMessage("AirPlay");
                                } else if (msg.arg1 == 2) {
                                    countdownDialog.setAltMessage("DLNA");
                                } else if (msg.arg1 == 4) {
                                    countdownDialog.setAltMessage("DIAL");
                                }
                                countdownDialog.setMessage(getString(R.string.waxplayer_prompt_dlg_play_msg1) + msg.obj.toString() + getString(R.string.waxplayer_prompt_dlg_play_msg2));
                                countdownDialog.startCountdown(-2, msg.arg2, true);
                                countdownDialog.showDialog();
                                positionDialog(countdownDialog.dialog, R.id.adg_bgview, true);
                            } catch (Exception e) {
                            }
                            return;

                        case 27:    // DLNA document
                            String DLNA_DOC_PATH = msg.obj.toString();
                            markPaused();
                            applyPathSetting(getActivity(), DLNA_DOC_PATH);
                            Log.i("_ADJNI_", "MPlayer[" + playerIndex + "].......DLNA_DOC (" + DLNA_DOC_PATH + ")");
                            onPlaybackFinished(0);
                            return;

                        case 28:
                            if (subtitleParser != null || lyricParser != null) {
                                return;
                            }
                            Spanned statusText = Html.fromHtml(msg.obj.toString());
                            setOsdText(statusText);
                            break;

                        case 29:    // Append debug text
                            try {
                                if (logLayoutParams == null) {
                                    logLayoutParams = debugTextView.getLayoutParams();
                                    logLayoutParams.width = viewWidth / 2;
                                    logLayoutParams.height = viewHeight / 2;
                                    debugTextView.setLayoutParams(logLayoutParams);
                                }
                                overlayLayout.bringChildToFront(debugTextView);
                                bringAdsToFront();
                                debugTextView.append(msg.obj.toString());
                                int offset = debugTextView.getLineCount() * debugTextView.getLineHeight();
                                if (offset > debugTextView.getHeight() - debugTextView.getLineHeight()) {
                                    debugTextView.scrollTo(0, offset - debugTextView.getHeight());
                                }
                            } catch (Exception ex) {
                            }
                            return;

                        case 30:    // Speed control layout
                            if ((mediaType != 1 && mediaType != 2) || ((playerType != 1 || Build.VERSION.SDK_INT < 26) && playerType != 2)) {
                                lockLayout.setVisibility(View.GONE);
                                return;
                            }
                            lockLayout.setVisibility(View.VISIBLE);
                            elapsedView.setText(speedLabels[speedIndex]);
                            if (WaxPlayService.liteMode) {
                                speedButton.setEnabled(false);
                                speedButton.setFocusable(false);
                            } else {
                                speedButton.setEnabled(true);
                                speedButton.setFocusable(true);
                            }
                            return;
                        case 31:    // Capture the screen
                            try {
                                if (WaxPlayService.screenCapEnabled && AppConstants.canCaptureScreen()) {
                                    new Thread() {
                                        public void run() {
                                            String defpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                                            if (defpath.lastIndexOf('/') == defpath.length() - 1) {
                                                defpath = defpath.substring(0, defpath.lastIndexOf('/'));
                                            }
                                            String path = defpath + "/";
                                            String filename = "ScreenCap_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()).toString() + ".png";
                                            String cmd = "screencap -p " + path + filename;
                                            int ret = WaxPlayService.rcmd(cmd, 1);
                                            if (ret >= 0) {
                                                WaxPlayService service = WaxPlayer.playService;
                                                if (service != null) {
                                                    service.showMessage(8, false, getActivity().getString(R.string.alert_drawscreencap_saved) + filename, 0);
                                                }
                                                Uri uri = Uri.fromFile(new File(path + filename));
                                                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                                getActivity().sendBroadcast(scanFileIntent);
                                            }
                                        }
                                    }.start();
                                }
                            } catch (Throwable ex) {
                            }
                            try {
                                ((DoodleMenu) WaxPlayService.currentPlayer.doodleMenu).hide();
                                WaxPlayService.currentPlayer.doodleMenuVisible = false;
                                return;
                            } catch (Exception e) {
                                return;
                            }

                        case 32: // Show the banner text
                            if (WaxPlayService.man.startsWith("YuanDongHotel")) {
                                return;
                            }
                            if (castIcon != null && bannerLayout != null) {
                                if (bannerText != null && bannerText.length() > 0 && !bannerHidden && WaxPlayer.playerCount > 1) {
                                    castIcon.setText(bannerText);
                                    bannerLayout.setVisibility(View.VISIBLE);
                                    bannerLayout.bringToFront();
                                    return;
                                }
                                bannerLayout.setVisibility(View.GONE);
                                return;
                            }
                            scheduleSubtitle(bannerText, 500);
                            return;

                        case 33: // Show the cast protocol icon and name
                            if (WaxPlayService.man.startsWith("YuanDongHotel")) {
                                if (castIcon != null && castTitleView != null && bannerLayout != null) {
                                    if (mediaType == 7) {
                                        castIcon.setBackgroundResource(R.drawable.hwcast);
                                    } else if (protocol == 1) {
                                        castIcon.setBackgroundResource(R.drawable.airplay);
                                    } else if (protocol == 2 || protocol == WaxPlayer.LOCAL_PROTOCOL) {
                                        castIcon.setBackgroundResource(R.drawable.dlna);
                                    } else if (protocol == 4) {
                                        castIcon.setBackgroundResource(R.drawable.gcast);
                                    } else {
                                        bannerLayout.setVisibility(View.GONE);
                                        return;
                                    }
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) castIcon.getLayoutParams();
                                    params.height = 80;
                                    params.width = 80;
                                    castIcon.setLayoutParams(params);
                                    if (castTitle != null && castTitle.length() > 0) {
                                        castTitleView.setText(castTitle);
                                        castTitleView.setVisibility(View.VISIBLE);
                                    }
                                    bannerLayout.setVisibility(View.VISIBLE);
                                    bannerLayout.bringToFront();
                                    return;
                                }
                                handler.sendEmptyMessageDelayed(33, 200);
                                return;
                            }
                            return;

                        case 34:
                            setScaleMode(msg.arg1, msg.arg2);
                            return;

                        case 35:
                            resetAdState(false, true, true);
                            return;
                        case 36:    // Show cover, metadata and subtitles
                            if (coverPath != null && coverPath.length() > 0) {
                                Bitmap bmpDefaultPic = BitmapFactory.decodeFile(coverPath, null);
                                logoView.setImageBitmap(bmpDefaultPic);
                            } else {
                                logoView.setBackgroundResource(R.drawable.album_def);
                            }
                            AppConstants.setViewAlpha(logoView, 0.8f);
                            int nVisible = View.INVISIBLE;
                            if (cookie != null && cookie.length() > 0) {
                                titleView.setText(cookie);
                                nVisible = View.VISIBLE;
                            } else {
                                titleView.setText("");
                            }
                            if (albumName != null && albumName.length() > 0) {
                                albumView.setText(albumName);
                                nVisible = View.VISIBLE;
                            } else {
                                albumView.setText("");
                            }
                            if (artistName != null && artistName.length() > 0) {
                                artistView.setText(artistName);
                                nVisible = View.VISIBLE;
                            } else {
                                artistView.setText("");
                            }
                            if (audioPath != null && audioPath.length() > 0) {
                                if (lyricParser == null && lyricLoader == null) {
                                    lyricLoader = new SubtitleParser();
                                    new Thread() {
                                        public void run() {
                                            int count = lyricLoader.loadLyric(audioPath, 15 * 1000);
                                            if (count > 0) {
                                                if (WaxPlayService.liteMode) {
                                                    WaxPlayService service = WaxPlayer.playService;
                                                    if (service != null) {
                                                        service.showMessage(8, false, getActivity().getString(R.string.set_srt_disabled_lite), 0);
                                                    }
                                                }
                                                lyricParser = lyricLoader;
                                            } else {
                                                try {
                                                    lyricLoader.clear();
                                                    lyricLoader = null;
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    }.start();
                                }
                            } else {
                                lyricLine1View.setText("");
                                lyricLine1View.setVisibility(View.GONE);
                                titleView2.setText("");
                                titleView2.setVisibility(View.GONE);
                            }
                            bottomBar.setVisibility(nVisible);
                            if (playState != 0 && mediaType == 2 && protocol == 2 && galleryView != null && galleryView.getVisibility() == View.VISIBLE) {
                                controlsContainer.setVisibility(View.VISIBLE);
                                controlsContainer.bringToFront();
                                bringControlsToFront();
                            } else {
                                controlsContainer.setVisibility(View.GONE);
                            }
                            return;
                        case 37: // Input device reminder
                            int delay = 1000;
                            if (WaxPlayService.hidReminderMode > 0 && !isSuspended() && busyState == 0) {
                                if (!hasSubtitle && AppConstants.getHidDeviceCount() <= 0) {
                                    WaxPlayService.showHidPrompt(getActivity(), -1, true);
                                    delay = 3000;
                                } else if (!hasSubtitle && hidDialog == null && !AppConstants.isHidConnected()) {
                                    hidDialog = new BtHidSelectDialog(getActivity(), R.layout.waxplayer_bthidselect, R.style.WaxDialog, viewWidth, viewHeight, PlayerFragment.this);
                                    hidDialog.show();
                                    hasSubtitle = true;
                                }
                                if (getPlayMode() == 2) {
                                    castSessionId = AppConstants.hidDeviceName;
                                    adaptiveFlag = false;
                                } else {
                                    handler.sendEmptyMessageDelayed(37, delay);
                                }
                            }
                            break;
                    }
                }
                super.handleMessage(msg);
            }
        };
    }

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
		Handler h = new Handler(getActivity().getMainLooper());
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
				galleryView = new GalleryView(getActivity());
			} else {
				// If the attribute-based constructor throws, the plain constructor is used
				// instead.
				try {
					galleryView = new GalleryView(getActivity(), galleryAttributes, galleryStyle);
				} catch (Exception e) {
					galleryView = new GalleryView(getActivity());
				}
			}
			galleryLayoutParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
			galleryLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			galleryView.setLayoutParams(galleryLayoutParams);
			galleryView.setId(R.id.GalleryView);
			// A new gallery starts INVISIBLE; only the non-add path below makes it visible here.
			galleryView.setVisibility(View.INVISIBLE);
		}
		galleryView.config = this;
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
					hdVideoView = new HDVideoView(getActivity(), galleryAttrs, galleryIndex);
				} catch (Exception e) {
					hdVideoView = new HDVideoView(getActivity());
				}
			} else {
				hdVideoView = new HDVideoView(getActivity());
				// While busy, a bare view is created and the method returns before its layout
				// params and id are set.
				if (busyState != 0) return;
			}
			galleryParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
			galleryParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			hdVideoView.setLayoutParams(galleryParams);
			hdVideoView.setId(R.id.HDVideoView);
		}
		hdVideoView.delegate = this;
		if (busyState != 0) return;
		// If the player's main layout is hidden, the video view is faded out so it does not appear
		// over hidden UI.
		if (WaxPlayService.currentPlayer.mainLayout.getVisibility() == View.INVISIBLE
				|| WaxPlayService.currentPlayer.mainLayout.getVisibility() == View.GONE) {
			hdVideoView.hideVideo();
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
					hdImageView = new HDImageView(getActivity());
				} else {
					try {
						hdImageView = new HDImageView(getActivity(), attributes, imageStyle);
					} catch (Exception e) {
						hdImageView = new HDImageView(getActivity());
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
					sdVideoView = new SDVideoView(getActivity(), hdVideoAttrs, hdVideoIndex);
				} catch (Exception e) {
					sdVideoView = new SDVideoView(getActivity());
				}
			} else {
				sdVideoView = new SDVideoView(getActivity());
			}
			hdVideoParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
			hdVideoParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			sdVideoView.setLayoutParams(hdVideoParams);
			sdVideoView.setId(R.id.SDVideoView);
		}
		sdVideoView.playerConfig = this;
		if (busyState != 0) return;
		if (WaxPlayService.currentPlayer.mainLayout.getVisibility() == View.INVISIBLE
				|| WaxPlayService.currentPlayer.mainLayout.getVisibility() == View.GONE) {
			sdVideoView.mute();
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
					sdNativeView = new SDNativeView(getActivity());
				} else {
					try {
						sdNativeView = new SDNativeView(getActivity(), nativeAttrs, nativeStyle);
					} catch (Exception e) {
						sdNativeView = new SDNativeView(getActivity());
					}
				}
				nativeLayoutParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
				nativeLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				sdNativeView.setLayoutParams(nativeLayoutParams);
				sdNativeView.setId(R.id.SDNativeView);
			}
			if (WaxPlayService.currentPlayer.mainLayout.getVisibility() == View.INVISIBLE
					|| WaxPlayService.currentPlayer.mainLayout.getVisibility() == View.GONE) {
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
			if (galleryView.isRunning()) {
				galleryView.stop();
			}
			if (busyState == 0) {
				galleryView.config = null;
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
			// playState 1 stops playback with stopPlayback(busyState); any other non-zero state
			// releases the player, keeping its URI while busy; 0 does neither.
			if (playState == 1) {
				hdVideoView.stopPlayback(busyState);
			} else if (playState != 0) {
				hdVideoView.release(busyState == 0);
			}
			if (busyState == 0) {
				hdVideoView.delegate = null;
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
			hdImageView.finish();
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
				sdVideoView.stopPlayback(busyState);
			} else if (playState != 0) {
				sdVideoView.releasePlayer(busyState == 0);
			}
			if (busyState == 0) {
				sdVideoView.playerConfig = null;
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
				sdNativeView.stopPlayback(busyState, false);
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
		if (AppSettings.hwsSupported == 0) return;
		ImageView iv = new ImageView(getActivity().getApplicationContext());
		iv.setImageDrawable(getResources().getDrawable(R.drawable.hws_ic_toast));
		Toast toast = new Toast(getActivity().getApplicationContext());
		toast.setGravity(Gravity.BOTTOM, 0, 10);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(iv);
		toast.show();
	}

	private void startIconAnimation() {
		if (AppSettings.hwsSupported == 0) return;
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
			Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] onHideControllor called");
			setControlBarDimmed(false);
			// Only when WaxPlayService.man equals this value does the play button fade along with
			// the bar.
			if (WaxPlayService.man.equals("OCEANWING")) {
				playButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				playButton.setVisibility(View.INVISIBLE);
			}
			controlBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			controlBar.setVisibility(View.INVISIBLE);
			controlMode = 1;
			return true;
		} else if (WaxPlayService.man.equals("OCEANWING") && playButton.getVisibility() == View.VISIBLE) {
			playButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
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
			durStr = AppConstants.formatDuration(newMax / 1000);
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
		if (protocol == 4 && mediaType == 1) return;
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
					Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] Detect VideoSizeChanged("
							+ videoW + "x" + videoH + ")");
					postVideoSize(videoW, videoH);
				}
			}
			if (startPosition > 0.0F) {
				if ((mediaType == 1 || mediaType == 2)
						&& duration > 30000 && duration < 230400000) {
					// The cast applies before the multiply, so 130.7 gives 30 * 1000 = 30000,
					// which is not above 30000, so no seek. A value of 0.25 on 600000 ms gives
					// 150000, which is seeked to.
					if (startPosition >= 100.0F) {
						lastSeek = (int) (startPosition - 100.0F) * 1000;
					} else {
						lastSeek = (int) (duration * startPosition);
					}
					if (lastSeek > 30000 && lastSeek < duration - 30000) {
						scheduleSeek(lastSeek, 1);
					}
				}
				startPosition = 0.0F;
				Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] Continue playing mode1 " + lastSeek);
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
								startControlsTimer();
							}
						}
					}
				}
				isPaused = false;
				Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] Continue playing mode2 " + lastSeek);
			}
			if (continueDialog == null) {
				WaxPlayer player = WaxPlayService.currentPlayer;
				if (player != null) {
					player.uiHandler.sendEmptyMessage(12);
				}
			}
		}
		// mediaType 1 looks up the primary timeline at the position; mediaType 2 uses the
		// secondary timeline 400 ms ahead.
		if (mediaType == 1 && subtitleParser != null && subtitleParser.getCount() > 0) {
			updateSubtitle(subtitleParser.findEntryIndex(pos));
		} else if (mediaType == 2) {
			if (lyricParser != null && lyricParser.getCount() > 0) {
				updateSubtitle(lyricParser.findEntryIndex(pos + 400), false);
			}
		}
		String posStr = AppConstants.formatDuration(pos / 1000);
		currentPosView.setText(posStr);
		lastPositionMs = pos;
		// For long mediaType 2 streams only the position text updates; the seek bar and the
		// position report are skipped.
		if (mediaType == 2 && duration >= 230400000) return;
		progressBar.setProgress(pos);
		WaxPlayService.reportPlayPosition(senderHost, pos, duration);
		// In HLS mode, reaching within 500 ms of the end ends playback: duration 120000 with
		// position 119600 gives 120100 ≥ 120000, so it pauses, sends message 4 and schedules an
		// immediate update.
		if (hlsMode && pos + 500 >= duration && duration < 230400000) {
			pausePlayback();
			handler.sendEmptyMessage(4);
			scheduleProgressUpdate(0);
		}
	}

	/*
	 * Watches a player instance through startup, buffering and playback, and keeps its on-screen text,
	 * subtitle lines and mouse forwarding in step. Most UI work goes to `handler` as numbered
	 * messages, while Timers post message 7 on a fixed period and the cancel helpers tear them down.
	 * runPlaybackLoop polls playState every 50 ms, retries with another playerType when switching is
	 * allowed, and on success starts the global timer and reports playback. The shared busyState gates
	 * nearly everything: any nonzero value makes dismissOverlay, startGlobalTimer and updateSubtitle
	 * return early, and 1 aborts the loop's waits.
	 */

	/**
	 * Closes the gesture helper only when dialogState is 1 and the overlay is not locked, then
	 * with autoFocus hands focus to focusView if enabled, else to controlBar.
	 */
	private void dismissOverlay() {
		if (busyState != 0)
			return;
		if (!WaxPlayer.overlayLocked) {
			if (dialogState == 1) {
				if (loadingDialog != null) {
					loadingDialog.cancel();
					loadingDialog.dismiss();
					loadingDialog = null;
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
				AppConstants.sleep(50);
				timer1 -= 50;
			}
			bufferCount = 0;
			// Bounded by (longTimeoutMs + delay) * 4 / 5; with 60000 and delay 5000 that is 52000
			// ms, leaving 13000 ms of the 65000 total for the next wait.
			while ((busyState!=1) && (playerType != 0) && (playState == 1)
					&& bufferCount < (longTimeoutMs + delay) * 4 / 5) {
				AppConstants.sleep(50);
				bufferCount += 50;
			}
			if ((busyState!=1) && (playerType != 0) && (playState == 2)) {
				// Ends when playState or playerType drops to 0, isAtEnd() returns true, or the
				// total budget is spent.
				while ((busyState!=1) && playerType != 0 && playState != 0
						&& !isAtEnd() && bufferCount < longTimeoutMs + delay) {
					AppConstants.sleep(50);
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
							AppConstants.sleep(1000);
							action++;
							continue;
						}
						Log.i("_ADJNI_", "MPlayer[" + playerIndex + "]...duration = " + getDuration());
						duration = 230400000;
					} else if (getDuration() <= 0 && mediaType != 3) {
						// Waits up to 5000 ms for player 1 or 3000 ms otherwise; both are
						// multiples of 50, so timer2 hits exactly 0 only when no duration arrived,
						// while a stop leaves it positive and keeps duration.
						int timer2 = (playerType == 1) ? 5000 : 3000;
						while (timer2 > 0 && playerType != 0
								&& playState != 0) {
							AppConstants.sleep(50);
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
					// urlPort is the port in the URL; only values 56789 to 56798 start
					// the sidecar subtitle search.
					int port = urlPort;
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
					                	subtitleParser = new SubtitleParser();
					                	if(subtitleParser.loadSubtitle(xurl, 15000)>0) {
											if (WaxPlayService.liteMode) {
												WaxPlayService service = WaxPlayer.playService;
												if (service != null) {
													service.showMessage(8, false, getActivity().getString(com.evmenex.airplayer2.R.string.set_srt_disabled_lite), 0);
												}
											}
											break;
					                	} else {
					                		subtitleParser.clear();
					                		subtitleParser = null;					                	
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
				WaxPlayService.reportPlaying(senderHost, mediaType, protocol, surl, duration);
				// busyState may have turned 1 during reporting, so playback is stopped and the
				// title reset instead of announcing a media start.
				if (busyState == 1) {
					gotoStop2(false, 1, false);
					WaxPlayService service = WaxPlayer.playService;
					if(service != null) {
						service.resetTitle(senderHost);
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
				AppConstants.sleep(1000);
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
		int result = AppConstants.openFileWithViewer(context, path);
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
			x0=sdNativeView.layoutLeft; 
			x1=sdNativeView.layoutRight; 
			y0=sdNativeView.layoutTop; 
			y1=sdNativeView.layoutBottom; 
		}
		// Edges are inclusive: a rect from 0 to 1919 gives w = 1920.
		w=x1-x0+1; h=y1-y0+1;
		if (w <= 1 || h <= 1) return;
		// scale from the source resolution to the output size
		if(isLocked && sourceWidth>0 && sourceHeight>0) { 
			the_x=the_x*w/sourceWidth;
			the_y=the_y*h/sourceHeight;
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
				Log.i("_ADJNI_", "MPlayer[" + playerIndex
						+ "] PutMiceEvent: " + type + "@" + the_x + "," + the_y
						+ "/" + w + "x" + h);
			
			// In play mode 2 the event goes through AppConstants with negated coordinates, type 2
			// first sends action 2 and pauses 10 ms, and a result above 0 skips the local
			// putMouseEvent.
			if (getPlayMode() == 2) {
				int action;
				if (type == 3 || (type == 1 && cursorShown)) {
					action = 1;
				} else {
					if (type == 2) {
						AppConstants.sendMouseEvent(getActivity(), castSessionId, 2, -the_x, -the_y, 0);
						AppConstants.sleep(10);
					}
					action = 0;
				}
				if (AppConstants.sendMouseEvent(getActivity(), castSessionId, action, -the_x, -the_y, 0) > 0)
					return;
			}

			sdVideoView.invokeNativeCall(type, the_x, the_y, w, h);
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
				Log.i("_ADJNI_", "MPlayer[" + playerIndex
						+ "] init global Timer error!");
			} catch (IllegalStateException e) {
				Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] Timer state error!");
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
			if (position >= 0 && lyricParser != null) {
				line1 = lyricParser.getText(position);
				line2 = lyricParser.getText(position + 1);
			} else if (position < 0 && lyricParser != null) {
				line2 = lyricParser.getText(0);
			}
		}
		
		setTitleText(line1, line2);
	}

    private void loadWebPage(String url)
    {
        if(busyState != 0) return;
        if(webView == null) 
        {
            try {
            webView = new WebView(getActivity());
            WebSettings webSet = ((WebView)webView).getSettings();
            webSet.setDatabaseEnabled(true);
            webSet.setDomStorageEnabled(true);
            webSet.setJavaScriptEnabled(true);
            webSet.setJavaScriptCanOpenWindowsAutomatically(true);
            webSet.setUseWideViewPort(true);
            webSet.setLoadWithOverviewMode(true);
            webSet.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSet.setAllowFileAccess(false);
            if(Build.VERSION.SDK_INT >=11) webSet.setAllowContentAccess(false);
            if(Build.VERSION.SDK_INT >=16) 
            {
                webSet.setAllowFileAccessFromFileURLs(false);
                webSet.setAllowUniversalAccessFromFileURLs(false);
            }
            if(Build.VERSION.SDK_INT >=21) 
            {
                webSet.setMediaPlaybackRequiresUserGesture(false);  
                webSet.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            if(userAgent != null && userAgent.length() > 0) webSet.setUserAgentString(userAgent);            
            ((WebView)webView).setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    try {
                        if(webView != null) ((WebView)webView).setVisibility(View.VISIBLE);    
                    }
                    catch (Throwable ignore) {}
                    handler.sendEmptyMessage(4);                    
                    // Cast platform shim for receiver pages
                    String clientpatch = "(function(){'use strict';this.cast=this.cast||{};this.cast.__platform__=this.cast.__platform__||{};this.cast.__platform__.queryPlatformValue=function(key){var platform_values={'port-for-web-server':'8008','max-video-resolution-vpx':'1920x1080'};if(key in platform_values)return platform_values[key];};if ('function'==typeof Promise){this.cast.__platform__.setTouchInputSupport=function(s){var p=new Promise(function(resolve, reject){resolve();});return p;};}else{this.cast.__platform__.setTouchInputSupport={};}}).call(window);";
                    postWebAction(view, clientpatch);
                }
                @Override
                public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if(playState == 2) 
                    {
                        playState = 3;
                        // 32 hours
                        duration  = 32*60*60*1000;
                    }            
                }
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    markPaused();
                    postTextMessage(Integer.toHexString(3) + "-" + Integer.toHexString(1));
                }
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    if(Build.VERSION.SDK_INT >=21 && (url.toLowerCase().endsWith("cast_receiver.js") || url.toLowerCase().endsWith("cast_receiver_framework.js")))
                    {
                        String clientpatch = "(function(){'use strict';this.cast=this.cast||{};this.cast.__platform__=this.cast.__platform__||{};this.cast.__platform__.queryPlatformValue=function(key){var platform_values={'port-for-web-server':'8008','max-video-resolution-vpx':'1920x1080'};if(key in platform_values)return platform_values[key];};if ('function'==typeof Promise){this.cast.__platform__.setTouchInputSupport=function(s){var p=new Promise(function(resolve, reject){resolve();});return p;};}else{this.cast.__platform__.setTouchInputSupport={};}}).call(window);";
                        postWebAction(view, clientpatch);
                    }                
                    return super.shouldInterceptRequest(view, url);       
                }
            }); 
            ((WebView)webView).setWebChromeClient(new WebChromeClient(){
                @Override 
                public void onCloseWindow(WebView window) {
                }       
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    if(Build.VERSION.SDK_INT >=21)
                    {
                        for (String permission : request.getResources())
                        {
                            if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(permission))
                            {
                                request.grant(new String[]{ PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID });
                                return;
                            }
                        }
                    }
                    super.onPermissionRequest(request);
                }
            }); 
            RelativeLayout.LayoutParams params01 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params01.addRule(RelativeLayout.CENTER_IN_PARENT);
            ((WebView)webView).setLayoutParams(params01);
            ((WebView)webView).setVisibility(View.INVISIBLE);
            }
            catch (Throwable ignore) {}
        }
        try {
            ((WebView)webView).setFocusable(false); 
            ((WebView)webView).setFocusableInTouchMode(false); 
            if(USE_ADD_VIEW) 
            {
                if(overlayLayout.indexOfChild((WebView)webView) < 0) overlayLayout.addView((WebView)webView);                
            }
            else ((WebView)webView).setVisibility(View.VISIBLE); 
        }
        catch (Throwable ignore) {}
        overlayLayout .bringChildToFront((WebView)webView);
        bringControlsToFront();
        controlBar.setVisibility(View.GONE);
        
        try {        
           ((WebView)webView).requestFocus();
           if(Build.VERSION.SDK_INT < 21)
           {  
               String clientpatch = "(function(){'use strict';this.cast=this.cast||{};this.cast.__platform__=this.cast.__platform__||{};this.cast.__platform__.queryPlatformValue=function(key){var platform_values={'port-for-web-server':'8008','max-video-resolution-vpx':'1920x1080'};if(key in platform_values)return platform_values[key];};if ('function'==typeof Promise){this.cast.__platform__.setTouchInputSupport=function(s){var p=new Promise(function(resolve, reject){resolve();});return p;};}else{this.cast.__platform__.setTouchInputSupport={};}}).call(window);";
               checkWebViewSdk((WebView)webView, clientpatch);
           }
           ((WebView)webView).loadUrl(url);
	    }
        catch (Throwable ignore) {}
        
        playState = 2;            
    }

    private void setupMediaListeners()
    {
        releaseAllViews();
        setupHdVideoView();
        hdVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] Error0.......begin\n");
                if (playerType != 1 || playState == 0) return true;
                if(isSuspended()) return true;
                
                if(autoSwitchEnabled && playState ==1 && globalTimer ==null)
                {
                    if(!forceSwitchEnabled)
                    {
                        playerType = 2;
                        applyAmazonMovFix();
                    }
                    handler.sendEmptyMessage(9);
                    return true;
                }

                if (autoSwitchEnabled && ((mediaType == 1) || (mediaType == 2)))
                {
                    if(!forceSwitchEnabled)
                    {
                        playerType = 2;
                        applyAmazonMovFix();
                    }
                    
                    handler.sendEmptyMessage(3);
                    handler.sendEmptyMessage(9);

                    return true;
                }

                handler.sendEmptyMessage(4);
                if (!isSuspended()) {
                    markPaused();
                    postTextMessage(Integer.toHexString(what)
                            + "-" + Integer.toHexString(extra));
                }
                return true;
            }
        });
        
        hdVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] prepare0.......begin\n");
                if (playerType != 1 || playState == 0)
                    return;
                activePlayerType = 1;
                
                if(playState != 1) {
                    handler.sendEmptyMessage(4);
                    postSeekMessage(0, 0, -1);
                }
                else scheduleDelayedStart();
               
                postArgsMessage(1, AppSettings.zoom);
            }
        });

        hdVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] onCompletion0.......\n");
                if (playerType != 1 || playState == 0) return;
                if (isSuspended()) return;
                
                handler.sendEmptyMessage(4);                    
                scheduleProgressUpdate(0);
            }
        });
        
        hdVideoView.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				Log.i("_ADJNI_", "MPlayer["+playerIndex+"] onSeekComplete0.......\n");				
				if(playerType != 1 || playState == 0) return ;
				handler.sendEmptyMessage(6);
				checkPlaybackReady(true);
			}
        });             	

        hdVideoView.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged (MediaPlayer mp, int width, int height) {
                Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] onVideoSizeChanged0: (" + width + "x" + height+")");
                if (playerType != 1 || playState == 0)
                    return;
            
                postVideoSize(width, height);
            }
        });
        
        hdVideoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate (MediaPlayer mp, int percent) {
                if (playerType != 1 || playState == 0)
                    return;
                sendSeekMessage(percent);
            }
        });
    }

    private void scheduleSeek(int arg1, int arg2)
    {
        isBuffering = true;
        lastPositionMs = arg1;
        if(isPaused) isPaused = false;
        Message seekMsg = Message.obtain();
        seekMsg.arg1 = arg1;
        seekMsg.arg2 = arg2;
        seekMsg.what = 10;
        handler.removeMessages(10);
        if(arg2 == 0) handler.sendMessageDelayed(seekMsg, 1000L);
        else handler.sendMessage(seekMsg);
        WaxPlayService.notifySeek(senderHost, arg1, arg2);
    }

    private void postStatusText(String status)
    {
        Message statusMsg = Message.obtain();
        statusMsg.obj  = status;
        statusMsg.what = 29;
        handler.sendMessage(statusMsg);
    }

    private void restorePlayerState(boolean restore)
    {
        if(doodleEnabled)
        {
            WaxPlayer player = WaxPlayService.currentPlayer;
            if(player != null && player.mediaHandle != null) player.restoreState(restore, false);
            adaptiveFlag = audioEnabled;
            doodleEnabled = false;
        }
    }

    private void registerNetworkReceiver()
    {
        if(busyState != 0) return;
        WaxPlayService.attachNativeView(this, overlayLayout, R.id.SDNativeView, USE_ADD_VIEW);
        bringControlsToFront();

        if(AppSettings.hwsSupported == 0) return;

        try
        {
            if(this.animIcon == null)
            {
                this.animIcon = (ImageView)getView().findViewById(R.id.hws_wlan_imageview);
                
                try
                {
                    this.networkIconWorse = getResources().getDrawable(R.drawable.hws_ic_network_worse_icon);
                    this.networkIconBad = getResources().getDrawable(R.drawable.hws_ic_network_bad_icon);
                    this.bufferIconDrawable = getResources().getDrawable(R.drawable.hws_ic_network_general_icon);  
                    this.loadIconDrawable   = getResources().getDrawable(R.drawable.hws_vector_anim_worse_show);
                    this.castIconDrawable   = getResources().getDrawable(R.drawable.hws_vector_anim_general_show);
                    this.networkAnimBad     = getResources().getDrawable(R.drawable.hws_vector_anim_bad_show);
                } 
                catch (Exception e) 
                {
                    ;
                }                
            }
            
            updateLoading(WaxPlayService.networkQualityWorst);
            this.animIcon.bringToFront();
            
	        if(this.networkReceiver == null)
	        {
	            this.networkReceiver = new BroadcastReceiver()
	            {
	                @Override 
	                public void onReceive(Context context, Intent intent)
	                {
	                    try
	                    {
	                        String action = intent.getAction();
	                        
	                        if("castplus.intent.action.finishplayactivity".equals(action))
	                        {
	                            handler.sendEmptyMessage(12);
	                        	return;
	                        }
                            if ("castplus.intent.action.networkquality".equals(action))
                            {
                                int networkQuality = intent.getIntExtra("networkquality", -1000);
                                if (networkQuality == WaxPlayService.networkQualityGood)
                                {                                	
                                    animIcon.setVisibility(android.view.View.GONE);
                                    showToastIcon();
                                } 
                                else if(networkQuality == WaxPlayService.networkQualityGeneral || networkQuality == WaxPlayService.networkQualityBad || networkQuality == WaxPlayService.networkQualityWorse || networkQuality == WaxPlayService.networkQualityWorst) {
                                    updateLoading(networkQuality);
                                }
                            }
	                    }
	                    catch (Exception localException)
	                    {
	                        ;
	                    }
	                }
	            };
	        }
	        
            IntentFilter filter = new IntentFilter();
            filter.addAction("castplus.intent.action.finishplayactivity");
            filter.addAction("castplus.intent.action.networkquality");
            if(Build.VERSION.SDK_INT >=26 && getActivity().getApplicationInfo().targetSdkVersion >= 34) getActivity().registerReceiver(this.networkReceiver, filter, Context.RECEIVER_EXPORTED);
            else getActivity().registerReceiver(this.networkReceiver, filter);
        }
        catch (Exception localException1) 
        {
            ;
        }
    }

    private int checkPlaybackReady(boolean wait)
    {
    	isBuffering = false;
    	if(WaxPlayService.currentPlayer == null || !WaxPlayService.currentPlayer.isRunning || playState == 0 || isSuspended()) return 0;
	    if(wait) AppConstants.sleep(50);
    	return 1;
    }

    private void postProgressUpdate(int arg1, int arg2)
    {
        Message progressMsg = Message.obtain();
        progressMsg.arg1 = arg1;
        progressMsg.what = 14;
        handler.removeMessages(11);
        handler.removeMessages(14);
        if(arg2 > 0 )
        {
            Message progressMsg0 = new Message();
            progressMsg0.copyFrom(progressMsg);
            progressMsg0.arg1 = 0;
            handler.sendMessage(progressMsg0);

            handler.sendMessageDelayed(progressMsg, arg2);
        }
        else handler.sendMessage(progressMsg);
    }

    private void postTitle(String title)
    {
        Message titleMsg = Message.obtain();
        titleMsg.obj  = title;
        titleMsg.what = 28;
        handler.removeMessages(28);
        handler.sendMessage(titleMsg);
    }

    private void setupSdNativeListeners()
    {
		if(busyState != 0) return;
	    if(isAutoRotate && sdNativeView != null)
	    {
	        sdNativeView.setOnPreparedListener(new SDNativeView.OnStatusListener() {

	            @Override
	            public void onStatus(int dpad, String subtitle)
	            {
					Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] prepare2.......begin\n");
                    if (playerType != 2 || playState == 0) return;
                    activePlayerType = 2;
                    if(playState != 3) 	  playState = 2;
                    AppConstants.sleep(50);
                    postArgsMessage(1, AppSettings.zoom);
                    if(dpad >= 0) dpadLayout = dpad;                        
                    scheduleSubtitle(subtitle, 10);
                    handler.sendEmptyMessageDelayed(37, 1000);
                }
            });
        
	        sdNativeView.setOnCompletionListener(new SDNativeView.OnCompletionListener() {

	            @Override
	            public void onCompletion(int delay) {
					Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] onCompletion2.......\n");
                    if (playerType != 2 || playState == 0) return;
                    if (isSuspended()) return;
                    
                    handler.sendEmptyMessage(4);                        
                    scheduleProgressUpdate(delay);
               }
            });

	        sdNativeView.setOnErrorListener(new SDNativeView.OnErrorListener() {

	            @Override
	            public boolean onError2(int what) {
					Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] onError2.......\n");
                    if (playerType != 2 || playState == 0) return true;
                    if (isSuspended()) return true;                        
                    
                    handler.sendEmptyMessage(4);
                    if (!isSuspended()) {
                        markPaused();
                        postTextMessage(Integer.toHexString(2)
                                + "-" + Integer.toHexString(-what));
                    }
                    return true;
                }
            });
	    }    	
    }

    private void resumeAfterBuffer(int reason)
    {
        if(WaxPlayService.currentPlayer == null || !WaxPlayService.currentPlayer.isRunning || isSuspended() || playState == 0) return;
        if(reason > 0)
        {
            stopAndRelease();
        }
        
        if(globalTimer != null) 
        {
            playState = 3;
            handler.sendEmptyMessage(4);
            
            postSeekMessage(1, 0, -1);
        }
        else 
        {
            if (playState != 3) playState = 2;
            AppConstants.sleep(50);
        }
    }

    private void postVideoSize(int arg1, int arg2)
    {
        Message videoSizeMsg = Message.obtain();
        videoSizeMsg.arg1 = arg1;
        videoSizeMsg.arg2 = arg2;
        videoSizeMsg.what = 16;
        
        handler.removeMessages(16);
        handler.sendMessage(videoSizeMsg);
        if(WaxPlayService.currentPlayer != null)
        {
            WaxPlayService.currentPlayer.uiHandler.removeMessages(14);
            WaxPlayService.currentPlayer.uiHandler.sendEmptyMessage(14);
        }
    }

    private void postSubtitle(String subtitle)
    {
        Message subtitleMsg = Message.obtain();
        subtitleMsg.obj  = subtitle;
        subtitleMsg.what = 18;
        handler.removeMessages(18);
        handler.sendMessage(subtitleMsg);
    }

    private void setOverlayVisible(boolean flag)
    {
        if(borderTopView == null || borderBottomView == null || borderLeftView == null || borderRightView == null) return;
        borderTopView.setBackgroundColor(overlayColor);
        borderBottomView.setBackgroundColor(overlayColor);
        borderLeftView.setBackgroundColor(overlayColor);
        borderRightView.setBackgroundColor(overlayColor);
        
        if(!flag)
        {
            borderTopView.setVisibility(View.GONE);
            borderBottomView.setVisibility(View.GONE);
            borderLeftView.setVisibility(View.GONE);
            borderRightView.setVisibility(View.GONE);
        }
        else
        {
            borderTopView.setVisibility(View.VISIBLE);
            borderBottomView.setVisibility(View.VISIBLE);
            borderLeftView.setVisibility(View.VISIBLE);
            borderRightView.setVisibility(View.VISIBLE);
            
            borderTopView.bringToFront();
            borderBottomView.bringToFront();
            borderLeftView.bringToFront();
            borderRightView.bringToFront();
        }        
    }

	/*
	 * Drives the media player page: it turns playback callbacks from an SDVideoView into messages on
	 * uiHandler, shows a loading animation, and enables, hides or re-skins the control bar buttons by
	 * mediaType. Every playback callback does nothing unless playerType is 2 and playState is
	 * non-zero, so events from a stopped or different player change nothing. updateControlButtons sets
	 * up the buttons and, when asked, calls showControls. showControls fades the bar in once and sets
	 * controlMode to 0, so later calls do nothing until controlMode is 1 again. The static flags apply
	 * to every instance.
	 */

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
	
					handler.sendEmptyMessage(4);
					// skip a second ahead and retry while retries remain and the end is not near
					if(errorSkipCount < AppSettings.defaultTimeout && lastPositionMs + 30000 < duration && duration < 230400000
							&& (playState == 3 || playState == 4))
					{
						lastPositionMs += 1000;
						// Counts retries against AppSettings.defaultTimeout, which limits how
						// many times a run of errors can skip ahead.
						errorSkipCount++;
						handler.sendEmptyMessage(9);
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
					handler.sendEmptyMessage(4);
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

				handler.sendEmptyMessage(4);
				scheduleProgressUpdate(0);
			}
		});

		sdVideoView.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(IMediaPlayer mp) {
				Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] onSeekComplete1.......\n");
				if(playerType != 2 || playState == 0) return;
				handler.sendEmptyMessage(6);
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
				// The buffering percent is passed straight to sendSeekMessage; lastPositionMs is
				// left unchanged.
				sendSeekMessage(percent);
			}
		});
	}

	private void updateLoading(int mode)
	{
		// The loading icon is never touched when AppSettings.hwsSupported is 0.
		if(AppSettings.hwsSupported == 0) return;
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
					galleryView.shuffleImages();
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
		
		if(updateState == 1) restoreControls();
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

			handler.sendEmptyMessage(30);
			
			// Returning early here leaves controlMode at 1 and the bar hidden for media types 4 to
			// 7.
			if(WaxPlayService.man.equals("OCEANWING"))
			{
				if(mediaType == 4 || mediaType == 5 || mediaType == 6 || mediaType == 7)
					return false;
				playButton.bringToFront();
				playButton.setVisibility(View.VISIBLE);
				playButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			}
			controlBar.setVisibility(View.VISIBLE);
			controlBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			setControlBarDimmed(true);
			// Clearing controlMode makes further calls return false until it is set back to 1.
			controlMode = 0;
			if(autoFocus)
				prevButton.requestFocus();

			// The hide timer starts only when the bar was actually shown and the caller asked for
			// auto-hide.
			if(autoHide) startControlsTimer();
			return true;
		}
		return false;
	}

	/*
	 * Builds and wires the player screen once its layout is inflated. initViews finds the video,
	 * image, gallery and optional native views, keeps each one's layout params, attributes and default
	 * style, and points each back at this fragment. It then binds the control bar, music metadata
	 * panel, border views, time labels and buttons, and applies the static visibility flags to them.
	 * It also installs a seek bar listener and a gesture detector whose callbacks drive cursor images
	 * drawn through the WindowManager. The static flags are shared by every instance and are only read
	 * here, so they must be set before initViews runs.
	 */

	/**
	 * Must run after the fragment's view exists, because every lookup goes through getView().
	 * Helpers such as setControlBarDimmed, updateTextSizes and setOverlayVisible are called only
	 * after the views just above them are bound.
	 */
	private void initViews()
	{
        // Clears the captured attributes and styles first, so with isAutoRotate false nativeAttrs
        // and nativeStyle read null and 0 rather than earlier values.
        galleryAttrs = null;
        galleryIndex = 0;  	
        hdVideoAttrs = null;
        hdVideoIndex = 0;  	
        nativeAttrs = null;
        nativeStyle = 0;  	
        galleryAttributes = null;
        galleryStyle = 0;  	
        attributes = null;
        imageStyle = 0;  	
        // Each view is cast without a check and then given a back-reference to this fragment
        // (player or host) after its metadata is read.
        hdVideoView = (HDVideoView)getView().findViewById(R.id.HDVideoView);
        galleryParams = hdVideoView.getLayoutParams(); 
        galleryAttrs = hdVideoView.attSet;
        galleryIndex = hdVideoView.defStyle;
        hdVideoView.delegate = this;
		sdVideoView = (SDVideoView)getView().findViewById(R.id.SDVideoView);
		hdVideoParams = sdVideoView.getLayoutParams(); 
		hdVideoAttrs = sdVideoView.attributes;
		hdVideoIndex = sdVideoView.defStyleRes;
		sdVideoView.playerConfig = this; 
		galleryView = (GalleryView)getView().findViewById(R.id.GalleryView);
		galleryLayoutParams = galleryView.getLayoutParams(); 
		galleryAttributes = galleryView.attributeSet;
		galleryStyle = galleryView.defStyle;
		galleryView.config = this;
		hdImageView = (HDImageView)getView().findViewById(R.id.HDImageView);
		imageLayoutParams = hdImageView.getLayoutParams(); 
		attributes = hdImageView.attributeSet;
		imageStyle = hdImageView.defStyleAttr;
		hdImageView.host = this;
		if(isAutoRotate) { 
			sdNativeView = (SDNativeView)getView().findViewById(R.id.SDNativeView);
			nativeLayoutParams = sdNativeView.getLayoutParams(); 
			nativeAttrs = sdNativeView.attributes;
			nativeStyle = sdNativeView.defStyle;
			sdNativeView.player = this;
		}
		// Failures while setting up the debug text are swallowed, so a layout without debugText
		// still goes on to the rest of initViews.
		if(debugEnabled) {
			try {
				debugTextView = (TextView)getView().findViewById(R.id.debugText);				
				debugTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
				debugTextView.setVisibility(View.VISIBLE);
				AppConstants.setViewAlpha(debugTextView, 0.8f);
			} catch (Exception e) {
			}  
			// Debug mode: ping the media host and show the output on screen
	  		new Thread() {
				public void run() { 
					try {
						// Polls every 50 ms until isAtEnd() turns true or the current player is
						// gone or stopped; in those last two cases the read loop below reads
						// nothing and the process is destroyed at once.
						while(WaxPlayService.currentPlayer != null && WaxPlayService.currentPlayer.isRunning && !isAtEnd()) {
							AppConstants.sleep(50);
						}
						// A null or unparsable mediaUrl throws here and lands in the empty catch,
						// so no ping starts.
						Uri uri = Uri.parse(mediaUrl);
						String host = uri.getHost();
						// Empty hosts are skipped, and hosts beginning with '-' are rejected so
						// the value cannot be taken as a ping option.
						if(host == null || host.length() == 0 || host.startsWith("-"))
							return;
				        // The array form of exec passes the host as one argument with no shell
				        // parsing.
				        Process process = Runtime.getRuntime()
				                .exec(new String[] { "ping", host });
				        // Reads stderr on its own thread so the process cannot stall on a full
				        // error pipe while stdout is read below; the error lines are dropped.
				        new Thread(new Runnable() {
				          public void run() {
				            try {
				              InputStream errors = process.getErrorStream();
				              BufferedReader reader = new BufferedReader(
				                  new InputStreamReader(new BufferedInputStream(errors),"UTF-8"));
				              while(reader.readLine()!=null) {
				                Thread.sleep(10);
				              }
				              reader.close();
				            } catch (Exception e) {
				            }
				          }
				        }).start();
				        InputStream inputs = process.getInputStream();
				        BufferedReader reader = new BufferedReader(
				            new InputStreamReader(inputs));
				        String line;
				        // Uses the default time zone; each line is posted as "[hh:mm:ss]" plus the
				        // line plus CRLF.
				        SimpleDateFormat sDateFormat = new SimpleDateFormat( "HH:mm:ss");
				        // Stops when the player stops or the ping output ends; the check runs only
				        // between lines, so a blocked readLine delays it.
				        while (WaxPlayService.currentPlayer != null && WaxPlayService.currentPlayer.isRunning && (line = reader.readLine())!=null) {
				        	String dateString = sDateFormat.format(new java.util.Date()); 
				        	postStatusText("[" + dateString + "]" + line + "\r\n");
				        }
				        // The ping runs until this point; without it the child process would
				        // outlive the loop.
				        process.destroy();
					}  catch (Exception e) {
					}
					
				}
			}.start();	
		}
		windowManager = (WindowManager)getActivity().getBaseContext().getSystemService(Context.WINDOW_SERVICE); 
		// Two separate images, one for moving and one for centre or fling feedback, both handed to
		// sendMouseEvent by the gesture callbacks.
		cursorIcon = new ImageView(getActivity().getBaseContext());
        cursorIcon.setImageResource(R.drawable.cursor1);
		centerIcon = new ImageView(getActivity().getBaseContext());
		centerIcon.setImageResource(R.drawable.cursor2);
		// Top-left gravity makes x and y offsets from the screen corner; the not-touchable and
		// not-focusable flags let touches and keys pass through to the fragment, and the screen
		// stays on while the window is shown.
		cursorLayoutParams = new WindowManager.LayoutParams();
		cursorLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		cursorLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		cursorLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		cursorLayoutParams.flags = 
		 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
		| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
		;
		cursorLayoutParams.format = PixelFormat.TRANSLUCENT; 
		cursorLayoutParams.type =WindowManager.LayoutParams.TYPE_TOAST;        
		overlayLayout = (RelativeLayout) 
				getView().findViewById(R.id.WholeLayout);
		controlBar = (LinearLayout) 
				getView().findViewById(R.id.ctrl_layout);
		LinearLayout buttonLayout = (LinearLayout) 
				getView().findViewById(R.id.ctrl_button_layout_btns);
		lockLayout = (LinearLayout) 
				getView().findViewById(R.id.ctrl_playspeed_layout);
		speedButton = (ImageButton)
				getView().findViewById(R.id.ctrl_playspeed_icon);
		elapsedView =(TextView)
				getView().findViewById(R.id.ctrl_playspeed_list);
		setControlBarDimmed(true);
		controlBar2 = (RelativeLayout) 
				  getView().findViewById(R.id.srt_layout);
		brightnessView = (TextView)
				getView().findViewById(R.id.srtText);
		updateTextSizes();
		borderTopView = (TextView)
				getView().findViewById(R.id.borderTop);			
		borderBottomView = (TextView)
				getView().findViewById(R.id.borderBottom);			
		borderLeftView = (TextView)
				getView().findViewById(R.id.borderLeft);			
		borderRightView = (TextView)
				getView().findViewById(R.id.borderRight);
		setOverlayVisible(autoFocus);
		
	    controlsContainer = (LinearLayout) 
	    		getView().findViewById(R.id.music_metadata_layout);
	    bottomBar = (LinearLayout) 
	    		getView().findViewById(R.id.music_metainfo);
    	logoView = (ImageView) 
    			getView().findViewById(R.id.music_cover);
        titleView = (TextView) 
        		getView().findViewById(R.id.music_title);
        // albumView is bound to music_artist and artistView to music_album; go by these ids when
        // changing which text goes where.
        albumView = (TextView) 
	    		getView().findViewById(R.id.music_artist);
        artistView = (TextView) 
	    		getView().findViewById(R.id.music_album);
        lyricLine1View = (TextView) 
	    		getView().findViewById(R.id.music_lyric1);
        titleView2 = (TextView) 
	    		getView().findViewById(R.id.music_lyric2);
          
        // Sets the three hide flags before the button checks below read them; being static, they
        // stay set for later instances.
        if(WaxPlayer.simpleControls) {
    		autoHideEnabled2 = true;
    		hideRepeatButton = true;
    		hideLockButton = true;
        }
        durationView = (TextView)getView().findViewById(R.id.duration);
        currentPosView = (TextView)getView().findViewById(R.id.currentpos);
        durationView.setText("--:--:--");
        currentPosView.setText("00:00:00");
        // Only the first instance with a non-positive value stores the size, so a later layout
        // with another text size does not overwrite it.
        if(dialogTextUnit<=0)
        	dialogTextUnit = (int)durationView.getTextSize();
		bannerLayout = (RelativeLayout) 
				getView().findViewById(R.id.hostname_layout);
		// Rounded rectangle with a 10 px corner radius and alpha 79 of 255 (about 31% opaque).
		GradientDrawable bd = new android.graphics.drawable.GradientDrawable();
		bd.setShape(GradientDrawable.RECTANGLE);  
		bd.setCornerRadius(10);
		bd.setColor(Color.argb(79, 153, 204, 204));
		// For this WaxPlayService.man prefix the banner is more opaque (175 of 255), offset 50 px
		// from top and left, and bufferingView is bound; otherwise bufferingView stays null.
		if(WaxPlayService.man.startsWith("YuanDongHotel")) {
			bd.setColor(Color.argb(175, 153, 204, 204));
			android.widget.RelativeLayout.LayoutParams lp =
					(android.widget.RelativeLayout.LayoutParams) bannerLayout.getLayoutParams();
			lp.topMargin = 50;
			lp.leftMargin = 50;
			bannerLayout.setLayoutParams(lp);
			bufferingView = (TextView)
					getView().findViewById(R.id.timetickText);
        }
		bannerLayout.setBackgroundDrawable(bd);
		castIcon = (TextView)	getView().findViewById(R.id.hostnameText);
		castTitleView = (TextView)	getView().findViewById(R.id.hostnameText2);
		// Measures the label with unspecified size specs while it shows "00:00:00" and fixes its
		// width to that measure. The params cast follows the parent layout type chosen by the man
		// value, and a failure is swallowed.
		if(AppSettings.doodleView == 1) 
			try {
				currentPosView.measure(0, 0);
				if(WaxPlayService.man.equals("OCEANWING")) {
					android.widget.RelativeLayout.LayoutParams lp =
						(android.widget.RelativeLayout.LayoutParams) currentPosView.getLayoutParams();
					lp.width = currentPosView.getMeasuredWidth();
					currentPosView.setLayoutParams(lp); 
				}else {
					LinearLayout.LayoutParams lp =
						(LinearLayout.LayoutParams) currentPosView.getLayoutParams();
					lp.width = currentPosView.getMeasuredWidth();
					currentPosView.setLayoutParams(lp);
				}
			} catch (Exception e2) {
		}

		playButton = (ImageButton) getView().findViewById(R.id.playbutton);
		prevButton = (ImageButton) getView().findViewById(R.id.stopbutton);
		muteButton = (ImageButton) getView().findViewById(R.id.mutebutton);
		scaleButton = (ImageButton) getView().findViewById(R.id.scalebutton);
		patternButton = (ImageButton) getView().findViewById(R.id.patternbutton);
		settingButton = (ImageButton) getView().findViewById(R.id.settingbutton);
		// Each hidden button is also disabled and made unfocusable, so key focus skips it and GONE
		// frees its space.
		if(hideLockButton){
			scaleButton.setEnabled(false); 
			scaleButton.setFocusable(false); 
			scaleButton.setVisibility(View.GONE);
		}
		if(hideRepeatButton){
			patternButton.setEnabled(false); 
			patternButton.setFocusable(false); 
			patternButton.setVisibility(View.GONE);
		}
		if(autoHideEnabled2){
			settingButton.setEnabled(false); 
			settingButton.setFocusable(false); 
			settingButton.setVisibility(View.GONE);
		}
        // Must follow the six button lookups above.
        setupButtonListeners();
        progressBar = (SeekBar) getView().findViewById(R.id.progressbar);
        // INVISIBLE, unlike GONE for the buttons, keeps the seek bar's space in the layout.
        if(PlayerFragment.hideSeekBar) {
    	    progressBar.setEnabled(false); 
    	    progressBar.setFocusable(false);
    	    progressBar.setVisibility(View.INVISIBLE);
        }
		// Starts with max 0, so until a larger max is set onStopTrackingTouch accepts only a
		// target of 0.
		progressBar.setProgress(0);
		progressBar.setMax(0);
		progressBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() 
		{
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user changes count. When no touch drag is active, for example a key press,
                // the seek happens at once: progress 90500 shows formatDuration(90) and calls
                // scheduleSeek(90500, 0).
                if (fromUser) {
                	startControlsTimer();
                	focusedId = progress;
        			String time = AppConstants.formatDuration(focusedId / 1000);
        			currentPosView.setText(time);
                    if(!isTransitioning) {
            			scheduleSeek(focusedId, 0);
                		focusedId = -1;
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            	// Stops onProgressChanged from seeking on every move during a drag.
            	isTransitioning = true;
            }  
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	// Seeks once, to the last dragged value, and only if it lies between 0 and the
            	// current max.
            	if(focusedId>=0 && focusedId<=progressBar.getMax()) {
        			scheduleSeek(focusedId, 0);
                	focusedId = -1;
            	}
            	isTransitioning = false;
            }  
        });
       
		// The bar is disabled, unfocusable and GONE, and controlMode is reset to 1.
		if(controlsLocked) {
        	controlBar.setEnabled(false);
        	controlBar.setFocusable(false);
        	controlBar.setVisibility(View.GONE);
        	controlMode = 1;
		}  
        // Each callback first requires a running current player, not suspended, isAtEnd() true,
        // controlMode 1 and a positive play mode; otherwise the event is ignored.
        gestureDetector = new GestureDetector(getActivity(),
                new GestureDetector.OnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						if(debugLog)
							Log.i("_ADJNI_","MPlayer["+playerIndex+"] onDown: "+(int)e.getRawX()+","+(int)e.getRawY());
						WaxPlayer player = WaxPlayService.currentPlayer;
						if(player==null || !player.isRunning || isSuspended() || !isAtEnd())
							return false;
						if(controlMode != 1 || getPlayMode()<=0)
							return false;
						// Clears the per-gesture state; onDown is the only callback here that
						// returns true.
						cursorShown = false;  
						isLandscape = false;
						lastTouchX = -1;
						lastTouchY = -1;  
						frameCount = 0;							    	
					    // Schedules a mouse message at the touch point after 1500 ms.
					    if(!autoHideEnabled) postDelayedMouseMessage((int)e.getRawX(),
					    		                (int)e.getRawY(), 1500);
						return true;
					}
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						if(debugLog)
							Log.i("_ADJNI_","MPlayer["+playerIndex+"] onFling: "+(int)e2.getRawX()+","+(int)e2.getRawY());
						WaxPlayer player = WaxPlayService.currentPlayer;
						if(player==null || !player.isRunning || isSuspended() || !isAtEnd())
							return false;
						if(controlMode != 1 || getPlayMode()<=0)
							return false;
						// Cancels pending timers and moves before the final event. If a cursor was
						// shown, adaptive mode sends type 4 at the fling end point and
						// non-adaptive mode sends it at 0,0 only in play mode 2. The overlay is
						// removed in every case.
						cancelIdleTimer();
						cancelPendingMove(); 
						if(cursorShown)
							if(adaptiveFlag)
								sendMouseEvent(centerIcon, 
							    		4, (int)e2.getRawX(), (int)e2.getRawY(), 500);
							else if(getPlayMode()==2)
							    sendMouseEvent(centerIcon, 
									4, 0, 0, 500);
						removeOverlayView();
						return false;
					}
					@Override
					public void onLongPress(MotionEvent e) {
						if(debugLog)
							Log.i("_ADJNI_","MPlayer["+playerIndex+"] onLongPress: "+(int)e.getRawX()+","+(int)e.getRawY());
						WaxPlayer player = WaxPlayService.currentPlayer;
						if(player==null || !player.isRunning || isSuspended() || !isAtEnd())
							return;
						if(controlMode != 1 || getPlayMode()<=0)
							return;
						// Marks the gesture so the next single tap goes to updateGIconPosition.
						isLandscape = true;  
						cancelPendingMove();
						updateGIconPosition(
								(int)e.getRawX(), (int)e.getRawY(), false);
					}
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						if(debugLog)
							Log.i("_ADJNI_","MPlayer["+playerIndex+"] onScroll: "+(int)e2.getRawX()+","+(int)e2.getRawY()
							     +" / "+(int)distanceX+","+(int)distanceY);
						WaxPlayer player = WaxPlayService.currentPlayer;
						if(player==null || !player.isRunning || isSuspended() || !isAtEnd())
							return false;
						if(controlMode != 1 || getPlayMode()<=0)
							return false;
						// Counts before filtering. Distances are cut to int, so 0.7 and -0.4 both
						// become 0 and are ignored, and a jump over 100 px on either axis is
						// ignored too.
						frameCount++;
						if(Math.abs((int)distanceX)<1 && Math.abs((int)distanceY)<1)
							return false; 
						if(Math.abs((int)distanceX)>100 || Math.abs((int)distanceY)>100)
							return false;	
						// For this man value, every scroll that passes the size filter posts a
						// mouse message at 900 ms, even before minScrollEvents is met.
						if(WaxPlayService.man.equals("ReadBoy")) 
							postDelayedMouseMessage((int)e2.getRawX(),(int)e2.getRawY(), 900);
						if(frameCount < minScrollEvents)
							return false;
						// In adaptive mode the show event is sent once, at the previous position,
						// and only when one was already recorded.
						if(adaptiveFlag && lastTouchX!=-1 && lastTouchY!=-1 && !cursorShown) {
							cursorShown = true;
							sendMouseEvent(cursorIcon, 3, lastTouchX, lastTouchY, 0);
						}
						// Records the new position and restarts a 700 ms drag timer on every
						// accepted scroll.
						lastTouchX = (int)e2.getRawX();
						lastTouchY = (int)e2.getRawY();
						startDragTimer(700);
						// Movement is sent only from the second scroll on. Non-adaptive mode sends
						// the raw distances, which are the previous position minus the current
						// one.
						if(frameCount>1){
							if(adaptiveFlag)
								sendMouseEvent(cursorIcon, 6, lastTouchX, lastTouchY, 0);
							else
						        sendMouseEvent(cursorIcon, 
						        		1, (int)distanceX, (int)distanceY, 500);
						}
						return false;
					}
					@Override
					public void onShowPress(MotionEvent e) {
						if(debugLog)
							Log.i("_ADJNI_","MPlayer["+playerIndex+"] onShowPress: "+(int)e.getRawX()+","+(int)e.getRawY());
						WaxPlayer player = WaxPlayService.currentPlayer;
						if(player==null || !player.isRunning || isSuspended() || !isAtEnd())
							return;
						if(controlMode != 1 || getPlayMode()<=0)
							return;
						// Records the press point so a following scroll can show the cursor there;
						// non-adaptive mode shows it at once at 0,0.
						lastTouchX = (int)e.getRawX();
						lastTouchY = (int)e.getRawY();
						removeOverlayView(); 
						if(!adaptiveFlag) {
							cursorShown = true;
						    sendMouseEvent(cursorIcon, 3, 0, 0, 0);
						}
					}
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						if(debugLog)
							Log.i("_ADJNI_","MPlayer["+playerIndex+"] onSingleTapUp: "+(int)e.getRawX()+","+(int)e.getRawY());
						WaxPlayer player = WaxPlayService.currentPlayer;
					  	if(player==null || !player.isRunning || isSuspended() || !isAtEnd())
							return false;
						if(controlMode != 1 || getPlayMode()<=0)
							return false;
						// Cancels a pending move and turns autoHideEnabled back on before placing
						// an icon at the tap.
						cancelPendingMove();
						if(!autoHideEnabled)
							autoHideEnabled = true;  
						if(isLandscape )
							updateGIconPosition((int)e.getRawX(), (int)e.getRawY(), false);
						else
						    updateCursorIcons((int)e.getRawX(), (int)e.getRawY(), false);
						return false;
					}
                });
		
        gestureDetector.setOnDoubleTapListener(
                new GestureDetector.OnDoubleTapListener() {
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						// Returning false leaves single taps to onSingleTapUp above.
						return false;
					}
					@Override
					public boolean onDoubleTapEvent(MotionEvent e) {
						return false;
					}
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						if(debugLog)
							Log.i("_ADJNI_","MPlayer["+playerIndex+"] onDoubleTap: "+(int)e.getRawX()+","+(int)e.getRawY());
						WaxPlayer player = WaxPlayService.currentPlayer;
						if(player==null || !player.isRunning || isSuspended() || !isAtEnd())
							return false;
						if(controlMode != 1 || getPlayMode()<=0)
							return false;
						// With double taps disabled, the second tap of a pair has no effect beyond
						// the single-tap handling.
						if(!doubleTapEnabled)
							return false;
						updateCursorIcons((int)e.getRawX(), (int)e.getRawY(), false);
						return false;
					}
                });	
        // Registers this fragment on the current player; if none exists yet, no registration takes
        // place.
        WaxPlayer player = WaxPlayService.currentPlayer;
        if(player != null)
        	player.playerFragment = this;
	}

	/*
	 * Drives one player screen. It picks the HD or SD video view from playerType, keeps the control
	 * bar, loading dialog and busy dialog in step with playback, and reports state changes to
	 * WaxPlayer.playService. Daemon timers run off the UI thread and hand their work back by sending
	 * numbered messages to handler. Nearly every UI method first checks busyState and
	 * WaxPlayer.finishing and returns early when either is set. Dialogs are tracked by dialogDepth,
	 * dialogState and loadingShown, so callers must open and close them through the methods here to
	 * keep those counters consistent.
	 */

	// Shows the animated icon for the given network state and starts its animation
	private void updateStateIcon(int type){
		// When hwsSupported is 0, no icon is changed and no animation starts.
		if (AppSettings.hwsSupported == 0) return;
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
		
		if (protocol == 4 && mediaType == 1 )
		{
			// The release is posted to the main looper, so the view is handled on the UI thread.
			// It runs later, so stopPlayback returns before the web view is released.
			new Handler(getActivity().getMainLooper()).post(new Runnable() {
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
					getActivity().sendBroadcast(castIntent);

					// Wait up to 1.5 seconds for the cast session to disconnect
					int delay = 1500;
					// Polls every 10 ms for at most 150 rounds. For example, if castConnected
					// turns false after about 300 ms, the loop ends after about 30 sleeps.
					while (delay>0)
					{
						if (WaxPlayService.castConnected == false) break;
						AppConstants.sleep(10);
						delay-=10;
					}
					
					if (networkReceiver!=null){
						getActivity().unregisterReceiver(networkReceiver);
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
							sdVideoView.releasePlayer(true);
					}					
				}
			}catch(Exception e){}
		}

		// Stopped state 3 is queued through postPlayState while busy, and sent at once through
		// sendPlayState otherwise.
		if(WaxPlayer.playService != null){
			if (busyState != 0){
				WaxPlayer.playService.postPlayState(senderHost, 3);
			}else{
				WaxPlayer.playService.sendPlayState(senderHost, 3, true);
			}
		}
		
		if ((WaxPlayService.senderMode>0) && (castSessionId!=null)){
			AppConstants.disconnectBluetoothHid(getActivity(), castSessionId);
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
			WaxPlayService.showMessage(8, false, getString(R.string.waxplayer_toast_backkeytwice), 2000, false);
			lastBackPressTime=currentTime;
		}
	}

	/**
	 * Covers the same three states as updateStateIcon but uses the static drawables, and it never
	 * starts an animation.
	 */
	private void applyIconForState(int type){		
		if(AppSettings.hwsSupported == 0) return;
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
			// Every condition must hold: SD player, protocol 1, a URL ending in .mov or
			// containing ".mov?" after its first character, the matching manufacturer and model
			// prefix, API 16 or higher, and hardware decoding neither on nor set up. A null
			// mediaUrl throws in toLowerCase and is caught, leaving hardwareDecode unchanged.
			if (playerType==2 &&
				protocol==1 && (mediaUrl.toLowerCase().endsWith(".mov") || 
					mediaUrl.toLowerCase().indexOf(".mov?")>0)
						&& Build.MANUFACTURER.equalsIgnoreCase("Amazon") &&	Build.MODEL.toLowerCase().startsWith("aft") &&
						Build.VERSION.SDK_INT >= 16 && hardwareDecode==false && AppSettings.vitamioHwdecSetup==false)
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
			if (playbackMenu!=null){
				playbackMenu.cancel();
				playbackMenu.dismiss();
				playbackMenu=null;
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
		AppConstants.setViewAlpha(controlBar, dimmed ? 0.8f : 1.0f);
	}

	// Posts the control bar update after 15 seconds while playing
	private void startControlsTimer(){
		// Cancelling first keeps at most one task pending. When busy, the method still cancels but
		// schedules nothing.
		cancelProgressTimer();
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
		cancelIdleTimer();
		if (dragTimer==null){
			dragTimer=new Timer(true);
			try{
				dragTimerTask=new TimerTask(){
					@Override
					public void run() {
						// lastTouchX and lastTouchY are read when the task fires, not when it is
						// scheduled, so later changes to them are carried in message 24.
						Message msg = Message.obtain();
						msg.arg1 = lastTouchX;
						msg.arg2 = lastTouchY;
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
			cancelMouseTimer();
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
	    	if (WaxPlayService.senderMode>0 && AppConstants.isHidReady()){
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
        		WaxPlayService.notifyResumed(senderHost);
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
        	if (getPlayMode()==2 && AppConstants.sendMouseButton(getActivity(), castSessionId, 0, key)>0) return;
    		sdVideoView.invokeNativeInt(0,key);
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
		// Each time the dialog is shown from here, loadingShowCount goes up, so once it reaches 1 this
		// path shows no more dialogs. While the dialog is up, later calls only refresh its
		// progress with bufferedPos.
		if (loadingShowCount<1){
			if (loadingShown == 0){
				loadingShown=1;
				loadingShowCount++;
				showLoadingDialog(2);
			}
			if (dialogState==1 && loadingDialog!=null) 
				loadingDialog.setProgress(bufferedPos);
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
    	loadingDialog=new VolumeListener(getActivity(), 0 ,R.style.WaxDialog2,moor,viewWidth,viewHeight,this);
    	// Only mode 2 can be dismissed with Back or Escape. Both paths reset dialogState and
    	// loadingShown so the next buffering event starts clean.
    	if (mode==2){
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {               
				@Override
				public void onCancel(DialogInterface dialog) {
					if (loadingDialog!=null){
						loadingDialog.dismiss();
						loadingDialog = null;
	                    dialogState = 0;
	                    loadingShown=0;
					}
				}
            });
            loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {               
				@Override
				public boolean onKey(DialogInterface dialog,int keyCode,KeyEvent event) {
					if((keyCode==KeyEvent.KEYCODE_BACK||keyCode==KeyEvent.KEYCODE_ESCAPE)&& event.getAction()==KeyEvent.ACTION_DOWN && loadingDialog!=null){
						loadingDialog.cancel();
						loadingDialog.dismiss();
						loadingDialog = null;
	                    dialogState = 0;
	                    loadingShown=0;
					}
					// Returns false so the dialog's default key handling still runs after the
					// reset.
					return false;
				}
            });
    	}
    	loadingDialog.show();
    	dialogState=1;
	}

	private void showBusyDialog(){
		if (busyState!=0) return;
		if (context!=null && ((WaxPlayer)context).openMenuIndex>=0) return;
		if (WaxPlayer.finishing) return;
		scheduleAutoHide(false);
    	// Keeps a single instance that the user cannot cancel. It goes away only through
    	// hideDialogIfIdle.
    	if (playbackMenu==null){
        	focusView=controlBar.getFocusedChild();
    		playbackMenu=new PlaybackMenu(getActivity(), 0 ,R.style.WaxDialog2,viewWidth,viewHeight,this);
    		playbackMenu.setCancelable(false);
    		playbackMenu.show();    		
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
    		refreshSubtitleState();    		
    	}
		if (autoFocus) prevButton.requestFocus();    	
    }

    private void openSettings() {
    	Intent i = new Intent();
        i.setClass(getActivity(), WaxPlayerSetting2.class);
        AppConstants.startActivitySafely(getActivity(), i);
    }

    private void updateSubtitle(int timeStamp){
    	if (busyState!=0) return;
		// The same index twice in a row does nothing. A negative index or a missing timeline keeps
		// the default text instead of a cue.
		if (this.selectedIndex==timeStamp) return;
		this.selectedIndex=timeStamp;
		Spanned text=Html.fromHtml("");
		if (timeStamp>=0 && subtitleParser!=null){
			text=subtitleParser.getSpannedText(timeStamp);	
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

	public int seek(final int positionMs, String params){
	    if(playState == 0 || playState == 1 
	       || mediaType == 4 || mediaType == 5 
	       || mediaType == 6 || mediaType == 7 
	       || mediaType == 3)
	    {
	    	return 0;
	    }
	    
		Log.i("_ADJNI_","MPlayer["+ playerIndex +"].......Seek");
		
		if(isBuffering){
		    return  0;
		}
		
		if(Math.abs(positionMs - lastPositionMs) < 15000){
			return 0;
		}

		pendingSeeks++;
		
	    scheduleSeek(positionMs, 0);

		new Thread() {
			public void run() {
			    int timeoutCounter = longTimeoutMs/2;
			    
			    while((playerType != 0) && timeoutCounter > 0 && playState != 0 && isBuffering){
		            AppConstants.sleep(50);
		            timeoutCounter -= 50;
			    }
			    
				Log.i("_ADJNI_","MPlayer["+ playerIndex +"].......Seek Return");
		    	
                pendingSeeks--;
                handler.sendEmptyMessage(6);
			    checkPlaybackReady(false);
			};
		}.start();
		
		return 1;
	}

	public int setVolume(int vol, boolean save){
		try
        {
			if(isControlsShown)
			{
				if(WaxPlayer.playService != null)
					WaxPlayService.setVolume(vol, save);
			}
			else
			{
				if(playState == 0 || playState == 1){
				    return 0;
				}
				
				if(vol < 0) vol = 0;
				if(vol > 100) vol = 100;
				
				if(playerType == 1 && hdVideoView != null){
					hdVideoView.setVolume(vol / 100f, vol / 100f);
				}else if(playerType == 2 && sdVideoView != null){
					sdVideoView.setVolume(vol / 100f, vol / 100f);
				}
			}
        }catch(Exception e){}
		return 1;
	}

	public int play(final String fileOrUrl, final String auxUrl, float startPos, int volume, int resumePos, final String cookieVal, final String userAgentVal)
	{
	    int retCode = 0;
        synchronized (playLock){
    		if(playState != 0 || fileOrUrl == null){
    			return retCode;
    		}
    		
            if(rootView == null){
                onPlaybackFinished(0);
                return -2;
            }
            
            if((senderHost == null || !senderHost.startsWith("127.0.0.")) && 
               ((WaxPlayService.type1Enabled == 0 && protocol == 1)
               || (WaxPlayService.type2Enabled == 0 && protocol == 2)
               || (WaxPlayService.type4Enabled == 0 && protocol == 4))
               ){
                return -1;
            }
            
            setMediaInfo(true, true, "", "", "", "", "");
            
            controlsMode++;
            deviceName = fileOrUrl;
            audioInfo = fileOrUrl;
    		mediaUrl = fileOrUrl;
    		altUrl = auxUrl;
    		cookieValue = cookieVal;
    		userAgent = userAgentVal;
    		lastPositionMs = 0;
    		lastSeek = 0;
    		startPosition = startPos;
    		lastPosition = resumePos;
    		duration = 0;
    		position = 0;
    		bufferedPos = 0;
    		videoWidth = 0;
    		videoHeight = 0;
    		focusedId = -1;
    		isTransitioning = false;
    		isBuffering = false;
    		lastPauseTime = -1;
    		loadingShowCount = 0;
    		isPaused = true;
    		isReleased = false;
    		errorSkipCount = 0;
    		urlPort = 0;
    		castSessionId = null;
    		hasSubtitle = false;
    		// Parse the port number out of the URL's host part
    		if(mediaUrl != null && mediaUrl.length() > 10)
    		{
    		    if(mediaUrl.startsWith("http") && mediaUrl.lastIndexOf('.') > 0){
    		        try{
        		        int offset = 7;
        		        if(mediaUrl.startsWith("https://")){
        		        	offset = 8;
        		        }
        		        int pos = mediaUrl.substring(offset).indexOf("/");
        		        if(pos > 0){
        		            pos += offset;
        		            String url = mediaUrl.substring(offset, pos);
        		            int pos2 = url.indexOf(":");
        		            if(pos2 > 0){
        		                urlPort = Integer.parseInt(mediaUrl.substring(offset+pos2+1, pos));
            		            Log.i("_ADJNI_","MPlayer["+ playerIndex +"] Found port: " + urlPort);
        		            }
        		        }
    		        }catch(Exception e){
    		        }
    		    }
    		}
    		AppSettings.mpBufferDuration = WaxPlayService.settings.getMpBufferDuration();
            handler.sendEmptyMessage(35);
					
            WaxPlayer.setSessionState(senderHost, protocol, 0);
            scheduleSubtitle("", 10);
            handler.sendEmptyMessageDelayed(33, 10L);
            if(mediaType == 1 && cookieValue != null && cookieValue.length() > 0)
            {
            	postSubtitle(cookieValue);
            }
            
			if((protocol == 2 || protocol == 4) && WaxPlayService.pd4p != 0){
			    if(!retryEnabled){
			        return  -1;
			    }
			    
				if(cookieVal == null || cookieVal.length() == 0){
					cookieValue = fileOrUrl.substring(0, ((fileOrUrl.length() < 60)?fileOrUrl.length():60));
				}
				if(cookieValue != null && cookieValue.length() > 60){
				    cookieValue = cookieValue.substring(0,60)+"...";
				}
				Spanned ss = AppConstants.getHtmlEntitySpanned(cookieValue);
				if(ss != null){
				    cookieValue = ss.toString();
				}
	            int timeout = 15000;

	            countdownDialog = null;
	            postMessageWithText(protocol, cookieValue, 15);
	            // Wait for the prompt to be answered
	            while(timeout > 0 && (countdownDialog == null || countdownDialog.result == -1)){
	                AppConstants.sleep(50);
	            	timeout -= 50;
	            }
	            if(countdownDialog != null && countdownDialog.result == 1)
	            {
        			WaxPlayService.pd4p = 0;
	            }
	            else
	            {
	            	if(!isSuspended() && busyState == 0)
	            	{
	            		markPaused();
	            		postTextMessage("");
	            	}
	                return  -1;
	            }
			}
			
            if(playerType == 0)
            {
                playerType = AppSettings.playerSwitch;
                hardwareDecode  = AppSettings.vitamioHwdecEnable;
            }
            if(mediaType == 0)
            {
                mediaType = WaxPlayService.getMediaType(mediaUrl);
            }
            if(WaxPlayService.man.equals("EXCEL_SG") && protocol != 1){
                playerType = 3;
            }
            if((mediaUrl.startsWith("http://"+WaxPlayService.localIp+":") || mediaUrl.startsWith("http://127.0.0.1:")) 
            	&& (urlPort >= 55570 && urlPort <= 55580))
            {
            	if(!mediaUrl.toLowerCase().endsWith(".m3u8"))
            		mediaUrl = mediaUrl + ".m3u8";
            	hlsMode = true;
            }
            
            final int hlsModBufDur;
            if(hlsMode){
            	playerType = 2;
            	hardwareDecode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && 
                                   WaxPlayerSetting.hwDecodeLevel >= 5) ? true : AppSettings.vitamioHwdecEnable;
            	if(WaxPlayService.man.equals("OCEANWING")){	
            		AppSettings.mpBufferDuration = 1;
            	}
                hlsModBufDur = 90000;
            }else{
                hlsModBufDur = 0;
            }
            if(playerType == 3)
            {
                if(mediaType == 1 || mediaType == 2)
                {
                    handler.sendEmptyMessage(23);
                    AppConstants.sleep(100);
                    return 1;
                }
                else
                	playerType = 1;
            }
            if(mediaType == 9)
            {
        		String tmp = "";
        		int pos = mediaUrl.lastIndexOf(".");
        		if(pos < 0){
        		    return  1;
        		}
        		long size = 0;
        		try{ 
        			tmp = WaxPlayService.cacheDir + "/" + System.currentTimeMillis() + mediaUrl.substring(pos).toLowerCase();
        			size = AppConstants.httpRequest(null, "GET", "", mediaUrl, "", null, null, "", 0, 0L, 1, tmp);
        			AppConstants.chmod777(tmp);
        		}catch(Exception e){}
        		sendTextMessage((size > 0 && new File(tmp).exists()) ? tmp : "");
        		return 1;
            }
            if(mediaType == 3 && playerType == 2){
                playerType = 1;
            }
            
            try{
                if(protocol == 2 && mediaType == 2){
                    GalleryView.startOffset++;
                }
            }catch(Exception e){
            }
            
            pendingSeeks++;
            postSeekMessage(1, 0, -1);
            if(playerType == 2 && !autoSwitchEnabled){
            	playerType = 1;
            }

            if(mediaType == 4 || mediaType == 5 || mediaType == 6 || mediaType == 7){ 
                adaptiveFlag = AppSettings.cursorMode;
                if((mediaType == 4 || mediaType == 5) && setupDoodleMenu())
                	WaxPlayService.currentPlayer.showDoodleMenu();
            	if(isAutoRotate){
            		playerType = 2;
            	}else{
                	mediaType = 1;
            	}
            }
            if(protocol == 1 && mediaType == 1 && auxUrl != null && auxUrl.startsWith("https://*:7001/tls-psk-video/")){
            	playerType = 2;
            	auxUrl.substring(29);
            }
            if(WaxPlayService.man.equals("OCEANWING")
            		&& playerType == 1 && autoSwitchEnabled && protocol == 2 
            		&& ((mediaType == 1 && mediaUrl.toLowerCase().indexOf("/mdeserver") > 0 && mediaUrl.toLowerCase().indexOf(".asf") > 0) 
            				|| (mediaType == 2 && mediaUrl.toLowerCase().indexOf(".wma") > 0))){
            	playerType = 2;
            }
            
            handler.sendEmptyMessage(9);
            final int hlsParam = (playerType == 2) ? 1 : 0;
            if(userAgent != null 
               && userAgent.length() > 0 
               && protocol == 1 
               && mediaType == 1 
               && playerType == 1
               && autoSwitchEnabled
               && !WaxPlayService.man.equals("OCEANWING")
               && (mediaUrl.toLowerCase().endsWith(".mp4") 
                    || mediaUrl.toLowerCase().indexOf(".mp4?") > 0
                   ||
                   mediaUrl.toLowerCase().endsWith(".mov")
                    || mediaUrl.toLowerCase().indexOf(".mov?") > 0)){
                try{
                    audioInfo = IjkMediaPlayer.native_startHttpProxy(mediaUrl, userAgent, WaxPlayService.localIp, WaxPlayService.ssp, WaxPlayService.proxyConfig);
                    if(audioInfo != null && audioInfo.length() > 0){
                        Log.i("_ADJNI_","MPlayer["+ playerIndex +"]...added proxy");
                    }
                }catch(Throwable e){}
            }

            int timeout = longTimeoutMs/2;
            while(busyState != 1 && playerType != 0 && playState == 0 && timeout > 0){
                AppConstants.sleep(50);
                timeout -= 50;
            }
			
    		if(!hlsMode){
    		    retCode = runPlaybackLoop(hlsParam, hlsModBufDur, false);
    		    if(!hlsMode && retCode != 1 && bufferCount < longTimeoutMs/3){
    		    	retCode = -403;
    	        }
    		}
    		else
    		{
    			new Thread() {
    				public void run() {
    	                runPlaybackLoop(hlsParam, hlsModBufDur, true);
    				};
    			}.start();
    			
    			while(timeout > 0 && playState != 0 && playState != 3){
    		        AppConstants.sleep(50);
    		        timeout -= 50;
	            }
    			retCode = ((playState != 0) ? 1 : 0);
    		}
    		Log.i("_ADJNI_","MPlayer["+ playerIndex +"].......Play Return " + retCode + ", counter = " + surfaceHeight);
        }
		return retCode;
	}

	public int setMuted(boolean mute){
	    if(playState == 0 || playState == 1){
	    	return 0;
	    }
	    
	    if(muted == mute){
	    	return 1;
	    }
    	muted = mute;
        postSeekMessage(1, 0, -1);
    	
		if(mediaType == 3 || mediaType == 4 || mediaType == 5 || mediaType == 6 || mediaType == 7){
			return 0;
		}
		float volume = muted?0:1;
		try{
			if(playerType == 1 && hdVideoView != null){
				hdVideoView.setVolume(volume, volume);
			}else if(playerType == 2 && sdVideoView != null){
				sdVideoView.setVolume(volume, volume);
			}
			WaxPlayService.notifyMuted(senderHost, mute);
		}catch(Exception e){
			return 0;
		}
		return 1;
	}

	public int stop(boolean notify, int mode){
		synchronized(lockC){
            Log.i("_ADJNI_","MPlayer["+ playerIndex +"].......Stopping, counter = " + surfaceHeight);
            int timeout = 0;
			WaxPlayService.onStopping();
        	handler.sendEmptyMessage(4);
        	handler.sendEmptyMessage(6);
        	handler.sendEmptyMessage(22);
        	postProgressUpdate(mode, -1);
        	if(mode == 1){
        		AppConstants.sleep(100);
        	}
            
            synchronized (lockD)
            {
                if(playState != 0)
                {
                   	if((mediaType == 1 || mediaType == 2) && duration > 30000 && duration < 230400000){
                   		if(position > 30000 && position < duration - 30000){
                   			PlayList.pls(mediaUrl, position, duration);
                   		}
                   		else if(position > 0){
                   			PlayList.pls(mediaUrl, -1, duration);
                   		}
                   	}
                    stopped = false;
                    isControlsVisible = true;
                    if(playState == 1){
                        isControlsVisible = false;
                    }
                    playState = 0;
                    new Thread(){
                        public void run() {
                            stopPlayback(isControlsVisible);
                        };
                    }.start();
                    
					timeout = (playerType == 2) ? (hideControlsDelayMs * 2) : hideControlsDelayMs;
                    
                    while(!stopped && timeout > 0){ 
                        AppConstants.sleep(50);
                        timeout -= 50;
                    }
					if(!stopped && notify){
                        handler.sendEmptyMessage(20);
					}
                    
					cancelGlobalTimer();
					cancelProgressTimer();
                    cancelIdleTimer();
                    cancelMouseTimer();
                    if(subtitleParser != null)
                    {
                    	subtitleParser.clear();
                    }
                    if(lyricParser != null)
                    {
                    	lyricParser.clear();
                    }
                    subtitleParser = null;
                    lyricLoader = null;
                    lyricParser = null;
                    selectedIndex = -1;
                    playerType = 0;
                    
                    timeout = 5000;
        	        while(pendingSeeks > 0 && timeout > 0){
        		        AppConstants.sleep(50);
        		        timeout -= 50;
        	        }
                }
            }
            
		    scheduleAutoHide(true);
				        
			if(notify){ 
			    onPlaybackFinished(0);
			}
			
			WaxPlayService.notifyStopped(senderHost, mediaType, protocol, 
					          this.position, WaxPlayer.getSessionState(senderHost, protocol), 
					          (WaxPlayService.playQueue != null && WaxPlayService.playQueue.size > 0) ? WaxPlayService.playQueue.size - 1 : 0);			
			
			Log.i("_ADJNI_","MPlayer["+ playerIndex +"].......Stop Return");
		}
		return 1;
	}

	public int pause2(boolean posBroadcast, int factor, int seekPos){
        synchronized(lockD)
        {
            if(playState != 0 && playState != 1
                    && mediaType != 4 && mediaType != 5
                    && mediaType != 6 && mediaType != 7
                    && mediaType != 3)
            {
                if(playState == 4){
                    return 1;
                }
                
                if(factor < lastPauseTime)
                {
                	return 0;
                }
                
                lastPauseTime = factor;
                int ret = pausePlayback();
                Log.i("_ADJNI_","MPlayer["+ playerIndex +"].......Pause = " + ret);
                if(ret == 1){
                    playState = 4;
                    
                    if(posBroadcast){
                        postSeekMessage(0, 1, seekPos);
                    }
                    
                    WaxPlayService.notifyPaused(senderHost);
                }
                
                return ret;
            }
        }
        return 0;
	}

    public void startAdTimer(){
        adTimer = new Timer(true);
        String str = "adMob Timer state error!";
        try
        {
        	adTimerTask = new TimerTask(){
	            @Override
	            public void run() {
	            	try{
	            		if(PlayerFragment.this != null && active){
	            			getActivity().runOnUiThread(new Runnable() {
	            				@Override
	            				public void run() {
									resetAdState(true, false, false);
	            				}
	            			});
	            		}
	            	}catch(Throwable e){
	            	}
	            }
	        };
	        adTimer.schedule(adTimerTask, adTimerDelay);
	        return;
        }catch(IllegalArgumentException e){
            str = "init adMob Timer error!";
        }catch (IllegalStateException e){
        }
        
        Log.i("_ADJNI_",str);
    }

	public void setScaleMode(int src, int mode)
	{
	    if(scaleMode == mode && src == 0){
	        return;
	    }
	    if(playState == 0 || playState == 1 || mediaType == 2){
	        return;
	    }
	    
	    if(src == 1 && (mediaType == 3 || mediaType == 4 
	                    || mediaType == 5 || mediaType == 6 || mediaType == 7)
	                && forceSwitch && mediaType == 4){
	        mode = 1;
	    }
	    if(mode != 3){
	        WaxPlayService.settings.setZoom(mode);
	    }
	    
	    scaleMode = mode;
	    try{
	    	if(scaleMode == 1){
	    		if(playerType == 1 && hdVideoView != null && src != 1){
	    			hdVideoView.updateVideoLayout(2, 0.0F);
	    		}else if(playerType == 2 && sdVideoView != null){
	    			sdVideoView.updateVideoLayout(2, 0.0F);
	    		}
	    	}
	    	else if(scaleMode == 2){
	    		if(playerType == 1 && hdVideoView != null){
	    			hdVideoView.updateVideoLayout(1, 0.0F);
	    		}else if(playerType == 2 && sdVideoView != null){
	    			sdVideoView.updateVideoLayout(1, 0.0F);
	    		}
	    	}
	    	else if(scaleMode == 3){
	    		if(playerType == 1 && hdVideoView != null){
	    			hdVideoView.updateVideoLayout(3, 0.0F);
	    		}else if(playerType == 2 && sdVideoView != null){
	    			sdVideoView.updateVideoLayout(3, 0.0F);
	    		}
	    	}
	    }catch(Exception e){
	    }
	}

	/*
	 * Hosts one video player instance and translates remote-control keys, scroll wheels and dialog
	 * requests into actions on whichever of three video views is active. Callers hand in a screen
	 * rectangle through setVideoRect, which builds or resizes the views and records their layout
	 * params. Most UI work is posted to the shared handler as numbered messages rather than done
	 * inline, so these methods can be called off the UI thread. The static flags are shared by every
	 * instance, while per-player state such as playerType, mediaType, controlMode and the dialog
	 * references belongs to this fragment.
	 */

	/**
	 * The first call builds the views because overlayLayout is still null; later calls close
	 * dialogs and reapply scaleMode for the new size. In both cases orientation layout and text
	 * sizes are refreshed before the view params are read back.
	 */
	public void setVideoRect(int left, int top, int width, int height) {
		viewLeft = left;
		viewTop = top;
		viewWidth = width;
		viewHeight = height;
		if (overlayLayout == null) {
			Log.i("_ADJNI_","MPlayer["+playerIndex+"] initUI = "+viewWidth+"x"+viewHeight+"@"+viewLeft+","+viewTop);
			initViews();
		} else {
			Log.i("_ADJNI_","MPlayer["+playerIndex+"] Resize = "+viewWidth+"x"+viewHeight+"@"+viewLeft+","+viewTop);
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
			player.applyWindowFlags(dialog.getWindow());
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
			int offsetX = viewLeft;
			if (offsetX >= AppConstants.boundsLeft)
				offsetX -= AppConstants.boundsLeft;
			int offsetY = viewTop;
			if (offsetY >= AppConstants.boundsTop)
				offsetY -= AppConstants.boundsTop;
			// Centres the dialog in the rectangle; e.g. viewLeft 100, boundsLeft 0, viewWidth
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
			WaxPlayer.playService.reportStop(senderHost, WaxPlayer.getSessionState(senderHost, protocol));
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
			artistName = AppConstants.unescapeString(artist);
			this.cookie = AppConstants.unescapeString(album);
			albumName = AppConstants.unescapeString(cookie);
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
				&& WaxPlayService.currentPlayer.isRunning && !isSuspended()) {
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
						updateGIconPosition(0, 0, true);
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
									WaxPlayer.playService.reportResume(senderHost);
								}
								return true;
							}
							pause2(true, 1, 0);
							if (WaxPlayer.playService != null) {
								WaxPlayer.playService.reportPause(senderHost);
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
				AppConstants.sleep(50);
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
				&& WaxPlayService.currentPlayer.isRunning && !isSuspended()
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
				// bufferingTotal. With bufferingCount 5 and bufferingTotal 15, up sends 6 * 100 / 15 = 40.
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
				if (bufferingTotal > 0)
					setVolume(volume * 100 / bufferingTotal, true);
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
			startControlsTimer();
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
		if (infoDialog != null) {
			infoDialog.cancel();
			infoDialog.dismiss();
			infoDialog = null;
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
		if (countdownDialog != null) {
			countdownDialog.cancelPrompt();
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
					AppConstants.runMarkCommand(WaxPlayService.currentPlayer,
							"markback,");
				}

				@Override
				public void onPenColorChanged(int color) {
					if (!isAtEnd())
						return;
					AppConstants.runMarkCommand(
							WaxPlayService.currentPlayer,
							"marksetpen,col="
									+ (color & 0x00FFFFFF));
				}

				@Override
				public void onMarkModeChanged(int drawingMode) {
					if (!isAtEnd())
						return;
					if (drawingMode != 0) {
						AppConstants.runMarkCommand(WaxPlayService.currentPlayer,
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
						AppConstants.runMarkCommand(WaxPlayService.currentPlayer,
								"marksettype,type=rect");
					} else if (shapeMode == 2) {
						AppConstants.runMarkCommand(WaxPlayService.currentPlayer,
								"marksettype,type=doodle");
					} else
						return;
				}

				@Override
				public void onPenWidthChanged(int brushSize) {
					if (!isAtEnd())
						return;
					AppConstants.runMarkCommand(WaxPlayService.currentPlayer,
							"marksetpen,wid=" + brushSize);
				}

				@Override
				public void onClear() {
					if (!isAtEnd())
						return;
					AppConstants.runMarkCommand(WaxPlayService.currentPlayer,
							"markclear,");
				}

				@Override
				public void onClose() {
					if (!isAtEnd())
						return;
					try {
						((DoodleMenu) WaxPlayService.currentPlayer.doodleMenu).hide();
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

	/*
	 * Runs one video player slot inside a fragment. Two video view back ends are chosen by playerType:
	 * 1 uses HDVideoView and 2 uses SDVideoView. Position, duration and size queries are answered from
	 * cached fields or from the live view, depending on playState. Control-bar clicks and focus
	 * changes drive the UI. Progress ticks and finish events are posted to the shared handler as
	 * messages 12 and 15, so handler must be set before those paths run. Banner ads come from the
	 * Google Mobile Ads SDK, with a bundled image shown if loading fails. Static fields are shared by
	 * every instance.
	 */

	/**
	 * With code 1 it first posts a final progress update and waits 100 ms. Removing any pending
	 * message 15 before sending leaves exactly one finish message queued. Always returns 1.
	 */
	public int onPlaybackFinished(int code) {
		Log.i("_ADJNI_", "MPlayer[" + this.playerIndex + "]" + ".......gotoFinish");
		if (code == 1) {
			postProgressUpdate(1, -1);
			AppConstants.sleep(100);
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
				this.hdVideoView.resumeAfterRecreate();
				this.hdVideoView.start2();
				return 1;
			}
			if (this.playerType == 2 && this.sdVideoView != null) {
				this.sdVideoView.resumePlayback();
				this.sdVideoView.start4();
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
			final String appID = (getActivity().getPackageName().equals("com.evmenex.airplayer")) ? "<ADMOB_APP_ID_1>"
					: "<ADMOB_APP_ID_2>";
			final String adUnitID = (getActivity().getPackageName().equals(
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
											AppConstants.setViewAlpha(adView,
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
		AppConstants.setViewAlpha(this.adImage, 0.8f);
		this.adImageLoaded = true;
		this.bringAdsToFront();
		this.startAdTimer();
	}

	/**
	 * The overlay is enabled only once the surface and the media are both ready and the banner is
	 * not hidden.
	 */
	public void onSurfaceReady() {
		this.altColorMode = true;
		if (!this.bannerHidden && this.autoFocus) {
			this.setOverlayEnabled(true);
		}
	}

	@Override
	public void onClick(final View v) {
		// Before the media is ready, a click only asks the active player to select this slot,
		// using its zero-based index.
		if (!this.autoFocus) {
			WaxPlayer player = WaxPlayService.currentPlayer;
			if (player != null) {
				player.focusPlayer(this.playerIndex - 1, true);
			}
			return;
		}
		if (this.busyState != 0) {
			return;
		}
		WaxPlayer player = WaxPlayService.currentPlayer;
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
				WaxPlayer.playService.setMute(this.senderHost, !this.muted);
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
					WaxPlayer.playService.notifyPaused(this.senderHost);
				}
				break;
			}
			this.tryResume(1);
			if (WaxPlayer.playService != null) {
				WaxPlayer.playService.notifyResumed(this.senderHost);
				break;
			}
			break;
		// Reports the state, sets the paused flag and stops, then posts the finish message with
		// code 0, so no final progress update is sent.
		case R.id.stopbutton:
			if (!this.isSuspended()) {
				WaxPlayer.setSessionState(this.senderHost, this.protocol, 1);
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
			if ((WaxPlayService.currentPlayer.layoutMode == 1 || this.bannerHidden)
					&& (this.mediaType == 4 || this.mediaType == 5 || this.mediaType == 6)
					&& (float) this.videoHeight / (float) this.videoWidth > 1.5f
					&& (float) this.viewWidth / (float) this.viewHeight > 1.5f) {
				landscape = true;
			}
			this.infoDialog = new InfoDialog(this.getActivity(),
					R.layout.waxplayer_scale_n1, R.style.WaxDialog,
					this.scaleMode, this.viewWidth, this.viewHeight, landscape,
					this);
			dialog = infoDialog;
			break;
		case R.id.settingbutton:
			this.showSettingsDialog();
			break;
		case R.id.ctrl_playspeed_icon:
		case R.id.ctrl_playspeed_list:
			this.mainDialog = new OptionsDialog(this.getActivity(),
					R.layout.waxplayer_speed, R.style.WaxDialog,
					this.viewWidth, this.viewHeight, this);
			dialog = this.mainDialog;
			break;
		case R.id.patternbutton:
			this.patternDialog = new PatternDialog(this.getActivity(),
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
		// AppConstants counters, and these icon ids are static for all instances.
		int layoutId = R.layout.waxplayer_main2;
		if (WaxPlayService.man.equals("OCEANWING")) {
			playIcon = AppConstants.reservedCounter54;
			playFocusedIcon = AppConstants.reservedCounter55;
			pauseIcon = AppConstants.reservedCounter56;
			pauseFocusedIcon = AppConstants.reservedCounter57;
			layoutId = AppConstants.reservedCounter52;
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
						if (viewLeft != x || viewTop != y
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
					AppConstants.sleep(50);
					waitCount -= 50;
				}
				AppConstants.sleep(500);
			}
			WaxPlayer player = WaxPlayService.currentPlayer;
			// The finish message is posted when no player exists or the player is still running.
			if (player == null || player.isRunning) {
				self.onPlaybackFinished(0);
			}
		} else if (PlayerFragment.activeSession == 0) {
			// Set before the checks. Within this method, clearBusy runs only in the branch that
			// stops playback, so the other outcomes leave busyState at 1.
			self.busyState = 1;
			WaxPlayer player = WaxPlayService.currentPlayer;
			if (player != null && player.isRunning
					&& !self.isSuspended()) {
				if (self.mediaType == 3
						|| self.mediaType == 0) {
					self.resetPlaybackState();
				} else {
					self.markPaused();
					// The gallery view is released before stopping, and only if one exists.
					if (self.galleryView != null) {
						self.releaseGalleryView();
					}
					if (self.playState != 0) {
						self.gotoStop2(false, 1, false);
						if (WaxPlayer.playService != null) {
							WaxPlayer.playService.notifyPaused(self.senderHost);
						}
					}
					self.clearBusy();
				}
			}
		}
	}

	/*
	 * Hosts one numbered player inside the playback service. It routes touch input, restarts
	 * interrupted playback when the fragment resumes, and shows confirm dialogs for background play,
	 * continuing playback and opening settings. onResume, onTouch and the state queries at the end all
	 * read the same playState, busyState, mediaType and finished fields. The dialog methods store each
	 * dialog in a field so that its buttons and layout listener can find and dismiss it. Static flags
	 * are shared by every instance: they gate logging, dialogs and input handling for all players at
	 * once.
	 */

    @Override
    public void onResume() {
        Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] onResume called");
        super.onResume();
        try {
            // Ad failures are swallowed so they can never block the playback restart below.
            if(adView != null) ((AdView)adView).resume(); // Resume any paused ad views
        }
        catch (Exception ex) {
        }

        // Restarts only when the service player is active, this fragment is not suspended, no
        // session is active, and the fragment was left busy, for example by exitToHome.
        if (WaxPlayService.currentPlayer != null && WaxPlayService.currentPlayer.isRunning && !isSuspended() && activeSession == 0 && busyState != 0) {
            // Marks the restart as in progress so isIdle returns false until it completes.
            finished = true;
            busyState = 0;
            // Media types 0 and 3 are never restarted; only finished is cleared for them.
            if (mediaType != 3
                    &&  mediaType != 0) {
                if (playState != 0) {
                    // Stops any playback still running before replaying.
                    gotoStop2(false, 1, false);
                }
                // playState is checked again because the stop may leave it nonzero; in that case
                // the restart is skipped.
                if (playState == 0) {
                    if (mediaType != 3) {
                        // Runs on a background thread so that play does not block the UI thread.
                        // Message 3 is posted to the handler before playback starts.
                        new Thread() {
                            public void run() {
                                handler.sendEmptyMessage(3);
                                // Replays mediaUrl from lastPosition with the saved cookie and
                                // user agent. A result of 1 counts as success, and only then is
                                // the service told of state 3 and the session.
                                if (PlayerFragment.this.play(mediaUrl, "", 0.0f,
                                        0, lastPosition,
                                        PlayerFragment.this.cookieValue,
                                        PlayerFragment.this.userAgent) == 1) {
                                    if (WaxPlayer.playService != null) {
                                        WaxPlayer.playService.updatePlayState(senderHost, 3);
                                        WaxPlayer.playService.updateSession(senderHost);
                                    }
                                }
                                // Cleared whether play succeeded or not, so isIdle can report true
                                // again.
                                PlayerFragment.this.finished = false;
                            }
                        }.start();
                    } else {
                        finished = false;
                    }
                } else {
                    finished = false;
                }
            } else {
                finished = false;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (debugLog)
            Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] onTouch called = " + event.getAction() + "@" + ((int)event.getRawX()) + "," + ((int)event.getRawY()) + " from " + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ? event.getSource() : -1));
        // Without autoFocus, a touch only moves focus to this player (zero-based index) and is
        // consumed.
        if(!autoFocus) {
            if (WaxPlayService.currentPlayer!=null)
                WaxPlayService.currentPlayer.focusPlayer(playerIndex-1, true);
            return true;
        }
        // Input is swallowed while the fragment is busy, such as after exitToHome.
        if (busyState != 0) {
            return true;
        }
        if (WaxPlayService.currentPlayer != null && WaxPlayService.currentPlayer.isRunning && !isSuspended()) {
            // Only while a dialog is showing or back was pressed. getButtonState needs API 14, and
            // any exception simply falls through to normal handling.
            if(dialogShowing || backPressed) {
              // A secondary button press acts as back
              try {
                if (Build.VERSION.SDK_INT >= 14) {
                  if(event.getButtonState() == MotionEvent.BUTTON_SECONDARY && event.getAction() == MotionEvent.ACTION_DOWN) {
                    onBackPressedHandler();
                    return true;
                  }
                }
              }
              catch (Exception ex) {
              }
            }
            // Gestures go to the native view only in control mode 1 with the banner hidden and a
            // positive play mode, or when the service has this player selected.
            if (view.getId() == R.id.SDNativeView && gestureDetector != null
                    && ((controlMode == 1 && bannerHidden && getPlayMode() > 0) || WaxPlayService.currentPlayer.isPlayerSelected(playerIndex))) {
                // Example: with a device X range of 4096, viewWidth 960 and screenWidth 1920,
                // sourceWidth = 4096*960/1920 = 2048. The cast applies to the range before the
                // multiplication, so integer arithmetic follows.
                if(isLocked && (sourceWidth < 0 || sourceHeight < 0)) { // Scale the input device's coordinate range to the view size
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        try {
                            InputDevice device = event.getDevice();
                            sourceWidth = (int)device.getMotionRange(MotionEvent.AXIS_X, event.getSource()).getRange()*viewWidth/WaxPlayer.screenWidth;
                            sourceHeight = (int)device.getMotionRange(MotionEvent.AXIS_Y, event.getSource()).getRange()*viewHeight/WaxPlayer.screenHeight;
                        }
                        catch (Exception ex) {
                        }
                    }
                }
                // In doodle mode, down maps to 0, move to 2, and up or cancel to 1. Other actions
                // are dropped, but the event is still consumed.
                if(doodleEnabled) {
                    int eventType = -1;
                    if(event.getAction() == MotionEvent.ACTION_DOWN) eventType = 0;
                    if(event.getAction() == MotionEvent.ACTION_MOVE) eventType = 2;
                    else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        eventType = 1;
                    }
                    if(eventType >= 0) {
                        try {
                            // Shapes use raw screen coordinates and an uptime timestamp, not
                            // view-relative positions.
                            AppConstants.addDoodleShape(new DoodleWindow.TouchEvent(eventType, (int)event.getRawX(), (int)event.getRawY(), SystemClock.uptimeMillis()));
                        }
                        catch(Exception e) {
                        }
                    }
                    return true;
                } else {
                    return gestureDetector.onTouchEvent(event);
                }
            } else {
                // A down press on any hosted video, image or native view shows the auto-hiding
                // controls.
                if (event.getAction() == MotionEvent.ACTION_DOWN && (view.getId() == R.id.HDVideoView || view.getId() == R.id.SDVideoView || view.getId() == R.id.GalleryView ||
                    view.getId() == R.id.HDImageView || view.getId() == R.id.SDNativeView )) {
                    // Controls are skipped only when media type is 5, 6 or 7, the banner is
                    // hidden, the touch is on the native view, and the service's manufacturer
                    // string matches one specific value.
                    if(( mediaType != 5 && mediaType != 6 && mediaType != 7 )
                            || !bannerHidden
                            || view.getId() != R.id.SDNativeView
                            || !WaxPlayService.man.equals("BenQ_SuZhou")) {
                        autoHideControls();
                    }
                    return true;
                } else {
                    // Other events are claimed only if the gallery exists and reports that it
                    // handles touch.
                    return galleryView != null && galleryView.isRunning();
                }
            }
        }
        // Touches on an inactive or suspended player are consumed so they go no further.
        return true;
    }

    /**
     * Hides the banner, then schedules bannerText as a subtitle with argument 10.
     */
    public void markNativeReady() {
        bannerHidden = true;
        scheduleSubtitle(bannerText, 10);
    }

    /**
     * First of a two-step flow. Confirm dismisses this dialog and opens showBackgroundTypeDialog,
     * which reuses the airplayDelegate field; cancel only dismisses.
     */
    public void showBackgroundDialog() {
        if(!dialogsEnabled) return;
        if(WaxPlayer.dialogsSuppressed) return;
        BaseDialog.Builder bdlg = new BaseDialog.Builder(getActivity(), R.style.WaxDialog, R.style.About_dialog, 0.8f, AppConstants.reservedCounter01,
                R.id.adg_root_view, R.id.adg_title_text, R.id.adg_message, R.id.adg_messageP,
                R.id.adg_confirm_btn, R.id.adg_cancel_btn, R.id.adg_left_padding, R.id.adg_right_padding);
        bdlg.setTitle(R.string.waxplayer_alert_gotosetting_title);
        bdlg.setMessage(R.string.waxplayer_alert_gotobackground_msg);
        bdlg.setPositiveButton(R.string.alertdlg_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (PlayerFragment.this.airplayDelegate!=null) {
                    PlayerFragment.this.airplayDelegate.cancel();
                    PlayerFragment.this.airplayDelegate.dismiss();
                    PlayerFragment.this.airplayDelegate=null;
                }
                PlayerFragment.this.showBackgroundTypeDialog();
            }
        });

        bdlg.setNegativeButton(R.string.alertdlg_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (PlayerFragment.this.airplayDelegate!=null) {
                    PlayerFragment.this.airplayDelegate.cancel();
                    PlayerFragment.this.airplayDelegate.dismiss();
                    PlayerFragment.this.airplayDelegate=null;
                }
            }
        });
        // Repositions the dialog on every layout pass so that it stays placed after a resize.
        // Errors are ignored.
        bdlg.setOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    if (PlayerFragment.this == null || PlayerFragment.this.airplayDelegate == null)
                        return;
                    PlayerFragment.this.positionDialog(PlayerFragment.this.airplayDelegate, R.id.adg_bgview, true);
                }
                catch (Exception ex) {
                }
            }
        });
        
        // Positioned once right after show, and again by the layout listener on later layouts.
        airplayDelegate = bdlg.create(false);
        airplayDelegate.show();
        positionDialog(airplayDelegate, R.id.adg_bgview, true);
    }

    /**
     * Both buttons leave to the home screen. Only the positive one first saves the background play
     * preference as true.
     */
    public void showBackgroundTypeDialog() {
        if(!dialogsEnabled) return;
        if(WaxPlayer.dialogsSuppressed) return;
        BaseDialog.Builder bdlg = new BaseDialog.Builder(getActivity(), R.style.WaxDialog, R.style.About_dialog, 0.8f, AppConstants.reservedCounter01,
                R.id.adg_root_view, R.id.adg_title_text, R.id.adg_message, R.id.adg_messageP,
                R.id.adg_confirm_btn, R.id.adg_cancel_btn, R.id.adg_left_padding, R.id.adg_right_padding);
        bdlg.setTitle(R.string.waxplayer_alert_gotosetting_title);
        bdlg.setMessage(R.string.waxplayer_alert_gotobackground_msg2);

        bdlg.setPositiveButton(R.string.waxplayer_alert_gotobackground_type2, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            WaxPlayService.settings.setAudioBgMode(true);
            PlayerFragment.this.exitToHome();
          }
        });

        bdlg.setNegativeButton(R.string.waxplayer_alert_gotobackground_type1, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            PlayerFragment.this.exitToHome();
          }
        });

        bdlg.setOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    if (PlayerFragment.this == null || PlayerFragment.this.airplayDelegate == null)
                        return;
                    PlayerFragment.this.positionDialog(PlayerFragment.this.airplayDelegate, R.id.adg_bgview, true);
                }
                catch (Exception ex) {
                }
            }
        });

        airplayDelegate = bdlg.create(false);
        airplayDelegate.show();
        positionDialog(airplayDelegate, R.id.adg_bgview, true);
    }

    /**
     * Setting busyState to 2 makes onTouch ignore input, and lets onResume restart playback when
     * the user returns.
     */
    public void exitToHome() {
        if(galleryView != null) releaseGalleryView();
        busyState = 2;
        if (airplayDelegate!=null) {
            airplayDelegate.cancel();
            airplayDelegate.dismiss();
            airplayDelegate=null;
        }
        Intent i = new Intent(Intent.ACTION_MAIN);
        // NEW_TASK is set on the intent that launches the home screen, whose action is MAIN and
        // category is HOME.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    /**
     * Confirm seeks to lastSeek with argument 1 unless the fragment is suspended. Both buttons
     * then dismiss and clear continueDialog.
     */
    public void showContinueDialog() {
        BaseDialog.Builder bdlg = new BaseDialog.Builder(getActivity(), R.style.WaxDialog, R.style.About_dialog, 0.8f, AppConstants.reservedCounter01,
                R.id.adg_root_view, R.id.adg_title_text, R.id.adg_message, R.id.adg_messageP,
                R.id.adg_confirm_btn, R.id.adg_cancel_btn, R.id.adg_left_padding, R.id.adg_right_padding);
        bdlg.setTitle(R.string.waxplayer_alert_gotosetting_title);
        bdlg.setMessage(R.string.waxplayer_toast_continuation_check);
        bdlg.setPositiveButton(R.string.alertdlg_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!PlayerFragment.this.isSuspended()) {
                    PlayerFragment.this.scheduleSeek(PlayerFragment.this.lastSeek, 1);
                }
                if (PlayerFragment.this.continueDialog!=null) {
                    PlayerFragment.this.continueDialog.cancel();
                    PlayerFragment.this.continueDialog.dismiss();
                    PlayerFragment.this.continueDialog=null;
                }
            }
        });

        bdlg.setNegativeButton(R.string.alertdlg_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (PlayerFragment.this.continueDialog!=null) {
                    PlayerFragment.this.continueDialog.cancel();
                    PlayerFragment.this.continueDialog.dismiss();
                    PlayerFragment.this.continueDialog=null;
                }
            }
        });
        bdlg.setOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    if(PlayerFragment.this == null || PlayerFragment.this.continueDialog == null) return;
                    positionDialog(PlayerFragment.this.continueDialog, R.id.adg_bgview, true);
                }
                catch (Exception ex) {
                }
            }
        });
        continueDialog = bdlg.create(false);
        continueDialog.show();
        positionDialog(continueDialog, R.id.adg_bgview, true);
    }

    /**
     * Confirm runs markPaused, a stop, onPlaybackFinished(0) and then openSettings, in that order
     * and only when not suspended. Either button then clears castDelegate.
     */
    public void showSettingsDialog() {
        BaseDialog.Builder bdlg = new BaseDialog.Builder(getActivity(), R.style.WaxDialog, R.style.About_dialog, 0.8f, AppConstants.reservedCounter01,
                R.id.adg_root_view, R.id.adg_title_text, R.id.adg_message, R.id.adg_messageP,
                R.id.adg_confirm_btn, R.id.adg_cancel_btn, R.id.adg_left_padding, R.id.adg_right_padding);
        bdlg.setTitle(R.string.waxplayer_alert_gotosetting_title);
        bdlg.setMessage(R.string.waxplayer_alert_gotosetting_msg);
        bdlg.setPositiveButton(R.string.alertdlg_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!PlayerFragment.this.isSuspended()) {
                    PlayerFragment.this.markPaused();
                    PlayerFragment.this.gotoStop2(false, 1, true);
                    PlayerFragment.this.onPlaybackFinished(0);
                    PlayerFragment.this.openSettings();
                }
                if (PlayerFragment.this.castDelegate!=null) {
                    PlayerFragment.this.castDelegate.cancel();
                    PlayerFragment.this.castDelegate.dismiss();
                    PlayerFragment.this.castDelegate=null;
                }
            }
        });

        bdlg.setNegativeButton(R.string.alertdlg_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (PlayerFragment.this.castDelegate!=null) {
                    PlayerFragment.this.castDelegate.cancel();
                    PlayerFragment.this.castDelegate.dismiss();
                    PlayerFragment.this.castDelegate=null;
                }
            }
        });
        bdlg.setOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    if(PlayerFragment.this == null || PlayerFragment.this.castDelegate == null) return;
                    positionDialog(PlayerFragment.this.castDelegate, R.id.adg_bgview, true);
                }
                catch (Exception ex) {
                }
            }
        });
        castDelegate = bdlg.create(false);
        castDelegate.show();
        positionDialog(castDelegate, R.id.adg_bgview, true);
    }

    /**
     * Reads paused under busyLock rather than directly.
     */
    public boolean isSuspended() {
        synchronized (busyLock) {
            return paused;
        }
    }

    /**
     * False whenever playerType is 0, whatever playState holds.
     */
    public boolean isPlaying() {
        return !(playerType == 0 || playState != 1);
    }

    public boolean isPausedState() {
        return !(playerType == 0 || playState != 3);
    }

    /**
     * Checks run in order. busyState 1 is always at the end. Playback states 0 and 1 are never at
     * the end. Repeat mode 4 with media type 1 counts as ended, and media type 3 always does.
     * Otherwise the active HD or SD view reports its own completion, and any exception yields
     * false.
     */
    public boolean isAtEnd() {
        if(busyState == 1) return true;
        if(playState == 0 || playState == 1) return false;
        if(protocol == 4 && mediaType == 1) return true;
        if(mediaType == 3) return true;
        try {
            if(playerType == 1 && hdVideoView != null) return hdVideoView.isPlaying();
            if(playerType == 2 && sdVideoView != null) return sdVideoView.isPlaying();
        }
        catch(Exception e) {
        }
        return false;
    }

    /**
     * Idle means not busy with state 1, no restart in progress, and playState 0.
     */
    public boolean isIdle() {
        return busyState != 1 && !finished && playState == 0;
    }
}
