package org.bratebex.savanefm;

/**
 * A SIP buddy, as MyAppObserver.notifyBuddyState names it; the app keeps no buddies.
 */
public class MyBuddy {
}
