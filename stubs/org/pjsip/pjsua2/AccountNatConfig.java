/* Stand-in for the pjsua2 SIP library (a native SIP and audio stack that no registry serves): only
 * the members that this app calls, with no network or audio behind them. */
package org.pjsip.pjsua2;

public class AccountNatConfig {
    public void setIceEnabled(boolean enabled) {
    }
}
