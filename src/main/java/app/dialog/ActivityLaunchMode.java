/*
 * How an activity is to be launched; ActivityOptionsHelper.makeActivityOptions turns it into a
 * windowing mode (freeform for FREEFORM_HACK, fullscreen for the others).
 */
package app.dialog;

public enum ActivityLaunchMode {
    FREEFORM_HACK,
    APP_LANDSCAPE,
    APP_PORTRAIT,
    APP_FULLSCREEN,
    CONTEXT_MENU
}
