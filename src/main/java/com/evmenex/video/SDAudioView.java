/*
 * Plays a single media source through an IjkMediaPlayer that has no display surface, with start,
 * pause, seek, stop, speed and volume controls guarded by a small state machine. setDataSource or
 * setDataSourceUri stores the URI and calls openSource, which releases any previous player, builds
 * and configures a new one, attaches the internal listeners and starts asynchronous preparation.
 * The internal listeners update playState and targetState, drop callbacks that arrive once the
 * view is idle or has no player, and forward the rest to the client's listeners. When preparation
 * finishes, the prepared listener applies any pending seek and starts playback.
 */
package com.evmenex.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;

import java.io.IOException;

import app.overlay.AppSettings;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class SDAudioView {
	private Uri uri = null;
	public String label = "";
	private Context context;

	// settable by the client
	private String userAgent;

	// all possible internal states
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;
	private static final int STATE_SUSPEND = 6;
	private static final int STATE_RESUME = 7;
	private static final int STATE_SUSPEND_UNSUPPORTED = 8;

	// playState is this object's current state.
	// targetState is the state that a method caller intends to reach.
	// For instance, regardless of the current state,
	// calling pause() intends to bring the object to a target state
	// of STATE_PAUSED.
	private int playState = STATE_IDLE;
	private int targetState = STATE_IDLE;

	// Cached duration, -1 until it is known.
	private long duration;
	/**
	 * Null whenever no source is open; stop and release both clear it, and the controls check it
	 * or isInPlaybackState before touching the player.
	 */
	public IMediaPlayer mediaPlayer = null;
	/**
	 * Last percentage reported by the buffering callback, reset to 0 each time a source is opened.
	 */
	private int bufferPercent;
	private IMediaPlayer.OnCompletionListener completionListener = null;
	private IMediaPlayer.OnPreparedListener preparedListener = null;
	private IMediaPlayer.OnErrorListener errorListener = null;
	private IMediaPlayer.OnSeekCompleteListener seekCompleteListener = null;
	private IMediaPlayer.OnInfoListener infoListener = null;
	private IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = null;
	// Seek position requested while not yet prepared; applied once prepared.
	private long pendingSeekPosition;
	private boolean allowStart = true;
	private boolean allowSeek = true;
	private boolean allowStop= true;
	/**
	 * Written by the background release thread and polled by release(), hence volatile; it is true
	 * whenever no background release is outstanding.
	 */
	private volatile boolean released = true;
	public SDAudioView(Context context) {
		super();
		initialize(context);
	}

	public SDAudioView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The attribute set and style are accepted but not used; like the one-argument constructor,
	 * this only stores the context and sets both states to IDLE.
	 */
	public SDAudioView(Context context, AttributeSet attrs, int defStyleAttr) {
		super();
		initialize(context);
			
	}

	private void initialize(Context context) {
		
		this.context = context;
		playState = STATE_IDLE;
		targetState = STATE_IDLE;
	}

	


	public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
		errorListener = l;
	}

	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
		preparedListener = l;
	}

	/**
	 * Takes effect only in a playback state; the cast relies on openSource always creating an
	 * IjkMediaPlayer, and any failure is only printed.
	 */
	public void setSpeed2(float speed) {
		try {
			if (!isInPlaybackState())
				return;
			((IjkMediaPlayer)mediaPlayer).setSpeed(speed);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setUserAgent(String agent) {
		userAgent = agent;
	}

	/**
	 * Unlike the other controls, this applies whenever a player exists, including while it is
	 * still preparing.
	 */
	public void setVolume(float left, float right) {
		try {
			if (mediaPlayer == null)
				return;
			mediaPlayer.setVolume(left, right);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * targetState becomes PLAYING even when the player is not ready, but the player itself is only
	 * started from a playback state.
	 */
	public void start3() {
		try {
			if (isInPlaybackState()) {
				mediaPlayer.start();
				playState = STATE_PLAYING;
			}
			targetState = STATE_PLAYING;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized with setDataSource. The player is stopped only if it reached a playback state
	 * but is always released, and the fields are cleared even if that throws. The URI is cleared
	 * even when there is no player, so resume cannot reopen it.
	 */
	public synchronized void stop(int code) {
		if (mediaPlayer != null) {
            try {
            if(isInPlaybackState())
                mediaPlayer.stop();
			mediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
            
            playState = STATE_IDLE;
			targetState = STATE_IDLE;
			mediaPlayer = null;
		}
		uri = null;
	}

	public long getCurrentPosition() {
		try {
			if (isInPlaybackState())
				return mediaPlayer.getCurrentPosition();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Returns -1 outside a playback state and resets the cache then, so a new source is queried
	 * afresh. A positive value is cached; a zero result is re-queried on every call, and if the
	 * query throws, the previous value is returned.
	 */
	public long getDuration() {

		if (!isInPlaybackState()) {
			duration = -1;
			return duration;
		}

		if (duration > 0)
			return duration;
		try {
			duration = mediaPlayer.getDuration();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return duration;
	}

	/**
	 * True for every state except ERROR, IDLE and PREPARING, and only while a player exists.
	 */
	protected boolean isInPlaybackState() {
		return (mediaPlayer != null && playState != STATE_ERROR && playState != STATE_IDLE && playState != STATE_PREPARING);
	}

	public boolean isPlaying() {
		try {
			return isInPlaybackState() && mediaPlayer.isPlaying();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Pauses only a player that reports it is playing, but records PAUSED as the target whenever
	 * nothing throws.
	 */
	public void pause() {
		try {
			if (isInPlaybackState()) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					playState = STATE_PAUSED;
				}
			}
			targetState = STATE_PAUSED;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Resets the player if it has left IDLE, then releases it. With cleartargetstate false, the
	 * URI and target state survive so that the same source can be reopened.
	 */
	public void release(boolean cleartargetstate) {
		try {
            if((mediaPlayer != null)&&(playState != STATE_IDLE)){ 
                mediaPlayer.reset();
                
            }
			if(mediaPlayer != null){
				if(playState==STATE_PREPARING){
					// Releasing while preparing may block, so release on another thread and wait up to 3 s
					released=false;
					final IMediaPlayer playerToRelease=mediaPlayer;
					new Thread(){
						public void run(){
							try{playerToRelease.release();}catch (Exception e) {e.printStackTrace();}
							released=true;
						}
					}.start();
					// Polls every 10 ms for up to 3000 ms; if a release takes 5 s, this method
					// returns after 3000 ms while the player is still being released in the
					// background.
					int slept=0;
					while((!released)&&slept<3000){
						AppConstants.sleep(10);
						slept+=10;
					}
					Log.i("_ADJNI_","releaseA used "+slept+" ms");
				}
				else
					mediaPlayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Cleared on every path, including after a failed reset or release, so later calls see no
		// player.
		mediaPlayer = null;
		playState = STATE_IDLE;
		if (cleartargetstate) {
			targetState = STATE_IDLE;
		}
		if (cleartargetstate) {
			uri = null;
		}
	}

	/**
	 * From SUSPEND only the target changes; from SUSPEND_UNSUPPORTED the stored URI is opened
	 * again from scratch.
	 */
	public void resume() {
		if (playState == STATE_SUSPEND) {
			targetState= STATE_RESUME;
        } else if (playState == STATE_SUSPEND_UNSUPPORTED) {
		    openSource();
		}
	}
	
	/**
	 * Before preparation the position is only stored for the prepared callback. Because a stored 0
	 * means no pending seek, requesting 0 before preparation cancels any earlier pending position.
	 */
	public void seekTo(long msec) {
		try {
			if (isInPlaybackState()) {
				mediaPlayer.seekTo(msec);
				pendingSeekPosition = 0;
			                    } else {
            	pendingSeekPosition = msec;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each internal listener ignores callbacks once the player is null or the state is IDLE, as
	 * after stop or release, and swallows exceptions thrown by the client listener.
	 */
	private IMediaPlayer.OnSeekCompleteListener internalSeekCompleteListener=new IMediaPlayer.OnSeekCompleteListener() {
		
		@Override
		public void onSeekComplete(IMediaPlayer mp) {
			try{
			Log.i("_ADJNI_","[A]onSeekComplete");
			if (mediaPlayer != null&&playState!=STATE_IDLE)
				if (seekCompleteListener != null)
					seekCompleteListener.onSeekComplete(mp);
			}catch (Exception e) {

			}
		}
	};
	
	/**
	 * Sets PREPARED, notifies the client, then seeks to the pending position, which now succeeds
	 * because PREPARED counts as a playback state, and finally starts playback. A client listener
	 * that calls pause() changes targetState to PAUSED and so prevents the automatic start.
	 */
	IMediaPlayer.OnPreparedListener internalPreparedListener = new IMediaPlayer.OnPreparedListener() {
		public void onPrepared(IMediaPlayer mp) {
			try{
				Log.i("_ADJNI_","[A]onPrepared");
				if (mediaPlayer != null&&playState!=STATE_IDLE) {
				
					playState = STATE_PREPARED;

					targetState = STATE_PLAYING;
					
					if (preparedListener != null)
						preparedListener.onPrepared(mediaPlayer);
					long seekToPosition = pendingSeekPosition;
					if (seekToPosition != 0) {
						seekTo(seekToPosition);
					}
				
					if (targetState == STATE_PLAYING) {
						start3();
					}
				}
				}catch(Exception e){
					
				}
		}
	};

	private IMediaPlayer.OnCompletionListener internalCompletionListener = new IMediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(IMediaPlayer mp) {
			try{
			Log.i("_ADJNI_","[A]onCompletion");
			if (mediaPlayer != null&&playState!=STATE_IDLE) {
				
				// PLAYBACK_COMPLETED still counts as a playback state, so position, duration and
				// start3 keep working on the finished player.
				playState = STATE_PLAYBACK_COMPLETED;

				targetState = STATE_PLAYBACK_COMPLETED;
				
				if (completionListener != null) {
					completionListener.onCompletion(mediaPlayer);
				}
			}
			}catch(Exception e){
				
			}
		}
	};

	private IMediaPlayer.OnInfoListener internalInfoListener = new IMediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(IMediaPlayer mp, int arg1, int arg2) {
			try{
			if (mediaPlayer != null&&playState!=STATE_IDLE) {
					if (infoListener != null)
						infoListener.onInfo(mp, arg1, arg2);
			}
			}catch(Exception e){
				
			}
			// True is returned whether the callback was forwarded or dropped.
			return true;
		}
	};

	private IMediaPlayer.OnErrorListener internalErrorListener = new IMediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(IMediaPlayer mp, int framework_err,
				int impl_err) {
			try{
			Log.i("_ADJNI_","[A]Error: " + framework_err + ", " + impl_err);
			if (mediaPlayer != null&&playState!=STATE_IDLE) {
				
				// ERROR takes the view out of the playback state, so the controls do nothing until
				// a new source is opened.
				playState = STATE_ERROR;
				targetState = STATE_ERROR;
				/* If an error handler has been supplied, use it and finish. */
				if (errorListener != null) {
					errorListener.onError(mediaPlayer, framework_err, impl_err);
				}
			}
			}catch(Exception e){
				
			}

			return true;
		}
	};

	private IMediaPlayer.OnBufferingUpdateListener internalBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(IMediaPlayer mp, int percent) {
			try{
				if (mediaPlayer != null&&playState!=STATE_IDLE) {
				bufferPercent = percent;
				if (bufferingUpdateListener != null)
					bufferingUpdateListener.onBufferingUpdate(mp, percent);
			}}catch(Exception e){
				
			}
		}
	};

	/**
	 * Synchronized with stop; a pending seek from the previous source is discarded before opening.
	 */
	public synchronized void setDataSource(String strUri) {
		uri = Uri.parse(strUri);
		pendingSeekPosition = 0;
		openSource();
	}

	private void openSource() {

		// Nothing happens without a URI, for example after stop() or release(true).
		if (uri == null)
			return;

		
		
		
		// The old player is released before initialize() returns both states to IDLE, so a
		// player still preparing takes the PREPARING wait.
		release(false);
		initialize(context);

		try {
			// Broadcasts a pause command on the music service command action; on API 26 and later,
			// when the app also targets 26 or higher, the intent is made explicit with a class
			// name. Failures are ignored.
			Intent i=new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			if(Build.VERSION.SDK_INT >= 26&&context.getApplicationInfo().targetSdkVersion>=26)
				i.setClassName("com.google.android.music", "com.google.android.music.MusicPlaybackService");
			context.sendBroadcast(i);
		} catch (Exception e) {
			
		}
		
		// The first release already cleared the player, so this call only sets playState back to
		// IDLE.
		release(false);

		try {
			
			// The cached duration and buffer percentage of the previous source are discarded.
			duration = -1;
			bufferPercent = 0;
			IjkMediaPlayer ijk = new IjkMediaPlayer();
			// Native log level is DEBUG when debugLevel is non-zero, otherwise FATAL when apkType
			// is at least 2, else SILENT.
			if(WaxPlayService.debugLevel!=0)
				IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG);
			else 
				if(AppConstants.apkType>=2) IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_FATAL);
				else IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_SILENT);
			
			ijk.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"app_work_directory", WaxPlayService.ssp);
			ijk.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
			ijk.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
			ijk.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 16);
			// framedrop defaults to 4; with frame dropping enabled, level 4 or more sets 1 and
			// level 2 or 3 sets 2, so level 3 gives 2 and level 1 keeps 4.
			ijk.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 4);
			if(WaxPlayService.frameDropEnabled){
				if(WaxPlayService.frameDropLevel>=4)
					ijk.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
				else if(WaxPlayService.frameDropLevel>=2)
					ijk.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 2);
			}
			// The player does not start itself; internalPreparedListener decides whether to call
			// start3.
			ijk.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
			if (userAgent != null) {
				ijk.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
						"user_agent", userAgent);
			}
			if(WaxPlayService.debugLevel!=0)ijk.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"debug_message_all", "1");
			else ijk.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"debug_message_all", "0");
			if(AppSettings.pcmReverseEndian==1){
				ijk.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "pcm_reverse_endian", "1");
			}
			String scheme = uri.getScheme();

			// The probe option is set only when man is EXCEL_SG and the scheme starts with udp or
			// rtp, compared in lower case.
			if(WaxPlayService.man.equals("EXCEL_SG")&&scheme != null && (scheme.toLowerCase().startsWith("udp")||scheme.toLowerCase().startsWith("rtp"))){
				ijk.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max_probe_duration","1");
	        }

			// The listeners are attached before setDataSource and prepareAsync so that callbacks
			// raised during preparation reach them.
			mediaPlayer = ijk;

			mediaPlayer.setOnPreparedListener(internalPreparedListener);
			mediaPlayer
					.setOnCompletionListener(internalCompletionListener);
			mediaPlayer.setOnErrorListener(internalErrorListener);
			mediaPlayer
					.setOnBufferingUpdateListener(internalBufferingUpdateListener);
			mediaPlayer.setOnInfoListener(internalInfoListener);
			mediaPlayer.setOnSeekCompleteListener(internalSeekCompleteListener);
			
			mediaPlayer.setDataSource(uri.toString());
			mediaPlayer.prepareAsync();
			playState = STATE_PREPARING;
		} catch (IOException ex) {
			
			// Any failure, including a missing native library, leaves both states at ERROR;
			// mediaPlayer may already hold the new player, but isInPlaybackState is false.
			playState = STATE_ERROR;
			targetState = STATE_ERROR;
		} catch (IllegalArgumentException ex) {
			
			playState = STATE_ERROR;
			targetState = STATE_ERROR;
		} catch (UnsatisfiedLinkError ex) {
			playState = STATE_ERROR;
			targetState = STATE_ERROR;
		}
		catch (Exception ex) {
			playState = STATE_ERROR;
			targetState = STATE_ERROR;
		}
	}

	/**
	 * Does the same as setDataSource but takes an already parsed Uri and is not synchronized.
	 */
	public void setDataSourceUri(Uri uri){
		this.uri = uri;
		pendingSeekPosition = 0;
		openSource();
	}

	public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
		completionListener = l;
	}
	
}
