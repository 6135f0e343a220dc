/*
 * Registers the app with the push service and persists what comes back in one private preference
 * file. register only sends the request; the answer arrives later as a broadcast, and the ID it
 * carries is stored through setRegistrationId. The stored ID, the one it replaced and the retry
 * backoff all live in the same file, so every reader and writer must go through getPreferences.
 */
package com.belrenix.mobile.production.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The app's side of the push service: asks the service for a registration ID and keeps that ID,
 * the one before it and the registration backoff in the app's preferences. The service answers
 * with the REGISTRATION broadcast that C2DMReceiver handles.
 */
public class C2DMessaging {
    public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
    public static final String EXTRA_SENDER = "sender";
    public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
    public static final String GSF_PACKAGE = "com.google.android.gsf";

    /**
     * The account that sends the app's push messages.
     */
    public static final String SENDER_ID = "push@deals.example";

    private static final String REGISTRATION_ID = "dm_registration";
    private static final String LAST_REGISTRATION_ID = "dm_last_registration";
    private static final String BACKOFF = "backoff";

    /**
     * Asks the push service for a registration ID. The PendingIntent tells the service which app
     * is asking.
     */
    public static void register(Context context) {
        Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
        // Addressed to the service package, so only that package receives the request.
        registrationIntent.setPackage(GSF_PACKAGE);
        registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
                PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        registrationIntent.putExtra(EXTRA_SENDER, SENDER_ID);
        context.startService(registrationIntent);
    }

    /**
     * @return the registration ID, or "" when there is none
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(REGISTRATION_ID, "");
    }

    /**
     * @return the registration ID that the current one replaced, or "" when there is none
     */
    public static String getLastRegistrationId(Context context) {
        return getPreferences(context).getString(LAST_REGISTRATION_ID, "");
    }

    /**
     * Stores the ID. A stored ID that this one replaces becomes the last registration ID; an empty
     * one leaves the last registration ID as it is.
     */
    public static void setRegistrationId(Context context, String registrationId) {
        SharedPreferences prefs = getPreferences(context);
        String oldRegistrationId = prefs.getString(REGISTRATION_ID, "");
        SharedPreferences.Editor editor = prefs.edit();
        // Storing "push-1" on an empty store leaves the last ID untouched; storing "push-2"
        // afterwards moves "push-1" to the last ID; storing "push-2" again changes nothing, so the
        // last ID always names a different, earlier ID.
        if (!oldRegistrationId.equals("") && !oldRegistrationId.equals(registrationId)) {
            editor.putString(LAST_REGISTRATION_ID, oldRegistrationId);
        }
        editor.putString(REGISTRATION_ID, registrationId);
        // commit writes synchronously before returning, so a read straight after sees the new ID.
        editor.commit();
    }

    /**
     * @return the backoff in seconds, C2DMManager.DEFAULT_BACKOFF until one is set
     */
    public static long getBackoff(Context context) {
        return getPreferences(context).getLong(BACKOFF, C2DMManager.DEFAULT_BACKOFF);
    }

    /**
     * Stores the backoff that getBackoff reads back, in seconds, in the same file as the IDs.
     */
    public static void setBackoff(Context context, long backoff) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong(BACKOFF, backoff);
        editor.commit();
    }

    /**
     * Shares the file named by C2DMReceiver.PREFERENCE, so any code opening that file by name
     * reads the IDs and backoff written here.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(C2DMReceiver.PREFERENCE, Context.MODE_PRIVATE);
    }
}
