/* Stand-in for the pjsua2 SIP library (a native SIP and audio stack that no registry serves): only
 * the members that this app calls, with no network or audio behind them. */
package org.pjsip.pjsua2;

/** A port of the conference bridge: it only records where it transmits and at what level. */
public class AudioMedia {
    private final String name;
    /** The last level set by adjustTxLevel; 1 is unchanged. */
    public float txLevel = 1f;

    AudioMedia(String name) {
        this.name = name;
    }

    public void startTransmit(AudioMedia sink) throws Exception {
        System.out.println("pjsua2: " + name + " -> " + sink.name);
    }

    public void adjustTxLevel(float level) throws Exception {
        txLevel = level;
        System.out.println("pjsua2: " + name + " level " + level);
    }
}
