package player;

/**
 * Sizes measured at run time. settingTextSize is the settings list's label text size in pixels,
 * stored by WaxPlayerSetting2 once its views are bound.
 */
public abstract class DimenRes {
    public static int settingTextSize;
}
