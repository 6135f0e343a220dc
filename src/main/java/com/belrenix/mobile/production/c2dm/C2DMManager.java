/*
 * Wraps push-notification registration state. The registration ID and retry backoff are stored
 * through C2DMessaging, while the notifications-enabled flag lives in default shared preferences
 * under NOTIFICATIONS. register waits the given number of seconds on a background thread, then
 * asks C2DMessaging to register only if no ID is stored. Enabling notifications resets the backoff
 * to 0 and registers immediately; getNextBackOffLength and setBackOffLength let a caller double
 * the delay between failed attempts.
 */
package com.belrenix.mobile.production.c2dm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class C2DMManager {


    public final static String PUSH_ID = "push_id";
    public static final String NOTIFICATIONS = "notifications";
    /**
     * In seconds, since register multiplies its delay by 1000 before sleeping.
     */
    public static final long DEFAULT_BACKOFF = 30;
    /**
     * Doubling from DEFAULT_BACKOFF reaches this after seven steps: 30, 60, 120, 240, 480, 960,
     * 1920, 3840.
     */
    public static final long MAX_BACKOFF = 3840;

    private final Context context;

    public C2DMManager(Context context) {
        this.context = context;
    }

    /**
     * Returns at once because the wait runs on a new thread; an interrupted sleep ends early and
     * registration still proceeds.
     */
    public void register(final long postDelay) {
        Log.i(C2DMManager.class.toString(), "Registering for push notifications with a delay of " + postDelay);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (postDelay > 0) {
                    try {
                        Thread.sleep(postDelay * 1000l);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Checked after the delay, so an ID stored during the wait stops a duplicate
                // registration.
                if (!isRegistered()) {
                    C2DMessaging.register(C2DMManager.this.context);
                }
            }
        }).start();
    }

    /**
     * Doubles the stored backoff, e.g. 30 gives 60. A backoff reset to 0 starts again from
     * DEFAULT_BACKOFF, so retries never come at once.
     */
    public long getNextBackOffLength() {
        long backoff = C2DMessaging.getBackoff(context);
        return (backoff == 0 ? DEFAULT_BACKOFF : backoff) * 2;
    }

    public void setBackOffLength(long length) {
        C2DMessaging.setBackoff(context, length);
    }

    public void setRegistrationId(String registrationId) {
        C2DMessaging.setRegistrationId(context, registrationId);
    }

    public String getRegistrationId() {
        return C2DMessaging.getRegistrationId(context);
    }

    public String getLastRegistrationId() {
        return C2DMessaging.getLastRegistrationId(context);
    }

    public boolean isRegistered() {
        return !C2DMessaging.getRegistrationId(context).equals("");
    }

    public boolean isFirstRun() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The key is written only by setNotificationsEnabled with save true, so this stays true
        // until then.
        return !prefs.contains(NOTIFICATIONS);
    }

    public void setNotificationsEnabled(boolean enabled, boolean save) {
        Log.i(C2DMManager.class.toString(), "Setting enable to " + enabled);

        // With save false the value is not persisted, and isNotificationsEnabled keeps returning
        // the stored one.
        if (save) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(NOTIFICATIONS, enabled);
            editor.commit();
        }

        // Disabling only records the flag; nothing here unregisters the device.
        if (enabled) {
            setBackOffLength(0);    // Reset the backoff

            register(0);
        }
    }

    public boolean isNotificationsEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when nothing is saved, so notifications count as enabled on first run.
        return prefs.getBoolean(NOTIFICATIONS, true);
    }
}
