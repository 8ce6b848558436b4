/* Stand-in for the Facebook SDK's sign-in session (the SDK comes only as an Android archive and logs
 * in against servers outside this machine). openActiveSession signs in this stand-in's one user at
 * once, with a fresh access token; no session is open before that. */
package com.facebook;

import java.util.UUID;

public class Session {
    /** The id of the user that a sign-in here stands for. */
    public static String signInUserId = "100000000000001";

    private static Session active;

    private final String accessToken = UUID.randomUUID().toString().replace("-", "");
    private final String userId = signInUserId;
    private boolean closed;

    public static Session getActiveSession() {
        return active;
    }

    public static Session openActiveSession() {
        active = new Session();
        return active;
    }

    public String getAccessToken() {
        return closed ? null : accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isClosed() {
        return closed;
    }

    public void closeAndClearTokenInformation() {
        closed = true;
    }
}
