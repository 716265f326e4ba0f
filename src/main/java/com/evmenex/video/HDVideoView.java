/*
 * Embeds a video surface in a ViewGroup and drives an Android MediaPlayer through a
 * current-state/target-state machine. A URI set through setVideoPath or setVideoURI is opened by
 * openVideo only once a surface exists, or at once in the delegate's display mode 2. openVideo
 * builds a fresh player, wires internal listeners that update state before forwarding to the
 * caller's listeners, and prepares asynchronously. Callbacks from the SurfaceView decide whether
 * to open, reattach or release the player, and updateVideoLayout sizes the view or scales a
 * TextureView to the video's aspect ratio. When the delegate's mediaType is 3, most methods act on
 * the delegate's image view or return fixed values instead.
 */
package com.evmenex.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.overlay.AppSettings;
import com.evmenex.ui.PlayerFragment;

public class HDVideoView extends ViewGroup {
	/**
	 * Source opened by openVideo; release(false) keeps it so suspend can reopen the same URI,
	 * while release(true) and stopPlayback clear it.
	 */
	private Uri mUri = null;
	/**
	 * When non-null, openVideo passes it to setDataSource as a User-Agent header.
	 */
	private String mUA=null;	
	/**
	 * Set only by the three-argument constructor.
	 */
	public AttributeSet attSet=null;
	public int defStyle=0;
	/**
	 * Supplies displayMode, mediaType, view size, image view and the player index used in logs;
	 * null is handled as "not display mode 2" in the surface checks.
	 */
	public PlayerFragment delegate = null;

	// all possible internal states
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;
	/**
	 * Paired with target STATE_APP_EXITED, marks a player kept alive in display mode 2 after its
	 * surface was destroyed, so surfaceCreated reattaches it instead of reopening.
	 */
	private static final int STATE_SURFACE_DESTROYED = 6;
	private static final int STATE_APP_EXITED = 7;
	/**
	 * Set by suspend; resumeAfterRecreate reopens the URI only from this state.
	 */
	private static final int STATE_RESETING = 8;			

	// mCurrentState is a VideoView object's current state.
	// mTargetState is the state that a method caller intends to reach.
	// For instance, regardless the VideoView object's current state,
	// calling pause() intends to bring the object to a target state
	// of STATE_PAUSED.
	private int mCurrentState = STATE_IDLE;
	/**
	 * onPrepared sets this to STATE_PLAYING, so every successful preparation leads to a start
	 * attempt.
	 */
	private int mTargetState  = STATE_IDLE;

	// All the stuff we need for playing and showing a video
	private float mDisplayAspectRatio = 0.0f;
	/**
	 * Video width divided by height; 1 until a size is known, then refreshed by the size and
	 * prepared callbacks and by updateVideoLayout.
	 */
	private float mVideoAspectRatio = 1f;
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Values 90 or 270 select the rotated TextureView scaling in updateVideoLayout; initVideoView
	 * resets it to 0.
	 */
	private int mVideoRotation;
	/**
	 * Reported by getCurrentFrameRate; initVideoView resets it to 0.
	 */
	private float mFrameRate=0;
	/**
	 * Stamped when onPrepared finishes, with the reset time cleared at the same point.
	 */
	private long mPrepareTimeMillis=0;
	private long mResetTimeMillis=0;
	/**
	 * Scale mode given to updateVideoLayout: 0 native size when smaller than the screen, 1 stretch
	 * to fill, 2 fit inside, 3 fill and overflow.
	 */
	private int scaleMode = 1;	
	/**
	 * Set from surfaceChanged, but updateVideoLayout overwrites both with the video size and
	 * passes them to setFixedSize, so the size checks before starting compare against that fixed
	 * size.
	 */
	private int mSurfaceWidth;
	private int mSurfaceHeight;
    private SurfaceHolder mSurfaceHolder = null;
    private Surface mSurface = null;
    
