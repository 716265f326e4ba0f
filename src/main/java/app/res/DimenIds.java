package app.res;

import com.evmenex.airplayer2.R;

/**
 * Dimension ids.
 */
public abstract class DimenIds {
    public static int toastMargin = R.dimen.toastMargin;
}
