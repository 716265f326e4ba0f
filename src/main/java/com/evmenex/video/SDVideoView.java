/*
 * Hosts one video rendering child, a TextureView when AppSettings.textureViewChecked is 1 and
 * otherwise a SurfaceView, and drives an ijkplayer IjkMediaPlayer through it. Playback is tracked
 * as a pair of states: currentState is where the player is, and targetState is what the caller
 * asked for. setVideoURI stores a URI and calls openVideo. The player is only built once a surface
 * exists or the display mode allows none, so the surface callbacks call openVideo again when a
 * surface appears and release the player when it goes away. Player events pass through wrapped
 * listeners that update state and layout before forwarding to the listeners set through the setOn
 * methods. When playerConfig.mediaType is 4, 5 or 6, most public calls return early or are handed
 * to playerConfig.sdNativeView.
 */
package com.evmenex.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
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

import app.overlay.AppSettings;
import com.evmenex.ui.PlayerFragment;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnBufferingUpdateListener;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnCompletionListener;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnErrorListener;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnInfoListener;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnPreparedListener;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnSeekCompleteListener;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnTimedTextListener;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnVideoRotateListener;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnVideoSizeChangedListener;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;

public class SDVideoView extends ViewGroup {
	/**
	 * Last percentage from the buffering callback. openVideo resets it to 0, and
	 * getBufferPercentage reports it only while a player exists.
	 */
	private int bufferPercentage;
	/**
	 * Seek target in milliseconds, saved by seekTo while the player cannot seek yet and applied on
	 * prepare or on a matching surface size change. 0 means nothing is pending, so a pending seek
	 * to position 0 cannot be stored.
	 */
	private long pendingSeekPosition;
	/**
	 * Duration cache: -1 means unknown. getDuration keeps the first positive value it reads.
	 */
	private long cachedDuration;
	/**
	 * Last size reported by the surface callbacks. updateVideoLayout overwrites both with the
	 * video size, and the start checks compare against that.
	 */
	private int surfaceWidth;
	private int surfaceHeight;
	/**
	 * Video pixel size from the player, 0 until known. init sets both back to 0 each time
	 * openVideo runs.
	 */
	private int videoWidth;
	private int videoHeight;
	/**
	 * Degrees from the rotate callback. They are recorded only on the TextureView path and applied
	 * there as the view's rotation.
	 */
	private int videoRotation;

	/**
	 * Cleared by releasePlayer(true) and stopPlayback. After that, openVideo returns early until a
	 * new URI is set.
	 */
	private Uri videoUri = null;
	private String userAgent = null;
	/**
	 * Stored only by the three-argument constructor. The one-argument constructor leaves them at
	 * null and 0.
	 */
	public AttributeSet attributes = null;
	public int defStyleRes = 0;
	/**
	 * Owning fragment whose mediaType, displayMode and view size steer most methods. If it is
	 * null, updateVideoLayout throws inside its try and skips the layout, but it still stores the
	 * mode and aspect.
	 */
	public PlayerFragment playerConfig = null;
	/**
	 * targetState can differ from currentState. For example, start4 or pause record the wish
	 * before the player is prepared, and the prepare and surface callbacks act on it later.
	 */
	private int currentState = STATE_IDLE;
	private int targetState = STATE_IDLE;
	/**
	 * Aspect ratio passed to the last updateVideoLayout call. Values at or below 0.01, including
	 * the default 0, mean the video's own ratio is used.
	 */
	private float aspectOverride = 0F;
	/**
	 * Video width divided by height, 1 until a size is known. For example, 1920x1080 gives about
	 * 1.778.
	 */
	private float videoAspectRatio = 1.0F;
	/**
	 * Layout mode last requested from updateVideoLayout. Modes 0 to 3 lay out differently there,
	 * and init sets it back to 1.
	 */
	private int scaleMode = 1;
	/**
	 * surfaceHolder is set only on the SurfaceView path. surface is set on both paths and gates
	 * openVideo.
	 */
	private SurfaceHolder surfaceHolder = null;
	private Surface surface = null;
	/**
	 * Held as Object and cast to TextureView on every use. init only creates a child while its
	 * field is still null.
	 */
	public Object textureView = null;
	public SurfaceView surfaceView = null;
	public IMediaPlayer mediaPlayer = null;
	private MediaController mediaController;
	private OnCompletionListener completionCallback;
	private OnPreparedListener preparedCallback;
	public OnVideoSizeChangedListener videoSizeCallback;
	private OnErrorListener errorCallback;
	private OnSeekCompleteListener seekCompleteCallback;
	private OnInfoListener infoCallback;
	private OnBufferingUpdateListener bufferingCallback;
	private OnTimedTextListener timedTextCallback;
	private boolean canPause = true;
	private boolean canSeekBackward = true;
	private boolean canSeekForward = true;
	private Context context;
	/**
	 * Written by the background release thread and polled by releasePlayer, so it is volatile to
	 * make the write visible across threads.
	 */
	private volatile boolean releaseFinished = true;

