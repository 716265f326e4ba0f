package app.res;

import com.evmenex.airplayer2.R;

/**
 * Style ids.
 */
public abstract class StyleRes {
    /** The dialogs' window animations. */
    public static int dialogAnimation = R.style.About_dialog;
    public static int settingsStyle = R.style.settingsStyle;
}
