/* Stand-in for the pjsua2 SIP library (a native SIP and audio stack that no registry serves): only
 * the members that this app calls, with no network or audio behind them. */
package org.pjsip.pjsua2;

public class Account {
    private boolean created;

    public void create(AccountConfig cfg) throws Exception {
        if (created) throw new Exception("account already created");
        created = true;
        System.out.println("pjsua2: account " + cfg.getIdUri() + " created");
    }
}
