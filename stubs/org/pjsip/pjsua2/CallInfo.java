/* Stand-in for the pjsua2 SIP library (a native SIP and audio stack that no registry serves): only
 * the members that this app calls, with no network or audio behind them. */
package org.pjsip.pjsua2;

/** What a call was at the moment getInfo was asked. */
public class CallInfo {
    private final pjsip_inv_state state;

    CallInfo(pjsip_inv_state state) {
        this.state = state;
    }

    public pjsip_inv_state getState() {
        return state;
    }
}
