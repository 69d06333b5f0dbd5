// Stand-in for the voice engine (a media library): no audio; members of a channel in this process see each other
// join, mute and leave.
package io.agora.rtc;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RtcEngine {
    private static final List<RtcEngine> joined = new ArrayList<>();
    private static RtcEngine current;
    private final Context context;
    private final IRtcEngineEventHandler handler;
    private String channel;
    private int uid;

    private RtcEngine(Context context, IRtcEngineEventHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        current = new RtcEngine(context, handler);
        return current;
    }

    public static void destroy() {
        if (current != null) {
            current.leaveChannel();
            current = null;
        }
    }

    /**
     * The profile is ignored and 0 is always returned, whereas the real engine applies it.
     */
    public int setChannelProfile(int profile) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        for (RtcEngine other : others()) {
            other.handler.onUserMuteAudio(uid, muted);
        }
        return 0;
    }

    public int setEnableSpeakerphone(boolean on) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(on);
        return 0;
    }

    public int joinChannel(String token, String channelName, String info, int uid) {
        leaveChannel();
        channel = channelName;
        this.uid = uid;
        // Callbacks fire at once on the caller's thread here, whereas the real engine delivers
        // them later on its own thread.
        handler.onJoinChannelSuccess(channelName, uid, 0);
        for (RtcEngine other : others()) {
            other.handler.onUserJoined(uid, 0);
            handler.onUserJoined(other.uid, 0);
        }
        joined.add(this);
        return 0;
    }

    public int leaveChannel() {
        if (joined.remove(this)) {
            for (RtcEngine other : others()) {
                other.handler.onUserOffline(uid, 0);
            }
        }
        return 0;
    }

    private List<RtcEngine> others() {
        return joined.stream().filter(other -> other != this && other.channel.equals(channel)).collect(Collectors.toList());
    }
}
