/*
 * Reacts to a location-change broadcast by starting a new thread that looks up the closest deal
 * within a distance of 1000. Only if no deal is found does it look up the closest coupon within
 * the same limit. It then publishes one notification for the result through GONotificationManager
 * and records the id with Utils. When C2DMManager reports notifications off, the thread
 * unregisters location tracking instead, and any failure is caught and printed.
 */
package com.belrenix.mobile.production.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.belrenix.mobile.production.c2dm.C2DMManager;
import com.belrenix.mobile.production.location.LocationChangeManager;
import com.belrenix.mobile.production.managers.DealManager;
import com.belrenix.mobile.production.managers.GONotificationManager;
import com.belrenix.mobile.production.model.Coupon;
import com.belrenix.mobile.production.model.CurrentDeal;
import com.belrenix.mobile.production.utils.Utils;

/**
 * Receives a notification that the location has changed.
 * 
 */
public class LocationChangedReceiver extends BroadcastReceiver {

    /**
     * onReceive only starts the thread and returns at once; context is final so the runnable can
     * still use it after this method has returned.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Do database look ups in new thread
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    LocationChangeManager locationChangeManager = new LocationChangeManager(context);
                    C2DMManager c2dmManager = new C2DMManager(context);

                    // The check runs again on every broadcast, so turning notifications off takes
                    // effect at the next location change, which then stops tracking.
                    if (c2dmManager.isNotificationsEnabled()) {
                        // Location has changed
    
                        Log.i(LocationChangedReceiver.class.toString(), "Location change received.");
                        
                        // The location comes from the manager, not from the intent extras, and the
                        // same value feeds both the deal lookup and the coupon lookup.
                        Location location = locationChangeManager.getCurrentLocation();
    
                        CurrentDeal deal = DealManager.getClosestDealWithinDistance(context, location, 1000);
    
                        if (deal != null) {
                            // Build message for notification
                            Intent localIntent = new Intent();
                            // Deal ids are sent in indexed form, e.g. id 42 gives "ids[0]=42",
                            // while the coupon branch sends the bare id, e.g. "42".
                            localIntent.putExtra("ids", "ids[0]=" + deal.getId());
                            // Deals use collapse key "remind" and carry location_deal true;
                            // coupons use "valid_coupon" and carry no price, image or
                            // location_deal extra.
                            localIntent.putExtra("collapse_key", "remind");
                            localIntent.putExtra("message", deal.getTitle());
                            localIntent.putExtra("description", deal.getDescription());
                            localIntent.putExtra("title", deal.getTitle());
                            localIntent.putExtra("price", deal.getPrice());
                            localIntent.putExtra("value", deal.getValue());
                            localIntent.putExtra("image", deal.getImageName());
                            localIntent.putExtra("distance", deal.getDistance());
                            localIntent.putExtra("location_deal", true);
                            // Show notification
                            GONotificationManager.publishNotification(context, localIntent);
                            // Recorded only after publishing succeeds; if publishing throws, the
                            // catch below prints it and the deal is not marked.
                            Utils.setDealAsNotified(context, String.valueOf(deal.getId()));
                        } else {
                            // Check within for dist for coupons
                            Coupon coupon = DealManager.getClosestCouponWithinDistance(context, location, 1000);
    
                            if (coupon != null) {
                                // Build message for notification
                                Intent localIntent = new Intent();
                                localIntent.putExtra("ids", String.valueOf(coupon.getId()));
                                localIntent.putExtra("collapse_key", "valid_coupon");
                                localIntent.putExtra("message", coupon.getOptionTitle());
                                localIntent.putExtra("distance", coupon.getDistance());
                                // Publish intent
                                GONotificationManager.publishNotification(context, localIntent);
                                // As with deals, the id is recorded only after publishing returns,
                                // so a publish that throws leaves the coupon unmarked.
                                Utils.setCouponAsNotified(context, String.valueOf(coupon.getId()));
                            }
                        }
                    } else {
                        // Stop tracking
                        locationChangeManager.unregisterForLocationChange();
                    }
                } catch (Exception e) {
                    // Any exception ends the thread after printing; there is no retry, and the
                    // next broadcast starts the whole lookup again.
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
