/*
 * Gives the current wall-clock time, in milliseconds or in whole seconds.
 */
package com.sk.weichat.util;

public class TimeUtil {
    public static long getTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long now() {
        // Integer division truncates, so 1999 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }
}