	/**
	 * Held as Object and cast to TextureView at each use; initVideoView creates a SurfaceView only
	 * when this and surfaceView are both null.
	 */
	public Object textureView = null;	
    public SurfaceView surfaceView=null;    
	/**
	 * Replaced on each openVideo and set to null by release and stopPlayback.
	 */
	public MediaPlayer mediaPlayer = null;
	private MediaController mediaController=null;
	private MediaPlayer.OnCompletionListener onCompletionListener = null;
	private MediaPlayer.OnPreparedListener onPreparedListener = null;
    public MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener=null;
	private MediaPlayer.OnErrorListener onErrorListener   = null;
	private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = null;
	private MediaPlayer.OnInfoListener onInfoListener=null;
	private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener=null;
	/**
	 * Last percent from the buffering callback; getBufferPercentage reports it only while a player
	 * exists.
	 */
	private int mBufferingPercentage=0;
	/**
	 * Seek position in ms stored by seekTo while not in a playback state and applied on prepare or
	 * surface change; 0 means none pending.
	 */
	private long mSeekWhenPrepared=0;
	/**
	 * Cached duration in ms; -1 means unknown and makes getDuration query the player again.
	 */
	private long mDuration;
	private Context mContext=null;
    private boolean mCanPause=true;
    private boolean mCanSeekBack=true;
    private boolean mCanSeekForward=true;
    /**
     * Volatile because release's worker thread sets it while the calling thread polls it.
     */
    private volatile boolean mReleaseReturn=true;
	/**
	 * Message 1 invalidates the surface or texture view and reschedules itself every 1000 ms;
	 * release and stopPlayback remove pending messages.
	 */
	private Handler mUpdateHandler=new Handler() {
		public void handleMessage(Message msg) {								
			// The refresh chain runs only with a delegate that is not suspended and is in display
			// mode 0; otherwise the message is dropped and no new one is posted.
			if(delegate!=null&&!delegate.isSuspended() && delegate.displayMode==0){
				if(msg.what==1&&mediaPlayer!=null && isSurfaceValid()){
					try {
						if(surfaceView!=null)surfaceView.invalidate();
						else if(textureView!=null)((TextureView)textureView).invalidate();
					}catch(Exception ex){					
					}										
					// Re-posting only inside these checks ends the chain as soon as the player is
					// gone or the surface becomes invalid.
					Message msgNew=Message.obtain();
		    		msgNew.what = 1;
		    		mUpdateHandler.sendMessageDelayed(msgNew, 1000);		    		    		    		
				}
				super.handleMessage(msg);
				return;
			}
			super.handleMessage(msg);
			}
	};

	public HDVideoView(Context context) {
		super(context);
		initVideoView(context);
	}

