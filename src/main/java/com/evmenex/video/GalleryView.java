/*
 * Runs a slideshow gallery. shuffleImages orders the drawable images and calls start, which
 * creates a daemon Timer. The timer posts message 0 to a Handler made on the constructing thread,
 * and that Handler runs scrollStep to move the selection by one image with a synthetic D-pad key,
 * bouncing between the ends. The started flag is shared state: the Handler reads it to drop
 * messages that arrive after stop. stop cancels the timer, clears the adapter and displayImages so
 * the next shuffleImages rebuilds them, fades the view out and restores the sound setting saved by
 * start.
 */
package com.evmenex.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Gallery;

import com.evmenex.ui.PlayerFragment;
import app.res.DrawableIds;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"NewApi", "NewApi", "NewApi", "NewApi", "ParserError", "ParserError"})
public class GalleryView extends Gallery {

    private Handler handler;
    // Guards start and stop against running twice, and lets the Handler ignore timer ticks once
    // stop has run.
    private boolean started;
    // Sound-effects setting saved by start and restored by stop.
    private boolean soundEffectsWereEnabled;
    private Timer timer;
    private TimerTask timerTask;
    private int halfWidth;
    private int position;
    private int imageCount;
    private boolean scrollRight;
    // The random branch of shuffleImages rewrites this array in place, so its order can differ
    // between calls.
    private Integer sourceImages[] = {DrawableIds.GALLERY_IMAGE, DrawableIds.GALLERY_IMAGE_ALT};
    private Integer displayImages[];
    private GalleryAdapter adapter;
    private Context context;
    public AttributeSet attributeSet;
    public int defStyle;
    // Rotation applied by shuffleImages when useRandomOrder is false. It is static, so every
    // instance shares it.
    public static int startOffset;
    public PlayerFragment config;
    private static boolean useRandomOrder;

    public GalleryView(Context context) {
        super(context);
        started = false;
        soundEffectsWereEnabled = false;
        timer = null;
        timerTask = null;
        position = 0;
        imageCount = 0;
        scrollRight = true;
        adapter = null;
        this.context = null;
        // Created on the constructing thread, so the timer's messages are handled there rather
        // than on the timer thread.
        handler = new Handler() {

            public void handleMessage(Message message) {
                if (!isStarted(GalleryView.this))
                    return;
                switch (message.what) {
                    case 0:
                        advance(GalleryView.this);
                        break;

                    default:
                        return;
                }
                super.handleMessage(message);
            }
        };
        this.context = context;
        setStaticTransformationsEnabled(true);
    }

    static Handler peekHandler(GalleryView gallerymanager) {
        return gallerymanager.handler;
    }

    static boolean isStarted(GalleryView gallerymanager) {
        return gallerymanager.started;
    }

    static void advance(GalleryView gallerymanager1) {
        gallerymanager1.scrollStep();
    }


    // Walks back and forth. With 3 images the position goes 0→1→2, then 2→1→0, then 0→1 again. Key
    // codes 22 and 21 are KEYCODE_DPAD_RIGHT and KEYCODE_DPAD_LEFT, which Gallery.onKeyDown turns
    // into moves to the next or previous item.
    private void scrollStep() {
        if (imageCount == 1) {
            return;
        } else if (position == 0) {
            position++;
            scrollRight = true;
            onKeyDown(22, null);
        } else if (position == imageCount - 1) {
            position--;
            scrollRight = false;
            onKeyDown(21, null);
        } else {
            if (scrollRight)
                position++;
            else
                position--;
            if (scrollRight)
                Log.i("_ADJNI_", "GV[" + (config != null ? config.playerIndex : 0) + "]scroll to right");
            else
                Log.i("_ADJNI_", "GV[" + (config != null ? config.playerIndex : 0) + "]scroll to left");
            if (scrollRight)
                onKeyDown(22, null);
            else
                onKeyDown(21, null);
        }
    }

