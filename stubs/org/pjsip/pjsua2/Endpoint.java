/* Stand-in for the pjsua2 SIP library (a native SIP and audio stack that no registry serves): only
 * the members that this app calls, with no network or audio behind them. */
package org.pjsip.pjsua2;

public class Endpoint {
    private final AudDevManager audDevManager = new AudDevManager();

    public void libCreate() throws Exception {
        System.out.println("pjsua2: library created");
    }

    public void libStart() throws Exception {
        System.out.println("pjsua2: library started");
    }

    public void libDestroy() throws Exception {
        System.out.println("pjsua2: library destroyed");
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }
}
