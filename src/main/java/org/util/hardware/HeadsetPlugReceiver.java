package org.util.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Sends the sound to the headset while one is plugged in, and to the speakerphone otherwise.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
    private AudioManager audioManager;

    public void setAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Does nothing until setAudioManager is called.
        if (audioManager == null || !Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) return;
        // 1 is plugged and 0 unplugged; -1 when the extra is missing, or any other value, leaves
        // the speakerphone as it is.
        int state = intent.getIntExtra("state", -1);
        if (state == 1) audioManager.setSpeakerphoneOn(false);
        else if (state == 0) audioManager.setSpeakerphoneOn(true);
    }
}
