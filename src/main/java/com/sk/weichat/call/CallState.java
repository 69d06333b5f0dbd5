/*
 * Static, app-wide call flags. reset leaves floating alone, because JitsiFloatService sets and
 * clears it.
 */
package com.sk.weichat.call;

public class CallState {
    public static boolean inCall;
    public static boolean floating;
    public static String peerId;

    public static void reset() {
        inCall = false;
        peerId = null;
    }
}