	public HDVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * initVideoView runs before attrs and defStyle are stored.
	 */
	public HDVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		initVideoView(context);
		attSet=attrs;
		this.defStyle=defStyle;
	}

	/**
	 * The SurfaceView is measured via getDefaultSize: with an UNSPECIFIED spec it asks for the
	 * video size, with AT_MOST or EXACTLY it takes the spec size, and onLayout then stretches it
	 * over this view anyway.
	 */
	private View createSurfaceView(Context context)
	{						
		surfaceView=new SurfaceView(context){
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
				int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
				setMeasuredDimension(width, height);
			}
		};		
		ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);	    	    	    
		surfaceView.setLayoutParams(layoutParams);		
		return surfaceView;
	}

	/**
	 * Resets video metrics and both states; it is called from the constructors and again by each
	 * openVideo, and the null check keeps the SurfaceView and its callback from being added twice.
	 */
	private void initVideoView(Context context) {
		mContext=context;
		mVideoWidth = 0;
		mVideoHeight = 0;
		mVideoRotation = 0;
		mFrameRate =0;	
		mPrepareTimeMillis = 0;
		mResetTimeMillis = 0;
		mSurfaceWidth = 0;
		mSurfaceHeight = 0;
        mDisplayAspectRatio = 0.0f;
        scaleMode=1;       
		if(textureView==null && surfaceView==null){
			addView(createSurfaceView(context));	        
	        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback(){				
			// Records the new surface size and starts playback only when the target is playing and
			// the surface matches the video size, as after updateVideoLayout's setFixedSize.
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				Log.i("_ADJNI_", "HVV["+((delegate!=null)?delegate.playerIndex:0)+"]surfaceChanged0 to "+width+" x "+height);					
				mSurfaceHolder = holder;
		        mSurfaceWidth =width;
		        mSurfaceHeight=height;
		        					
				boolean isValidState =  (mTargetState == STATE_PLAYING);
        		boolean hasValidSize = (mVideoWidth == width && mVideoHeight == height);

        		if (mediaPlayer != null && isValidState && hasValidSize) {
        			// A seek stored before preparation is applied before starting.
        			if (mSeekWhenPrepared != 0)seekTo(mSeekWhenPrepared);
        			start2();        			
        			// Hiding first makes show() run again on a controller that is already visible.
        			if(mediaController!=null){
        				if(mediaController.isShowing())mediaController.hide();
        				mediaController.show();
        			}
        		}
			}

			// Reattaches the kept player when display mode 2 had left it in
			// STATE_SURFACE_DESTROYED with target APP_EXITED; in every other case it opens the
			// stored URI.
			public void surfaceCreated(SurfaceHolder holder){
				Log.i("_ADJNI_", "HVV["+((delegate!=null)?delegate.playerIndex:0)+"]surfaceCreated0");
				mSurfaceHolder = holder;				
				mSurface = mSurfaceHolder.getSurface();				
				if(mediaPlayer != null && mCurrentState == STATE_SURFACE_DESTROYED && mTargetState == STATE_APP_EXITED){
					try{
						mediaPlayer.setDisplay(mSurfaceHolder);						
					}catch(Exception ex){
						ex.printStackTrace();
					}
					resumeAfterRecreate();
				}else
					openVideo();
			}

			// Outside display mode 2 the player is released and URI and target are cleared, unless
			// it is already surface-destroyed; in mode 2 a player in a playback state is kept and
			// marked for reattachment; with a null delegate neither branch runs.
			public void surfaceDestroyed(SurfaceHolder holder){
				Log.i("_ADJNI_", "HVV["+((delegate!=null)?delegate.playerIndex:0)+"]surfaceDestroyed0");					
				// after we return from this we can't use the surface any more
				mSurfaceHolder = null;
				mSurface = null;			
				if(mediaController!=null)mediaController.hide();
				if(delegate!=null&&delegate.displayMode!=2&&mCurrentState!=STATE_SURFACE_DESTROYED)release(true);
				else if(delegate!=null&&delegate.displayMode==2&&isInPlaybackState()){
					mCurrentState = STATE_SURFACE_DESTROYED;
					mTargetState = STATE_APP_EXITED;
				}
			}
			});        
	        // Platform versions from API 11 set this buffer type on their own.
	        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// Focus lets the view receive the touch and trackball events that toggle the controller.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		mCurrentState = STATE_IDLE;
		mTargetState  = STATE_IDLE;
		// Hardware volume keys then adjust the music stream while the activity has focus.
		if (context instanceof Activity) {
			Activity a=(Activity) context;
			a.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
	}

	/**
	 * Read by openVideo, so it has to be set before the URI is opened.
	 */
	public void setUserAgent(String ua){
		mUA=ua;
	}	
    /**
     * For mediaType 3 the path is loaded into the delegate's image view, and the load result is
     * reported at once unless fast seek is enabled; other types go through setVideoURI.
     */
    public synchronized void setVideoPath(String path) {
    	if(delegate!=null&&delegate.mediaType==3){
    		if(delegate.hdImageView==null)return;
    		int loadResult=delegate.hdImageView.load(path);
    		if(!PlayerFragment.fastSeekEnabled)onPlayerStartResult(loadResult);
    	}else
    		setVideoURI(Uri.parse(path));
	}
    
    public boolean isSurfaceValid()
	  {
		  return mSurface != null && mSurface.isValid();
	  } 

	/**
	 * Clears any pending seek; when no surface exists yet, openVideo returns early and
	 * surfaceCreated opens the URI later.
	 */
	public void setVideoURI(Uri uri) {
		mUri = uri;		
		mSeekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	/**
	 * Returns without action for images, for a null URI, or when no surface exists outside display
	 * mode 2.
	 */
	private void openVideo() {			
		if(delegate!=null&&delegate.mediaType==3)return;
		// a separate display mode (2) may open without a surface
		if (mUri==null || ((delegate==null||delegate.displayMode!=2) && mSurface==null)) return;
		// The old player is released before initVideoView resets the states, and release(false)
		// keeps mUri for the new player.
		release(false);
		initVideoView(mContext);
		try{
			// Asks a music playback service to pause; from API 26 with target 26 or higher the
			// intent names a class, as implicit broadcasts reach few receivers there.
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			if(Build.VERSION.SDK_INT>=26&&mContext.getApplicationInfo().targetSdkVersion >= 26) 				
				i.setClassName("com.google.android.music", "com.google.android.music.MusicPlaybackService");
			mContext.sendBroadcast(i);
		}catch(Exception ex){			
		}
		// With the player already null after the first release, this only removes pending refresh
		// messages and sets the state to IDLE.
		release(false);
		try {
			// Forces getDuration to query the new player.
			mDuration = -1;
			mBufferingPercentage = 0;
			// Each internal listener ignores callbacks while mediaPlayer is null or the state is
			// IDLE.
			mediaPlayer = new MediaPlayer();	
			mediaPlayer.setOnVideoSizeChangedListener(internalVideoSizeListener);
			mediaPlayer.setOnPreparedListener(internalPreparedListener);         
			mediaPlayer.setOnCompletionListener(internalCompletionListener);
			mediaPlayer.setOnErrorListener(internalErrorListener);
			mediaPlayer.setOnBufferingUpdateListener(internalBufferingUpdateListener);
			mediaPlayer.setOnInfoListener(internalInfoListener);
			mediaPlayer.setOnSeekCompleteListener(internalSeekCompleteListener);			

			if(mUA==null)mediaPlayer.setDataSource(mContext,mUri);
			else{
				Map<String,String> headers = new HashMap<String, String>();
				headers.put("User-Agent", mUA);
				mediaPlayer.setDataSource(mContext, mUri, headers);
			}
			
			// A SurfaceHolder takes precedence and ties screen-on to playback; with a bare Surface
			// the TextureView's keepScreenOn is set instead.
			if(mSurfaceHolder!=null){
				mediaPlayer.setDisplay(mSurfaceHolder);
				mediaPlayer.setScreenOnWhilePlaying(true);
			} else if(mSurface!=null){
				mediaPlayer.setSurface(mSurface);
				if(textureView!=null)((TextureView)textureView).setKeepScreenOn(true);
			}						
			// Returns at once; internalPreparedListener later moves the state from PREPARING to
			// PREPARED.
			mediaPlayer.prepareAsync();
			mCurrentState = STATE_PREPARING;
		}catch (IOException ex) {
			// The state is set to ERROR before the internal listener runs, which passes its IDLE
			// check and forwards the error to the caller's listener.
			mCurrentState = STATE_ERROR;
			mTargetState  = STATE_ERROR;
			internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}catch (IllegalArgumentException ex) {
			mCurrentState = STATE_ERROR;
			mTargetState  = STATE_ERROR;
			internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}catch(UnsatisfiedLinkError ex){
			ex.printStackTrace();
		}catch(Exception ex){
			mCurrentState = STATE_ERROR;
			mTargetState  = STATE_ERROR;
			internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;			
		}
	}

	private void attachMediaController() {
	}

	/**
	 * Reads the dimensions from the player, not from the arguments, but forwards the original
	 * arguments to the caller's listener.
	 */
	MediaPlayer.OnVideoSizeChangedListener internalVideoSizeListener = new MediaPlayer.OnVideoSizeChangedListener(){
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height){
			try {			
				Log.i("_ADJNI_", "HVV["+((delegate!=null)?delegate.playerIndex:0)+"]onVideoSizeChanged: ("+width+"x"+height+")");
				if (mediaPlayer == null || mCurrentState == STATE_IDLE) return;
				mVideoWidth  = mp.getVideoWidth ();
				mVideoHeight = mp.getVideoHeight();
				if (mVideoWidth != 0 && mVideoHeight != 0){
					mVideoAspectRatio = (float)mVideoWidth / mVideoHeight;
					updateVideoLayout(scaleMode,mDisplayAspectRatio);
				}
				if(onVideoSizeChangedListener!=null)onVideoSizeChangedListener.onVideoSizeChanged(mediaPlayer,width,height);
			}catch (Exception ex){			
			}
		}
	};

	/**
	 * Sets target PLAYING, calls the caller's listener, applies a pending seek, then lays out and
	 * starts.
	 */
	MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener(){
		public void onPrepared(MediaPlayer mp){
			try {
				Log.i("_ADJNI_", "HVV["+((delegate!=null)?delegate.playerIndex:0)+"]onPrepared");
				if (mediaPlayer == null || mCurrentState == STATE_IDLE) return;
				mCurrentState = STATE_PREPARED;
				mTargetState  = STATE_PLAYING;
				if (onPreparedListener != null) onPreparedListener.onPrepared(mediaPlayer);
				if (mediaController != null) mediaController.setEnabled(true);			
				// The seek is issued before starting so playback begins at the requested position.
				long seekToPosition = mSeekWhenPrepared;		
				if (seekToPosition != 0) seekTo(seekToPosition);
				mVideoWidth  = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				if (mVideoWidth != 0 && mVideoHeight != 0){
					mVideoAspectRatio = (float)mVideoWidth / mVideoHeight;
					updateVideoLayout(scaleMode,mDisplayAspectRatio);
					// Holds once updateVideoLayout has copied the video size into the surface
					// fields, as it does when the delegate supplies a view size.
					boolean hasValidSize = (mSurfaceWidth == mVideoWidth && mSurfaceHeight == mVideoHeight);
		
					if (hasValidSize){
						if(mTargetState == STATE_PLAYING){
							start2();						
							if(mediaController != null){					
								mediaController.show();
							}
		        		}else if (!isPlaying() && (seekToPosition != 0 || getCurrentPosition() > 0)){
							if (mediaController != null)mediaController.show(0);
						}
					}
				}else{
					// With a zero video size, as for audio-only media, playback starts without a
					// size check.
					if(mTargetState == STATE_PLAYING)start2();
			    }			
			}catch (Exception ex){
			}
			// Runs outside the try block, so it is stamped even when a step above throws.
			mPrepareTimeMillis=System.currentTimeMillis();
			mResetTimeMillis=0;
		}
	};

	/**
	 * Marks both states completed so isInPlaybackState stays true and the player can be restarted
	 * or seeked.
	 */
	private MediaPlayer.OnCompletionListener internalCompletionListener =	new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp){
			try {
				Log.i("_ADJNI_", "HVV["+((delegate!=null)?delegate.playerIndex:0)+"]onCompletion");
				if (mediaPlayer == null || mCurrentState == STATE_IDLE) return;
				mCurrentState = STATE_PLAYBACK_COMPLETED;
				mTargetState  = STATE_PLAYBACK_COMPLETED;
				if (mediaController != null) mediaController.hide();
				if (onCompletionListener != null) onCompletionListener.onCompletion(mediaPlayer);
			}catch (Exception ex){
			}
		}
	};

	/**
	 * Returns true, so MediaPlayer does not also call its completion listener after an error.
	 */
	private MediaPlayer.OnErrorListener internalErrorListener = new MediaPlayer.OnErrorListener(){
		public boolean onError(MediaPlayer mp, int frameworkErr, int implErr) {
			try {
				Log.i("_ADJNI_", "HVV["+((delegate!=null)?delegate.playerIndex:0)+"]Error: " + frameworkErr + ", " + implErr);
				if (mediaPlayer == null || mCurrentState == STATE_IDLE) return true;
				mCurrentState = STATE_ERROR;
				mTargetState  = STATE_ERROR;
				if (mediaController != null) mediaController.hide();
				if (onErrorListener != null) onErrorListener.onError(mediaPlayer,frameworkErr,implErr);
			}catch (Exception ex){			
			}
			return true;
		}
	};

	/**
	 * Stores the percent before forwarding it to the caller's listener.
	 */
	private MediaPlayer.OnBufferingUpdateListener internalBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener(){
		public void onBufferingUpdate(MediaPlayer mp, int percent){
			try {
				if (mediaPlayer == null || mCurrentState == STATE_IDLE) return;
				mBufferingPercentage = percent;
				if (onBufferingUpdateListener != null) onBufferingUpdateListener.onBufferingUpdate(mp,percent);
			}catch (Exception ex){			
			}
		}
	};

	/**
	 * Forwards to the caller's listener when one is set and returns true in every case.
	 */
	private MediaPlayer.OnInfoListener internalInfoListener = new MediaPlayer.OnInfoListener(){
		public boolean onInfo(MediaPlayer mp,int frameworkErr,int implErr){
			try {
				if (mediaPlayer == null ||  mCurrentState == STATE_IDLE) return true;
				if (onInfoListener != null) onInfoListener.onInfo(mp,frameworkErr,implErr);
				else if (mediaPlayer != null){
				}
			}catch (Exception ex){			
			}
			return true;
		}
	};

	private MediaPlayer.OnSeekCompleteListener internalSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener(){
		public void onSeekComplete(MediaPlayer mp){
			try {
				Log.i("_ADJNI_", "HVV["+((delegate!=null)?delegate.playerIndex:0)+"]onSeekComplete");
				if (mediaPlayer == null ||  mCurrentState == STATE_IDLE) return;
				if (onSeekCompleteListener != null) onSeekCompleteListener.onSeekComplete(mp);
			}catch (Exception ex){			
			}
		}
	};

	/**
	 * Called by the player's stop path. The player is released while the URI and the target state
	 * are kept, and the view is marked RESETING, so that resumeAfterRecreate() opens the same URI
	 * again. For mediaType 3 it stops the image view as stopPlayback does. The state argument is
	 * not used, as in stopPlayback(int).
	 */
	public void suspend(int state){
		if(delegate!=null&&delegate.mediaType==3){
			stopPlayback(state);
			return;
		}
		release(false);
		mCurrentState = STATE_RESETING;
	}

	/**
	 * For images it only marks playing; a destroyed surface keeps target APP_EXITED so
	 * surfaceCreated reattaches, and RESETING reopens the URI; any other state is left unchanged.
	 */
	public void resumeAfterRecreate() {
		if(delegate!=null&&delegate.mediaType==3){
			mCurrentState  = STATE_PLAYING;
			mTargetState   = STATE_PLAYING;	
			return;
		}
		if(mSurface == null && mCurrentState==STATE_SURFACE_DESTROYED) 
			mTargetState = STATE_APP_EXITED;					
		else if(mCurrentState == STATE_RESETING) openVideo();				
	}

	public void onPlayerStartResult(int startResult){
		if(startResult==0){						
			mCurrentState = STATE_PLAYING;
			mTargetState  = STATE_PLAYING;	
			if(onPreparedListener!=null)onPreparedListener.onPrepared(null);
			if(onVideoSizeChangedListener!=null)onVideoSizeChangedListener.onVideoSizeChanged(mediaPlayer,delegate.hdImageView.get_width(),delegate.hdImageView.get_height());
			if(onCompletionListener!=null)onCompletionListener.onCompletion(null);
		}else{
			if(onErrorListener!=null)onErrorListener.onError(null,MediaPlayer.MEDIA_ERROR_UNKNOWN,268435459);
		}
	}

	/**
	 * Returns false, so the event is not consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
	    if (isInPlaybackState() && mediaController != null) toggleMediaController();
	    return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev)
	{
	    if (isInPlaybackState() && mediaController != null) toggleMediaController();
	    return false;
	}

	private void toggleMediaController()
	{
	    if (mediaController.isShowing()){
	    	mediaController.hide();
	    }else{
	        mediaController.show();	        
	    }
	}

	/**
	 * The previous controller is hidden before it is replaced.
	 */
	public void setMediaController(MediaController controller){
		if (mediaController != null) mediaController.hide();
		mediaController = controller;
		attachMediaController();
	}

	/**
	 * True in PREPARED, PLAYING, PAUSED, PLAYBACK_COMPLETED, SURFACE_DESTROYED and RESETING while
	 * a player exists; after suspend the player is null, so RESETING alone gives false.
	 */
	protected boolean isInPlaybackState(){
		return (mediaPlayer != null &&
		mCurrentState != STATE_ERROR &&
		mCurrentState != STATE_IDLE &&
		mCurrentState != STATE_PREPARING);
	}

	/**
	 * Every child gets this view's full bounds, so the video is sized through this view's own
	 * LayoutParams in updateVideoLayout.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		final int count = getChildCount();
		for (int i=0;i<count;i++){
			View child = getChildAt(i);
			child.layout(0, 0, r - l, b - t);				
		}
	}

	/**
	 * The first argument is the scale mode; both arguments are stored at the end even if layout
	 * failed, so later size events reuse them.
	 */
	public void updateVideoLayout(int aspectRatio,float dispAspectRatio){		
		if(delegate!=null&&delegate.mediaType==3){
			if(delegate.hdImageView==null)return;
			delegate.hdImageView.setScaleMode(aspectRatio);
			return;
		}
		try {
			ViewGroup.LayoutParams lp=this.getLayoutParams();
			int displayWidth=mContext.getResources().getDisplayMetrics().widthPixels;
			// Window size is taken from the delegate's view size in both branches.
			int screenWidth=!WaxPlayService.useAltLayout?delegate.viewWidth:delegate.viewWidth;
			int screenHeight=!WaxPlayService.useAltLayout?delegate.viewHeight:delegate.viewHeight;
			// Despite its name this holds the video's pixel ratio, which also refreshes
			// mVideoAspectRatio.
			float screenAspectRatio=(float)mediaPlayer.getVideoWidth()/mediaPlayer.getVideoHeight();
			mVideoAspectRatio=screenAspectRatio;
			float windowAspectRatio = screenWidth / (float)screenHeight;
			// A display aspect ratio of 0.01 or below means none, so the video's pixel ratio is
			// used.
			float videoAspectRatio=(dispAspectRatio<=0.01f)?screenAspectRatio:dispAspectRatio;
			int effectiveMode=aspectRatio;
			// aspect ratios close to the window's are simply stretched to fill it
			if(AppSettings.landscapeOrientation==-1&&Math.abs(windowAspectRatio-videoAspectRatio)<0.3f)effectiveMode=1;
			// The surface is fixed to the video's pixel size; scaling to the screen comes from the
			// layout.
			mSurfaceWidth=mVideoWidth;mSurfaceHeight=mVideoHeight;

			// Mode 1 keeps the TextureView at full size, while mode 2 shrinks one axis: window
			// 1.778 with video 2.35 gives scaleY 1.778/2.35, about 0.757.
			if(textureView!=null && mVideoRotation!=90 && mVideoRotation!=270) {
				if (effectiveMode == 1) {
					((TextureView) textureView).setScaleX(1.00001f);
					((TextureView) textureView).setScaleY(1.00001f);
				}else if(effectiveMode == 2){
					if (windowAspectRatio <= videoAspectRatio) {
						((TextureView) textureView).setScaleX(1.00001f);
						((TextureView) textureView).setScaleY(windowAspectRatio / videoAspectRatio);
					}else if (windowAspectRatio > videoAspectRatio) {
						((TextureView) textureView).setScaleX(videoAspectRatio / windowAspectRatio);
						((TextureView) textureView).setScaleY(1.00001f);
					}					
				}
			}else if(textureView!=null && (mVideoRotation==90 || mVideoRotation==270)){
				// For 90 or 270 degree rotation, width and height swap after setRotation, so the
				// scales are derived from the window ratio.
				if (effectiveMode == 1) {
					((TextureView) textureView).setScaleX(1.00001f / windowAspectRatio);
					((TextureView) textureView).setScaleY(windowAspectRatio);
				}else if(effectiveMode == 2){
					((TextureView) textureView).setScaleX(1.00001f / windowAspectRatio);
					((TextureView) textureView).setScaleY(1.00001f / videoAspectRatio);
				}								
			}else{				
				// Native size only when both video dimensions are under the screen's: 640x480 with
				// ratio 1.778 on 1920x1080 becomes 853x480.
				if(effectiveMode==0&&mSurfaceWidth<screenWidth&&mSurfaceHeight<screenHeight){
					lp.width=(int)(mSurfaceHeight*videoAspectRatio);
					lp.height=mSurfaceHeight;
				}else if(effectiveMode==3){
					// Mode 3 fills the window and overflows: window 1.778, video 1.333 gives 1920
					// wide and 1920/1.333, about 1440, high.
					lp.width=(windowAspectRatio>videoAspectRatio)?screenWidth:(int)(screenHeight*videoAspectRatio);
					lp.height=(windowAspectRatio<videoAspectRatio)?screenHeight:(int)(screenWidth/videoAspectRatio);
				}else{
					// Modes 2 and 1, and mode 0 when the video is not smaller: window 1.778, video
					// 1.333 fits as 1080*1.333, about 1440, by 1080, while mode 1 uses the full
					// 1920x1080.
					lp.width=(effectiveMode==1||windowAspectRatio<videoAspectRatio)?screenWidth:(int)(screenHeight*videoAspectRatio);
					lp.height=(effectiveMode==1||windowAspectRatio>videoAspectRatio)?screenHeight:(int)(screenWidth/videoAspectRatio);
				}
				this.setLayoutParams(lp);
			}
			if(surfaceView!=null)
				surfaceView.getHolder().setFixedSize(mSurfaceWidth, mSurfaceHeight);							
			// Applies the rotation that selected the branch above.
			if(textureView!=null)((TextureView)textureView).setRotation(mVideoRotation);				
			this.invalidate();
			
			Log.i("_ADJNI_", "HVV["+((delegate!=null)?delegate.playerIndex:0)+"]VIDEO: "+mVideoWidth+"x"+mVideoHeight+"x"+mVideoAspectRatio+ " Surface: "+ mSurfaceWidth + "x" + mSurfaceHeight                                            
					+ " LP: "+lp.width+"x"+lp.height+" Window: "+screenWidth+"x"+screenHeight+"x"+windowAspectRatio);

		}catch(Exception ex){
		}		
		scaleMode=aspectRatio;
		mDisplayAspectRatio=dispAspectRatio;
	}
	
	public void setMetaEncoding(String encoding){
	}	
	
	public int getAudioTrack(){	
		return -1;
	}
	
	public void setAudioTrack(int audioSteam){	
	}
	
	public String getMetaEncoding(){		
		return null;
	}
	
	public void setSubPath(String path){		
	}
	
	public String getSubPath(){		
		return null;
	}
	
	public void setSubShown(boolean enable){		
	}
	
	public void setVideoQuality(int quality){		
	}
	
	public void setSubTrack(int subtitle){		
	}
	
	public int getSubTrack(){		
		return -1;
	}
	
	public int getSubLocation(){				
		return -1;
	}
	
	public void setSubEncoding(String ec){	
	}
	
	public void setBufferSize(int size){		
	}	
	
	public void setVolume(float leftVolume,float rightVolume){
		if(delegate!=null&&delegate.mediaType==3)return;
		try {
			if (mediaPlayer != null) mediaPlayer.setVolume(leftVolume, rightVolume);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the target to PLAYING even when the player cannot start yet, so onPrepared or
	 * surfaceChanged starts it later.
	 */
	public void start2(){
		if(delegate!=null&&delegate.mediaType==3)return;
		try {
			if (isInPlaybackState()){
				mediaPlayer.start();
				mCurrentState = STATE_PLAYING;
			}
			mTargetState = STATE_PLAYING;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * PlaybackParams exists from API 23, so older versions leave the speed unchanged.
	 */
	public void setPlaybackSpeed(float rate){//API >=23
		if(delegate!=null&&delegate.mediaType==3)return;
		try {
			if (Build.VERSION.SDK_INT >= 23 && isInPlaybackState()) mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(rate));
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Images count as playing in every case.
	 */
	public boolean isPlaying() {
		if(delegate!=null&&delegate.mediaType==3)return true;						
		boolean rv=false;
		try{
			rv= isInPlaybackState() && mediaPlayer.isPlaying();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return rv;
	}

	/**
	 * Sets the target to PAUSED even when nothing is playing yet.
	 */
	public void pause(){
		if(delegate!=null&&delegate.mediaType==3){							
			mCurrentState=STATE_PAUSED;
			mTargetState = STATE_PAUSED;			
			return;
		}
		try{
			if (isInPlaybackState()) {
				if (mediaPlayer.isPlaying()) {				
				mediaPlayer.pause();
				mCurrentState = STATE_PAUSED;
				}
			}
			mTargetState  = STATE_PAUSED;
		}catch(Exception ex){
			ex.printStackTrace();
		}		
	}

	/**
	 * Stop and release are tried separately so a failing stop still releases the player; clearing
	 * mUri makes a later surfaceCreated open nothing.
	 */
	public synchronized void stopPlayback(int state){
		if(delegate!=null&&delegate.mediaType==3){		
			mCurrentState=STATE_IDLE;
			mTargetState = STATE_IDLE;	
			if(delegate.hdImageView==null)return;
			delegate.hdImageView.stop(false);				
			return;
		}
		mUpdateHandler.removeMessages(1);
		if(mediaPlayer != null){
			mCurrentState = STATE_IDLE;
			mTargetState  = STATE_IDLE;	
			try{
				mediaPlayer.stop();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			try{
				mediaPlayer.release();
			}catch(Exception ex){		
				ex.printStackTrace();
			}
			mediaPlayer = null;
		}
		mUri = null;
	}

	/**
	 * Resets the player only once it is past preparing; a player still preparing is released on a
	 * worker thread while this thread polls every 10 ms for up to 3000 ms. Example: a release that
	 * takes 25 ms ends the loop at rWait 30; one that never returns is abandoned after 300 polls,
	 * and mediaPlayer is set to null in either case.
	 */
	public void release(boolean cleartargetstate){
		if(delegate!=null&&delegate.mediaType==3)return;
		mUpdateHandler.removeMessages(1);
		try{		
			if(mediaPlayer != null&&mCurrentState!=STATE_PREPARING&&mCurrentState!=STATE_IDLE) mediaPlayer.reset();
			if(mediaPlayer != null){				
				if(mCurrentState==STATE_PREPARING){
					// releasing while preparing may block, so release on a worker thread and wait up to 3s
					mReleaseReturn=false;
					final MediaPlayer playerToRelease=mediaPlayer;
					new Thread(){
						public void run(){
							try{
								playerToRelease.release();
							}catch(Exception ex){		
								ex.printStackTrace();
							}
							mReleaseReturn=true;
						}
					}.start();
				    int rWait=0;
					while(!mReleaseReturn
							&&rWait<3000){
						AppConstants.sleep(10);											 
						rWait+=10;
					}
					Log.i("_ADJNI_", "release0 used "+rWait+" ms");
				}else mediaPlayer.release();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		mediaPlayer = null;
		mCurrentState  = STATE_IDLE;
		// Only true clears the target and URI; false keeps them for a reopen.
		if(cleartargetstate){
			mTargetState   = STATE_IDLE;	
			mUri=null;
		}
	}

	/**
	 * A zero width is filled from the player on demand, except in IDLE or ERROR.
	 */
	public int getVideoWidth() {
		if(delegate!=null&&delegate.mediaType==3){
			if(delegate.hdImageView==null)return 0;
			return delegate.hdImageView.get_width();
		}
		if(mVideoWidth==0&&mediaPlayer!=null&&mCurrentState!=STATE_IDLE&&mCurrentState!=STATE_ERROR){
			try{
				mVideoWidth=mediaPlayer.getVideoWidth();		
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return mVideoWidth;
	}

	public int getVideoHeight(){
		if(delegate!=null&&delegate.mediaType==3){
			if(delegate.hdImageView==null)return 0;
			return delegate.hdImageView.get_height();
		}
		if(mVideoHeight==0&&mediaPlayer!=null&&mCurrentState!=STATE_IDLE&&mCurrentState!=STATE_ERROR){
			try{
				mVideoHeight=mediaPlayer.getVideoHeight();		
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return mVideoHeight;
	}

	/**
	 * For images the ratio comes from the image view's size, with 1 for a zero height or no image
	 * view.
	 */
	public float getVideoAspectRatio(){
		if(delegate!=null&&delegate.mediaType==3){
			if(delegate.hdImageView==null)return 1;
			int dw=delegate.hdImageView.get_width();
			int dh=delegate.hdImageView.get_height();
			if(dh!=0)return (float)dw/dh;
			return 1;
		}
		return mVideoAspectRatio;
	}
	
	public int getBufferPercentage(){
		if(mediaPlayer!=null)return mBufferingPercentage;
		return 0;
	}

	public float getCurrentFrameRate(){
		if(delegate!=null&&delegate.mediaType==3)return 0;		
		return mFrameRate;
	}

	/**
	 * Returns 0 outside a playback state or when the player throws.
	 */
	public long getCurrentPosition() {
		if(delegate!=null&&delegate.mediaType==3)return 0;
		try{
			if (isInPlaybackState()) return mediaPlayer.getCurrentPosition();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * The position is cast to int, so values above Integer.MAX_VALUE ms (about 24.8 days) wrap
	 * around.
	 */
	public void seekTo(long msec){
		if(delegate!=null&&delegate.mediaType==3)return;
		try {
			if (isInPlaybackState()){
				mediaPlayer.seekTo((int)msec);
				mSeekWhenPrepared=0;
			}else mSeekWhenPrepared=msec;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Images report a fixed 800; a positive duration is cached, and outside a playback state the
	 * cache is reset to -1.
	 */
	public long getDuration() {
		if(delegate!=null&&delegate.mediaType==3)return 800;
		if (isInPlaybackState()){
			if (mDuration > 0)return mDuration;
			try {
				mDuration=mediaPlayer.getDuration();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return mDuration;
		}
		mDuration = -1;
		return mDuration;
	}
	
	/**
	 * Visibility is changed through AppConstants.setViewAlpha, with 1 here and 0 in hideVideo,
	 * rather than through the view's visibility.
	 */
	public void showVideo(){
		if(delegate!=null&&delegate.mediaType==3){
			if(delegate.hdImageView!=null)AppConstants.setViewAlpha(delegate.hdImageView, 1f);
			return;
		}
		if(surfaceView!=null)AppConstants.setViewAlpha(surfaceView, 1f);
		else if(textureView!=null)AppConstants.setViewAlpha((TextureView)textureView, 1f);
	}
	
	public void hideVideo(){
		if(delegate!=null&&delegate.mediaType==3){
			if(delegate.hdImageView!=null)AppConstants.setViewAlpha(delegate.hdImageView, 0f);
			return;
		}
		if(surfaceView!=null)AppConstants.setViewAlpha(surfaceView, 0f);
		else if(textureView!=null)AppConstants.setViewAlpha((TextureView)textureView, 0f);
	}
	
	/**
	 * Each setter replaces the caller's listener that the matching internal listener forwards to
	 * after updating state.
	 */
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l){
		onPreparedListener = l;
	}

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l){
    	onVideoSizeChangedListener = l;
    }
    
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l){
		onCompletionListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l){
		onErrorListener = l;
	}

	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l){
		onSeekCompleteListener = l;
	}
	
	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l){
		onBufferingUpdateListener=l;		
	}
	
	public void setOnInfoListener(MediaPlayer.OnInfoListener l){
		onInfoListener=l;		
	}
}
