/*
 * Public, non-final static int fields hold view identifiers under hex-style names.
 */
package app.res;

public abstract class IdRes {
    public static int id7f090000 = 2131296256;
    public static int id7f090002 = 2131296258;
    public static int id7f090003 = 2131296259;
}
