/*
 * SurfaceView that plays a native stream and, when hardware decoding is on, runs a MediaCodec
 * decoder that renders into its own surface. Playback starts only after setDataSource has set a
 * source and the surface callback has supplied a holder, a surface and a positive size;
 * startPlayback then creates the native instance and its stream. The private methods hwi, hwd, vc,
 * rc, inf and pp take codec setup, compressed frames, size, rotation, position and status updates.
 * Frames go in through putFrame and come out through drainOutput, either inline or on a polling
 * thread tied to sessionId. viewLock guards the holder, the bitmap and buffer release, decoderLock
 * guards native start and stop, and uiHandler applies layout, rotation and redraw requests on the
 * view's own thread.
 */
package com.evmenex.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.ui.WaxPlayer;

import com.evmenex.ui.PlayerFragment;

import app.overlay.AppSettings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class SDNativeView extends SurfaceView {
   /**
    * When true, releaseOutput releases buffers with the timed overload, and resetDecoderProxy adds
    * the codec-mirroring key to the format.
    */
   public static boolean mirrorMode;
   /**
    * Values of 1 or more select an RGBA_8888 surface and an ARGB_8888 frame bitmap; lower values
    * select RGB_565 for both. The value is re-read from AppSettings in initView and
    * startNativeStream, and it fills the low byte of the flags passed to ins.
    */
   public static int pixelFormat = AppSettings.mirrorEnhanced;
   /**
    * When above 0, each decoded output buffer is written to a numbered .yuv file and each drawn
    * bitmap to a numbered .png file, and the counter goes up after each write. The default of -1
    * turns both dumps off.
    */
   private static int dumpIndex = -1;
   private static boolean asyncMode;
   /**
    * Input dequeue timeout in microseconds. In async mode putFrame divides it by 1000 and waits
    * that many milliseconds for a free input index.
    */
   private static long dequeueTimeoutUs;
   /**
    * drainOutput uses outputTimeoutUs once bufferBudget has reached 0 and outputTimeoutFast before
    * that or after any event it handled. resetDecoderProxy also sleeps twice outputTimeoutUs in
    * milliseconds before it releases a polled codec.
    */
   public static long outputTimeoutUs;
   private static long outputTimeoutFast;
   /**
    * Highest retry level for codec creation. resetDecoderProxy lowers it to the level that last
    * succeeded, so later codecs skip the hints that failed.
    */
   private static int maxRetryLevel;
   /**
    * When true, a background thread drains output and putFrame only queues input. The stall limit
    * in drainOutput applies only when this is false.
    */
   public static boolean useOutputPolling;
   /**
    * Millisecond jump in input pts that counts as a gap; queueInputFrame then folds the gap into
    * ptsOffset, minus ptsJumpOffset.
    */
   private static long ptsJumpThreshold;
   private static long ptsJumpOffset;
   /**
    * When non-null, writeFrameDump appends each compressed frame to it with a 4-byte length
    * prefix.
    */
   private static OutputStream dumpStream;
   private static File dumpFile;
   /**
    * Set by the static initializer once a native library loads; each method that calls into native
    * code checks it first.
    */
   public static boolean nativeLoaded;
   private Context context;
   /**
    * Set when a device-specific or forced output size is used. updateVideoSize then applies a size
    * even when it equals the current one.
    */
   private boolean forceSize = false;
   private OnCompletionListener completionListener = null;
   private OnStatusListener statusListener = null;
   private OnErrorListener errorListener = null;
   /**
    * Set by pp and consumed by inf once the position reaches 1000, which starts the message 7
    * width nudge in uiHandler.
    */
   private boolean pendingResize = false;
   private int layoutOffset = 0;
   private float scaleRatio = 0.0F;
   /**
    * Display mode last applied by applyDisplayMode; values 0, 1, 2 and 3 pick the layout branch
    * there.
    */
   private int displayMode = 2;
   private SurfaceHolder surfaceHolder = null;
   private int rotation = 0;
   private int videoWidth = 0;
   private int videoHeight = 0;
   private int surfaceWidth = 0;
   private int surfaceHeight = 0;
   private float videoAspect = 1.0F;
   /**
    * Inclusive on-screen bounds of the view, filled by updateLayout; they stay -1 until its first
    * run.
    */
   public int layoutLeft = -1;
   public int layoutRight = -1;
   public int layoutTop = -1;
   public int layoutBottom = -1;
   /**
    * 0 while playing, 1 while paused; passed as is to shs.
    */
   private int paused = 0;
   /**
    * Set by resume and consumed by vc, which then schedules a redraw of the last software frame.
    */
   private boolean resumePending = false;
   private int bufferedPos = 0;
   private int currentPos = 0;
   private Surface surface = null;
   /**
    * Handle returned by ins; playerHandle is the one returned by startNativeStream. stopPlayback
    * clears both to 0.
    */
   private long nativeHandle = 0L;
   public long playerHandle = 0L;
   private String dataSource = null;
   /**
    * Bounds and backing bitmap for canvas drawing in us; updateDisplayRect recreates or drops both
    * together.
    */
   private Rect displayRect = null;
   public Bitmap frameBitmap = null;
   private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
   // Frame pixels copied into frameBitmap by us()
   private byte[] da = null;
   /**
    * Reset by setDataSource so that releaseOutput calls svd exactly once, on the first decoded
    * buffer of each source.
    */
   private boolean nativeStarted = false;
   public boolean started = false;
   public AttributeSet attributes = null;
   public int defStyle = 0;
   public PlayerFragment player = null;
   /**
    * Count of pending resize or rotation requests. releaseOutput and waitForSurface hold frames
    * back, for at most 2000 ms, until it drops to 0.
    */
   private int busyCount = 0;
   /**
    * Held while the surface holder, frame bitmap or display rect change and while an output buffer
    * is released or a canvas drawn, so a frame is never drawn to a surface being torn down.
    */
   public final ReentrantLock viewLock = new ReentrantLock();
   /**
    * Serialises native instance creation in startPlayback against teardown in stopPlayback.
    */
   private final ReentrantLock decoderLock = new ReentrantLock();
   /**
    * False after every codec reset; hwd uses it to prime the new codec only once.
    */
   private boolean buffersPrimed = false;
   /**
    * Input buffer indices from the async codec callback. push adds at the head and putFrame
    * removes from the head, so the most recently announced index is used first.
    */
   private LinkedList inputQueue = new LinkedList<>();
   /**
    * Consecutive INFO_TRY_AGAIN_LATER results; when useOutputPolling is false, reaching maxStall
    * makes drainOutput return -1, which resets the codec.
    */
   private int stallCount = 0;
   private int maxStall = 100;
   /**
    * Kept volatile because the polling thread and the codec callbacks read it while other threads
    * replace it.
    */
   private volatile Object codec = null;
   private Object bufferInfo = null;
   private ByteBuffer[] inputBuffers = null;
   private ByteBuffer[] outputBuffers = null;
   private boolean displayLogged = false;
   /**
    * Number of upcoming frames that drain with the fast timeout. hwd decrements it per frame; it
    * is refilled to the input buffer count only when flushDelayMs is 0 or less.
    */
   private int bufferBudget = 1;
   /**
    * Incremented on every codec reset; a polling thread stops as soon as this differs from the
    * value it captured.
    */
   private volatile int sessionId = 0;
   public int hws = 0;
   /**
    * Size given by hwi; used when hwd recreates the codec and as the fallback when the legacy
    * size-clamp setting rejects a reported size.
    */
   private int lastWidth = 0;
   private int lastHeight = 0;
   private byte[] savedConfig = null;
   private String savedCodecName = null;
   /**
    * With usePtsSync, lastPts is the previous raw pts and ptsOffset the gap total removed from
    * every later pts; hwi resets both to 0.
    */
   private long lastPts = 0L;
   private long ptsOffset = 0L;
   private boolean usePtsSync = true;
   /**
    * Handles message codes 1 to 7 on the thread that created the view; code 2 also balances the
    * busyCount increment made in rc.
    */
   private Handler uiHandler = new Handler() {
      @Override
      public void handleMessage(Message message) {
         PlayerFragment current = SDNativeView.this.player;
         // Work is done only while a player exists, is not suspended and has displayMode 0;
         // otherwise only the busyCount bookkeeping below runs.
         if (current != null && !current.isSuspended() && SDNativeView.this.player.displayMode == 0) {
            float fadeOut = 1.0F;
            float fadeIn = 0.0F;
            switch (message.what) {
               case 1:
                  // Code 1 reapplies the stored display mode and ratio, for example after the
                  // surface reaches its fixed size.
                  SDNativeView.this.applyDisplayMode(SDNativeView.this.displayMode, SDNativeView.this.scaleRatio);
                  break;
               // Code 2 comes from rc with the target angle in arg1; the decrement releases frames
               // that releaseOutput was holding back.
               case 2:
                  SDNativeView.this.setVideoRotation(message.arg1);
                  if (SDNativeView.this.busyCount > 0) {
                     SDNativeView.this.busyCount--;
                  }
                  break;
               case 3:
                  // Codes 3 and 4 each block this thread in 50 ms sleeps, about five in all, while
                  // playback is started.
                  while (SDNativeView.this.started && fadeOut > 0.0F) {
                     fadeOut += -0.2F;
                     AppConstants.sleep(50);
                  }
                  break;
               case 4:
                  while (SDNativeView.this.started && fadeIn < 1.0F) {
                     fadeIn += 0.2F;
                     AppConstants.sleep(50);
                  }
                  break;
               case 5:
                  // Code 5 is posted only through scheduleUiUpdate, which keeps at most one
                  // pending.
                  SDNativeView.this.updateLayout();
                  break;
               case 6:
                  // Code 6 redraws the last software frame; it is scheduled by vc after a resume.
                  if (SDNativeView.this.da != null) {
                     SDNativeView.this.us(1);
                  }
                  break;
               case 7:
                  // Code 7 runs twice: the first pass shrinks the width by the positive offset and
                  // flips it negative, the second pass, after the AppSettings minimum delay,
                  // subtracts the negative value to restore the width and clears the offset.
                  // Example: offset 8 and width 1920 give 1912, then 1920 again with offset 0.
                  if (SDNativeView.this.layoutOffset != 0) {
                     ViewGroup.LayoutParams layoutParams = SDNativeView.this.getLayoutParams();
                     if (layoutParams.width > SDNativeView.this.layoutOffset) {
                        layoutParams.width -= SDNativeView.this.layoutOffset;
                     }

                     SDNativeView.this.setLayoutParams(layoutParams);
                     if (SDNativeView.this.layoutOffset < 0) {
                        SDNativeView.this.layoutOffset = 0;
                     } else if (SDNativeView.this.layoutOffset > 0) {
                        SDNativeView.this.layoutOffset = -SDNativeView.this.layoutOffset;
                        SDNativeView.this.uiHandler.sendEmptyMessageDelayed(7, AppSettings.amlogicBufferMin);
                     }
                  }
                  break;
               default:
                  break;
            }
         } else if (message.what == 2 && SDNativeView.this.busyCount > 0) {
            // Rotation messages still release their busyCount hold even when the view is not
            // active, so frames are not held back for the full 2000 ms.
            SDNativeView.this.busyCount--;
         }

         super.handleMessage(message);
      }
   };
   /**
    * Links the surface lifecycle to playback: creation can start it, a matching size change
    * finishes a resize, and destruction stops it.
    */
   SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
         Log.i("_ADJNI_", "SNV[" + (SDNativeView.this.player != null ? SDNativeView.this.player.playerIndex : 0) + "]surfaceChanged2 to " + width + " x " + height);
         SDNativeView.this.viewLock.lock();
         // Only a size equal to the video size counts, that is, the fixed size set by
         // applyDisplayMode has taken effect; other intermediate sizes are ignored.
         if (width > 0 && height > 0 && SDNativeView.this.videoWidth == width && SDNativeView.this.videoHeight == height) {
            SDNativeView.this.surfaceHolder = holder;
            SDNativeView.this.updateDisplayRect(true, width, height, false);
            SDNativeView.this.uiHandler.removeMessages(1);
            SDNativeView.this.uiHandler.sendEmptyMessage(1);
            // The bitmap is rebuilt and the mode reapplied now, and the screen bounds are
            // refreshed 1000 ms later once layout has settled.
            SDNativeView.this.scheduleUiUpdate(1000);
            if (SDNativeView.this.busyCount > 0) {
               SDNativeView.this.busyCount--;
            }
         }

         SDNativeView.this.viewLock.unlock();
      }

      @Override
      public void surfaceCreated(SurfaceHolder holder) {
         Log.i("_ADJNI_", "SNV[" + (SDNativeView.this.player != null ? SDNativeView.this.player.playerIndex : 0) + "]surfaceCreated2");
         SDNativeView.this.viewLock.lock();
         SDNativeView.this.surfaceHolder = holder;
         SDNativeView.this.viewLock.unlock();
         // The surface is stored outside viewLock; startPlayback needs both it and the holder
         // before it does anything.
         SDNativeView.this.surface = SDNativeView.this.getHolder().getSurface();
         if (SDNativeView.this.started) {
            // Already playing: only re-sync the layout when the view size differs from the video
            // size.
            if (SDNativeView.this.videoWidth * SDNativeView.this.videoHeight > 0) {
               if (SDNativeView.this.getWidth() != SDNativeView.this.videoWidth || SDNativeView.this.getHeight() != SDNativeView.this.videoHeight) {
                  SDNativeView.this.updateVideoSize(SDNativeView.this.videoWidth, SDNativeView.this.videoHeight, true);
               }
            }

         } else {
            // Not yet playing: the view's current size becomes the video size, because
            // startPlayback returns early while either dimension is 0 or less.
            SDNativeView.this.videoWidth = SDNativeView.this.getWidth();
            SDNativeView.this.videoHeight = SDNativeView.this.getHeight();
            SDNativeView.this.startPlayback();
         }
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
         Log.i("_ADJNI_", "SNV[" + (SDNativeView.this.player != null ? SDNativeView.this.player.playerIndex : 0) + "]surfaceDestroyed2");
         // Stops asynchronously with reason 0 and reports completion code -9 to the listener.
         if (SDNativeView.this.started) {
            SDNativeView.this.stopPlayback(0, true);
            if (SDNativeView.this.completionListener != null) {
               SDNativeView.this.completionListener.onCompletion(-9);
            }
         }

         // The codec is released before the holder is cleared, since it renders into the surface
         // that is going away.
         SDNativeView.this.resetDecoderProxy(false, (String)null, (byte[])null, 0, 0);
         SDNativeView.this.viewLock.lock();
         SDNativeView.this.updateDisplayRect(false, SDNativeView.this.videoWidth, SDNativeView.this.videoHeight, false);
         SDNativeView.this.surfaceHolder = null;
         SDNativeView.this.viewLock.unlock();
         SDNativeView.this.surface = null;
      }
   };

   /**
    * Without AttributeSet, attributes and defStyle keep their defaults.
    */
   public SDNativeView(Context context) {
      super(context);
      this.initView(context);
   }

   public SDNativeView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public SDNativeView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      this.initView(context);
      this.attributes = attrs;
      this.defStyle = defStyleAttr;
   }

   public native int pc(long handle, String command, String value);

   public native int pk(long handle, int keyCode, int action);

   public native int pm(long handle, int action, int x, int y, int button, int flags);

   private static native long gpf();

   private static native long st(long handle, String url, long pathHandle, int mediaType, String mediaUrl, int format, int reserved);

   private static native int svd(long handle);

   private native long ins(Context context, Surface surface, String manufacturer, String model, int sdkInt, int width, int height, int flags, int compatMode, int hwAccel);

   private native int[] gsi(long handle, long nativeHandle);

   private native void shs(long handle, int paused);

   private native int spv(Context context, long handle, long nativeHandle, int reason);

   public native static int spq();

   /**
    * Writes a 4-byte little-endian length and then the frame. Example: a 70000-byte frame gets the
    * header bytes 112, 17, 1, 0, since 70000 = 1×65536 + 17×256 + 112. Write errors are swallowed.
    */
   private void writeFrameDump(byte[] data) {
      OutputStream stream = dumpStream;
      if (stream != null) {
         try {
            byte[] header = new byte[4];
            header[0] = (byte)(data.length % 256);
            header[1] = (byte)(data.length / 256 % 256);
            header[2] = (byte)(data.length / 65536 % 256);
            header[3] = (byte)(data.length / 16777216 % 256);
            stream.write(header, 0, 4);
            dumpStream.write(data, 0, data.length);
            dumpStream.flush();
         } catch (Exception e) {
         }

      }
   }

   /**
    * Caller must not rely on this being a no-op for equal sizes when forceSize is set. A resize
    * request raises busyCount, drops the bitmap and posts message 1; the balancing decrement comes
    * from surfaceChanged once the surface reaches the new size. player must be non-null here
    * because its video view supplies the size listener.
    */
   private void updateVideoSize(int width, int height, boolean relayout) {
      this.viewLock.lock();
      if (width * height > 0 && (width != this.videoWidth || height != this.videoHeight || this.forceSize)) {
         this.videoWidth = width;
         this.videoHeight = height;
         if (relayout && (width != this.getWidth() || height != this.getHeight())) {
            ++this.busyCount;
            this.updateDisplayRect(false, width, height, false);
            this.uiHandler.removeMessages(1);
            this.uiHandler.sendEmptyMessage(1);
         }

         SDVideoView videoView = this.player.sdVideoView;
         IMediaPlayer.OnVideoSizeChangedListener listener = videoView.videoSizeCallback;
         if (listener != null) {
            listener.onVideoSizeChanged(videoView.mediaPlayer, width, height, 0, 0);
         }
      }

      this.viewLock.unlock();
   }

   /**
    * Copies one compressed frame into the given input buffer and queues it, converting the
    * millisecond pts to the microseconds MediaCodec expects. data must fit in the buffer, which
    * resetDecoderProxy sizes at 1,048,576 bytes.
    */
   private void queueInputFrame(ByteBuffer buffer, int index, byte[] data, int flags, long pts) {
      if (Build.VERSION.SDK_INT >= 16) {
         long presentationTime = pts;
         if (this.usePtsSync) {
            long delta = pts - this.lastPts;
            // Example: with lastPts 0 after hwi, a first pts of 5000 gives delta 5000 > 500, so
            // ptsOffset becomes 4985 and the frame is queued at 15 ms; a next pts of 5033 gives
            // delta 33, so it is queued at 48 ms.
            if (delta > ptsJumpThreshold) {
               this.ptsOffset += delta - ptsJumpOffset;
            }

            presentationTime = pts - this.ptsOffset;
            this.lastPts = pts;
         }

         // clear resets position and limit so that put starts at 0 and the queued size equals
         // data.length.
         buffer.clear();
         buffer.put(data);
         ((MediaCodec) this.codec).queueInputBuffer(index, 0, data.length, presentationTime * 1000L, flags);
      }

   }

   /**
    * Shared setup for both constructors. The holder callback must be added before the surface
    * exists so that surfaceCreated can start playback.
    */
   private void initView(Context context) {
      this.context = context;
      this.videoWidth = 0;
      this.videoHeight = 0;
      this.surfaceWidth = 0;
      this.surfaceHeight = 0;
      this.busyCount = 0;
      this.rotation = 0;
      this.surface = null;
      this.started = false;
      pixelFormat = AppSettings.mirrorEnhanced;
      getHolder().addCallback(this.surfaceCallback);
      configureSurfaceFormat();
      setFocusable(true);
      setFocusableInTouchMode(true);
      requestFocus();
      if (context instanceof Activity)
         ((Activity)context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
   }

   private void startPlayback() {
      if (nativeLoaded && !this.started && this.dataSource != null) {
         if (!this.dataSource.startsWith("usb://")) {
            if (this.surfaceHolder != null) {
               if (this.surface != null) {
                  try {
                     if (this.videoWidth <= 0 || this.videoHeight <= 0) {
                        return;
                     }

                     if (this.player == null) {
                        this.er(-1);
                        return;
                     }

                     this.viewLock.lock();
                     this.updateDisplayRect(true, this.videoWidth, this.videoHeight, false);
                     this.viewLock.unlock();
                     // Media types 4, 5 and 6 all set displayMode to 2.
                     if (this.player.mediaType == 4) {
                        this.displayMode = 2;
                     } else if (this.player.mediaType == 5 || this.player.mediaType == 6) {
                        this.displayMode = 2;
                     }

                     if (Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("Allwinner") && Build.MODEL != null && Build.MODEL.equalsIgnoreCase("dolphin") && this.hws != 0) {
                        this.usePtsSync = true;
                     }

                     // compatMode is 1 for a fixed list of manufacturer:model strings, for the
                     // WaxPlayService override, and for one vendor string combined with certain
                     // Build.PRODUCT prefixes.
                     boolean compatMode = false;
                     String fullInfo;
                     if (Build.MANUFACTURER != null && Build.MODEL != null) {
                        fullInfo = Build.MANUFACTURER + ":" + Build.MODEL;
                        if (fullInfo.equalsIgnoreCase("benq.suzhou:benq.IFP") || fullInfo.equalsIgnoreCase("BenQ.suzhou:RP55X") || fullInfo.equalsIgnoreCase("BenQ.suzhou:RP65X") || fullInfo.equalsIgnoreCase("BenQ.suzhou:RP75X") || fullInfo.equalsIgnoreCase("BenQ.suzhou:RP86X") || fullInfo.equalsIgnoreCase("BenQ,Inc.:RP55X") || fullInfo.equalsIgnoreCase("BenQ,Inc.:RP65X") || fullInfo.equalsIgnoreCase("BenQ,Inc.:RP75X") || fullInfo.equalsIgnoreCase("BenQ,Inc.:RP86X") || fullInfo.equalsIgnoreCase("BenQ, Inc.:RP55X") || fullInfo.equalsIgnoreCase("BenQ, Inc.:RP65X") || fullInfo.equalsIgnoreCase("BenQ, Inc.:RP75X") || fullInfo.equalsIgnoreCase("BenQ, Inc.:RP86X") || fullInfo.equalsIgnoreCase("benq.suzhou:K4451") || fullInfo.equalsIgnoreCase("EosTek(Shenzhen) Co., Ltd.:E65LX7231") || fullInfo.equalsIgnoreCase("BenQ:GS1") || fullInfo.equalsIgnoreCase("KTC, Inc.:TV828") || WaxPlayService.forceCompatMode) {
                           compatMode = true;
                        }
                     }

                     if (WaxPlayService.man.equals("XGIMI") && Build.PRODUCT != null) {
                        if (Build.PRODUCT.toLowerCase().startsWith("full_mango") || Build.PRODUCT.toLowerCase().startsWith("full_z4air") || Build.PRODUCT.toLowerCase().startsWith("full_mstarnapoli_")) {
                           compatMode = true;
                        }
                     }

                     String model = Build.MODEL;
                     if (model == null) {
                        model = "";
                     }

                     boolean useHwDecode = WaxPlayService.settings != null && WaxPlayService.settings.isVideoHwAccel();
                     int targetWidth = this.videoWidth;
                     int targetHeight = this.videoHeight;
                     // Two specific device models get fixed output sizes and forceSize, one of
                     // them only when WaxPlayService.performanceLevel is below 2.
                     if (Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("benq.suzhou") && Build.MODEL != null && Build.MODEL.equalsIgnoreCase("benq.G655")) {
                        this.forceSize = true;
                        targetWidth = 1024;
                        targetHeight = 768;
                     }

                     if (Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("Ingenic") && Build.MODEL != null && Build.MODEL.equalsIgnoreCase("RDK") && WaxPlayService.performanceLevel < 2) {
                        this.forceSize = true;
                        targetWidth = 480;
                        targetHeight = 270;
                     }

                     boolean portrait = false;
                     // Forced dimensions win over the device sizes above and are swapped when the
                     // orientation is not 0. Example: forced 1920×1080 in portrait gives a target
                     // of 1080×1920.
                     if (AppConstants.forcedWidth > 0 && AppConstants.forcedHeight > 0) {
                        portrait = AppConstants.getOrientation(context, true) != 0;
                        targetWidth = AppConstants.forcedWidth;
                        int forcedHeight = AppConstants.forcedHeight;
                        if(portrait) {
                           targetHeight = targetWidth;
                           targetWidth = forcedHeight;
                        }
                        else targetHeight = forcedHeight;
                        this.forceSize = true;
                     }

                     // Without a forced size, the target becomes the screen size whenever a
                     // current player exists.
                     if (!this.forceSize) {
                        if (WaxPlayService.currentPlayer != null) {
                           targetWidth = WaxPlayer.screenWidth;
                        }

                        if (WaxPlayService.currentPlayer != null) {
                           targetHeight = WaxPlayer.screenHeight;
                        }
                     }

                     this.decoderLock.lock();
                     String chipVendor = WaxPlayService.man;
                     String hardwareModel = model;
                     // flags pack pixelFormat into the low 8 bits and cropLimit above them; with
                     // pixelFormat 1 and cropLimit 2 that is 1 | 512 = 513.
                     long nativePlayer = this.ins(this.context, this.surface, chipVendor, hardwareModel, Build.VERSION.SDK_INT, targetWidth, targetHeight, pixelFormat | AppSettings.cropLimit << 8, compatMode ? 1 : 0, useHwDecode ? 1 : 0);
                     this.nativeHandle = nativePlayer;
                     // started becomes true even when ins returns 0, so a second startPlayback
                     // call is blocked until stopPlayback runs.
                     this.started = true;
                     if (nativePlayer != 0L) {
                        this.playerHandle = startNativeStream(nativePlayer, this.dataSource, this.player.mediaUrl, this.player.mediaType);
                     }

                     if (this.player != null && this.player.mediaType == 5) {
                        WaxPlayService.notifySessionStart(this.player.mediaUrl);
                     }

                     this.decoderLock.unlock();
                     // The native side learns the pause state right away; if pause came first,
                     // playback is stopped again with reason 1.
                     this.shs(this.playerHandle, this.paused);
                     if (this.paused != 0) {
                        this.stopPlayback(1, false);
                     }
                  } catch (Throwable e) {
                  }
               }
            }
         }
      }
   }

   /**
    * Queues one compressed frame and, in sync mode without polling, drains output right away. It
    * returns 1 on success, the drain result otherwise, and -1 when no input buffer came free or a
    * codec call threw. Any negative result resets the codec and clears hws, so later hwd calls
    * return -1.
    */
   private int putFrame(byte[] data, int flags, long pts) {
      int ret = -1;
      if (Build.VERSION.SDK_INT < 16) {
         return -1;
      }

      long startTime = AppConstants.logLevel >= 3 ? System.currentTimeMillis() : 0L;
      try {
         if (asyncMode) {
            // Example: a dequeue timeout of 500000 us gives a 500 ms budget, checked every 2 ms.
            for (int wait = (int) dequeueTimeoutUs / 1000; this.inputQueue.size() == 0 && wait > 0; wait -= 2) {
               AppConstants.sleep(2);
            }

            if (this.inputQueue.size() > 0 && Build.VERSION.SDK_INT >= 21) {
               int index = (Integer)this.inputQueue.removeFirst();
               this.queueInputFrame(((MediaCodec) this.codec).getInputBuffer(index), index, data, flags, pts);
               ret = 1;
            }
         } else {
            // Buffer arrays are fetched again on each call because MediaCodec can replace them
            // between calls.
            this.inputBuffers = ((MediaCodec) this.codec).getInputBuffers();
            this.outputBuffers = ((MediaCodec) this.codec).getOutputBuffers();
            int index = ((MediaCodec) this.codec).dequeueInputBuffer(dequeueTimeoutUs);
            if (index >= 0) {
               if (AppConstants.logLevel >= 3) {
                  Log.i("_ADJNI_", "SNV[" + (this.player != null ? this.player.playerIndex : 0) + "]dequeueInputBuffer, index = " + index);
               }

               this.queueInputFrame(this.inputBuffers[index], index, data, flags, pts);
               try {
                  // With polling on, output belongs to the polling thread, so a queued frame
                  // counts as success here.
                  if (!useOutputPolling) {
                     ret = this.drainOutput();
                  } else {
                     ret = 1;
                  }
               } catch (Exception e) {
                  ret = 1;
               }
            }
         }
      } catch (Exception e) {
      }

      if (ret < 0) {
         this.resetCodecState();
      }

      if (AppConstants.logLevel >= 3) {
         Log.i("_ADJNI_", "SNV[" + (this.player != null ? this.player.playerIndex : 0) + "]PutFrame[" + AppConstants.toHex(data, 6) + " / " + data.length + " @ " + (this.usePtsSync ? this.lastPts - this.ptsOffset : pts) + "], ret = " + ret + " in " + (System.currentTimeMillis() - startTime) + " ms");
      }

      return ret;
   }

   /**
    * Returns 0 unless the library is loaded and mediaType is 4, 5 or 6; each of those types passes
    * its own WaxPlayService value to st.
    */
   public static long startNativeStream(long handle, String url, String mediaUrl, int mediaType) {
      if (!nativeLoaded) {
         return 0L;
      }

      pixelFormat = AppSettings.mirrorEnhanced;
      if (mediaType == 4) {
         return st(handle, url, WaxPlayService.pdp, 4, mediaUrl, pixelFormat, AppSettings.reservedInt);
      }

      if (mediaType == 5) {
         return st(handle, url, WaxPlayService.pap, 5, mediaUrl, pixelFormat, AppSettings.reservedInt);
      }

      if (mediaType == 6) {
         return st(handle, url, WaxPlayService.pgp, 6, mediaUrl, pixelFormat, AppSettings.reservedInt);
      }

      return 0L;
   }

   /**
    * Dequeues output until no ready buffer remains: each buffer is released to the surface, a
    * buffers-changed event refreshes the arrays and loops again, and a format change reports the
    * new size through vc. Returns 1 if any buffer was released, 0 when nothing was ready, and -1
    * on a stall limit or when an unknown status arrives before any buffer.
    */
   private int drainOutput() {
      if (Build.VERSION.SDK_INT < 16) {
         return -1;
      }

      long timeout;
      // The first short wait applies while bufferBudget is above 0; after a frame, waits are
      // always short so the loop drains quickly.
      if (this.bufferBudget > 0) {
         timeout = outputTimeoutFast;
      } else {
         timeout = outputTimeoutUs;
      }

      int ret = -1;
      int index;
      do {
         if (AppConstants.logLevel >= 3) {
            Log.i(AppConstants.TAG, "SNV[" + (this.player != null ? this.player.playerIndex : 0) + "]dequeueOutputBuffer,timeout=" + timeout);
         }

         index = ((MediaCodec) this.codec).dequeueOutputBuffer((MediaCodec.BufferInfo) this.bufferInfo, timeout);
         if (index >= 0) {
            if (AppConstants.logLevel >= 3) {
               Log.i("_ADJNI_", "SNV[" + (this.player != null ? this.player.playerIndex : 0) + "]dequeueOutputBuffer: index = " + index + ", size = " + ((MediaCodec.BufferInfo) this.bufferInfo).size);
            }

            // A delivered buffer ends a stall run.
            this.stallCount = 0;
            if (dumpIndex > 0) {
               try {
                  ByteBuffer[] buffers = ((MediaCodec) this.codec).getOutputBuffers();
                  String path = AppConstants.dumpDir + String.format("/dump_%03d.yuv", dumpIndex);
                  File file = new File(path);
                  if (!file.exists()) {
                     file.createNewFile();
                  }

                  OutputStream stream = new FileOutputStream(file);
                  byte[] bytes = new byte[((MediaCodec.BufferInfo) this.bufferInfo).size];
                  ByteBuffer buffer = buffers[index];
                  buffer.position(((MediaCodec.BufferInfo) this.bufferInfo).offset);
                  buffer.limit(((MediaCodec.BufferInfo) this.bufferInfo).offset + ((MediaCodec.BufferInfo) this.bufferInfo).size);
                  buffer.get(bytes);
                  stream.write(bytes, 0, ((MediaCodec.BufferInfo) this.bufferInfo).size);
                  stream.close();
                  ++dumpIndex;
               } catch (Exception e) {
               }
            }

            // Release happens after the optional dump so that the dump reads the buffer before the
            // codec reuses it.
            this.releaseOutput(index);
            timeout = outputTimeoutFast;
            ret = 1;
         } else if (index == -3) {
            // Status -3 is INFO_OUTPUT_BUFFERS_CHANGED; index is set to 0 so the loop condition
            // lets the drain go on with the new arrays.
            this.stallCount = 0;
            this.outputBuffers = ((MediaCodec) this.codec).getOutputBuffers();
            timeout = outputTimeoutFast;
            if (AppConstants.logLevel >= 3) {
               Log.i("_ADJNI_", "SNV[" + (this.player != null ? this.player.playerIndex : 0) + "]i/o Buffers2 = " + this.inputBuffers.length + "/" + this.outputBuffers.length);
            }

            this.bufferBudget = WaxPlayService.flushDelayMs > 0 ? this.bufferBudget : this.inputBuffers.length;
            ret = 0;
            index = 0;
         } else {
            // Status -2 is INFO_OUTPUT_FORMAT_CHANGED; it ends this drain with 0 after vc applies
            // the new size.
            if (index == -2) {
               if (AppConstants.logLevel >= 3) {
                  Log.i("_ADJNI_", "SNV[" + (this.player != null ? this.player.playerIndex : 0) + "]dequeueOutputBuffer: INFO_OUTPUT_FORMAT_CHANGED");
               }

               this.stallCount = 0;
               MediaFormat format = ((MediaCodec) this.codec).getOutputFormat();
               int width = format.getInteger("width");
               int height = format.getInteger("height");
               // With the legacy size-clamp setting, a jump of more than 32 pixels in either
               // dimension from the hwi size is replaced by that size.
               if (AppSettings.benqLegacy && (Math.abs(width - this.lastWidth) > 32 || Math.abs(height - this.lastHeight) > 32)) {
                  width = this.lastWidth;
                  height = this.lastHeight;
               }

               this.vc(width, height, 1);
            } else {
               // Any other negative status ends the loop with ret unchanged, which stays -1 if no
               // buffer was released first.
               if (index != -1) {
                  continue;
               }

               if (AppConstants.logLevel >= 3) {
                  Log.i("_ADJNI_", "SNV[" + (this.player != null ? this.player.playerIndex : 0) + "]dequeueOutputBuffer: INFO_TRY_AGAIN_LATER");
               }

               // Status -1 is INFO_TRY_AGAIN_LATER. Without polling, the 101st consecutive one
               // returns -1; with the default maxStall of 100 the check passes 100 times first.
               if (!useOutputPolling && this.stallCount++ >= this.maxStall) {
                  ret = -1;
                  continue;
               }

               // Keeps 1 when an earlier buffer in this call was released.
               if (ret >= 0) {
                  continue;
               }
            }

            ret = 0;
         }
      } while (this.started && this.codec != null && index >= 0 && timeout > 0L);

      return ret;
   }

   private void releaseOutput(int index) {
      if (Build.VERSION.SDK_INT >= 16) {
         boolean render = this.surface != null;
         Object target = this.codec;
         if (!this.nativeStarted) {
            this.nativeStarted = true;
            svd(this.playerHandle);
         }

         // Waits in 10 ms steps, at most 2000 ms, for a holder and no pending resize or rotation.
         int wait = 2000;
         boolean active;
         while (true) {
            active = this.started;
            if (!active || this.surfaceHolder != null && this.busyCount <= 0 || wait <= 0) {
               break;
            }

            AppConstants.sleep(10);
            wait -= 10;
         }

         if (!active || wait <= 0) {
            render = false;
         }

         if (this.player == null || !this.player.isAtEnd()) {
            render = false;
         }

         this.viewLock.lock();

         try {
            // The timed overload on the mirror branch renders at a nanosecond timestamp 50 ns
            // ahead and does not consult the render flag.
            if (!mirrorMode) {
               ((MediaCodec) target).releaseOutputBuffer(index, render);
            } else {
               ((MediaCodec) target).releaseOutputBuffer(index, System.nanoTime() + 50L);
            }
         } catch (Exception e) {
         }

         this.viewLock.unlock();
         if (!this.displayLogged) {
            Log.i("_ADJNI_", "SNV[" + (this.player != null ? this.player.playerIndex : 0) + "]onFrameDisplayed...");
            this.displayLogged = true;
            if (this.dataSource != null && this.dataSource.startsWith("usb://")) {
               if (this.statusListener != null) {
                  this.statusListener.onStatus(-1, "USB");
               }
            }
         }
      }

   }

   /**
    * Drops the frame bitmap and rect and, when create is set with a positive size, makes new ones
    * of w×h. Callers passing tryLock false must already hold viewLock; with tryLock true the work
    * goes ahead even when the lock is busy.
    */
   private void updateDisplayRect(boolean create, int w, int h, boolean tryLock) {
      boolean locked = false;
      if(tryLock)
         locked = viewLock.tryLock();
      try {
         if(frameBitmap != null && !frameBitmap.isRecycled())
            frameBitmap.recycle();
      }
      catch(Exception exception) { }
      da = null;
      frameBitmap = null;
      displayRect = null;
      if(create && w > 0 && h > 0) {
         displayRect = new Rect(0, 0, w, h);
         // The bitmap config follows pixelFormat the same way configureSurfaceFormat chooses the
         // holder format.
         if(pixelFormat >= 1)
            frameBitmap = Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
         else
            frameBitmap = Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.RGB_565);
         int id;
         if(player != null)
            id = player.playerIndex;
         else
            id = 0;
         Log.i("_ADJNI_", new StringBuilder().append("SNV[").append(id).append("]DisplayRect changed to ").append(w).append(" x ").append(h).toString());
      }
      if(locked)
         viewLock.unlock();
   }

   /**
    * Clearing hws first means the reset below cannot build a new codec and hwd returns -1 until
    * setDataSource copies hws again.
    */
   private void resetCodecState() {
        clearHwSupport();
        resetDecoderProxy(false, null, null, 0, 0);
    }

    /**
     * Releases the current codec and clears its buffer state; when hws is nonzero and allowHw is
     * set, it builds a new decoder for the mime chosen by mimeOverride, retrying with fewer hints
     * after failures, and queues initBuf as codec config. Failed attempts recurse with allowHw
     * false only to clean up, and a failure at level 0 clears hws.
     */
    private void resetDecoderProxy(boolean allowHw, String mimeOverride, byte[] initBuf, int configWidth, int configHeight) {
        if (Build.VERSION.SDK_INT >= 16) {
            // Bumping the session first ends any polling thread of the old codec.
            ++sessionId;
            // Sleeps twice outputTimeoutUs in milliseconds (40 ms with the defaults) so the
            // polling thread can leave its current dequeue before the codec is stopped.
            if (useOutputPolling) {
                AppConstants.sleep((int)outputTimeoutUs / 1000 * 2);
            }
            try {
                if (codec != null) {
                    ((MediaCodec) codec).stop();
                    ((MediaCodec) codec).release();
                }
            } catch (Exception e) {
            }
            codec = null;
            bufferInfo = null;
            inputBuffers = null;
            outputBuffers = null;
            inputQueue.clear();
            stallCount = 0;
            buffersPrimed = false;
            displayLogged = false;
            bufferBudget = 1;
            // Unknown or null mimeOverride values fall back to video/avc.
            if (hws != 0 && allowHw) {
                String mime;
                if (mimeOverride != null && mimeOverride.equals("vp9")) {
                    mime = "video/x-vnd.on2.vp9";
                } else if (mimeOverride != null && mimeOverride.equals("vp8")) {
                    mime = "video/x-vnd.on2.vp8";
                } else if (mimeOverride != null && mimeOverride.equals("h265")) {
                    mime = "video/hevc";
                } else {
                    mime = "video/avc";
                }

                // Sizes of 0 or less fall back to the current video size.
                int w = configWidth > 0 ? configWidth : videoWidth;
                int h = configHeight > 0 ? configHeight : videoHeight;
                int configFlags = 0;

                String model = Build.MODEL;
                if (model != null && (model.equalsIgnoreCase("benq.G8C7") || model.equalsIgnoreCase("benq.G8D7"))) {
                    configFlags = 2;
                }

                // Each failed attempt retries with fewer low-latency hints
                for (int level = maxRetryLevel; level >= 0; --level) {
                    MediaFormat format;
                    try {
                        format = MediaFormat.createVideoFormat(mime, w, h);
                        // 0x100000 is 1,048,576 bytes, the largest frame queueInputFrame can copy.
                        format.setInteger("max-input-size", 0x100000);
                    } catch (Exception e) {
                        resetDecoderProxy(false, null, null, 0, 0);
                        if (level == 0) {
                            clearHwSupport();
                        }
                        continue;
                    }
                    try {
                        if (WaxPlayService.man.equals("XuLian")) {
                            format.setInteger("wfd-streaming", 1);
                        }
                        if (WaxPlayService.man.equals("BlueBerry")) {
                            format.setInteger("airplay-mirror-mode", 1);
                        }
                        if (WaxPlayService.man.equals("ForMovie")) {
                            format.setInteger("vendor.low-latency.enable", 1);
                        }
                        if (Build.MODEL != null && Build.MODEL.equalsIgnoreCase("BenQ.QSC2 Pro")) {
                            format.setInteger("vendor.c2-dec-fbc-disable.value", 1);
                        }
                        try {
                            // Level 2 adds the standard low-latency key on API 30 and later, level
                            // 1 and above adds the other low-latency key, and level 0 adds
                            // neither; both are skipped for one vendor string.
                            if (level >= 2) {
                                if (Build.VERSION.SDK_INT >= 30 && !WaxPlayService.man.equals("OCEANWING")) {
                                    format.setInteger("low-latency", 1);
                                }
                            }
                            if (level >= 1) {
                                if (!WaxPlayService.man.equals("OCEANWING")) {
                                    format.setInteger("lowlatency", 1);
                                }
                            }
                            if (mirrorMode) {
                                format.setInteger("codec-mirroring", 1);
                            }
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }

                    try {
                        MediaCodec created = MediaCodec.createDecoderByType(mime);
                        codec = created;

                        if (created != null) {
                            // The callback must be set before configure; in this mode buffers move
                            // through inputQueue and onOutputBufferAvailable instead of the
                            // arrays.
                            if (asyncMode && Build.VERSION.SDK_INT >= 21) {
                                created.setCallback(new MediaCodec.Callback() {
                                    @Override
                                    public void onError(MediaCodec mediaCodec, MediaCodec.CodecException error) {
                                        int id = (player != null) ? player.playerIndex : 0;
                                        Log.i("_ADJNI_", "SNV[" + id + "]MC onError(): " + error);
                                    }

                                    @Override
                                    public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
                                        // Indices that arrive after stop or reset are dropped.
                                        if (started && codec != null) {
                                            inputQueue.push(index);
                                        }
                                    }

                                    @Override
                                    public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
                                        if (started && codec != null) {
                                            releaseOutput(index);
                                        }
                                    }

                                    // Applies the same 32-pixel size clamp as the sync path before
                                    // calling vc.
                                    @Override
                                    public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat newFormat) {
                                        int w2 = newFormat.getInteger("width");
                                        int h2 = newFormat.getInteger("height");
                                        if (AppSettings.benqLegacy && (Math.abs(w2 - lastWidth) > 32 || Math.abs(h2 - lastHeight) > 32)) {
                                            w2 = lastWidth;
                                            h2 = lastHeight;
                                        }
                                        vc(w2, h2, 1);
                                    }
                                });
                            }

                            ((MediaCodec) codec).configure(format, surface, null, configFlags);
                            ((MediaCodec) codec).start();

                            // Sync mode needs a BufferInfo and the buffer arrays before the first
                            // putFrame.
                            if (!asyncMode) {
                                bufferInfo = new MediaCodec.BufferInfo();
                                inputBuffers = ((MediaCodec) codec).getInputBuffers();
                                outputBuffers = ((MediaCodec) codec).getOutputBuffers();

                                int id = (player != null) ? player.playerIndex : 0;
                                Log.i("_ADJNI_", "SNV[" + id + "]i/o Buffers = " + inputBuffers.length + "/" + outputBuffers.length + " for " + level);

                                // With a flush delay set, the budget stays at its reset value of
                                // 1, so only the first frame drains with the short timeout.
                                // Example without a delay: 8 input buffers allow 8 such frames.
                                bufferBudget = WaxPlayService.flushDelayMs > 0 ? bufferBudget : inputBuffers.length;

                                if (useOutputPolling) {
                                    // The captured session lets a reset stop this thread without a
                                    // direct reference to it.
                                    final int currentSession = sessionId;
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            while (started && currentSession == sessionId && codec != null) {
                                                try {
                                                    // A negative drain result resets the codec, which
                                                    // also ends this thread through the session check.
                                                    if (drainOutput() < 0) {
                                                        resetCodecState();
                                                    }
                                                } catch (Throwable ignored) {
                                                }
                                                AppConstants.sleep(2);
                                            }
                                        }
                                    }.start();
                                }
                            }
                        }

                        // Remembers the successful level so later resets start from it.
                        maxRetryLevel = level;
                        break;
                    } catch (Exception e) {
                    }
                    // Failure path: releases whatever codec was created; at level 0 hardware
                    // decoding is switched off.
                    resetDecoderProxy(false, null, null, 0, 0);
                    if (level == 0) {
                        clearHwSupport();
                    }
                }
                // Config data is queued with the codec-config flag at pts 0 ahead of any frame.
                if (codec != null && initBuf != null && initBuf.length > 0) {
                    putFrame(initBuf, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0L);
                }
            }
        }
    }

   private void clearHwSupport() {
      this.hws = 0;
   }

   /**
    * Skipped while paused so that pause's transparent format is not overwritten.
    */
   private void configureSurfaceFormat() {
      if (this.paused == 0) {
         try {
            if (pixelFormat >= 1) {
               this.getHolder().setFormat(PixelFormat.RGBA_8888);
               return;
            }
            this.getHolder().setFormat(PixelFormat.RGB_565);
         } catch (Exception e) {
         }
      }
   }

   /**
    * Same wait as releaseOutput: true only when playback is still running and the holder is ready
    * with no pending resize or rotation before 2000 ms run out.
    */
   private boolean waitForSurface() {
      int wait = 2000;
      boolean active;

      while (true) {
         active = this.started;
         if (!active || this.surfaceHolder != null && this.busyCount <= 0 || wait <= 0) {
            break;
         }

         AppConstants.sleep(10);
         wait -= 10;
      }

      return active && wait > 0;
   }

   /**
    * Forwards the code to the completion listener if one is set.
    */
   private void cp(int code) {
      if (this.completionListener != null) {
         this.completionListener.onCompletion(code);
      }

   }

   /**
    * Forwards the code to the error listener if one is set; its return value is ignored.
    */
   private void er(int code) {
      if (this.errorListener != null) {
         this.errorListener.onError2(code);
      }

   }

   /**
    * Decodes one compressed frame when hws is nonzero, returning -1 otherwise or for null data. A
    * missing codec is rebuilt from the hwi config and size if saved, else from this frame at the
    * video size.
    */
   private int hwd(byte[] data, long pts, int flags) {
      if (this.hws == 0) {
         return -1;
      } else if (data == null) {
         return -1;
      } else {
         this.writeFrameDump(data);
         if (this.codec == null) {
            if (this.savedConfig != null) {
               this.resetDecoderProxy(true, this.savedCodecName, this.savedConfig, this.lastWidth, this.lastHeight);
            } else {
               this.resetDecoderProxy(true, this.savedCodecName, data, this.videoWidth, this.videoHeight);
            }
         }

         int ret = 0;
         try {
            if (this.codec != null) {
               // Priming runs once per codec. With a flush delay, the same frame is queued once
               // per buffer, less one, with pts raised by 1 each time. Example: 4 input and 6
               // output buffers give 9 extra copies.
               if (!this.buffersPrimed) {
                  if (WaxPlayService.flushDelayMs > 0) {
                     int count = this.inputBuffers.length + this.outputBuffers.length - 1;
                     Log.i("_ADJNI_", "SNV[" + (this.player != null ? this.player.playerIndex : 0) + "]Flush Buffers = " + count);

                     while (this.started && count > 0) {
                        this.putFrame(data, 0, pts);
                        AppConstants.sleep(WaxPlayService.flushDelayMs);
                        --count;
                        ++pts;
                     }
                  }

                  this.buffersPrimed = true;
               }

               ret = this.putFrame(data, 0, pts);
            }
         } catch (Exception e) {
         }

         // Counts down the short-timeout budget used by drainOutput and stops at 0.
         if (this.bufferBudget > 0) {
            this.bufferBudget = this.bufferBudget - 1;
         }

         return ret;
      }
   }

   /**
    * Builds a decoder for the codec name and config, and saves a copy of both and the size so hwd
    * can rebuild the same decoder after a reset. An empty or null config leaves the earlier saved
    * config in place. pts tracking restarts at 0.
    */
   private void hwi(String codecName, byte[] config, int width, int height, int flags) {
      this.resetDecoderProxy(true, codecName, config, width, height);
      this.savedCodecName = codecName;
      if (config != null && config.length > 0) {
         this.savedConfig = new byte[config.length];
         System.arraycopy(config, 0, this.savedConfig, 0, config.length);
         this.lastWidth = width;
         this.lastHeight = height;
         this.writeFrameDump(config);
      }

      this.lastPts = 0L;
      this.ptsOffset = 0L;
   }

   /**
    * Stores the position that getCurrentPos returns. Once a pending resize is armed, the first
    * position of 1000 or more starts the width nudge 100 ms later, only once.
    */
   private void inf(int position) {
      this.currentPos = position;
      if (this.pendingResize && position >= 1000) {
         this.uiHandler.sendEmptyMessageDelayed(7, 100L);
         this.pendingResize = false;
      }

   }

   /**
    * Reports status to the listener and, for media type 5, notifies the service. When both
    * AppSettings buffer values are positive, it arms the width nudge with the maximum as offset. A
    * layout refresh is posted right away.
    */
   private void pp(int code, String message) {
      if (this.statusListener != null) {
         this.statusListener.onStatus(code, message);
      }

      if (this.player != null && this.player.mediaType == 5) {
         WaxPlayService.notifySessionPrepared(this.player.mediaUrl);
      }

      if (AppSettings.amlogicBufferMax > 0 && AppSettings.amlogicBufferMin > 0) {
         this.pendingResize = true;
         this.layoutOffset = AppSettings.amlogicBufferMax;
      }

      this.scheduleUiUpdate(0);
   }

   /**
    * Accepts 0 to 360 inclusive; busyCount is raised before posting so frames wait until uiHandler
    * applies the rotation.
    */
   private void rc(int degrees) {
      if (degrees >= 0 && degrees <= 360) {
         Message message = Message.obtain();
         message.arg1 = degrees;
         message.what = 2;
         ++this.busyCount;
         this.uiHandler.sendMessage(message);
      }

   }

   /**
    * Draws the software frame in da to the surface after waitForSurface succeeds, and only while
    * the player reports isAtEnd(); any hardware codec is released first so it no longer renders
    * into the same surface. Drawing is skipped while paused, and every Throwable during copy, dump
    * or draw is swallowed.
    */
   private void us(int unused) {
      if (this.waitForSurface()) {
         if (this.player != null && this.player.isAtEnd()) {
            if (this.codec != null) {
               this.resetDecoderProxy(false, null, null, 0, 0);
            }

            this.viewLock.lock();
            if (this.paused != 0) {
               this.viewLock.unlock();
            } else {
               try {
                  // The bitmap must match da's byte layout and size, or copyPixelsFromBuffer
                  // throws and the frame is skipped.
                  ByteBuffer buffer = ByteBuffer.wrap(this.da);
                  if (buffer != null && this.frameBitmap != null) {
                     this.frameBitmap.copyPixelsFromBuffer(buffer);
                     Canvas canvas = this.surfaceHolder.lockCanvas(this.displayRect);
                     if (canvas != null) {
                        if (dumpIndex > 0) {
                           String path = WaxPlayService.ssp + String.format("/dump_%03d.png", dumpIndex);
                           File file = new File(path);
                           OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
                           this.frameBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
                           stream.close();
                           ++dumpIndex;
                        }

                        canvas.drawBitmap(this.frameBitmap, 0.0F, 0.0F, (Paint)null);
                        this.surfaceHolder.unlockCanvasAndPost(canvas);
                     }
                  }
               } catch (Throwable e) {
               }

               this.viewLock.unlock();
            }
         }
      }

   }

   /**
    * Applies a new video size with relayout. For decoder-reported sizes with hardware acceleration
    * on, it waits up to 2000 ms for the resized surface. A pending resume schedules one redraw 500
    * ms later.
    */
   private void vc(int width, int height, int fromDecoder) {
      this.updateVideoSize(width, height, true);
      if (WaxPlayService.settings != null && WaxPlayService.settings.isVideoHwAccel() && fromDecoder != 0) {
         this.waitForSurface();
      }

      if (this.resumePending) {
         this.uiHandler.sendEmptyMessageDelayed(6, 500L);
         this.resumePending = false;
      }

   }

   /**
    * A paused view still counts as active.
    */
   public boolean isPlaybackActive() {
      if (this.paused != 0) {
         return true;
      }

      return this.started;
   }

   /**
    * viewLock is dropped around stopPlayback, which takes decoderLock and tries viewLock itself.
    * Because paused is already 1, stopPlayback keeps dataSource. The holder then becomes
    * transparent and the view fully transparent, and the native side gets the new pause state.
    */
   public void pause() {
      this.viewLock.lock();
      if (this.paused == 0) {
         this.paused = 1;
         this.viewLock.unlock();
         if (this.started) {
            this.stopPlayback(1, false);
         }

         this.viewLock.lock();
         this.getHolder().setFormat(PixelFormat.TRANSPARENT);
         AppConstants.setViewAlpha(this, 0.0F);
      }

      this.viewLock.unlock();
      if (nativeLoaded && this.playerHandle != 0L) {
         this.shs(this.playerHandle, this.paused);
      }

   }

   /**
    * Replaces any pending code 5 message, so repeated calls collapse into one refresh; a delay of
    * 0 or less posts it at once.
    */
   public void scheduleUiUpdate(int delay) {
      Message msg = Message.obtain();
      msg.what = 5;
      this.uiHandler.removeMessages(5);
      if (delay > 0) {
         this.uiHandler.sendMessageDelayed(msg, delay);
      } else {
         this.uiHandler.sendMessage(msg);
      }

   }

   /**
    * Only a paused view changes: it restores the format and full opacity, and the next vc call
    * schedules a redraw.
    */
   public void resume() {
      this.viewLock.lock();
      if (this.paused != 0) {
         this.paused = 0;
         this.resumePending = true;
         this.configureSurfaceFormat();
         AppConstants.setViewAlpha(this, 1.0F);
      }

      this.viewLock.unlock();
      if (nativeLoaded && this.playerHandle != 0L) {
         this.shs(this.playerHandle, this.paused);
      }

   }

   /**
    * Records the view's inclusive on-screen bounds. A non-positive layout width or height is taken
    * as the screen size minus the offset on both sides. Example: screen width 1920 and left 160
    * give width 1600 and layoutRight 1759. While playing, a size of 1 or less retries after 1000
    * ms.
    */
   public void updateLayout() {
      try {
         int[] screenSize = AppConstants.getScreenSize(this.context, false);
         int screenWidth = screenSize[0];
         int screenHeight = screenSize[1];
         int[] location = new int[2];
         this.getLocationOnScreen(location);
         int left = location[0];
         int top = location[1];
         int width;
         if (this.getLayoutParams().width > 0) {
            width = this.getLayoutParams().width;
         } else {
            width = screenWidth - left * 2;
         }

         int height;
         if (this.getLayoutParams().height > 0) {
            height = this.getLayoutParams().height;
         } else {
            height = screenHeight - top * 2;
         }

         this.layoutLeft = left;
         this.layoutRight = left + width - 1;
         this.layoutTop = top;
         this.layoutBottom = top + height - 1;
         if (this.started) {
            if (this.player != null && this.player.mediaType == 5) {
               WaxPlayService.notifySessionLayout(this.player.mediaUrl, left, top, width, height);
            }

            Log.i("_ADJNI_", "SNV[" + (this.player != null ? this.player.playerIndex : 0) + "]LayoutChanged to " + this.layoutLeft + "," + this.layoutTop + " " + this.layoutRight + "," + this.layoutBottom);
            if (width <= 1 || height <= 1) {
               this.scheduleUiUpdate(1000);
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Sizes the view for the video inside the player's view size and fixes the surface buffer at
    * the video size, which later triggers surfaceChanged. Mode 0 keeps a smaller video at its own
    * height, mode 3 fills the window and crops, mode 1 stretches, and other modes fit with bars.
    * Example: 1024×768 video in 1920×1080 gives 1440×1080 in mode 2, 1920×1440 with a top margin
    * of 180 in mode 3, and 1024×768 in mode 0.
    */
   public void applyDisplayMode(int mode, float ratio) {
      try {
         ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
         int widthPixels = this.context.getResources().getDisplayMetrics().widthPixels;
         int windowWidth;
         int windowHeight;
         if (!WaxPlayService.altLayout) {
            windowWidth = this.player.viewWidth;
            windowHeight = this.player.viewHeight;
         } else {
            windowWidth = this.player.viewWidth;
            windowHeight = this.player.viewHeight;
         }

         float aspect = (float)this.videoWidth / this.videoHeight;
         this.videoAspect = aspect;
         // With more than one player and no casting, mode 3 becomes mode 0 when the zoom setting
         // is 2 and mode 1 otherwise, and the player's scaleMode records that setting.
         if (mode == 3 && WaxPlayer.playerCount > 1 && !this.player.isCasting) {
            int zoom = AppSettings.zoom;
            if (zoom == 2) {
               mode = 0;
            } else {
               mode = 1;
            }

            this.player.scaleMode = zoom;
         }

         float windowW = windowWidth;
         float windowH = windowHeight;
         float windowAspect = windowW / windowH;
         // A ratio above 0.01 replaces the video's own aspect.
         if (!(ratio <= 0.01F)) {
            aspect = ratio;
         }

         int effectiveMode;
         // When the orientation setting is -1 and the aspects differ by less than 0.3, stretching
         // is used, since the distortion stays small.
         if (AppSettings.landscapeOrientation == -1 && Math.abs(windowAspect - aspect) < 0.3F) {
            effectiveMode = 1;
         } else {
            effectiveMode = mode;
         }

         this.surfaceWidth = this.videoWidth;
         this.surfaceHeight = this.videoHeight;
         if (effectiveMode == 0 && this.surfaceWidth < windowWidth && this.surfaceHeight < windowHeight) {
            layoutParams.width = (int)(this.surfaceHeight * aspect);
            layoutParams.height = this.surfaceHeight;
         } else if (effectiveMode == 3) {
            // Mode 3 covers the window: the side that would fall short is enlarged past the
            // window.
            layoutParams.width = windowAspect > aspect ? windowWidth : (int)(windowH * aspect);
            layoutParams.height = windowAspect < aspect ? windowHeight : (int)(windowW / aspect);
         } else {
            boolean fill = effectiveMode == 1;
            layoutParams.width = !fill && !(windowAspect < aspect) ? (int)(windowH * aspect) : windowWidth;
            layoutParams.height = !fill && !(windowAspect > aspect) ? (int)(windowW / aspect) : windowHeight;
         }

         this.setLayoutParams(layoutParams);
         try {
            // The cast fails unless the parent is a RelativeLayout, and the margin step is then
            // skipped. The top margin is reset when leaving mode 3.
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)this.getLayoutParams();
            if (effectiveMode == 3) {
               relativeParams.setMargins(relativeParams.leftMargin, (layoutParams.height - windowHeight) / 2, relativeParams.rightMargin, relativeParams.bottomMargin);
               this.setLayoutParams(relativeParams);
            } else if (this.displayMode == 3) {
               relativeParams.setMargins(relativeParams.leftMargin, 0, relativeParams.rightMargin, relativeParams.bottomMargin);
               this.setLayoutParams(relativeParams);
            }
         } catch (Exception e) {
         }

         this.getHolder().setFixedSize(this.surfaceWidth, this.surfaceHeight);
         Log.i("_ADJNI_", "SNV[" + (this.player != null ? this.player.playerIndex : 0) + "]VIDEO: " + this.videoWidth + "x" + this.videoHeight + "x" + this.videoAspect + " Surface: " + this.surfaceWidth + "x" + this.surfaceHeight + " LP: " + layoutParams.width + "x" + layoutParams.height + " Window: " + windowWidth + "x" + windowHeight + "x" + windowAspect);
         // The requested mode, after the multi-player mapping, is stored, not effectiveMode;
         // message 1 reapplies it.
         this.displayMode = mode;
         this.scaleRatio = ratio;
         this.invalidate();
         this.scheduleUiUpdate(100);
      } catch (Exception e) {
      }

   }

   /**
    * Returns a fixed value whatever the source.
    */
   public long getDuration() {
      return 230400000L;
   }

   public interface OnCompletionListener {
      void onCompletion(int code);
   }

   public interface OnErrorListener {
      boolean onError2(int code);
   }

   public interface OnStatusListener {
      void onStatus(int code, String message);
   }

   /**
    * Copies the service's hws value for this source and resets per-source state. It returns 0 even
    * when startPlayback does nothing yet; surfaceCreated retries the start once the surface
    * exists.
    */
   public synchronized int setDataSource(String path) {
      if (!nativeLoaded) {
         this.er(-1);
         return -1;
      } else {
         this.hws = WaxPlayService.hws;
         this.nativeStarted = false;
         this.currentPos = 0;
         this.dataSource = path;
         this.startPlayback();
         return 0;
      }
   }

   /**
    * Returns -1 only when the library is not loaded; otherwise 0, even if nothing was playing.
    * Handles are captured before they are zeroed, so the async thread still stops the right
    * instance while this thread sleeps 1000 ms. The codec and bitmap are released even when
    * playback had already stopped.
    */
   public synchronized int stopPlayback(final int reason, boolean asyncStop) {
      if (!nativeLoaded) {
         return -1;
      } else {
            try {
               this.decoderLock.lock();
               if (this.started) {
                  this.started = false;
                  if (!asyncStop) {
                     this.spv(this.context, this.playerHandle, this.nativeHandle, reason);
                  } else {
                     final Context ctx = this.context;
                     final long phandle = this.playerHandle;
                     final long nhandle = this.nativeHandle;
                     (new Thread() {
                        @Override
                        public void run() {
                           SDNativeView.this.spv(ctx, phandle, nhandle, reason);
                        }
                     }).start();
                     AppConstants.sleep(1000);
                  }

                  this.nativeHandle = 0L;
                  this.playerHandle = 0L;
                  if (this.player != null && this.player.mediaType == 5) {
                     WaxPlayService.notifySessionStop(this.player.mediaUrl);
                  }
               }

               this.decoderLock.unlock();
               this.resetDecoderProxy(false, (String)null, (byte[])null, 0, 0);
               this.updateDisplayRect(false, this.videoWidth, this.videoHeight, true);
            } catch (Throwable e) {
            }

            // dataSource is kept while paused so the source is still set afterwards.
            if (this.paused == 0) {
               this.dataSource = null;
            }

            return 0;

      }
   }

   public long getCurrentPos() {
      return this.currentPos;
   }

   public int getVideoHeight() {
      return this.videoHeight;
   }

   public int getVideoWidth() {
      return this.videoWidth;
   }

   /**
    * getDefaultSize uses the video size only for an unspecified spec; otherwise the spec size
    * wins.
    */
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      this.setMeasuredDimension(getDefaultSize(this.videoWidth, widthMeasureSpec), getDefaultSize(this.videoHeight, heightMeasureSpec));
   }

   public void setOnCompletionListener(OnCompletionListener listener) {
      this.completionListener = listener;
   }

   public void setOnErrorListener(OnErrorListener listener) {
      this.errorListener = listener;
   }

   public void setOnPreparedListener(OnStatusListener listener) {
      this.statusListener = listener;
   }

   /**
    * Turns toward the target in up to five equal integer steps, used only when the step is
    * positive, then snaps to the exact angle. Example: 0 to 93 steps 18 five times to 90, then
    * snaps to 93; 90 to 0 has a negative step and snaps at once.
    */
   public void setVideoRotation(int targetRotation) {
      int step = (targetRotation - this.rotation) / 5;
      int applied = 0;

      try {
         while(step > 0 && applied < 5) {
            this.rotation += step;
            this.setRotation((float)this.rotation);
            ++applied;
         }

         if(this.rotation != targetRotation) {
            this.rotation = targetRotation;
            this.setRotation((float)targetRotation);
         }
      }
      catch(Exception exception) { }
   }

   static {
      // The full library path is tried first and the library name second; nativeLoaded stays false
      // if both fail, and every native entry point is then skipped.
      asyncMode = false;
      dequeueTimeoutUs = 500000L;
      outputTimeoutUs = 20000L;
      outputTimeoutFast = 2000L;
      maxRetryLevel = 2;
      useOutputPolling = true;
      ptsJumpThreshold = 500L;
      ptsJumpOffset = 15L;
      dumpStream = null;
      dumpFile = null;
      Log.i("_ADJNI_", "SNV[0]SDNativeView(load " + WaxPlayService.nativeLibPath + ")");
      try {
         System.load(WaxPlayService.nativeLibPath);
         AppConstants.sleep(100);
         nativeLoaded = true;
      } catch (Throwable e) {
      }

      try {
         if(!nativeLoaded) {
            System.loadLibrary(WaxPlayService.nativeLibName);
            AppConstants.sleep(100);
            nativeLoaded = true;
         }
      }
      catch(Throwable e) { }

      // MediaCodec.setCallback needs API 21, so async mode is turned off on older devices.
      if (asyncMode && Build.VERSION.SDK_INT < 21) {
         asyncMode = false;
      }

   }
}
