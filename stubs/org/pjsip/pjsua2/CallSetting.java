/* Stand-in for the pjsua2 SIP library (a native SIP and audio stack that no registry serves): only
 * the members that this app calls, with no network or audio behind them. */
package org.pjsip.pjsua2;

public class CallSetting {
    long flag;

    public void setAudioCount(long count) {
    }

    public void setVideoCount(long count) {
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }
}
