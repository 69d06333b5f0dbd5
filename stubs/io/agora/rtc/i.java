// Stand-in for the voice engine (a media library): no audio; members of a channel in this process see each other
// join, mute and leave. a(...) creates, e() destroys, e(profile), d(muted), l(speaker on), a(token, channel, info, uid)
// joins, f() leaves.
package io.agora.rtc;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class i {
    private static final List<i> joined = new ArrayList<>();
    private static i current;
    private final Context context;
    private final e handler;
    private String channel;
    private int uid;

    private i(Context context, e handler) {
        this.context = context;
        this.handler = handler;
    }

    public static i a(Context context, String appId, e handler) {
        current = new i(context, handler);
        return current;
    }

    public static void e() {
        if (current != null) {
            current.f();
            current = null;
        }
    }

    public int e(int profile) {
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
        f();
        channel = channelName;
        this.uid = uid;
        handler.a(channelName, uid, 0);
        for (i other : others()) {
            other.handler.a(uid, 0);
            handler.a(other.uid, 0);
        }
        joined.add(this);
        return 0;
    }

    public int f() {
        if (joined.remove(this)) {
            for (i other : others()) {
                other.handler.b(uid, 0);
            }
        }
        return 0;
    }

    private List<i> others() {
        return joined.stream().filter(other -> other != this && other.channel.equals(channel)).collect(Collectors.toList());
    }
}
