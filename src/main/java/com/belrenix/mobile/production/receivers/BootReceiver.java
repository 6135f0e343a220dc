package com.belrenix.mobile.production.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrenix.mobile.production.c2dm.C2DMManager;
import com.belrenix.mobile.production.location.LocationChangeManager;
import com.belrenix.mobile.production.utils.Utils;

/**
 * Receives a system boot notification.
 * 
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms do not survive a reboot, so the daily alarm is scheduled again here.
        try {
            // Set first, so that a failure to register for location changes can't skip it.
            Utils.setupCurrentDealsAlarm(context);

            C2DMManager c2dmManager = new C2DMManager(context);
            // Location tracking is only started when notifications are enabled.
            if (c2dmManager.isNotificationsEnabled()) {
                // Set up location manager if not already set up
                LocationChangeManager locationChangeManager = new LocationChangeManager(context);
                locationChangeManager.registerForLocationChange();
            }
        } catch (IllegalArgumentException e) {
            // Location manager is not supported
            Log.e(BootReceiver.class.toString(), "Failed to register for location changes", e);
        } catch (SecurityException e) {
            // Location manager is not supported
            Log.e(BootReceiver.class.toString(), "Failed to register for location changes", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