	/**
	 * ERROR, IDLE and PREPARING are the states that isInPlaybackState excludes. Any other state
	 * counts as playable while a player exists.
	 */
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
	/**
	 * Once a what=1 message is posted, this handler invalidates the render view and posts the
	 * message again 1000 ms later. The loop continues while a player exists and the surface is
	 * valid. removeMessages(1) in releasePlayer and stopPlayback ends it.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Returning here without posting again also ends the refresh loop whenever
			// playerConfig is null or suspended, or the display mode is not 0.
			if (playerConfig == null || playerConfig.isSuspended()
					|| playerConfig.displayMode != 0) {
				super.handleMessage(msg);
				return;
			}

			if (msg.what == 1) {
				if (mediaPlayer != null && isSurfaceValid()) {
					try {
						if (surfaceView != null) {
							surfaceView.invalidate();
						} else if (textureView != null) {
							((TextureView) textureView).invalidate();
						}
					} catch (Exception e) {
					}

					Message m = Message.obtain();
					m.what = 1;
					refreshHandler.sendMessageDelayed(m, 1000);
				}
			}

			super.handleMessage(msg);
		}
	};

	OnVideoSizeChangedListener videoSizeListener = new OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(IMediaPlayer mp, int width, int height,
				int sar_num, int sar_den) {
			try {
				Log.i("_ADJNI_",
						"SVV["
								+ ((playerConfig != null) ? playerConfig.playerIndex
										: 0) + "]onVideoSizeChanged: ("
								+ width + "x" + height + ")");

				// mediaPlayer is null after a release, and IDLE is set by init, releasePlayer and
				// stopPlayback. Events that arrive while the player is being rebuilt or torn down
				// are dropped, and every wrapped callback below uses the same guard.
				if (mediaPlayer == null || currentState == STATE_IDLE) {
					return;
				}

				// The size is read back from the player rather than taken from the callback's
				// arguments. The arguments are only forwarded to videoSizeCallback.
				videoWidth = mp.getVideoWidth();
				videoHeight = mp.getVideoHeight();

				// A zero dimension would make the ratio infinite or NaN, so the layout only runs
				// once both sides are known.
				if (videoWidth != 0 && videoHeight != 0) {
					videoAspectRatio = ((float) videoWidth)
							/ ((float) videoHeight);
					updateVideoLayout(scaleMode, aspectOverride);
				}

				if (videoSizeCallback != null) {
					videoSizeCallback.onVideoSizeChanged(mediaPlayer, width,
							height, sar_num, sar_den);
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Reached from infoListener on info code 10001. It acts only with a TextureView, because
	 * rotation is applied as a view transform there.
	 */
	OnVideoRotateListener videoRotateListener = new OnVideoRotateListener() {
		@Override
		public void onVideoRotate(IMediaPlayer mp, int rotation) {
			try {
				Log.i("_ADJNI_",
						"SVV["
								+ ((playerConfig != null) ? playerConfig.playerIndex
										: 0)
								+ "]onVideoRotateChanged: (" + rotation + ")");

				if (mediaPlayer == null || currentState == STATE_IDLE) {
					return;
				}

				if (textureView != null) {
					videoRotation = rotation;
					// A 90 or 270 degree rotation forces mode 2, both in the fragment and in this
					// layout call. Because updateVideoLayout stores the mode it was given,
					// scaleMode stays 2 afterwards.
					if (playerConfig != null
							&& (videoRotation == 90 || videoRotation == 270)) {
						playerConfig.scaleMode = 2;
					}

					updateVideoLayout((videoRotation == 90 || videoRotation == 270) ? 2
							: scaleMode, aspectOverride);
				}
			} catch (Exception e) {
			}
		}
	};

