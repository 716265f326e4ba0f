/*
 * Shows still images inside a host PlayerFragment by decoding a local file path, an http URL or
 * the shared WaxPlayService.pd byte buffer into a Bitmap. Each decode is scaled down to the host
 * view size and turned by the EXIF rotation. The result is faded in with 500 ms alpha animations
 * that swap between this view and a second overlay ImageView. Every load() and stop() raises
 * loadCounter, and a decode stores its bitmap only if its token still equals that counter, so
 * stale decodes are dropped. currentBitmap and the view swap are guarded by one static lock shared
 * by all instances.
 */
package com.evmenex.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;

import app.res.ViewIds;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import com.evmenex.ui.PlayerFragment;

import app.overlay.AppSettings;

public class HDImageView extends ImageView {
	/**
	 * Generation token: raised by load() and stop(), and compared against each decode's token in
	 * decodeBitmap, the background thread and crossFade.
	 */
	public int loadCounter = 0;
	private Context context;
	private BitmapFactory.Options decodeOptions = null;
	private int imageWidth = 0;
	private int imageHeight = 0;
	private int pendingToken = 0;
	private String sourcePath;
	private Bitmap currentBitmap = null;
	private Bitmap spareBitmap = null;
	/**
	 * hiddenView and shownView track which of this view and overlayView is fading out and which is
	 * fading in; crossFade swaps them on each call.
	 */
	private ImageView hiddenView = null;
	private ImageView shownView = null;
	private ImageView overlayView = null;
	/**
	 * Static, so decodes and fades of every HDImageView instance wait on the same monitor.
	 */
	private static final Object lock = new Object();
	public PlayerFragment host = null;
	/**
	 * One 16x16 bitmap shared by all instances, used by finish() to blank both views instead of
	 * leaving a recycled bitmap on screen.
	 */
	private static Bitmap blankBitmap = Bitmap.createBitmap(16,16, Bitmap.Config.ARGB_8888);
	/**
	 * When false, crossFade attaches the animation with setAnimation and invalidate rather than
	 * startAnimation.
	 */
	private static boolean useStartAnimation = false;
	public AttributeSet attributeSet = null;
	public int defStyleAttr = 0;
	public HDImageView(Context context) {
		super(context);
		this.context = context;
	}
	public HDImageView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet,0);
	}
	public HDImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet,defStyleAttr);
		this.context = context;
		this.attributeSet = attributeSet;
		this.defStyleAttr = defStyleAttr;
	}
	/**
	 * Builds the overlay once and reuses it on later calls. It takes the host's image layout
	 * params when a host exists, else MATCH_PARENT. It is re-added to host.overlayLayout whenever
	 * it is not a child there.
	 */
	private void ensureOverlayView() {
		if (overlayView == null) {
			if (host != null) {
				overlayView = new ImageView(context,this.attributeSet,this.defStyleAttr);
				overlayView.setLayoutParams(host.imageLayoutParams);
			} else {
				overlayView = new ImageView(context);
				LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						android.view.ViewGroup.LayoutParams.MATCH_PARENT);
				overlayView.setLayoutParams(localLayoutParams);
			}
			overlayView.setFocusable(false);
			overlayView.setFocusableInTouchMode(false);
			if (host != null)
				overlayView.setOnTouchListener(host);
			overlayView.setId(ViewIds.imageOverlay);
		}

		if (host != null && host.overlayLayout.indexOfChild(overlayView) < 0) {
			host.overlayLayout.addView(overlayView);
			// The overlay is raised first and this view second, so this view ends up stacked above
			// the overlay.
			host.overlayLayout.bringChildToFront(overlayView);
			host.overlayLayout.bringChildToFront(this);
		}
	}
	/**
	 * Detaches the overlay from the host layout but keeps the instance unless
	 * clearOverlayOnRelease is set. Clearing both slots makes the next crossFade start again with
	 * shownView = this.
	 */
	private void releaseViews() {
		if (overlayView != null
			&& host != null
			&& host.overlayLayout.indexOfChild(overlayView) >= 0) {
			host.overlayLayout.removeView(overlayView);
			if (WaxPlayService.clearOverlayOnRelease)
				overlayView = null;
		}
		hiddenView = null;
		shownView = null;
	}
	public int get_duration() {
		// Fixed value, independent of the loaded image.
		return 800;
	}
	/**
	 * Returns 0 on success, -1 for an unsupported source or missing connection or stream, -2 when
	 * bounds cannot be read, -3 out of memory, -4 bad URL, -5 I/O error, and -6 when decoding
	 * yields null or any other exception occurs. It still returns 0 when a newer load has
	 * superseded the token and the bitmap is discarded.
	 */
	private int decodeBitmap(String sourcePath, int pendingToken) {
		Bitmap bitmap = null;
		InputStream inputStream = null;
		int exifRotation = 0;

		try {
			// Failure to read EXIF falls back to no rotation rather than failing the decode.
			exifRotation = readExifRotation(sourcePath);
		} catch (Exception e) {
			exifRotation = 0;
		}

		try {
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			// First pass reads only the dimensions. outWidth/outHeight are preset to -1 so a
			// failed read shows up as -2 below.
			decodeOptions.inJustDecodeBounds = true;
			decodeOptions.outHeight = -1;
			decodeOptions.outWidth = -1;
			byte[] pd = WaxPlayService.pd;
			if (sourcePath.startsWith("bytearray://") && (pd != null) && (pd.length > 0)) {
				BitmapFactory.decodeByteArray(pd, 0, pd.length, decodeOptions);
			} else if (sourcePath.startsWith("http://")
					|| sourcePath.startsWith("HTTP://")) {
				URL url = new URL(sourcePath);
				URLConnection connection = url.openConnection();
				if(connection == null) return -1;
				connection.setConnectTimeout(9000);
				connection.setReadTimeout(9000);
				// The stream is used up by the bounds pass, so an http image is fetched again for
				// the real decode and once more for EXIF.
				inputStream = connection.getInputStream();
				if (inputStream != null) {
					BitmapFactory.decodeStream(inputStream, null, decodeOptions);
					inputStream.close();
					inputStream = null;
				} else
					return -1;
			} else if (sourcePath.startsWith("/")) {
				BitmapFactory.decodeFile(sourcePath, decodeOptions);
			} else
				return -1;

			int imageWidth = decodeOptions.outWidth;
			int imageHeight = decodeOptions.outHeight;
			decodeOptions.inJustDecodeBounds = false;
			decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			decodeOptions.inSampleSize = 1;

			if (imageWidth <= 0 || imageHeight <= 0)
				return -2;
			float ratio = 1.0f;
			int viewWidth = host.viewWidth;
			int viewHeight = host.viewHeight;
			// Uses the side that limits fitting, with integer division. Example: a 1920x1080 view
			// and a 4000x3000 image give 1.33 <= 1.78, so ratio = 3000/1080 = 2 and the decode is
			// 2000x1500. A 6000x2000 image gives 6000/1920 = 3.
			if ((float) imageWidth / imageHeight <= (float) viewWidth / viewHeight) 
				ratio = imageHeight / viewHeight;
			else
				ratio = imageWidth / viewWidth;
			// Ratios of 0 or 1 leave inSampleSize at 1, so images smaller than the view are
			// decoded at full size.
			if (ratio > 1) {
				decodeOptions.inSampleSize = (int) ratio;
			}

			Log.i("_ADJNI_", "HIV[" + (host != null ? host.playerIndex : 0) + "]ImageSize is "
					+ imageWidth + "x" + imageHeight + "/"
					+ imageWidth / decodeOptions.inSampleSize + "x"
					+ imageHeight / decodeOptions.inSampleSize);

			if (sourcePath.startsWith("bytearray://") && (pd != null) && (pd.length > 0)) {
				bitmap = BitmapFactory.decodeByteArray(pd, 0, pd.length, decodeOptions);
			} else if (sourcePath.startsWith("http://")
					|| sourcePath.startsWith("HTTP://")) {
				URL url = new URL(sourcePath);
				URLConnection connection = url.openConnection();
				if(connection == null) return -1;
				connection.setConnectTimeout(9000);
				connection.setReadTimeout(9000);
				inputStream = connection.getInputStream();
				if (inputStream != null) {
					bitmap = BitmapFactory.decodeStream(inputStream, null,decodeOptions);
					inputStream.close();
					inputStream = null;
				} else
					return -1;
			} else if (sourcePath.startsWith("/")) {
				bitmap = BitmapFactory.decodeFile(sourcePath, decodeOptions);
			} else
				return -1;
			if (bitmap == null)
				return -6;
			if(exifRotation != 0) {
				try {
					Matrix m = new Matrix();
					m.setRotate(exifRotation);
					// Produces a rotated copy. If it throws, the unrotated bitmap is kept.
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			synchronized (lock) {
				// Only the newest token may replace currentBitmap. The dimensions stored are the
				// original, pre-sampling and pre-rotation ones.
				if(pendingToken == loadCounter)
				{
					// With false the previous bitmap is only dereferenced, not recycled, so a view
					// still drawing it keeps a usable bitmap.
					recycleCurrent(false);
					currentBitmap = bitmap;
					this.imageWidth = imageWidth;
					this.imageHeight = imageHeight;
				}
			}
			return 0;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return -3;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return -4;
		} catch (IOException e) {
			e.printStackTrace();
			return -5;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return -6;
	}
	/**
	 * Reports the source dimensions recorded by decodeBitmap, or 0 while no bitmap is held. For a
	 * 90 or 270 degree EXIF image these are the unrotated width and height.
	 */
	public int get_width() {
		if (currentBitmap == null)
			return 0;
		return imageWidth;
	}

	public int get_height() {
		if (currentBitmap == null)
			return 0;
		return imageHeight;
	}

	/**
	 * With fastSeekEnabled the decode runs on a new thread and load returns 0 after a 100 ms
	 * pause, whatever the outcome. The real status reaches hdVideoView.onPlayerStartResult.
	 * Otherwise it decodes inline, cross-fades on success and returns the decodeBitmap code.
	 */
	public synchronized int load(String sourcePath) {
		int ret = -1;
		try {
			Log.i("_ADJNI_", "HIV[" + (host != null ? host.playerIndex : 0) + "]Start HDImageView.......");
			// Raising the counter first makes any decode still running from an earlier load stale.
			loadCounter++;
			ensureOverlayView();
			if (PlayerFragment.fastSeekEnabled) {
				pendingToken = loadCounter;
				this.sourcePath = sourcePath;
				final String startPath = sourcePath;
				final int startToken = loadCounter;
				new Thread() {
					public void run() {
						try {
							String path = startPath;
							// The token and path are captured when the thread is started, so a
							// later load() does not change what this thread decodes.
							int token = startToken;
							int statusCode = decodeBitmap(path, token);
							// Only the thread of the most recent load posts the display message
							// (what 21, arg1 = token) and reports its status. Older threads
							// finish silently.
							if (token == HDImageView.this.loadCounter) {
								if (statusCode == 0
										&& HDImageView.this.host != null 
										&& !HDImageView.this.host.isSuspended()
										&& HDImageView.this.host.displayMode == 0) {
									Message message = Message.obtain();
									message.arg1 = token;
									message.what = 21;
									HDImageView.this.host.handler.sendMessage(message);
									AppConstants.sleep(100);
								}
								
								// The status is reported for the newest token even when the
								// display message was skipped because the host was suspended or
								// not in display mode 0.
								if (HDImageView.this.host != null
										&& HDImageView.this.host.hdVideoView != null)
									HDImageView.this.host.hdVideoView
											.onPlayerStartResult(statusCode);
							}
						} catch (Exception e) {
						}
					}
				}.start();
				AppConstants.sleep(100);
				ret = 0;
			} else {
				// The inline path decodes on the calling thread, including any network fetch with
				// its 9 s timeouts.
				ret = decodeBitmap(sourcePath, loadCounter);
				if (ret == 0)
					crossFade(loadCounter);
			}	
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Does nothing unless the host is active in display mode 0 and the token is current with a
	 * bitmap held. Successive calls cycle shownView through this, overlay, this, so the first call
	 * only fades in and later calls fade one view out while the other fades in.
	 */
	public void crossFade(final int pendingToken) {
		synchronized (lock) {
			try {
				if (host == null || host.isSuspended() || host.displayMode != 0)
					return;

				if (pendingToken != loadCounter || currentBitmap == null) {
					return;
				}

				if (shownView == null) {
					shownView = this;
				} else if (shownView == this) {
					hiddenView = this;
					shownView = overlayView;
				} else {
					hiddenView = overlayView;
					shownView = this;
				}

				if (hiddenView != null) {
					Animation anim = new AlphaAnimation(1.0f, 0.0f);
					anim.setDuration(500);
					// The outgoing view is hidden only after its fade ends, so the two fades
					// overlap for their full 500 ms.
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (host != null && host.hdImageView != null
									&& HDImageView.this.hiddenView != null) {
								HDImageView.this.hiddenView
										.setVisibility(View.INVISIBLE);
							}
						}
					});
					if (host != null)
						host.overlayLayout.bringChildToFront(hiddenView);
					hiddenView.setVisibility(View.VISIBLE);
					if (useStartAnimation) {
						hiddenView.startAnimation(anim);
					} else {
						anim.startNow();
						anim.setStartTime(Animation.START_ON_FIRST_FRAME);
						hiddenView.setAnimation(anim);
						hiddenView.invalidate();
					}
				}

				if (shownView != null) {
					Animation anim = new AlphaAnimation(0.0f, 1.0f);
					anim.setDuration(500);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							// The new bitmap is set when the fade-in starts, not when crossFade
							// runs. The view therefore shows whatever currentBitmap holds at that
							// moment.
							if (host != null && host.hdImageView != null
									&& HDImageView.this.shownView != null
									&& HDImageView.this.currentBitmap != null) {
								HDImageView.this.shownView
										.setImageBitmap(HDImageView.this.currentBitmap);
								setScaleMode(2);
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
					if (host != null)
						host.overlayLayout.bringChildToFront(shownView);
					shownView.setVisibility(View.VISIBLE);
					if (useStartAnimation) {
						shownView.startAnimation(anim);
					} else {
						anim.startNow();
						anim.setStartTime(Animation.START_ON_FIRST_FRAME);
						shownView.setAnimation(anim);
						shownView.invalidate();
					}
					if (host != null)
						host.controlBar.bringToFront();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Modes 3 and 2 map to FIT_XY and FIT_CENTER; other values leave the scale type unchanged. The
	 * method always returns 0, and any exception is only printed.
	 */
	public int setScaleMode(int scaleMode) {
		synchronized (lock) {
			try {
				ImageView view = shownView;
				if (view == null)
					view = this;
				float screenRatio = (float) host.viewWidth
						/ (float) host.viewHeight;
				Bitmap shown = currentBitmap;
				float imgRatio = (shown != null && !shown.isRecycled())
						? (float) shown.getWidth() / (float) shown.getHeight()
						: (float) imageWidth / (float) imageHeight;
				// Example: on a 1920x1080 view (1.78) a 1600x1000 image (1.6) differs by 0.18 and
				// is stretched with FIT_XY. A 4000x3000 image (1.33) differs by 0.44 and keeps the
				// requested mode.
				if (AppSettings.landscapeOrientation == -1
						&& Math.abs(screenRatio - imgRatio) < 0.3) {
					// 宽高比很接近全屏的时候，直接用全屏模式
					scaleMode = 3;
				}

				if (3 == scaleMode) {
					view.setScaleType(ScaleType.FIT_XY);
				} else if (2 == scaleMode) {
					view.setScaleType(ScaleType.FIT_CENTER);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public synchronized int stop(boolean closeClient) {
		Log.i("_ADJNI_", "HIV["+ (host != null ? host.playerIndex : 0) +"]Stop HDImageView (" + closeClient+ ").......");
		synchronized (lock) {
			try {
				// Raising the token makes a decode still in flight drop its bitmap and skip its
				// display message and status report.
				loadCounter++;
				decodeOptions = null;
			} catch (Exception e) {
			}
		}
		return 0;
	}

	public synchronized int finish() {
		Log.i("_ADJNI_", "HIV[" + (host != null ? host.playerIndex : 0) + "]Finish HDImageView .......");
		synchronized (lock) {
			try {
				// Blanking both views before recycling keeps either view from drawing a recycled
				// bitmap.
				setVisibility(View.INVISIBLE);
				setImageBitmap(blankBitmap);
				if (overlayView != null) {
					overlayView.setVisibility(View.INVISIBLE);
					overlayView.setImageBitmap(blankBitmap);
				}
				recycleCurrent(true);
				releaseViews();
			} catch (Exception e) {
			}
		}
		return 0;
	}

	/**
	 * Always clears currentBitmap; only when suspend is true is the bitmap also recycled.
	 */
	public void recycleCurrent(boolean suspend) {
		if (currentBitmap != null) {
			try {
				if(suspend)
				{
					if (!currentBitmap.isRecycled())
						currentBitmap.recycle();
				}
			} catch (Exception e) {
			}
			currentBitmap = null;
		}
	}
	
	public int readExifRotation(final String sourcePath) {
		int rotation = 0;
		InputStream inputStream = null;
		if (sourcePath == null) return rotation;
		try {
			ExifInterface exifInterface = null;
			// The InputStream constructor of ExifInterface exists only from API 24. Below that,
			// and for byte-buffer or other sources, the result is 0.
			if((sourcePath.startsWith("http://")|| sourcePath.startsWith("HTTP://")) && Build.VERSION.SDK_INT >= 24)
			{
				URL url = new URL(sourcePath);
				URLConnection connection = url.openConnection();
				if(connection == null) return rotation;
				connection.setConnectTimeout(9000);
				connection.setReadTimeout(9000);
				inputStream = connection.getInputStream();
				exifInterface = new ExifInterface(inputStream);
			} else if(sourcePath.startsWith("/")) {
				exifInterface = new ExifInterface(sourcePath);
			}
			if (exifInterface != null) {
				int orientation = exifInterface.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				// Only the three pure rotations are mapped. Flipped, transposed or unknown
				// orientations give 0.
				switch(orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; break;
					case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
					case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
					inputStream = null;
				} catch(IOException e) {}
			}
		}
		return rotation;
	}
}
