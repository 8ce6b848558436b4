/* Stand-in for the pjsua2 SIP library (a native SIP and audio stack that no registry serves): only
 * the members that this app calls, with no network or audio behind them. A call is confirmed as soon
 * as it is made and ends when it is hung up, each change reported through onCallState. */
package org.pjsip.pjsua2;

public class Call {
    /** What the last INVITE carried (its URI and headers) and every DTMF digit sent, for a run to read. */
    public static String lastInvite, digitsSent = "";

    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private AudioMedia audio;

    public Call(Account account, int callId) {
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public boolean isActive() {
        return state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
    }

    public CallInfo getInfo() throws Exception {
        return new CallInfo(state);
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        if (dstUri == null || !dstUri.matches("sip:[^@\\s]+@[^@\\s]+")) throw new Exception("invalid URI: " + dstUri);
        if (isActive()) throw new Exception("call already active");
        lastInvite = dstUri + " " + prm.txOption.headers;
        System.out.println("pjsua2: INVITE " + lastInvite);
        state = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
        audio = new AudioMedia("call");
        onCallState(new OnCallStateParam());
        onCallMediaState(new OnCallMediaStateParam());
    }

    public AudioMedia getAudioMedia(int mediaIndex) throws Exception {
        if (audio == null) throw new Exception("no audio media");
        return audio;
    }

    public void hangup(CallOpParam prm) throws Exception {
        checkActive("hangup");
        System.out.println("pjsua2: BYE");
        state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        audio = null;
        onCallState(new OnCallStateParam());
    }

    public void dialDtmf(String digits) throws Exception {
        checkActive("dialDtmf");
        digitsSent += digits;
        System.out.println("pjsua2: DTMF " + digits);
    }

    public void setHold(CallOpParam prm) throws Exception {
        checkActive("setHold");
        System.out.println("pjsua2: hold");
    }

    public void reinvite(CallOpParam prm) throws Exception {
        checkActive("reinvite");
        System.out.println(prm.getOpt().flag == 1 ? "pjsua2: unhold" : "pjsua2: re-INVITE");
    }

    public void delete() {
        if (isActive()) System.out.println("pjsua2: call deleted");
        state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
        audio = null;
    }

    private void checkActive(String what) throws Exception {
        if (!isActive()) throw new Exception(what + ": no active call");
    }
}