	private OnTimedTextListener timedTextListener = new OnTimedTextListener() {
		@Override
		public void onTimedText(IMediaPlayer mp, IjkTimedText text) {
			try {
				if (mediaPlayer == null || currentState == STATE_IDLE) {
					return;
				}
				if (timedTextCallback != null) {
					timedTextCallback.onTimedText(mp, text);
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Marks the player PREPARED and sets targetState to PLAYING regardless of any earlier pause.
	 * It then applies a pending seek and starts playback, at once or after the layout.
	 */
	IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(IMediaPlayer mp) {
			try {
				Log.i("_ADJNI_",
						"SVV["
								+ ((playerConfig != null) ? playerConfig.playerIndex
										: 0) + "]onPrepared");
				if (mediaPlayer == null || currentState == STATE_IDLE) {
					return;
				}
				currentState = STATE_PREPARED;
				targetState = STATE_PLAYING;
				if (preparedCallback != null) {
					preparedCallback.onPrepared(mediaPlayer);
				}

				// PREPARED counts as a playback state, so seekTo seeks at once here and clears
				// pendingSeekPosition.
				long seekToPosition = pendingSeekPosition;
				if (seekToPosition != 0) {
					seekTo(seekToPosition);
				}

				videoWidth = mp.getVideoWidth();
				videoHeight = mp.getVideoHeight();

				// With no video size, for example an audio-only stream, there is nothing to lay
				// out, so playback starts at once.
				if (videoWidth == 0 || videoHeight == 0) {
					if (targetState == STATE_PLAYING) {
						start4();
					}
					return;
				}

				videoAspectRatio = ((float) videoWidth)
						/ ((float) videoHeight);
				updateVideoLayout(scaleMode, aspectOverride);
				// updateVideoLayout copies the video size into surfaceWidth and surfaceHeight when
				// it reaches that step, so this check normally passes right after it. If the
				// layout threw earlier, the start waits for a surface size callback with a
				// matching size.
				if (surfaceWidth == videoWidth && surfaceHeight == videoHeight
						&& targetState == STATE_PLAYING) {
					start4();
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * COMPLETED still counts as a playback state, so after completion position queries keep
	 * working and start4 can start the player again.
	 */
	private OnCompletionListener completionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(IMediaPlayer mp) {
			try {
				Log.i("_ADJNI_",
						"SVV["
								+ ((playerConfig != null) ? playerConfig.playerIndex
										: 0) + "]onCompletion");
				if (mediaPlayer == null || currentState == STATE_IDLE) {
					return;
				}
				currentState = STATE_PLAYBACK_COMPLETED;
				targetState = STATE_PLAYBACK_COMPLETED;
				if (mediaController != null) {
					mediaController.hide();
				}
				if (completionCallback != null) {
					completionCallback.onCompletion(mediaPlayer);
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Sets both states to ERROR (-1) and returns true, so the player treats the error as handled.
	 * When openVideo calls this after a failure before the player field was assigned, mediaPlayer
	 * is null, the guard returns, and errorCallback is not called.
	 */
	private OnErrorListener errorListener = new OnErrorListener() {
		@Override
		public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
			try {
				Log.i("_ADJNI_", "SVV["
						+ ((playerConfig != null) ? playerConfig.playerIndex : 0)
						+ "]Error: " + framework_err + ", " + impl_err);
				if (mediaPlayer == null || currentState == STATE_IDLE) {
					return true;
				}
				currentState = -1;
				targetState = -1;
				if (mediaController != null) {
					mediaController.hide();
				}
				if (errorCallback != null) {
					errorCallback.onError(mediaPlayer, framework_err, impl_err);
				}
			} catch (Exception e) {
			}
			return true;
		}
	};

	/**
	 * Stores the percentage for getBufferPercentage before forwarding it to bufferingCallback.
	 */
	private OnBufferingUpdateListener bufferingListener = new OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(IMediaPlayer mp, int percent) {
			try {
				if (mediaPlayer == null || currentState == STATE_IDLE) {
					return;
				}
				bufferPercentage = percent;
				if (bufferingCallback != null) {
					bufferingCallback.onBufferingUpdate(mp, percent);
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Forwards every info event first, then treats code 10001 with a nonzero angle in arg2 as a
	 * rotation, for example arg2 = 90. Always returns true.
	 */
	private OnInfoListener infoListener = new OnInfoListener() {
		@Override
		public boolean onInfo(IMediaPlayer mp, int arg1, int arg2) {
			try {
				if (mediaPlayer == null || currentState == STATE_IDLE) {
					return true;
				}
				if (infoCallback != null) {
					infoCallback.onInfo(mp, arg1, arg2);
				}

				// 10001: video rotation changed, arg2 holds the angle
				if (mediaPlayer != null && arg1 == 10001 &&
					arg2 != 0) {
					try {
						videoRotateListener.onVideoRotate(mp, arg2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
			}
			return true;
		}
	};

	private OnSeekCompleteListener seekCompleteListener = new OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(IMediaPlayer mp) {
			try {
				Log.i("_ADJNI_",
						"SVV["
								+ ((playerConfig != null) ? playerConfig.playerIndex
										: 0) + "]onSeekComplete");
				if (mediaPlayer == null || currentState == STATE_IDLE) {
					return;
				}
				if (seekCompleteCallback != null) {
					seekCompleteCallback.onSeekComplete(mp);
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Unlike the three-argument constructor, this does not store attributes or defStyleRes.
	 */
	public SDVideoView(Context ctx) {
		super(ctx);
		init(ctx);
	}

	public SDVideoView(Context ctx, AttributeSet attrs) {
		this(ctx, attrs, 0);
	}

	public SDVideoView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		init(ctx);
		attributes = attrs;
		defStyleRes = defStyle;
	}

	private void attachMediaController() {
	}

	/**
	 * getDefaultSize uses the video size only for an UNSPECIFIED spec. With the MATCH_PARENT
	 * parameters and the parent's onLayout, the spec size is what is used.
	 */
	private View createSurfaceView(Context ctx) {
		surfaceView = new SurfaceView(ctx) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int width = getDefaultSize(videoWidth, widthMeasureSpec);
				int height = getDefaultSize(videoHeight, heightMeasureSpec);
				setMeasuredDimension(width, height);
			}
		};

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		surfaceView.setLayoutParams(lp);
		return surfaceView;
	}

	/**
	 * Same measuring as the SurfaceView. A touch toggles the controller during playback and
	 * returns false, so the event is not consumed.
	 */
	private View createTextureView(Context ctx) {
		textureView = new TextureView(ctx) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int width = getDefaultSize(videoWidth, widthMeasureSpec);
				int height = getDefaultSize(videoHeight, heightMeasureSpec);

				setMeasuredDimension(width, height);
			}

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				if (isInPlaybackState() && mediaController != null) {
					toggleMediaController();
				}
				return false;
			}
		};

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		((TextureView) textureView).setLayoutParams(lp);
		return (View) textureView;
	}

	/**
	 * Runs from the constructors and again from openVideo. Each run resets sizes, rotation,
	 * aspect, mode and both states to their defaults. A child view is only created while its field
	 * is null, so repeated calls do not add a second child of the same kind.
	 */
	private void init(Context ctx) {
		context = ctx;
		videoWidth = 0;
		videoHeight = 0;
		videoRotation = 0;
		surfaceWidth = 0;
		surfaceHeight = 0;
		aspectOverride = 0f;
		scaleMode = 1;

		if (textureView == null
				&& AppSettings.textureViewChecked == 1) {
			try {
				addView(createTextureView(ctx));

				((TextureView) textureView)
						.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
							@Override
							public void onSurfaceTextureAvailable(
									SurfaceTexture texture, int width, int height) {
								Log.i("_ADJNI_",
										"SVV["
												+ ((playerConfig != null) ? playerConfig.playerIndex
														: 0)
												+ "]textureCreated1 to "
												+ width + " x " + height);
								// Wraps the new SurfaceTexture in a Surface. Unless the view is
								// resuming from SUSPEND, openVideo then builds a player that
								// renders into it through setSurface.
								surface = new Surface(texture);
								surfaceWidth = width;
								surfaceHeight = height;
								if (mediaPlayer != null
										&& currentState == STATE_SUSPEND
										&& targetState == STATE_RESUME) {
									try {
										mediaPlayer.setSurface(surface);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									resumePlayback();
								} else {
									openVideo();
								}
							}

							@Override
							public boolean onSurfaceTextureDestroyed(
									SurfaceTexture texture) {
								Log.i("_ADJNI_",
										"SVV["
												+ ((playerConfig != null) ? playerConfig.playerIndex
														: 0)
												+ "]textureDestroyed1");
								// The Surface is released and dropped here. The player is released
								// too, except in display mode 2, which plays without a surface, or
								// while suspended.
								if (surface != null) {
									surface.release();
								}
								surface = null;
								if (mediaController != null) {
									mediaController.hide();
								}
								if (playerConfig != null
										&& playerConfig.displayMode != 2
										&& currentState != STATE_SUSPEND) {
									releasePlayer(true);
								}
								// true lets the TextureView release the SurfaceTexture.
								return true;
							}

							@Override
							public void onSurfaceTextureSizeChanged(
									SurfaceTexture texture, int width,
									int height) {
								Log.i("_ADJNI_",
										"SVV["
												+ ((playerConfig != null) ? playerConfig.playerIndex
														: 0)
												+ "]textureChanged1 to "
												+ width + " x " + height);
								surfaceWidth = width;
								surfaceHeight = height;
								// Playback starts only when the caller wants PLAYING and the new
								// surface size equals the video size, which updateVideoLayout
								// normally makes true. A pending seek is applied first, and the
								// controller is reshown.
								boolean isValidState = (targetState == STATE_PLAYING);
								boolean hasValidSize = (videoWidth == width && videoHeight == height);
								if (mediaPlayer != null && isValidState
										&& hasValidSize) {
									if (pendingSeekPosition != 0) {
										seekTo(pendingSeekPosition);
									}
									start4();
									if (mediaController != null) {
										if (mediaController.isShowing()) {
											mediaController.hide();
										}
										mediaController.show();
									}
								}
							}

							@Override
							public void onSurfaceTextureUpdated(
									SurfaceTexture surface) {
								// Invalidates this container on every new frame from the texture.
								try {
									invalidate();
								} catch (Exception ex) {
								}
							}
						});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Fallback when no TextureView was created. This path also keeps the SurfaceHolder, so
		// openVideo can bind the player with setDisplay.
		if (textureView == null && surfaceView == null) {
			addView(createSurfaceView(context));
			surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int w, int h) {
					Log.i("_ADJNI_",
							"SVV["
									+ ((playerConfig != null) ? playerConfig.playerIndex
											: 0) + "]surfaceChanged1 to " + w
									+ " x " + h);
					surfaceHolder = holder;
					surfaceWidth = w;
					surfaceHeight = h;
					boolean isValidState = (targetState == STATE_PLAYING);
					boolean hasValidSize = (videoWidth == w && videoHeight == h);
					if (mediaPlayer != null && isValidState && hasValidSize) {
						if (pendingSeekPosition != 0) {
							seekTo(pendingSeekPosition);
						}
						start4();
						if (mediaController != null) {
							if (mediaController.isShowing()) {
								mediaController.hide();
							}
							mediaController.show();
						}
					}
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					Log.i("_ADJNI_",
							"SVV["
									+ ((playerConfig != null) ? playerConfig.playerIndex
											: 0) + "]surfaceCreated1");
					// The Surface comes from the holder, which owns it. That is why
					// surfaceDestroyed only drops the references and does not release it.
					surfaceHolder = holder;
					surface = surfaceHolder.getSurface();

					if (mediaPlayer != null && currentState == STATE_SUSPEND
							&& targetState == STATE_RESUME) {
						try {
							mediaPlayer.setDisplay(surfaceHolder);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						resumePlayback();
					} else {
						openVideo();
					}
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					Log.i("_ADJNI_",
							"SVV["
									+ ((playerConfig != null) ? playerConfig.playerIndex
											: 0)
									+ "]surfaceDestroyed1");
					surfaceHolder = null;
					surface = null;
					if (mediaController != null) {
						mediaController.hide();
					}
					// Same release rule as the TextureView path: the player is kept in display
					// mode 2 or while suspended.
					if (playerConfig != null
							&& playerConfig.displayMode != 2
							&& currentState != STATE_SUSPEND) {
						releasePlayer(true);
					}
				}
			});
		}

		// Focus lets the view receive key and trackball input. The music stream makes the hardware
		// volume keys control playback volume.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		currentState = STATE_IDLE;
		targetState = STATE_IDLE;
		if (ctx instanceof Activity) {
			((Activity) ctx).setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
	}

	/**
	 * Builds and prepares a new ijkplayer instance for videoUri. Any earlier instance is released
	 * first, and the shared state is reset through init.
	 */
	private void openVideo() {
		// Media types 4-6 are driven by SDNativeView instead of ijkplayer
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			return;
		}

		// The player is built only when a URI is set and either the display mode is 2, where no
		// surface is needed, or a surface exists while PlayerFragment.allowProxy is true. For
		// example, a URI with a surface but allowProxy false returns here.
		if (videoUri != null
				&& playerConfig != null
				&& playerConfig.displayMode == 2
				|| videoUri != null && surface != null
				&& PlayerFragment.allowProxy) {
		} else {
			return;
		}

		// releasePlayer(false) keeps videoUri, which the rest of this method still needs. init
		// then resets the layout values and sets both states to IDLE, so callbacks are dropped
		// until prepareAsync.
		releasePlayer(false);
		init(context);
		try {
			// Broadcast asking the music playback service to pause. On Android 8 and later,
			// implicit broadcasts to manifest receivers are restricted, so with target SDK 26 or
			// higher the intent names the service class explicitly. Failures are ignored.
			Intent sintent1 = new Intent("com.android.music.musicservicecommand");
			sintent1.putExtra("command", "pause");
			if (Build.VERSION.SDK_INT >= 26
					&& context.getApplicationInfo().targetSdkVersion >= 26) {
				sintent1.setClassName("com.google.android.music",
						"com.google.android.music.MusicPlaybackService");
			}
			context.sendBroadcast(sintent1);
		} catch (Exception ex) {
		}
		releasePlayer(false);
		try {
			cachedDuration = -1;
			bufferPercentage = 0;
			IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();

			// The native log level is DEBUG when debugging is on, FATAL for apkType 2 or above,
			// and SILENT otherwise.
			if (WaxPlayService.debugLevel != 0) {
				IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG);
			} else if (AppConstants.apkType >= 2) {
				IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_FATAL);
			} else {
				IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_SILENT);
			}

			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
					"app_work_directory", WaxPlayService.ssp);

			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
					"http-detect-range-support", 0);
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
					"overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC,
					"skip_loop_filter", 16);
			// framedrop starts at 8 and may be overridden. With frame dropping enabled, level 4 or
			// above sets 2, and level 2 or 3 sets 4. For example, level 3 gives 4, and level 1
			// keeps 8.
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
					"framedrop", 8);
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
					"subtitle", 1);
			if (WaxPlayService.frameDropEnabled) {
				if (WaxPlayService.frameDropLevel >= 4) {
					ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
							"framedrop", 2);
				} else if (WaxPlayService.frameDropLevel >= 2) {
					ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
							"framedrop", 4);
				}
			}

			// Hardware decoding is on unless playerConfig explicitly disables it, so a null
			// playerConfig also gets the mediacodec options.
			if (playerConfig != null && !playerConfig.hardwareDecode) {
				ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
					"mediacodec-all-videos", 0);
			} else {
				ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
					"mediacodec-all-videos", 1);
				ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
					"mediacodec-auto-rotate", 0);
				ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
					"mediacodec-handle-resolution-change", 0);
			}

			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
					"opensles", 0);
			ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
					"start-on-prepared", 1);

			if (userAgent != null) {
				ijkMediaPlayer.setOption(1, "user_agent", userAgent);
			}

			// The buffering delay applies only with an active session, a positive setting and
			// mediaType 1, and it is passed as a decimal string.
			if (WaxPlayService.activeSession != null && AppSettings.mpBufferDuration > 0
					&& playerConfig != null
					&& playerConfig.mediaType == 1) {
				ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
						"buffering_delay", Integer.toString(AppSettings.mpBufferDuration));
			}

			if (WaxPlayService.debugLevel != 0) {
				ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
						"debug_message_all", "1");
			} else {
				ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
						"debug_message_all", "0");
			}

			if (AppSettings.pcmReverseEndian == 1) {
				ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
						"pcm_reverse_endian", "1");
			}

			// getScheme returns null for a relative URI, so it is null-checked before lowercasing.
			// The probe option is set only for udp or rtp schemes when WaxPlayService.man matches.
			String scheme = videoUri.getScheme();
			if (WaxPlayService.man.equals("EXCEL_SG")
					&& scheme != null
					&& (scheme.toLowerCase().startsWith("udp") || scheme
							.toLowerCase().startsWith("rtp"))) {
				ijkMediaPlayer
						.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
								"max_probe_duration", "1");
			}

			// The field is assigned before the listeners are registered, so their null guard sees
			// this player.
			mediaPlayer = ijkMediaPlayer;
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
			mediaPlayer.setOnVideoRotateListener(videoRotateListener);
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
			mediaPlayer.setOnInfoListener(infoListener);
			mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
			mediaPlayer.setOnTimedTextListener(timedTextListener);

			mediaPlayer.setDataSource(videoUri.toString());

			// A SurfaceHolder is preferred, then a bare Surface. In display mode 2 with neither,
			// the player is prepared with no video output.
			if (surfaceHolder != null) {
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.setScreenOnWhilePlaying(true);
			} else if (surface != null) {
				mediaPlayer.setSurface(surface);
				if (textureView != null) {
					((TextureView) textureView).setKeepScreenOn(true);
				}
			}

			mediaPlayer.prepareAsync();
			currentState = STATE_PREPARING;
		} catch (IOException ex) {
			currentState = -1;
			targetState = STATE_ERROR;
			errorListener.onError(mediaPlayer, 1, 0);
		} catch (IllegalArgumentException ex) {
			currentState = -1;
			targetState = STATE_ERROR;
			errorListener.onError(mediaPlayer, 1, 0);
		} catch (UnsatisfiedLinkError ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			currentState = -1;
			targetState = STATE_ERROR;
			errorListener.onError(mediaPlayer, 1, 0);
		}
	}

	/**
	 * Assumes mediaController is non-null. Every caller in this class checks that first.
	 */
	private void toggleMediaController() {
		if (mediaController.isShowing()) {
			mediaController.hide();
		} else {
			mediaController.show();
		}
	}

	public int getAudioTrack() {
		return -1;
	}

	public int getBufferPercentage() {
		if (mediaPlayer != null) {
			return bufferPercentage;
		}
		return 0;
	}

	/**
	 * Casts to IjkMediaPlayer for the frame rate, and returns 0 for the native media types,
	 * without a player, or on any exception.
	 */
	public float getCurrentFrameRate() {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			return 0;
		}

		try {
			if (mediaPlayer != null) {
				return ((IjkMediaPlayer) mediaPlayer)
						.getVideoOutputFramesPerSecond();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * Outside a playback state, for example while PREPARING, this returns 0 rather than asking the
	 * player.
	 */
	public long getCurrentPosition() {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			if (playerConfig.sdNativeView == null) {
				return 0;
			}
			return playerConfig.sdNativeView.getCurrentPos();
		}

		try {
			if (isInPlaybackState()) {
				return mediaPlayer.getCurrentPosition();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * The first positive duration is cached. A 0 or negative answer is read again on the next
	 * call. Leaving the playback states resets the cache to -1, and that -1 is also what callers
	 * get then.
	 */
	public long getDuration() {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			if (playerConfig.sdNativeView == null) {
				return 0;
			}
			return playerConfig.sdNativeView.getDuration();
		}

		if (isInPlaybackState()) {
			if (cachedDuration > 0) {
				return cachedDuration;
			}
			try {
				cachedDuration = mediaPlayer.getDuration();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return cachedDuration;
		}

		cachedDuration = -1;
		return cachedDuration;
	}

	public String getMetaEncoding() {
		return null;
	}

	public int getSubLocation() {
		return -1;
	}

	public String getSubPath() {
		return null;
	}

	public int getSubTrack() {
		return -1;
	}

	/**
	 * The native path divides its own width by its height and returns 1 when the height is 0. For
	 * example, 1280x720 gives 1.778.
	 */
	public float getVideoAspectRatio() {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			if (playerConfig.sdNativeView == null) {
				return 1;
			}

			int w = playerConfig.sdNativeView.getVideoWidth();
			int h = playerConfig.sdNativeView.getVideoHeight();

			if (h != 0) {
				return ((float) w) / ((float) h);
			}

			return 1;
		}
		return videoAspectRatio;
	}

	public int getVideoHeight() {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			if (playerConfig.sdNativeView == null) {
				return 1;
			}
			return playerConfig.sdNativeView.getVideoHeight();
		}

		// The size is fetched lazily while it is still 0 and the player is past IDLE and not in
		// ERROR. Media types 4 to 6 report 1 when no native view exists.
		if (videoHeight == 0 && mediaPlayer != null
				&& currentState != STATE_IDLE && currentState != STATE_ERROR) {
			try {
				videoHeight = mediaPlayer.getVideoHeight();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return videoHeight;
	}

	public int getVideoWidth() {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			if (playerConfig.sdNativeView == null) {
				return 1;
			}
			return playerConfig.sdNativeView.getVideoWidth();
		}

		// Same lazy fetch as getVideoHeight: it asks the player only while the cached width is 0
		// and the state is neither IDLE nor ERROR.
		if (videoWidth == 0 && mediaPlayer != null
				&& currentState != STATE_IDLE && currentState != STATE_ERROR) {
			try {
				videoWidth = mediaPlayer.getVideoWidth();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return videoWidth;
	}

	/**
	 * True for PREPARED, PLAYING, PAUSED and COMPLETED, and for any other state that is not
	 * excluded, as long as a player exists.
	 */
	protected boolean isInPlaybackState() {
		return (mediaPlayer != null && currentState != STATE_ERROR
				&& currentState != STATE_IDLE && currentState != STATE_PREPARING);
	}

	public boolean isPlaying() {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			if (playerConfig.sdNativeView == null) {
				return false;
			}

			return playerConfig.sdNativeView.isPlaybackActive();
		}

		try {
			return isInPlaybackState() && mediaPlayer.isPlaying();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean isSurfaceValid() {
		return surface != null && surface.isValid();
	}

	/**
	 * Every child, in practice the single render view, is laid out over this container's full
	 * bounds.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			child.layout(0, 0, r - l, b - t);
		}
	}

	/**
	 * Returns false, so a tap toggles the controller without consuming the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isInPlaybackState() && mediaController != null) {
			toggleMediaController();
		}
		return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		if (isInPlaybackState() && mediaController != null) {
			toggleMediaController();
		}
		return false;
	}

	/**
	 * targetState becomes PAUSED even when nothing is playing yet. A later onPrepared sets it back
	 * to PLAYING and starts playback.
	 */
	public void pause() {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			return;
		}

		try {
			if (isInPlaybackState() && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				currentState = STATE_PAUSED;
			}
			targetState = STATE_PAUSED;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Despite the name, this hides the video by making the view transparent with alpha 0. For
	 * media types 4 to 6 it pauses the native view instead.
	 */
	public void mute() {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			if (playerConfig.sdNativeView == null) {
				return;
			}

			playerConfig.sdNativeView.pause();
			return;
		}

		// The SurfaceView is checked first, and the return skips the TextureView branch.
		if (surfaceView != null) {
			AppConstants.setViewAlpha(surfaceView, 0f);
			return;
		}

		if (textureView != null) {
			AppConstants.setViewAlpha((TextureView) textureView, 0f);
		}
	}

	/**
	 * Passes a command to the native view's pk call with its player handle. It returns -1 unless
	 * the media type is 4 to 6, the native player is loaded and the view exists.
	 */
	public int invokeNativeInt(int nCmd, int nData) {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)
				&& WaxPlayService.nativePlayerLoaded) {
			if (playerConfig.sdNativeView == null) {
				return -1;
			}
			return playerConfig.sdNativeView.pk(
					playerConfig.sdNativeView.playerHandle, nCmd, nData);
		}
		return -1;
	}

	/**
	 * Same gating as invokeNativeInt, but forwards four arguments through pm.
	 */
	public int invokeNativeCall(int nCmd, int A1, int A2, int A3, int A4) {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)
				&& WaxPlayService.nativePlayerLoaded) {
			if (playerConfig.sdNativeView == null) {
				return -1;
			}
			return playerConfig.sdNativeView.pm(
					playerConfig.sdNativeView.playerHandle, nCmd, A1, A2, A3,
					A4);
		}
		return -1;
	}

	/**
	 * Tears down the ijkplayer instance. With clearTargetState false, the URI and intent are kept
	 * so openVideo can recreate the player; true forgets both. Media types 4 to 6 are not handled
	 * here.
	 */
	public void releasePlayer(boolean clearTargetState) {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			return;
		}

		// Stops the one-second refresh loop before the player goes away.
		refreshHandler.removeMessages(1);

		try {
			// reset runs only once the player has left IDLE. If it throws, the catch skips the
			// release step, but the field is still cleared below.
			if (mediaPlayer != null && currentState != STATE_IDLE) {
				mediaPlayer.reset();
			}

			if (mediaPlayer != null) {
				// While PREPARING, release runs on a worker thread and the caller polls in 10 ms
				// steps, for at most 3000 ms. For example, a release that takes 45 ms ends the
				// loop with timeUsed at 50. The calling thread is blocked for the whole wait.
				if (currentState == STATE_PREPARING) {
					// Release in the background and wait at most 3 seconds for it
					releaseFinished = false;
					final IMediaPlayer playerToRelease = mediaPlayer;
					new Thread() {
						@Override
						public void run() {
							try {
								playerToRelease.release();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							releaseFinished = true;
						}
					}.start();

					int timeUsed = 0;
					while (!releaseFinished && timeUsed < 3000) {
						AppConstants.sleep(10);
						timeUsed += 10;
					}
					Log.i("_ADJNI_", "release1 used " + timeUsed
							+ " ms");
				} else {
					mediaPlayer.release();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Cleared even if the background release is still running. The worker thread holds its
		// own reference, so clearing the field does not affect its release call.
		mediaPlayer = null;
		currentState = STATE_IDLE;

		// Only a full release forgets the target state and the URI. releasePlayer(false) keeps
		// both so openVideo can rebuild.
		if (clearTargetState) {
			targetState = STATE_IDLE;
		}

		if (clearTargetState) {
			videoUri = null;
		}
	}

	/**
	 * Called by the player's stop path. The ijkplayer instance is released while the URI and the
	 * target state are kept, and the view is marked SUSPEND_UNSUPPORTED, so that resumePlayback()
	 * opens the same URI again. Media types 4 to 6 hand the state to the native view's stop, as
	 * stopPlayback does.
	 */
	public void suspend(int state) {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			stopPlayback(state);
			return;
		}

		releasePlayer(false);
		currentState = STATE_SUSPEND_UNSUPPORTED;
	}

	/**
	 * Called before the same view opens its URI again to retry after an error: the failed
	 * ijkplayer instance is released, keeping the URI and the target state. The state argument is
	 * not used.
	 */
	public void reinitialize(int state) {
		releasePlayer(false);
	}

	/**
	 * Only reacts to the SUSPEND states, which suspend() sets; outside them this does nothing.
	 */
	public void resumePlayback() {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			return;
		}

		// With no surface, RESUME is recorded so that the next surface-created callback reattaches
		// the suspended player. SUSPEND_UNSUPPORTED rebuilds the player from the kept URI.
		if (surface == null && currentState == STATE_SUSPEND) {
			targetState = STATE_RESUME;
		} else if (currentState == STATE_SUSPEND_UNSUPPORTED) {
			openVideo();
		}
	}

	/**
	 * Undoes mute. The native path resumes the native view, and the other paths set the render
	 * view's alpha back to 1.
	 */
	public void unmute() {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			if (playerConfig.sdNativeView == null) {
				return;
			}

			playerConfig.sdNativeView.resume();
			return;
		}

		if (surfaceView != null) {
			AppConstants.setViewAlpha(surfaceView, 1.0f);
			return;
		}

		if (textureView != null) {
			AppConstants.setViewAlpha((TextureView) textureView, 1.0f);
		}
	}

	/**
	 * Seeks at once in a playback state and otherwise stores the target for later. Calling
	 * seekTo(0) before prepare clears any stored target.
	 */
	public void seekTo(long msec) {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			return;
		}

		try {
			if (isInPlaybackState()) {
				mediaPlayer.seekTo(msec);
				pendingSeekPosition = 0;
			} else {
				pendingSeekPosition = msec;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sizes or scales the render view to the requested mode. Modes 1 and 2 apply on both paths,
	 * while modes 0 and 3 only change the SurfaceView's layout parameters. The ratio is recomputed
	 * from the player, so with no player the exception is caught and only the mode and aspect are
	 * stored.
	 */
	public void updateVideoLayout(int mode, float aspectRatio) {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			if (playerConfig.sdNativeView == null) {
				return;
			}

			playerConfig.sdNativeView.applyDisplayMode(mode, aspectRatio);
			return;
		}

		// The caller's mode is kept even when a near-equal aspect forces full screen
		int requestedMode = mode;
		try {
			ViewGroup.LayoutParams lp = getLayoutParams();

			int no = context.getResources().getDisplayMetrics().widthPixels;
			int sw;
			int sh;
			if (!WaxPlayService.altScreenMode) {
				sw = playerConfig.viewWidth;
				sh = playerConfig.viewHeight;
			} else {
				PlayerFragment playerActivity = playerConfig;
				sw = playerActivity.viewWidth;
				sh = playerActivity.viewHeight;
			}

			videoAspectRatio = ((float) mediaPlayer.getVideoWidth())
					/ ((float) mediaPlayer.getVideoHeight());
			// A caller aspect above 0.01 overrides the video's own ratio. Otherwise the ratio
			// recomputed from the player is used.
			float ar = (aspectRatio > 0.01f) ? aspectRatio : videoAspectRatio;
			float sa = ((float) sw) / ((float) sh);

			// When the view ratio is within 0.3 of the video ratio and landscapeOrientation is -1,
			// fill mode 1 is forced. For example, a 1.778 view with a 1.6 video (diff 0.178)
			// switches to mode 1, while a 1.333 video (diff 0.444) does not.
			if (AppSettings.landscapeOrientation == -1
					&& Math.abs(sa - ar) < 0.3F) {
				mode = 1;
			}

			// The surface size is set to the video size, and the surface-changed start checks
			// compare against these values.
			surfaceWidth = videoWidth;
			surfaceHeight = videoHeight;
			// With a 90 or 270 degree rotation, the scales divide out the view ratio before the
			// rotation is applied below. For example, sa 1.778 in mode 1 gives scaleX about 0.5625
			// and scaleY 1.778.
			if (textureView != null
					&& (videoRotation == 90 || videoRotation == 270)) {
				if (mode == 1) {
					((TextureView) textureView).setScaleX(1.00001F / sa);
					((TextureView) textureView).setScaleY(sa);
				} else if (mode == 2) {
					((TextureView) textureView).setScaleX(1.00001F / sa);
					((TextureView) textureView).setScaleY(1.00001F / ar);
				}
			} else if (textureView != null) {
				if (mode == 1) {
					((TextureView) textureView).setScaleX(1.00001F);
					((TextureView) textureView).setScaleY(1.00001F);
				} else if (mode == 2) {
					// Mode 2 letterboxes by shrinking one axis. For example, a 4:3 view (sa 1.333)
					// with a 16:9 video (ar 1.778) gives scaleY 0.75. A 16:9 view with a 4:3 video
					// gives scaleX 0.75.
					if (sa <= ar) {
						((TextureView) textureView).setScaleX(1.00001F);
						((TextureView) textureView).setScaleY(sa / ar);
					} else if (sa > ar) {
						((TextureView) textureView).setScaleX(ar / sa);
						((TextureView) textureView).setScaleY(1.00001F);
					}
				}
			} else {
				// Mode 0 keeps the video's own size when it is smaller than the view on both axes.
				// For example, a 640x360 video in a 1920x1080 view stays 640x360. A larger video
				// falls through to the fit branch.
				if (mode == 0
						&& surfaceWidth < sw && surfaceHeight < sh) {
					lp.width = (int) (surfaceHeight * ar);
					lp.height = surfaceHeight;
				} else if (mode == 3) {
					// Mode 3 fills and overflows. For example, in a 1920x1080 view (sa 1.778) with
					// ar 1.333, the width is 1920 and the height is 1920/1.333, about 1440.
					lp.width = (sa > ar) ? sw : (int) (sh * ar);
					lp.height = (sa < ar) ? sh : (int) (sw / ar);
				} else {
					// Mode 1 stretches to the view. Other modes fit inside it: the same 1920x1080
					// view with ar 1.333 gives about 1440x1080.
					lp.width = (mode == 1 || sa < ar) ? sw
							: (int) (sh * ar);
					lp.height = (mode == 1 || sa > ar) ? sh
							: (int) (sw / ar);
				}

				setLayoutParams(lp);
			}

			// Fixes the SurfaceView's buffer at the video size, so the view scales the frames to
			// its layout size.
			if (surfaceView != null) {
				surfaceView.getHolder().setFixedSize(surfaceWidth,
						surfaceHeight);
			}

			if (textureView != null) {
				((TextureView) textureView)
						.setRotation(videoRotation);
			}

			invalidate();
			Log.i("_ADJNI_",
					"SVV["
							+ ((playerConfig != null) ? playerConfig.playerIndex
									: 0) + "]VIDEO: " + videoWidth + "x"
							+ videoHeight + "x" + videoAspectRatio
							+ " Surface: " + surfaceWidth + "x" + surfaceHeight
							+ " LP: " + lp.width + "x" + lp.height
							+ " Window: " + sw + "x" + sh + "x" + sa);
		} catch (Exception ex) {
		}

		// Stored even when the layout threw, so the next size or prepare callback reapplies the
		// caller's mode rather than a forced one.
		scaleMode = requestedMode;
		aspectOverride = aspectRatio;
	}

	public void setAudioTrack(int i) {
	}

	public void setBufferSize(int bufSize) {
	}

	/**
	 * The old controller is hidden before it is replaced, so it does not stay on screen unmanaged.
	 */
	public void setMediaController(MediaController controller) {
		if (mediaController != null) {
			mediaController.hide();
		}
		mediaController = controller;
		attachMediaController();
	}

	public void setMetaEncoding(String encoding) {
	}

	/**
	 * The setOn methods store the caller's listener. Each is forwarded only by the wrapped
	 * callback of the same kind, and only past its guard.
	 */
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		bufferingCallback = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		completionCallback = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		errorCallback = l;
	}

	public void setOnInfoListener(OnInfoListener l) {
		infoCallback = l;
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		preparedCallback = l;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
		seekCompleteCallback = l;
	}

	public void setOnTimedTextListener(OnTimedTextListener l) {
		timedTextCallback = l;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
		videoSizeCallback = l;
	}

	/**
	 * Changes speed only in a playback state, via the IjkMediaPlayer cast. Calls made earlier are
	 * not remembered.
	 */
	public void setPlaybackSpeed(float speed) {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			return;
		}

		try {
			if (isInPlaybackState()) {
				((IjkMediaPlayer) mediaPlayer).setSpeed(speed);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setSubEncoding(String encoding) {
	}

	public void setSubPath(String path) {
	}

	public void setSubShown(boolean shown) {
	}

	public void setSubTrack(int i) {
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * For media types 4 to 6 playback is handed to the native view and marked PLAYING right away,
	 * with no prepare step.
	 */
	public synchronized void setVideoPath(String path) {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			if (playerConfig.sdNativeView == null) {
				return;
			}
			playerConfig.sdNativeView.setDataSource(path);
			currentState = STATE_PLAYING;
			targetState = STATE_PLAYING;
			return;
		}

		// Other media types parse the path as a URI and go through the normal open path.
		setVideoURI(Uri.parse(path));
	}

	public void setVideoQuality(int quality) {
	}

	/**
	 * Clears any pending seek from the previous media. If no surface exists yet, openVideo returns
	 * early and the surface callbacks open the URI later.
	 */
	public void setVideoURI(Uri uri) {
		videoUri = uri;
		pendingSeekPosition = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	public void setVolume(float left, float right) {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			return;
		}

		try {
			if (mediaPlayer != null) {
				mediaPlayer.setVolume(left, right);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * targetState becomes PLAYING even before prepare. onPrepared and the surface callbacks then
	 * call this again to actually start.
	 */
	public void start4() {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			return;
		}

		try {
			if (isInPlaybackState()) {
				mediaPlayer.start();
				currentState = STATE_PLAYING;
			}
			targetState = STATE_PLAYING;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Both states are set to IDLE before stop and release, so callbacks that arrive during
	 * teardown are dropped by their guards. Clearing videoUri keeps a later surface callback from
	 * reopening the media. The mode argument only reaches the native view.
	 */
	public synchronized void stopPlayback(int mode) {
		if (playerConfig != null
				&& (playerConfig.mediaType == 4
						|| playerConfig.mediaType == 5 || playerConfig.mediaType == 6)) {
			currentState = STATE_IDLE;
			targetState = STATE_IDLE;

			if (playerConfig.sdNativeView == null) {
				return;
			}
			playerConfig.sdNativeView.stopPlayback(mode, false);
			return;
		}

		refreshHandler.removeMessages(1);

		if (mediaPlayer != null) {
			currentState = STATE_IDLE;
			targetState = STATE_IDLE;
			try {
				mediaPlayer.stop();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				mediaPlayer.release();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			mediaPlayer = null;
		}

		videoUri = null;
	}
}
