/*
 * Public static int fields hold one dimension resource identifier each under a hex-style name;
 * they are not final, so any code can reassign them at runtime, and every reader then sees the new
 * value.
 */
package app.res;

public abstract class DimenRes {
    public static int dimen7f070002 = 2131165186;
    public static int dimen7f070003 = 2131165187;
    public static int dimen7f070004 = 2131165188;
    public static int dimen7f070005 = 2131165189;
    public static int dimen7f070008 = 2131165192;
    public static int dimen7f070009 = 2131165193;
    public static int dimen7f07000a = 2131165194;
    public static int dimen7f07000b = 2131165195;
    public static int dimen7f07000c = 2131165196;
    public static int dimen7f07000d = 2131165197;
    public static int dimen7f07000e = 2131165198;
    public static int dimen7f07000f = 2131165199;
    public static int dimen7f070010 = 2131165200;
}
