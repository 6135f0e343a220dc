package com.belrenix.mobile.production.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrenix.mobile.production.network.BelreNixUpdateClient;

/**
 * Receives an alarm that is set to fire periodically.
 * 
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Fired by the daily repeating alarm from Utils.setupCurrentDealsAlarm; onReceive runs on
        // the main thread while the deal update runs.
        Log.i("-----------", "---------------AlarmReceiver::onReceive");

        // Update using values from the device.
        BelreNixUpdateClient client = new BelreNixUpdateClient(context);
        client.updateCurrentDeals(context);
    }

}
