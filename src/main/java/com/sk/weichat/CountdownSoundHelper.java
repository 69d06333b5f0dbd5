/*
 * Plays one short beep on the notification stream at volume 80 of 100 for 200 milliseconds.
 */
package com.sk.weichat;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class CountdownSoundHelper {
    public static void play() {
        new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80).startTone(ToneGenerator.TONE_PROP_BEEP, 200);
    }
}
