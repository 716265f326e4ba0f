/*
 * Shows a text message in a reused view, placed at one of nine screen slots, and hides it when its
 * time runs out. showInternal builds or reuses the Toast and its inflated view, then passes the
 * view to the overlay helper, adds it through the window manager, or shows it as a plain Toast. On
 * the last two paths it posts hideTask, which takes one displayDuration from the remaining time
 * per run and calls hide once nothing is left. All state is static, and showInternal and hideTask
 * run under the same lock.
 */
package app.res;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;

/**
 * Shows short toast-style messages. The message view is added through the window manager when possible,
 * handed to an overlay helper when the app may not draw overlays, or shown as a plain Toast otherwise.
 */
public abstract class ToastHelper {

	/**
	 * Holds the id returned by the overlay helper; hide passes it back to that helper.
	 */
	private static int lastToastId = -1;
	private static Handler handler;
	private static Toast currentToast = null;
	private static int currentType = -1;
	private static boolean currentLarge = false;
	private static int currentLayout = -1;
	private static int currentRotation = -1;
	private static WindowManager windowManager;
	private static WindowManager.LayoutParams windowParams;
	/**
	 * Tick length in ms. For example, a display_duration of 1800 gives ticks at 500, 1000, 1500
	 * and 2000 ms with 1300, 800, 300 and -200 left, so the view stays up for about 2000 ms.
	 */
	private static int displayDuration = 500;
	private static int remainingDuration;

	/**
	 * Package-private accessors that hideTask uses to read the shared static state.
	 */
	static Handler getHandler() {
		return handler;
	}

	static Toast getToast() {
		return currentToast;
	}

	static int getDuration() {
		return displayDuration;
	}

	static int getRemaining() {
		return remainingDuration;
	}

	static Object getLock() {
		return lock;
	}

	static Runnable getHideTask() {
		return hideTask;
	}

	static WindowManager getWindowManager() {
		return windowManager;
	}

	static WindowManager.LayoutParams getWindowParams() {
		return windowParams;
	}

	static void setRemaining(int remaining) {
		remainingDuration = remaining;
	}

	/**
	 * Held by showInternal and hideTask, so a tick cannot run while the view is being rebuilt.
	 */
	private final static Object lock = new Object();

