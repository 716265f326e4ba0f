/*
 * Shows a small cursor image in a system overlay window and moves it to the positions held in the
 * shared WaxPlayService.i2 and j2 fields. All state is static, so there is one cursor per process.
 * show must run first: it checks overlay permission, creates the WindowManager, the layout
 * parameters and the image view once, reads the screen size and places the cursor. moveTo then
 * clamps the coordinates, adds or updates the window and restarts a timer that removes the cursor
 * after hideDelayMs without movement.
 */
package overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.airplayer2.R;
import com.evmenex.droidsender.delegate.AppConstants;

import java.util.Timer;
import java.util.TimerTask;

public class CursorOverlay {
    private static WindowManager windowManager = null;
    private static WindowManager.LayoutParams layoutParams = null;
    /**
     * True while cursorLayout is attached to the window manager; decides between addView and
     * updateViewLayout.
     */
    private static boolean visible = false;
    private static LinearLayout cursorLayout = null;
    /**
     * Position of the last applied move, compared with moveThreshold to skip small moves.
     */
    private static int lastX = 0;
    private static int lastY = 0;
    private static int screenWidth;
    private static int screenHeight;
    private static Timer hideTimer = null;
    private static TimerTask hideTask = null;
    /**
     * Restarted on every applied move, so the cursor disappears only after this long without one.
     */
    public static int hideDelayMs = 15000; // 15 seconds timeout
    /**
     * While visible, a move of at most this many pixels on both axes from the last applied
     * position is ignored.
     */
    public static int moveThreshold = 10;

    /**
     * Called from the timer thread as well as directly; removeView throws when the view is not
     * attached, the empty catch absorbs that, and visible is cleared either way.
     */
    public static synchronized void hide() {
        try {
            if (windowManager != null && layoutParams != null) {
                windowManager.removeView(cursorLayout);
                layoutParams.y = -1;
                layoutParams.x = -1;
            }
        } catch (Exception e) {
        }
        visible = false;
    }

    public static synchronized void moveTo(int x, int y) {
        // Clamped into 0..width-1 and 0..height-1 and written back, so other readers of i2 and j2
        // see the clamped values. Example: on a 1920 by 1080 screen, moveTo(2000, -5) stores 1919
        // and 0.
        WaxPlayService.i2 = x;
        WaxPlayService.j2 = y;
        if(WaxPlayService.i2<0) WaxPlayService.i2=0;
        if(WaxPlayService.j2<0) WaxPlayService.j2=0;
        if(WaxPlayService.i2>=screenWidth) WaxPlayService.i2=screenWidth-1;
        if(WaxPlayService.j2>=screenHeight) WaxPlayService.j2=screenHeight-1;
        // A small move is dropped without restarting the hide timer; with a threshold of 10, going
        // from 100,100 to 108,95 does nothing.
        if(visible
        		&& Math.abs(lastX - WaxPlayService.i2) <= moveThreshold
        		&& Math.abs(lastY - WaxPlayService.j2) <= moveThreshold)
        	return;
        try {
            if (windowManager != null && layoutParams != null) {
            	layoutParams.x = WaxPlayService.i2;
                layoutParams.y = WaxPlayService.j2;
                if (!visible) {
                    windowManager.addView(cursorLayout, layoutParams);
                    visible = true;
                } else
                    windowManager.updateViewLayout(cursorLayout, layoutParams);
            }
            // Skipped if a window call throws; lastX and lastY are still updated below, and visible
            // is set only by a successful add.
            scheduleHide();
        } catch (Exception e) {
        }
        lastX = WaxPlayService.i2;
        lastY = WaxPlayService.j2;
    }

    public static boolean show(Context context, boolean force_center_position) {
        // On API 23 and later, with a target of 23 or more, show returns false without creating
        // anything when overlay permission is missing.
        if (Build.VERSION.SDK_INT >= 23 && context.getApplicationInfo().targetSdkVersion >= 23) {
            if (!AppConstants.canDrawOverlays(context.getApplicationContext())) {
                return false;
            }
        }
        boolean ret = true;
        try {
            if (windowManager == null) {
                windowManager = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
            }
            if (windowManager != null && layoutParams == null) {
                layoutParams = new WindowManager.LayoutParams();
                layoutParams.x = layoutParams.y = -1;
            }

            // Read on every show, so moveTo clamps against the current display size.
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();

        	// In effect, API 26 and later get TYPE_APPLICATION_OVERLAY and every lower level gets
        	// TYPE_SYSTEM_ALERT.
        	if(Build.VERSION.SDK_INT>=23) {
        		layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
	            if(Build.VERSION.SDK_INT>=26){
	            	if(Build.VERSION.SDK_INT<24)
	            		layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
	            }else
	            	layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        	}else
        		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            // The window takes neither focus nor touches, so input keeps going to the app beneath
            // it, and it may extend past the screen decorations.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            layoutParams.format = PixelFormat.TRANSPARENT;

            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            layoutParams.width   = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height  = ViewGroup.LayoutParams.WRAP_CONTENT;

            // The image view is built once and reused by later calls.
            if (cursorLayout == null) {
                ImageView img = new ImageView(context);
                img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                img.setImageResource(R.drawable.drawcursor);
                cursorLayout = new LinearLayout(context);
                cursorLayout.setBackgroundColor(Color.TRANSPARENT);
                cursorLayout.setOrientation(LinearLayout.HORIZONTAL);
                cursorLayout.setGravity(Gravity.CENTER);
                cursorLayout.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                cursorLayout.addView(img);
            }

            // A negative, off-screen or forced position is replaced by the screen centre, for
            // example 960,540 on a 1920 by 1080 display.
            if (WaxPlayService.i2 < 0 || WaxPlayService.j2 < 0 || WaxPlayService.i2 >= screenWidth
                    || WaxPlayService.j2 >= screenHeight || force_center_position) {
            	WaxPlayService.i2 = screenWidth / 2;
            	WaxPlayService.j2 = screenHeight / 2;
            }
            // lastX is set beyond the threshold from any on-screen x, so moveTo always places the
            // cursor at the target and restarts the timer, also when it is already shown.
            lastX = -moveThreshold - 1;
            lastY = WaxPlayService.j2;
            moveTo(WaxPlayService.i2, WaxPlayService.j2);
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    // Cancel timer
    private static void cancelHideTimer() {
        if (hideTimer == null)
            return;

        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    // Delay to hide
    private static void scheduleHide() {
        // Cancels any pending hide and schedules a new one on a fresh daemon timer; the task
        // clears hideTimer before hiding, so the next move builds a new timer.
        cancelHideTimer();
        if (hideTimer == null) {
            hideTimer = new Timer(true);

            try {
                hideTask = new TimerTask() {
                    public void run() {
                        synchronized (CursorOverlay.class) {
                            if (hideTask != this) return;
                            hideTimer = null;
                            hide();
                        }
                    }
                };
                // Timer.schedule throws IllegalStateException on a cancelled timer and
                // IllegalArgumentException on a negative delay; both are ignored, which leaves the
                // cursor with no automatic hide.
                hideTimer.schedule(hideTask, hideDelayMs);
            } catch (IllegalArgumentException exception) {
            } catch (IllegalStateException exception) {
            }
        }
    }

}
