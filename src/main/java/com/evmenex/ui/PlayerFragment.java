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
	public static int sharedWidth;
	public static String sharedTitle = "";
	public static int sharedTimeoutMs = 15000;
	private static ArrayList<String> stringList;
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
	 * longTimeoutMs holds 60000, four times the 15000 held by sharedTimeoutMs, sharedDelayMs and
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
	 * sharedIndex and lastRotation start at -1, so any first real value, including 0, differs from
	 * the initial one.
	 */
	public static int sharedIndex = -1;
	public static int retryCount = 1;
	public static boolean sharedLoop = false;
	public static boolean doubleTapEnabled = true;
	public static boolean isLocked = false;
	public static int bufferingCount = 0;
	public static int sharedCounter = 0;
	public static int sharedMode = 0;
	public static boolean soundEnabled = true;
	public static boolean retryEnabled = true;
	public static boolean aspectLocked = true;
	public static int surfaceWidth = 0;
	public static int surfaceHeight = 0;
	public static boolean sharedReady = false;
	public static boolean isControlsShown = true;
	public static boolean USE_ADD_VIEW = true;
	public static boolean dialogsEnabled = true;
	public static boolean fallbackEnabled = true;
	public static boolean isVolumeShown = true;
	public static int sharedPriority = 0;
	public static boolean dialogShowing = false;
	public static boolean hideSeekBar = false;
	public static boolean autoHideEnabled2 = false;
	public static boolean hideRepeatButton = false;
	public static boolean hideLockButton = false;
	public static boolean controlsLocked = false;
	public static boolean isFlinging = false;
	public static boolean forceSwitch = false;
	public static boolean dialogEnabled = true;
	public static boolean fallbackToAndroid = true;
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
	public String mediaPath = "";
	public FrameLayout containerLayout = null;
	/**
	 * viewWidth, viewHeight, videoWidth and videoHeight start at 1 rather than 0, so a ratio
	 * formed from them before real sizes arrive gives 1 instead of dividing by zero.
	 */
	public int viewWidth = 1;
	public int viewHeight = 1;
	public int displayMode = 0;
	public int pendingAction = 0;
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
	public int bufferedPercent = 0;
	private int bufferPercent = 0;
	private int lastSeek = 0;
	public boolean hlsMode = false;
	private float brightnessLevel = 0;
	public int lastPosition = 0;
	public int duration = 0;
	public String bannerText = "";
	private int loadingShown = 0;
	private int errorCount2 = 0;
	public int position = 0;
	public int anchorPositionMs = 0;
	public int currentIndex = 0;
	private int bufferedPos = 0;
	private boolean isPaused = false;
	private int fadeCount = 0;
	private int fadeStep = 0;
	public int scaleIndex = 1;
	private boolean overlayShown = false;
	public int lastVolume = 0;
	private boolean finished = false;
	private boolean isControlsVisible = true;
	private boolean stopped = false;
	public long lastBackPressTime = 0L;
	private boolean isBuffering = false;
	public int lastPauseTime = -1;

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

	public ViewGroup.LayoutParams hdVideoParams = null;

	public AttributeSet hdVideoAttrs = null;

	public int hdVideoIndex = 0;

	public ViewGroup.LayoutParams nativeLayoutParams = null;

	public AttributeSet nativeAttrs = null;

	public int nativeStyle = 0;

	public ViewGroup.LayoutParams galleryLayoutParams = null;

	public AttributeSet galleryAttributes = null;

	public int errorCode = 0;

	public ViewGroup.LayoutParams imageLayoutParams = null;

	public AttributeSet attributes = null;

	public int imageStyle = 0;

	public Object playerTag = null;

	/**
	 * The gallery, HD video, SD video, HD image and SD native view references all start null, so
	 * code using any of them must check which one has been created.
	 */
	public GalleryView galleryView = null;

	public HDVideoView hdVideoView = null;

	public SDVideoView sdVideoView = null;

	public HDImageView hdImageView = null;

	public SDNativeView sdNativeView = null;

	private int focusedId = -1;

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
	private RelativeLayout lyricLayout = null;
	private RelativeLayout subtitleLayout = null;
	private TextView lyricLine2View = null;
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

	private VolumeListener volumeListener = null;
	private BusyDialog busyDialog = null;
	public int dialogDepth = 0;
	public MainDialog mainDialog = null;
	public PatternDialog patternDialog = null;
	public DialogHelper dialogHelper = null;
	public HidDialog hidDialog = null;
	public boolean pathSet = false;
	public String castSessionId = null;
	public com.evmenex.droidsender.delegate.ConfirmDialog castDelegate = null;
	public com.evmenex.droidsender.delegate.ConfirmDialog airplayDelegate = null;
	public com.evmenex.droidsender.delegate.ConfirmDialog continueDialog = null;

	public RelativeLayout overlayLayout = null;
	/**
	 * 0xFF000000 is an ARGB colour with alpha FF, which is fully opaque black.
	 */
	private int overlayColor = 0xFF000000;

	private TextView osdTextView = null;
	private TextView borderBottomView = null;
	private TextView borderLeftView = null;
	private TextView borderRightView = null;

	public boolean autoFocus = false;
	public boolean bannerHidden = false;
	public boolean isStarted = false;
	public boolean muted = false;
	private View rootView = null;

	public com.evmenex.utils.CountdownPromptDialog loadingTask = null;
	private com.evmenex.utils.SubtitleParser primaryParser = null;
	private com.evmenex.utils.SubtitleParser secondaryParser = null;
	private com.evmenex.utils.SubtitleParser primaryTimeline = null;
	private int selectedIndex = -1;

	/**
	 * A java.util.Timer runs its TimerTasks on its own background thread, not the main thread, so
	 * view changes made from those tasks must be passed back to the UI thread. A cancelled Timer
	 * cannot schedule again and has to be replaced by a new instance.
	 */
	private Timer globalTimer = null;
	private TimerTask globalTask = null;
	private Timer progressTimer = null;
	private TimerTask progressTask = null;
	private ViewGroup.LayoutParams logLayoutParams = null;

	private TextView hintView = null;
	private View controlsDivider = null;
	private ImageView statusIcon = null;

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
	public int playerType = com.evmenex.utils.AppSettings.defaultPlayerType;
	public boolean hardwareDecode = com.evmenex.utils.AppSettings.defaultHardwareDecode;
	private int activePlayerType = com.evmenex.utils.AppSettings.defaultPlayerType;
	public int seekStep = 0;
	public int bufferCount = 0;
	public int pendingVolume = 0;
	private boolean isReleased = false;
	public int scaleMode = com.evmenex.utils.AppSettings.defaultScaleMode;
	public int mediaType = 0;
	public int repeatMode = 1;
	public int dpadLayout = -1;
	private boolean isLandscape = false;
	private boolean cursorShown = false;
	private boolean isHardwareAccel = false;
	private int frameCount = 0;
	/**
	 * sourceWidth, audioTrackIndex, dragX and chapterIndex start at -1, which keeps "not yet set"
	 * apart from a legitimate 0.
	 */
	public int sourceWidth = -1;
	public int audioTrackIndex = -1;
	private int dragX = -1;
	private int chapterIndex = -1;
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
	private Drawable muteDrawable = null;
	private Drawable networkIconBad = null;
	private Drawable bufferIconDrawable = null;
	private Drawable loadIconDrawable = null;
	private Drawable castIconDrawable = null;
	private Drawable networkAnimBad = null;
	private boolean firstLoad = true;
	/**
	 * animDrawable is typed Object, so it must be cast before it can be used as any drawable type.
	 */
	private Object animDrawable = null;
}