	private static Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			synchronized (lock) {
				try {
					// The time is taken off before the check, so the first tick after a show
					// already counts one full period.
					setRemaining(getRemaining() - getDuration());
					if (getToast() != null && getRemaining() > 0) {
						getToast().getView();
						// With no window manager, the plain Toast is shown again on each tick so
						// it stays on screen while time remains.
						if (getWindowManager() == null || getWindowParams() == null)
							getToast().show();
						getHandler().postDelayed(getHideTask(), getDuration());
					} else {
						hide();
					}
				} catch (Exception e) {
					// Any failure during a tick ends the display.
					hide();
				}
			}
		}
	};

	private static boolean overlayShown = false;
	private static boolean overlayNeeded = false;

	public static void hide() {
		try {
			// On the overlay path the helper is called again with the last id, an empty message
			// and no view.
			if (overlayNeeded) {
				AppConstants.showOverlayToast(lastToastId, null, "", 0, null, 0, 0, 0);
			}
			if (currentToast != null) {
				// Uses the same test as the show path: a view added through the window manager is
				// removed there, and a plain Toast is cancelled. Exceptions are ignored.
				if (windowManager != null && windowParams != null) {
					View view = currentToast.getView();
					windowManager.removeView(view);
				} else {
					currentToast.cancel();
				}
			}
		} catch (Exception e) {
		}
		// Cleared in every case, so the next show adds the view again.
		overlayShown = false;
	}

	public static void show2(Context context, int pos, boolean large, String msg, int display_duration) {
		// Uses the standard toast layout and passes the large flag through.
		showInternal(context, LayoutIds.toastLayout, pos, large, msg, display_duration);
	}

	public static void showAt(Context context, int layout, int pos, String msg, int display_duration) {
		// The caller picks the layout; the message is never shown large.
		showInternal(context, layout, pos, false, msg, display_duration);
	}

	private static void showInternal(Context context, int layout, int pos, boolean large, String msg, int display_duration) {

		if (context == null)
			return;
		if (handler == null) {
			// Created once and bound to the main looper of the first context passed in.
			handler = new Handler(context.getMainLooper());
		}
		int width = 0;
		int height = 0;
		if (windowManager == null) {
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}
		if (windowManager != null && windowParams == null) {
			windowParams = new WindowManager.LayoutParams();
		}

		int rotation = 0;
		synchronized (lock) {
			overlayNeeded = false;
			// Worked out again on each call: true only on API 23+ with targetSdkVersion 23+ when
			// drawing overlays is not allowed.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context.getApplicationInfo().targetSdkVersion >= 23
					&& !AppConstants.canDrawOverlays(context.getApplicationContext())) {
				overlayNeeded = true;
			}

			if (msg == null || msg.length() == 0) {
				// A null or empty message works as a hide request, but only when it matches the
				// slot and size on screen; otherwise the call does nothing.
				if (currentLarge == large && currentType == pos) {
					hide();
				}
				return;
			}

			try {
				// Cancels the pending tick so a new message starts its countdown again.
				getHandler().removeCallbacks(hideTask);
			} catch (Exception e2) {
			}

			// a failure leaves the remaining display values at 0
			try {
				width = windowManager.getDefaultDisplay().getWidth();
				height = windowManager.getDefaultDisplay().getHeight();
				rotation = windowManager.getDefaultDisplay().getRotation();
				// Maps 180 to 0 and 270 to 90, so the rebuild check below tells apart only two
				// orientations.
				if (rotation == Surface.ROTATION_180) {
					rotation = 0;
				} else if (rotation == Surface.ROTATION_270) {
					rotation = Surface.ROTATION_90;
				}
			} catch (Exception e1) {
			}

			// The margin dimension in pixels, used as the offset from the screen edges.
			final float scale = context.getResources().getDimension(DimenIds.toastMargin);
			int x = 0;
			int y = 0;
			int gravity = Gravity.TOP | Gravity.LEFT;
			// Slots run 1 to 9, left to right and top to bottom. An axis that is centred gets
			// offset 0, and any other pos keeps top-left with both offsets 0.
			if (pos == 1) {
				gravity = Gravity.TOP | Gravity.LEFT;
				x = (int) scale;
				y = (int) scale;
			} else if (pos == 2) {
				gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				x = 0;
				y = (int) scale;
			} else if (pos == 3) {
				gravity = Gravity.TOP | Gravity.RIGHT;
				x = (int) scale;
				y = (int) scale;
			} else if (pos == 4) {
				gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				x = (int) scale;
				y = 0;
			} else if (pos == 5) {
				gravity = Gravity.CENTER;
				x = 0;
				y = 0;
			} else if (pos == 6) {
				gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				x = (int) scale;
				y = 0;
			} else if (pos == 7) {
				gravity = Gravity.BOTTOM | Gravity.LEFT;
				x = (int) scale;
				y = (int) scale;
			} else if (pos == 8) {
				gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				x = 0;
				y = (int) scale;
			} else if (pos == 9) {
				gravity = Gravity.BOTTOM | Gravity.RIGHT;
				x = (int) scale;
				y = (int) scale;
			}
			// A change in layout, slot, size or orientation removes the old view and rebuilds it;
			// otherwise the existing view is updated in place.
			if (currentLayout != layout || currentType != pos || currentLarge != large || currentRotation != rotation) {
				hide();
				currentToast = null;
			}

			View view;
			if (currentToast == null) {
				currentToast = new Toast(context);
				currentToast.setGravity(gravity, x, y);
				view = LayoutInflater.from(context).inflate(layout, null);
				currentToast.setView(view);
				if (windowParams != null && windowManager != null) {
					windowParams.x = x;
					windowParams.y = y;
					windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
					windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
					// For example, on a 1920x1080 display with a 16 px margin: x is 0, width is
					// 1904 and height is 270.
					if (large && width > 0 && height > 0) {
						windowParams.x = 0;
						windowParams.width = width - (int) scale;
						windowParams.height = height / 4;
					}
					windowParams.gravity = gravity;
					// The view takes neither focus nor touches, so input goes to the windows
					// beneath it.
					windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
					windowParams.format = PixelFormat.RGBA_8888;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && context.getApplicationInfo().targetSdkVersion >= 26) {
						windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
					} else {
						windowParams.type = WindowManager.LayoutParams.TYPE_TOAST;
					}
				}
			} else {
				view = currentToast.getView();
			}
			LinearLayout msgroot = (LinearLayout) view.findViewById(ViewIds.toastRoot);
			TextView msgview = (TextView) view.findViewById(ViewIds.toastText);
			if (!WaxPlayService.man.equals("OCEANWING")) {
				// A 1280x800 display (exactly 1024000 pixels) gets 15/4, and a 1920x1080 display
				// gets 20/6. When the display query failed, both sizes are 0 and the smaller
				// values apply. The overlay path multiplies them, for example 20 becomes 80 and 6
				// becomes 12.
				int hpadding = width * height > 1024000 ? 20 : 15;
				int vpadding = width * height > 1024000 ? 6 : 4;
				if (overlayNeeded) {
					hpadding *= 4;
					vpadding *= 2;
				}
				if (large) {
					msgroot.setPadding(hpadding, hpadding, hpadding, hpadding);
				} else {
					msgroot.setPadding(vpadding, vpadding, vpadding, vpadding);
				}
			} else {
				// Measured first so the corner radius can be half the measured height, which
				// rounds the ends fully.
				msgroot.measure(0, 0);

				GradientDrawable gd = new GradientDrawable();
				gd.setShape(GradientDrawable.RECTANGLE);
				gd.setColor(Color.argb(0xA2, 64, 64, 64));
				gd.setCornerRadius(msgroot.getMeasuredHeight() / 2);
				view.setBackgroundDrawable(gd);

				view.setPadding(50, 10, 50, 10);
			}
			msgview.setTextColor(Color.WHITE);
			msgview.setText(msg);
			// msgview now points to the sub-text, whose size is the base for the large main text
			// at 4/3 (24 px becomes 32 px); the sub-text is then hidden.
			msgview = (TextView) view.findViewById(ViewIds.toastSubText);
			if (large && width > 0 && height > 0) {
				int textSize = (int) msgview.getTextSize();
				if (textSize > 0)
					((TextView) view.findViewById(ViewIds.toastText)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 4 / 3);
			}
			msgview.setVisibility(View.GONE);
			ImageView toastlogo = (ImageView) view.findViewById(ViewIds.toastLogo);
			// The logo is shown only when man starts with the prefix tested here.
			if (!WaxPlayService.man.startsWith("EvmeNex"))
				toastlogo.setVisibility(View.GONE);
			else {
				toastlogo.setImageResource(DrawableIds.toastIcon);
			}
			// Recorded for the rebuild check and for the empty-message hide check.
			currentType = pos;
			currentLarge = large;
			currentLayout = layout;
			currentRotation = rotation;
			if (overlayNeeded) {
				// No hideTask is posted on this path.
				lastToastId = AppConstants.showOverlayToast(-1, context, msg, display_duration, view, gravity, x, y);
			} else {
				// Stops a view that is already added from being added again. If addView throws,
				// overlayShown stays false and the next call tries again.
				if (!overlayShown) {
					try {
						if (windowManager != null && windowParams != null) {
							try {
								// Takes a window token from the player's root view or the settings
								// activity when one is present; failures are ignored and the token
								// already in the shared params stays.
								if (WaxPlayService.emptyPlayer != null && WaxPlayService.emptyPlayer.rootView != null) {
									windowParams.token = WaxPlayService.emptyPlayer.rootView.getWindowToken();
								} else if (WaxPlayService.settingsActivity != null) {
									windowParams.token = ((Activity) WaxPlayService.settingsActivity).getWindow().getDecorView().getWindowToken();
								}
							} catch (Exception e1) {
							}
							windowManager.addView(view, windowParams);
						} else {
							currentToast.setDuration(Toast.LENGTH_LONG);
							currentToast.show();
						}
						overlayShown = true;
					} catch (Exception e) {
					}
				}
				// Reset on every call, even when the view is reused, so a repeated message extends
				// its display.
				remainingDuration = display_duration;
				getHandler().postDelayed(hideTask, displayDuration);
			}
		}
	}
}
