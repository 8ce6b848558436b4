package org.bratebex.savanefm;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;

/**
 * The SIP account, keeping the configuration that it was created with.
 */
public class MyAccount extends Account {
    /**
     * Kept so the account's settings can be read after create.
     */
    public AccountConfig cfg;

    public MyAccount(AccountConfig config) {
        cfg = config;
    }
}
