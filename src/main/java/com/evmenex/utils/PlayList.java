package com.evmenex.utils;

/**
 * Entry points into native code; both calls fail with UnsatisfiedLinkError unless the library is
 * loaded first.
 */
public class PlayList {
    public static native int[] plg(String str);

    public static native int pls(String str, int i, int i2);
}
