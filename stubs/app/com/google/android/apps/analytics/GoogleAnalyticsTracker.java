// Stand-in for the analytics library, which no package registry serves: see the class comment.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics library's tracker, which no package registry serves. It has the
 * members that the app calls, logs each event and sends nothing.
 */
public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private String accountId = null;

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /**
     * The Context is ignored in this stub, whereas the real tracker uses it to keep its local
     * queue of events for dispatch.
     */
    public void startNewSession(String accountId, Context context) {
        this.accountId = accountId;
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.i(GoogleAnalyticsTracker.class.getSimpleName(),
                accountId + ": " + category + ", " + action + ", " + label + ", " + value);
    }

    /**
     * Nothing is sent, so nothing is ever dispatched.
     */
    public boolean dispatch() {
        return false;
    }

    public void stopSession() {
        accountId = null;
    }
}
