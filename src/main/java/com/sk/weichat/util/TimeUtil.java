package com.sk.weichat.util;

public class TimeUtil {
    public static long getTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * @return 当前时间，单位秒
     */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
