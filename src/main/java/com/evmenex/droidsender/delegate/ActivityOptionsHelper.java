/*
 * Builds the ActivityOptions used to launch an activity: an animation out of a given view, or an
 * options object with no animation when there is no view. For some launch modes it then sets a
 * windowing mode or stack id through reflection. The result can be null on old platforms or when
 * the reflective construction fails.
 */
package com.evmenex.droidsender.delegate;

import android.app.ActivityOptions;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;

import app.dialog.ActivityLaunchMode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

abstract class ActivityOptionsHelper {

    public static ActivityOptions makeActivityOptions(Context ctx, ActivityLaunchMode launchMode, View v)
    {
        ActivityOptions options = null;
        // With a view, the animation starts from the view's whole bounds, from 0,0 to its width
        // and height. It is a clip reveal on M and later and a scale-up from Jelly Bean up to M;
        // below Jelly Bean the options stay null.
        if(v != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                options = ActivityOptions.makeClipRevealAnimation(v, 0, 0, v.getWidth(), v.getHeight());
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d("_ADJNI_", "makeBasic!");
                options = ActivityOptions.makeCustomAnimation(ctx, 0, 0);
            } else {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Before M there is no public factory that takes no view, so the hidden
                        // no-argument constructor is called; any failure returns null.
                        Constructor constructor = ActivityOptions.class.getDeclaredConstructor();
                        constructor.setAccessible(true);
                        options = (ActivityOptions) constructor.newInstance();
                    }
                    else return null;
                } catch(Exception e) {
                    return null;
                }
            }
        }
        if (launchMode != null) {
            // wm stays -1 for modes that get no windowing mode, and then nothing more is set.
            int wm = -1;
            switch(launchMode) {
                case FREEFORM_HACK:
                    wm = getFreeformWindowMode();
                    break;
                case APP_LANDSCAPE:
                case APP_PORTRAIT:
                    wm = getFullscreenWindowMode();
                    break;
                case APP_FULLSCREEN:
                    wm = getFullscreenWindowMode();
                    break;
                case CONTEXT_MENU:
                    wm = getFullscreenWindowMode();
                    break;
                default:
                    break;
            }
            if(wm != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                prepareReflection();
                Object obj = options;
                try {
                    // The setter is found by name at run time. Any failure is swallowed, so the
                    // options are returned as built above.
                    Method setWM = ActivityOptions.class.getMethod(getLaunchWindowingModeName(), new Class[]{Integer.TYPE});
                    setWM.invoke(obj, new Object[]{Integer.valueOf(wm)});
                } catch (Exception e) {}
            }
        }
        return options;
    }

    private static String getLaunchWindowingModeName() {
        return getSdkLevel() >= 28.0f ? "setLaunchWindowingMode" : "setLaunchStackId";
    }

    private static int getFreeformWindowMode() {
        return getSdkLevel() >= 28.0f ? 5 : 2;
    }

    private static int getFullscreenWindowMode() {
        return getSdkLevel() >= 28.0f ? 1 : 1;
    }

    public static void prepareReflection() {
    }

    /**
     * From level 23 on, joins SDK_INT and PREVIEW_SDK_INT into a decimal. Level 28 with preview 0
     * gives 28.0 and passes the >= 28.0f checks above, while level 27 with preview 1 gives 27.1
     * and does not. Below 23 the result is just SDK_INT.
     */
    public static float getSdkLevel() {
        float f = 0.0f;
        if(Build.VERSION.SDK_INT >= 23)
            f = Float.parseFloat(Build.VERSION.SDK_INT + "." + Build.VERSION.PREVIEW_SDK_INT);
        else f = (float)Build.VERSION.SDK_INT;
        return f;
    }
}
