package org.bratebex.savanefm;

import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Receives the SIP app's events; PJSUAService implements it and hands them to its handler.
 */
public interface MyAppObserver {
    void notifyRegState(pjsip_status_code code, String reason, int expiration);

    void notifyIncomingCall(MyCall call);

    void notifyCallState(MyCall call);

    /**
     * MyBuddy holds no fields, so this event carries nothing beyond the object itself.
     */
    void notifyBuddyState(MyBuddy buddy);
}
