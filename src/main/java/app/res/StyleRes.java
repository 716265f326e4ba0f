package app.res;

import com.evmenex.airplayer2.R;

/**
 * Style ids.
 */
public abstract class StyleRes {
    public static int settingsStyle = R.style.settingsStyle;
}
