/* Stand-in for the pjsua2 SIP library (a native SIP and audio stack that no registry serves): only
 * the members that this app calls, with no network or audio behind them. */
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia capture = new AudioMedia("microphone"), playback = new AudioMedia("speaker");

    public AudioMedia getCaptureDevMedia() throws Exception {
        return capture;
    }

    public AudioMedia getPlaybackDevMedia() throws Exception {
        return playback;
    }
}
