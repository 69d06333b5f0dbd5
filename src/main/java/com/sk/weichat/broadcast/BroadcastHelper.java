/*
 * Sends the call-ended broadcast, limited by setPackage to receivers inside this app's own
 * package.
 */
package com.sk.weichat.broadcast;

import android.content.Context;
import android.content.Intent;

public class BroadcastHelper {
    public static final String ACTION_CALL_ENDED = "com.weapp.faceline.action.call_ended";

    public static void notifyCallEnded(Context ctx) {
        ctx.sendBroadcast(new Intent(ACTION_CALL_ENDED).setPackage(ctx.getPackageName()));
    }
}
