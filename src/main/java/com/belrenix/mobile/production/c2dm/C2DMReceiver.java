package com.belrenix.mobile.production.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belrenix.mobile.production.location.LocationChangeManager;
import com.belrenix.mobile.production.managers.GONotificationManager;
import com.belrenix.mobile.production.network.BelreNixUpdateClient;

/**
 * Entry point for C2DM actions.
 * <p/>
 * There are two things that will happen:
 * 1.) com.google.android.c2dm.intent.REGISTRATION will be called with a registration ID back from Google,
 * 2.) com.google.android.c2dm.intent.RECEIVE will be called with the actual push message.
 */
public class C2DMReceiver extends BroadcastReceiver {

    public static final String PREFERENCE = "com.belrenix.mobile.production.c2dm";
    public static final String EXTRA_ERROR = "error";

    /**
     * Created anew for each broadcast. The registration thread reads this field.
     */
    C2DMManager c2dmManager = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Initialise the C2DMManager
        c2dmManager = new C2DMManager(context);

        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            handleMessage(context, intent);
        }
    }

    /**
     * The extras are checked in order: error, then unregistered, then registration_id. An intent
     * carrying an error is never treated as a success.
     */
    private void handleRegistration(final Context context, final Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String registrationId = intent.getStringExtra("registration_id");
                if (intent.getStringExtra(EXTRA_ERROR) != null) {
                    Log.i(C2DMReceiver.class.toString(), "Registration failed, try again later.");

                    if (intent.hasExtra(EXTRA_ERROR)) {
                        if (intent.getStringExtra(EXTRA_ERROR).equals("ACCOUNT_MISSING")) {
                            Log.w(C2DMReceiver.class.toString(), "     Reason: Google Account not found on this device");
                        } else {
                            Log.w(C2DMReceiver.class.toString(), "     Reason: " + intent.getStringExtra(EXTRA_ERROR));
                        }
                    }

                    // Each failure doubles the delay. Starting from 30, retries wait 60, 120, 240,
                    // 480, 960 and 1920 seconds. The next value, 3840, is not below MAX_BACKOFF,
                    // so retries stop and the backoff resets to 0.
                    long backOffDelay = c2dmManager.getNextBackOffLength();
                    if (backOffDelay < C2DMManager.MAX_BACKOFF) {
                        c2dmManager.register(backOffDelay);
                        // The stored value is the base that the next failure doubles.
                        c2dmManager.setBackOffLength(backOffDelay);

                        // Start listening for location changes
                        if (c2dmManager.isNotificationsEnabled()) {
                            // Location tracking starts even while registration is still being
                            // retried, as long as notifications are enabled.
                            LocationChangeManager lcm = new LocationChangeManager(context);
                            lcm.registerForLocationChange();
                        }
                    } else {
                        Log.e(C2DMReceiver.class.toString(), "Registration failed.");

                        // Reset the backoff if registration failed for good..
                        c2dmManager.setBackOffLength(0);
                    }
                    // Unregister
                } else if (intent.getStringExtra("unregistered") != null) {
                    // remove the registration ID from the application
                    if (c2dmManager.isRegistered()) {
                        Log.e(C2DMReceiver.class.toString(), "Unregistration done, new messages from the authorized sender will be ignored.");

                        // Unregister device from BelreNix
                        BelreNixUpdateClient belreNixUpdateClient = new BelreNixUpdateClient(context);
                        // Zero coordinates and an empty current ID report the removal. The ID
                        // being dropped goes where a success passes the previous ID.
                        belreNixUpdateClient.updateLocation(context, 0, 0, "", c2dmManager.getRegistrationId());
                        LocationChangeManager locManager = new LocationChangeManager(context);
                        locManager.unregisterForLocationChange();

                        // Cleared last so the ID is still readable above. After this isRegistered
                        // returns false.
                        c2dmManager.setRegistrationId("");
                    }


                    // registration_id will be returned upon successful registration
                } else if (registrationId != null) {
                    Log.i(C2DMReceiver.class.toString(), "Registration ID received");


                    // Save the registration ID so it can be used later
                    c2dmManager.setRegistrationId(registrationId);

                    // The new ID was stored just above, so getRegistrationId returns it below.
                    // With no current location, nothing is sent.
                    LocationChangeManager locManager = new LocationChangeManager(context);
                    BelreNixUpdateClient belreNixUpdateClient = new BelreNixUpdateClient(context);

                    if (locManager.getCurrentLocation() != null) {
                        belreNixUpdateClient.updateLocation(context,
                                locManager.getCurrentLocation().getLatitude(),
                                locManager.getCurrentLocation().getLongitude(),
                                c2dmManager.getRegistrationId(),
                                c2dmManager.getLastRegistrationId());
                    }
                    Log.i(C2DMReceiver.class.toString(), "Send the registration ID to the 3rd party site that is sending.");
                }
            }
        }).start();


    }

    private void handleMessage(Context context, Intent intent) {
        // Insert a dummy push ID
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(C2DMManager.PUSH_ID, "blah");
        editor.commit();

        // Raw data 'hash' will be contained in this field
        String hash = intent.getStringExtra("hash");

        // This handles the actual notification, and publishes it
        GONotificationManager.publishNotification(context, intent);

        // If there is a hash, then store it
        if (hash != null) {
            // Only a non-null hash overwrites the stored one.
            SharedPreferences preference = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
            // Save the hash
            SharedPreferences.Editor hashEditor = preference.edit();
            hashEditor.putString("hash", hash);
            hashEditor.commit();
        }

    }
}
