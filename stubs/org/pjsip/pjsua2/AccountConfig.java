/* Stand-in for the pjsua2 SIP library (a native SIP and audio stack that no registry serves): only
 * the members that this app calls, with no network or audio behind them. */
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri = "";
    private final AccountCallConfig callConfig = new AccountCallConfig();
    private final AccountNatConfig natConfig = new AccountNatConfig();

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public String getIdUri() {
        return idUri;
    }

    public AccountCallConfig getCallConfig() {
        return callConfig;
    }

    public AccountNatConfig getNatConfig() {
        return natConfig;
    }
}
