package app.res;

import com.evmenex.airplayer2.R;

/**
 * Drawable ids.
 */
public abstract class DrawableIds {
    public static int GALLERY_IMAGE = R.drawable.gallery_image;
    public static int GALLERY_IMAGE_ALT = R.drawable.gallery_image_alt;
    public static int homeCover = R.drawable.home_cover;
    public static int homeCoverAlt = R.drawable.home_cover_alt;
    public static int ic_menu_play = R.drawable.ic_menu_play;
    public static int loading3 = R.drawable.loading3;
    public static int seekBarProgress = R.drawable.seek_bar_progress;
    public static int toastIcon = R.drawable.toast_icon;
    public static int windowBackground = R.drawable.window_background;
}
