/*
 * Builds and wires the player screen once its layout is inflated. initViews finds the video,
 * image, gallery and optional native views, keeps each one's layout params, attributes and default
 * style, and points each back at this fragment. It then binds the control bar, music metadata
 * panel, border views, time labels and buttons, and applies the static visibility flags to them.
 * It also installs a seek bar listener and a gesture detector whose callbacks drive cursor images
 * drawn through the WindowManager. The static flags are shared by every instance and are only read
 * here, so they must be set before initViews runs.
 */
package com.evmenex.ui;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.airplayer2.R;
import com.evmenex.droidsender.delegate.SenderUtils;
import com.evmenex.utils.AppSettings;
import com.evmenex.video.GalleryView;
import com.evmenex.video.HDImageView;
import com.evmenex.video.HDVideoView;
import com.evmenex.video.SDNativeView;
import com.evmenex.video.SDVideoView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Timer;

/**
 * Implements the focus, touch and click listener interfaces so the fragment itself can be
 * registered on its own views.
 */
public class PlayerFragment extends Fragment 
		implements  View.OnFocusChangeListener,
					View.OnTouchListener,
					View.OnClickListener 
{
	public Handler handler = null;
	
	private LinearLayout controlsContainer;
	private LinearLayout bottomBar;
	private ImageView logoView;
    private TextView titleView;
	private TextView albumView;
	private TextView artistView;
	private TextView lyricLine1View;
	private TextView titleView2;
    private TextView brightnessView;
	
	private TextView autoHideView;
	private TextView castIcon;
	private TextView castTitleView;
	private TextView bufferingView;
	private TextView debugTextView;

	public 	   int playerId = 1;
	public 	   int displayMode = 0;
	private    int mode = 1;
	/**
	 * Pending seek target from the seek bar, in milliseconds because it is divided by 1000 for the
	 * label, or -1 when no seek is pending.
	 */
	private    int focusedId = -1;
	/**
	 * True while a finger drags the seek bar thumb; while set, progress changes only update the
	 * label and the seek waits for onStopTrackingTouch.
	 */
	private    boolean isTransitioning = false;
	private    TextView elapsedView;
	private    TextView durationView;
	private    TextView currentPosView;
	private    RelativeLayout controlBar2;
	private    RelativeLayout bannerLayout;
	public     RelativeLayout overlayLayout;
	private    TextView borderTopView;
	private    TextView borderBottomView;
	private    TextView borderLeftView;
	private    TextView borderRightView;
	public 	   LinearLayout controlBar;
	public 	   LinearLayout lockLayout;
	private    ImageButton playButton;
	private    ImageButton prevButton;
	private    ImageButton muteButton;
	private    ImageButton scaleButton;
	private    ImageButton patternButton;
	private    ImageButton settingButton;
	public 	   ImageButton speedButton;
	private    SeekBar progressBar;
	private    ImageView cursorIcon;
	private    ImageView centerIcon;
	private    GestureDetector gestureDetector;
	/**
	 * Per-gesture state that onDown resets: cursorShown records that a show event (type 3) was
	 * already sent, so it is sent at most once per gesture.
	 */
	private    boolean cursorShown = false;
	/**
	 * Set by onLongPress so that the next single tap goes to updateGIconPosition instead of
	 * updateCursorIcons.
	 */
	private    boolean isLandscape = false;
	/**
	 * Counts scroll callbacks since the last onDown, including ones later rejected, and is
	 * compared against retryCount.
	 */
	private    int frameCount = 0;
	/**
	 * dragX and chapterIndex hold the last raw touch coordinates, or -1 until onShowPress or an
	 * accepted scroll sets them.
	 */
	private    int dragX = -1;
	private    int chapterIndex = -1;
	
	public  static boolean debugEnabled = false;
	public  static boolean debugLog = false;
    public  static boolean doubleTapEnabled = true;
	public  static boolean hideSeekBar = false;
	public  static boolean hideRepeatButton = false;
	public  static boolean hideLockButton = false;
	/**
	 * When set, initViews hides and disables the control bar and forces controlMode to 1.
	 */
	public  static boolean controlsLocked = false;
	/**
	 * Hides the setting button; initViews forces it to true when WaxPlayer.simpleControls is set.
	 */
	public 	static boolean autoHideEnabled2 = false;
	/**
	 * Chooses absolute cursor events (type 6, and type 4 at the fling point) over relative ones
	 * (type 1 with scroll distances).
	 */
	public  static boolean adaptiveFlag = true;
	/**
	 * Filled once with the duration label's text size in pixels, and only while it is not yet
	 * positive, so later instances keep the first value.
	 */
	public  static int lastErrorCode = 0;
	/**
	 * Minimum number of scroll callbacks in a gesture before the cursor reacts; with the default
	 * 1, the first scroll already qualifies.
	 */
	public  static int retryCount = 1;
    /**
     * When false, onDown posts a delayed mouse message; onSingleTapUp turns it back on.
     */
    public  static boolean autoHideEnabled = true;
	
	public   boolean autoFocus = false;
	public   String mediaUrl = null;
	public   String altUrl = null;
	public   String audioInfo = "";
	public   String deviceName = "";
	public   String artistName = "";
	public   String cookieValue = "";
	public   String userAgent = "";
	public   int    bufferedPercent = 0;
	private  int    lastSeek = 0;
	public   int    lastPosition = 0;
	public   int    position = 0;
	public   int    anchorPositionMs = 0;
	public   int    currentIndex = 0;
	/**
	 * Every gesture callback does nothing unless this is 1.
	 */
	public   int    controlMode = 1;   
    private  final Object busyLock = new Object();
    /**
     * Filled in initViews by source view: these three come from hdVideoView, hdVideo* from
     * sdVideoView, galleryLayoutParams, galleryAttributes and errorCode from galleryView,
     * imageLayoutParams, attributes and imageStyle from hdImageView, and native* from
     * sdNativeView.
     */
    public  ViewGroup.LayoutParams galleryParams;
    public  AttributeSet galleryAttrs;
    public  int galleryIndex;    
    public  ViewGroup.LayoutParams hdVideoParams;
    public  AttributeSet hdVideoAttrs;    
    public  int hdVideoIndex;
    public  ViewGroup.LayoutParams nativeLayoutParams;
    public  AttributeSet nativeAttrs;
    public  int nativeStyle;
    public  ViewGroup.LayoutParams galleryLayoutParams;
    public  AttributeSet galleryAttributes;
    public  int errorCode;
    public  ViewGroup.LayoutParams imageLayoutParams;
    public  AttributeSet attributes;
    public  int imageStyle;
    public  Object webView = null;
    /**
     * When false, initViews skips the native view, so sdNativeView stays null.
     */
    public  static boolean isAutoRotate = true;

	public  GalleryView  galleryView = null;
	public  HDVideoView  hdVideoView = null;
	public  SDVideoView  sdVideoView = null;
	public  HDImageView  hdImageView = null;
	public  SDNativeView sdNativeView = null;

	private WindowManager windowManager;
	private WindowManager.LayoutParams cursorLayoutParams;
	
	private Timer hideTimer = null; 

	/**
	 * Must run after the fragment's view exists, because every lookup goes through getView().
	 * Helpers such as setControlBarAlpha, updateTextSizes and setOverlayVisible are called only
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
        errorCode = 0;  	
        attributes = null;
        imageStyle = 0;  	
        // Each view is cast without a check and then given a back-reference to this fragment
        // (player or host) after its metadata is read.
        hdVideoView = (HDVideoView)getView().findViewById(R.id.HDVideoView);
        galleryParams = hdVideoView.getLayoutParams(); 
        galleryAttrs = hdVideoView.attributes;
        galleryIndex = hdVideoView.defStyleAttr;
        hdVideoView.player = this;
		sdVideoView = (SDVideoView)getView().findViewById(R.id.SDVideoView);
		hdVideoParams = sdVideoView.getLayoutParams(); 
		hdVideoAttrs = sdVideoView.attributes;
		hdVideoIndex = sdVideoView.defStyleAttr;
		sdVideoView.player = this; 
		galleryView = (GalleryView)getView().findViewById(R.id.GalleryView);
		galleryLayoutParams = galleryView.getLayoutParams(); 
		galleryAttributes = galleryView.attrs;
		errorCode = galleryView.defStyle;
		galleryView.host = this;
		hdImageView = (HDImageView)getView().findViewById(R.id.HDImageView);
		imageLayoutParams = hdImageView.getLayoutParams(); 
		attributes = hdImageView.attrs;
		imageStyle = hdImageView.defStyle;
		hdImageView.host = this;
		if(isAutoRotate) { 
			sdNativeView = (SDNativeView)getView().findViewById(R.id.SDNativeView);
			nativeLayoutParams = sdNativeView.getLayoutParams(); 
			nativeAttrs = sdNativeView.attrs;
			nativeStyle = sdNativeView.defStyleAttr;
			sdNativeView.player = this;
		}
		// Failures while setting up the debug text are swallowed, so a layout without debugText
		// still goes on to the rest of initViews.
		if(debugEnabled) {
			try {
				debugTextView = (TextView)getView().findViewById(R.id.debugText);				
				debugTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
				debugTextView.setVisibility(View.VISIBLE);
				SenderUtils.setViewAlpha(debugTextView, 0.8f);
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
							SenderUtils.sleepMs(50);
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
		setControlBarAlpha(true);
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
        if(lastErrorCode<=0)
        	lastErrorCode = (int)durationView.getTextSize();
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
                	startControlsHideTimer();
                	focusedId = progress;
        			String time = SenderUtils.formatDuration(focusedId / 1000);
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
        gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.OnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						if(debugLog)
							Log.i("_ADJNI_","MPlayer["+playerId+"] onDown: "+(int)e.getRawX()+","+(int)e.getRawY());
						WaxPlayer player = WaxPlayService.currentPlayer;
						if(player==null || !player.isRunning || isSuspended() || !isAtEnd())
							return false;
						if(controlMode != 1 || getPlayMode()<=0)
							return false;
						// Clears the per-gesture state; onDown is the only callback here that
						// returns true.
						cursorShown = false;  
						isLandscape = false;
						dragX = -1;
						chapterIndex = -1;  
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
							Log.i("_ADJNI_","MPlayer["+playerId+"] onFling: "+(int)e2.getRawX()+","+(int)e2.getRawY());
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
							Log.i("_ADJNI_","MPlayer["+playerId+"] onLongPress: "+(int)e.getRawX()+","+(int)e.getRawY());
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
							Log.i("_ADJNI_","MPlayer["+playerId+"] onScroll: "+(int)e2.getRawX()+","+(int)e2.getRawY()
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
						// mouse message at 900 ms, even before retryCount is met.
						if(WaxPlayService.man.equals("ReadBoy")) 
							postDelayedMouseMessage((int)e2.getRawX(),(int)e2.getRawY(), 900);
						if(frameCount < retryCount)
							return false;
						// In adaptive mode the show event is sent once, at the previous position,
						// and only when one was already recorded.
						if(adaptiveFlag && dragX!=-1 && chapterIndex!=-1 && !cursorShown) {
							cursorShown = true;
							sendMouseEvent(cursorIcon, 3, dragX, chapterIndex, 0);
						}
						// Records the new position and restarts a 700 ms drag timer on every
						// accepted scroll.
						dragX = (int)e2.getRawX();
						chapterIndex = (int)e2.getRawY();
						startDragTimer(700);
						// Movement is sent only from the second scroll on. Non-adaptive mode sends
						// the raw distances, which are the previous position minus the current
						// one.
						if(frameCount>1){
							if(adaptiveFlag)
								sendMouseEvent(cursorIcon, 6, dragX, chapterIndex, 0);
							else
						        sendMouseEvent(cursorIcon, 
						        		1, (int)distanceX, (int)distanceY, 500);
						}
						return false;
					}
					@Override
					public void onShowPress(MotionEvent e) {
						if(debugLog)
							Log.i("_ADJNI_","MPlayer["+playerId+"] onShowPress: "+(int)e.getRawX()+","+(int)e.getRawY());
						WaxPlayer player = WaxPlayService.currentPlayer;
						if(player==null || !player.isRunning || isSuspended() || !isAtEnd())
							return;
						if(controlMode != 1 || getPlayMode()<=0)
							return;
						// Records the press point so a following scroll can show the cursor there;
						// non-adaptive mode shows it at once at 0,0.
						dragX = (int)e.getRawX();
						chapterIndex = (int)e.getRawY();
						removeOverlayView(); 
						if(!adaptiveFlag) {
							cursorShown = true;
						    sendMouseEvent(cursorIcon, 3, 0, 0, 0);
						}
					}
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						if(debugLog)
							Log.i("_ADJNI_","MPlayer["+playerId+"] onSingleTapUp: "+(int)e.getRawX()+","+(int)e.getRawY());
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
							Log.i("_ADJNI_","MPlayer["+playerId+"] onDoubleTap: "+(int)e.getRawX()+","+(int)e.getRawY());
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

}
