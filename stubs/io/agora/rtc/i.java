// Stand-in for the voice engine (the real engine is a media device library): no audio is carried.
// Members of one channel in this process see each other join, mute and leave through their handlers;
// the speakerphone switch goes to the system's AudioManager.
// a(context, appId, handler) creates, e() destroys, e(profile) sets the channel profile,
// d(muted) mutes the local audio, l(on) switches the speakerphone, a(token, channel, info, uid) joins, f() leaves.
package io.agora.rtc;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class i {
    private static final Map<String, List<i>> channels = new HashMap<>();
    private static i current;
    private final Context context;
    private final e handler;
    private int profile;
    private String channel;
    private int uid;

    private i(Context context, e handler) {
        this.context = context;
        this.handler = handler;
    }

    public static synchronized i a(Context context, String appId, e handler) {
        current = new i(context, handler);
        return current;
    }

    public static synchronized void e() {
        if (current != null) {
            current.f();
            current = null;
        }
    }

    public int e(int profile) {
        this.profile = profile;
        return 0;
    }

    public int d(boolean muted) {
        for (i other : others()) {
            other.handler.a(uid, muted);
        }
        return 0;
    }

    public int l(boolean on) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(on);
        return 0;
    }

    public int a(String token, String channelName, String info, int uid) {
        List<i> others;
        synchronized (i.class) {
            f();
            this.channel = channelName;
            this.uid = uid;
            others = others();
            channels.computeIfAbsent(channelName, k -> new ArrayList<>()).add(this);
        }
        handler.a(channelName, uid, 0);
        for (i other : others) {
            other.handler.a(uid, 0);
            handler.a(other.uid, 0);
        }
        return 0;
    }

    public int f() {
        List<i> others;
        synchronized (i.class) {
            if (channel == null) {
                return 0;
            }
            others = others();
            channels.get(channel).remove(this);
            channel = null;
        }
        for (i other : others) {
            other.handler.b(uid, 0);
        }
        return 0;
    }

    private List<i> others() {
        synchronized (i.class) {
            List<i> list = new ArrayList<>(channel == null ? new ArrayList<>() : channels.getOrDefault(channel, new ArrayList<>()));
            list.remove(this);
            return list;
        }
    }
}