    private void start() {
        if (started) {
            return;
        }
        // A daemon timer thread does not keep the process alive.
        timer = new Timer(true);
        // Periodically posts a scroll step to the UI thread
        timerTask = new TimerTask() {

            public void run() {
                // Drops any step still queued before posting a new one, so at most one step is
                // pending.
                peekHandler(GalleryView.this).removeMessages(0);
                peekHandler(GalleryView.this).sendEmptyMessage(0);
            }
        };
        try {
            // Period is in milliseconds: 21,600,000 ms is six hours, for both the first delay and
            // each repeat.
            timer.schedule(timerTask, 21600000L, 21600000L);
        } catch (IllegalArgumentException e) {
            Log.i("_ADJNI_", "GV[" + (config != null ? config.playerIndex : 0) + "]init global Timer error!");
        } catch (IllegalStateException e) {
            Log.i("_ADJNI_", "GV[" + (config != null ? config.playerIndex : 0) + "]Timer state error!");
        }
        // Gallery.onKeyDown plays a navigation sound on each move, so sound is muted while the
        // show runs.
        soundEffectsWereEnabled = isSoundEffectsEnabled();
        setSoundEffectsEnabled(false);
        // The adapter is built only on the first start after construction or stop, so
        // displayImages must already have been set by shuffleImages.
        if (adapter == null) {
            adapter = new GalleryAdapter(context, displayImages);
            adapter.sizeProvider = config;
            adapter.loadImages();
            setSpacing(-1);
            setAdapter(adapter);
            imageCount = getAdapter().getCount();
            setAnimationDuration(5000);
            position = 0;
            setSelection(0, true);
        }
        // 4 is View.INVISIBLE, the state stop leaves the view in; 0 is VISIBLE.
        if (getVisibility() == 4) {
            setVisibility(0);
            startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        }
        started = true;
        Log.i("_ADJNI_", "GV[" + (config != null ? config.playerIndex : 0) + "]GalleryView start!");
    }

    // Cancels the timer first; the cleared started flag makes any message already queued a no-op.
    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        clearAnimation();
        timer.cancel();
        adapter.recycle();
        setAdapter(adapter);
        adapter.sizeProvider = null;
        adapter = null;
        // Nulling these forces the next start to build a fresh adapter from the next shuffle.
        displayImages = null;
        removeAllViewsInLayout();
        setVisibility(4);
        startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
        setSoundEffectsEnabled(soundEffectsWereEnabled);
        Log.i("_ADJNI_", "GV[" + (config != null ? config.playerIndex : 0) + "]GalleryView cancel!");
    }


    // Fills displayImages and then starts the show.
    public synchronized void shuffleImages() {
        Random random = new Random(System.currentTimeMillis());
        int counter = sourceImages.length;
        displayImages = new Integer[counter];
        int localCount = counter;
        int i = 0;
        while (i < counter) {
            int targetIndex;
            if (useRandomOrder) {
                // Picks from the first localCount entries, then moves the last unpicked entry into
                // the picked slot. With {A,B}: picking 0 gives A and the array becomes {B,B}, and
                // the next pick gives B.
                targetIndex = Math.abs(random.nextInt()) % localCount;
                displayImages[i] = sourceImages[targetIndex];
                localCount--;
                if (targetIndex < localCount)
                    sourceImages[targetIndex] = sourceImages[localCount];
            } else {
                // Rotation: with 2 images and startOffset 1, the order is index 1 and then index
                // 0.
                targetIndex = (i + startOffset) % counter;
                displayImages[i] = sourceImages[targetIndex];
            }
            Log.i("_ADJNI_", "GV[" + (config != null ? config.playerIndex : 0) + "]mImages[" + i + "] = " + displayImages[i]);
            ++i;
        }
        start();
    }

    public boolean isRunning() {
        if (!started) {
            return false;
        }
        return true;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Half the content width, for example (800 − 0 − 0) / 2 = 400.
        halfWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        super.onSizeChanged(w, h, oldw, oldh);
    }


    public GalleryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        started = false;
        soundEffectsWereEnabled = false;
        timer = null;
        timerTask = null;
        position = 0;
        imageCount = 0;
        scrollRight = true;
        adapter = null;
        this.context = null;
        handler = new Handler() {
            public void handleMessage(Message message) {
                if (!isStarted(GalleryView.this))
                    return;
                switch (message.what) {
                    case 0:
                        advance(GalleryView.this);
                        break;

                    default:
                        return;
                }
                super.handleMessage(message);
            }
        };
        this.context = context;
        setStaticTransformationsEnabled(true);
        attributeSet = attrs;
        this.defStyle = defStyle;
    }

    // Returns true and leaves the transformation as given, so each child is drawn with it
    // unchanged.
    protected boolean getChildStaticTransformation(View child, Transformation transformation) {
        return true;
    }


}
