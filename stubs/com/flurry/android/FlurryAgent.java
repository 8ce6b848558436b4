/* Stand-in for the Flurry analytics SDK (it comes only as an Android archive and reports to servers
 * outside this machine): it keeps the events that the app logs, and sends nothing. */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {
    /** Every event logged in this process, in order. */
    public static final List<String> events = new ArrayList<String>();

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        events.add("session start");
    }

    public static void onEndSession(Context context) {
        events.add("session end");
    }

    public static void logEvent(String eventId) {
        events.add(eventId);
    }
}
