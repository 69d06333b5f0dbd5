/*
 * Shows an always-on-top overlay badge with the running call time. onCreate adds a green TextView
 * to the window manager, sets CallState.floating and listens for two app broadcasts. REFRESH
 * copies AgoraVoiceChatViewActivity.elapsedTime into the badge, and the other action stops the
 * service. onDestroy undoes each onCreate step, and tapping the badge brings the voice-chat screen
 * back.
 */
package com.sk.weichat.call;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.TextView;

import com.sk.weichat.call.agora.AgoraVoiceChatViewActivity;

public class JitsiFloatService extends Service {
    public static final String REFRESH = "com.weapp.facelineRefresh_Floating";
    public static final String CLOSE = "com.weapp.facelineClose_Floating";
    private WindowManager windowManager;
    private TextView timeView;

    /**
     * The filter registered in onCreate admits only REFRESH and CLOSE, so the else branch is the
     * CLOSE case.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (REFRESH.equals(intent.getAction())) {
                timeView.setText(AgoraVoiceChatViewActivity.elapsedTime);
            } else {
                stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        timeView = new TextView(this);
        timeView.setText(AgoraVoiceChatViewActivity.elapsedTime);
        timeView.setBackgroundColor(Color.rgb(0, 128, 0));
        // A service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is required.
        // REORDER_TO_FRONT brings an existing call screen forward instead of stacking a new one.
        timeView.setOnClickListener(v -> startActivity(new Intent(this, AgoraVoiceChatViewActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)));
        windowManager.addView(timeView, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
        CallState.floating = true;
        IntentFilter filter = new IntentFilter(REFRESH);
        filter.addAction(CLOSE);
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        windowManager.removeView(timeView);
        CallState.floating = false;
        super.onDestroy();
    }
}
