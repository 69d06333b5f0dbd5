// Stand-in for the voice engine's event handler: a(channel, uid, elapsed) joined, a(uid, elapsed) a peer joined,
// a(uid, muted) a peer muted, b(uid, reason) a peer left, b(channel, uid, elapsed) rejoined.
package io.agora.rtc;

public abstract class e {
    public void a(String channel, int uid, int elapsed) {
    }

    public void b(String channel, int uid, int elapsed) {
    }

    public void a(int uid, int elapsed) {
    }

    public void a(int uid, boolean muted) {
    }

    public void b(int uid, int reason) {
    }
}
