package app.res;

import com.evmenex.airplayer2.R;

/**
 * String ids of the sender screen.
 */
public abstract class StringIds {
    public static int add_server = R.string.add_server;
    public static int cancel = R.string.cancel;
    public static int moutsmb = R.string.moutsmb;
    public static int mtitle = R.string.mtitle;
    public static int ok = R.string.ok;
}
