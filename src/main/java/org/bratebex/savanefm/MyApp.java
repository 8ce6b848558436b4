/*
 * Creates and starts the SIP library endpoint, stores the observer that MyCall reports to, and
 * keeps the accounts it creates. init must run before addAcc, and deinit clears the accounts
 * before destroying the library.
 */
package org.bratebex.savanefm;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Endpoint;

/**
 * The SIP app: the library endpoint, its accounts, and the observer that its calls report to.
 */
public class MyApp {
    public static Endpoint ep;
    public static MyAppObserver observer;
    public ArrayList<MyAccount> accList = new ArrayList<MyAccount>();

    public void init(MyAppObserver obs, String app_dir) {
        observer = obs;
        try {
            ep = new Endpoint();
            ep.libCreate();
            ep.libStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MyAccount addAcc(AccountConfig cfg) {
        MyAccount acc = new MyAccount(cfg);
        try {
            acc.create(cfg);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed create gives null and leaves accList unchanged, so callers must check the
            // result.
            return null;
        }
        accList.add(acc);
        return acc;
    }

    public void deinit() {
        accList.clear();
        try {
            ep.libDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
