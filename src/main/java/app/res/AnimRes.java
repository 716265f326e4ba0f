package app.res;

import com.evmenex.airplayer2.R;

/**
 * Animation ids: the rotating hints slide in from below and out upwards.
 */
public abstract class AnimRes {
    public static int switcherIn = R.anim.vertical_in;
    public static int switcherOut = R.anim.vertical_out;
}
