package org.bratebex.savanefm;

import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;

/**
 * The station call. Its state goes to the app's observer; once its media is up, the station's audio
 * plays on the speaker and the microphone is sent to the station.
 */
public class MyCall extends Call {
    /** The call's audio, whose transmit level follows the volume (SettingsContentObserver). */
    public static org.pjsip.pjsua2.AudioMedia am = null;

    public MyCall(MyAccount acc, int call_id) {
        super(acc, call_id);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        // MyApp.init must have set the observer before any call state arrives.
        MyApp.observer.notifyCallState(this);
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        try {
            // Only the first audio stream is used; am is replaced on every media change, so it
            // refers to the latest one.
            am = getAudioMedia(0);
            AudDevManager devices = MyApp.ep.audDevManager();
            // Station to speaker, then microphone to station; a failure is only printed.
            am.startTransmit(devices.getPlaybackDevMedia());
            devices.getCaptureDevMedia().startTransmit(am);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
