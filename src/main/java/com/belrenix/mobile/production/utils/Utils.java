/*
 * Static helpers grouped in one class. downloadImageForDeal fetches an image over HTTP and returns
 * a decoded Bitmap or null. Two id lists of notified deals and coupons are kept in default shared
 * preferences: the set methods append, the get methods read and the clear methods reset.
 * setupCurrentDealsAlarm schedules a daily broadcast to AlarmReceiver and calls checkIfAlarmExists
 * first with the same request code and target class, so repeated calls schedule it once.
 */
package com.belrenix.mobile.production.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.belrenix.mobile.production.config.Config;
import com.belrenix.mobile.production.receivers.AlarmReceiver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;

/**
 * Contains utility methods.
 * 
 */
public class Utils {
    /**
     * Preference keys for the two id strings, each stored as one comma-prefixed string such as
     * ",12,34".
     */
    public static String PREFERENCE_NOTIFIED_DEALS = "notified_deals";
    public static String PREFERENCE_NOTIFIED_COUPONS = "notified_coupons";

    /**
     * Request code shared by setupCurrentDealsAlarm and checkIfAlarmExists; the existence check
     * only matches when both use this value and the AlarmReceiver target.
     */
    public static int ALARM_NIGHTLY_DEAL_UPDATE_CODE = 31241;

    /**
     * Downloads an image for a deal
     * 
     * @param imageName the image name.
     * @return the bitmap if found, otherwise null
     */
    public static Bitmap downloadImageForDeal(String imageName) {
        // The image name is appended as is, without URL encoding, to the base that Config returns
        // for the given scheme and default.
        String sUrl = Config.getServerUrl("http", "www.deals.example/goimage/100x80/") + imageName;
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        InputStream is = null;

        try {
            URL url = new URL(sUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setAllowUserInteraction(false);
            // Connect timeout of 20000 ms, i.e. 20 seconds; caching is off so each call goes to
            // the server.
            conn.setConnectTimeout(20000);
            conn.setUseCaches(false);
            conn.connect();

            is = new BufferedInputStream(conn.getInputStream(), 8192);

            int intResponse = conn.getResponseCode();

            // Only status 200 is decoded; any other code becomes an IOException that the catch
            // below prints, so the caller just receives null.
            if (intResponse == 200) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                byte[] buffer = new byte[8192];
                int len;

                // The whole body is read into memory in 8192-byte chunks before decoding, since
                // decodeByteArray needs the complete byte array.
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }

                byte[] data = baos.toByteArray();

                // decodeByteArray returns null for bytes it cannot decode, so a 200 response with
                // non-image content also yields null.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } else {
                throw new IOException("Could not get valid response from server for " + url.toString() + ": "
                        + intResponse);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed before the connection is disconnected, and a failure while
            // closing is ignored so cleanup always reaches disconnect.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Null on every failure path, because each exception is caught and printed above instead
        // of being passed to the caller.
        return bitmap;
    }

    /**
     * Appends with a leading comma: starting from "", ids 12 then 34 give ",12" then ",12,34". The
     * check looks for the whole id between commas, so 2 is not taken for 12.
     */
    public static void setCouponAsNotified(Context context, String couponID) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String notifiedCoupons = preferences.getString(PREFERENCE_NOTIFIED_COUPONS, "");
        if (!(notifiedCoupons + ",").contains("," + couponID + ",")) {
            SharedPreferences.Editor editor = preferences.edit();
            notifiedCoupons += "," + couponID;
            editor.putString(PREFERENCE_NOTIFIED_COUPONS, notifiedCoupons);
            editor.commit();
        }
    }

    /**
     * Returns the raw stored string, "" when nothing was ever recorded; otherwise it starts with a
     * comma, so splitting ",12,34" on commas gives an empty first element.
     */
    public static String getNotifiedCouponIds(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREFERENCE_NOTIFIED_COUPONS, "");
    }

    /**
     * Writes "" instead of removing the key, so getNotifiedCouponIds returns the same value as
     * before any coupon was recorded.
     */
    public static void clearAllNotifiedCoupons(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCE_NOTIFIED_COUPONS, "");
        editor.commit();
    }

    /**
     * Same scheme as setCouponAsNotified under the deals key: from "" id 7 gives ",7", and a
     * second call with 7 finds ",7," in ",7," and writes nothing.
     */
    public static void setDealAsNotified(Context context, String dealID) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String notifiedDeals = preferences.getString(PREFERENCE_NOTIFIED_DEALS, "");
        if (!(notifiedDeals + ",").contains("," + dealID + ",")) {
            SharedPreferences.Editor editor = preferences.edit();
            notifiedDeals += "," + dealID;
            editor.putString(PREFERENCE_NOTIFIED_DEALS, notifiedDeals);
            editor.commit();
        }
    }

    public static String getNotifiedDealIds(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREFERENCE_NOTIFIED_DEALS, "");
    }

    /**
     * Resets the deal list to "", after which any deal id can be recorded again.
     */
    public static void clearAllNotifiedDeals(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCE_NOTIFIED_DEALS, "");
        editor.commit();
    }

    /**
     * Sets up an alarm to update deals approximately every 24 hours.
     * 
     * @param context the application context.
     */
    public static void setupCurrentDealsAlarm(Context context) {
        // Make sure the alarm is only set up once.
        if (!Utils.checkIfAlarmExists(context, AlarmReceiver.class, ALARM_NIGHTLY_DEAL_UPDATE_CODE)) {
            // The calendar starts at the current moment; only hour and minute are replaced below,
            // so date, seconds and milliseconds stay those of now.
            Calendar updateTime = Calendar.getInstance();

            Random rnd = new Random();
            // nextInt(5) gives 0 to 4 and nextInt(59) gives 0 to 58, so the first trigger falls
            // between 00:00 and 04:58 today; if that time has passed, AlarmManager delivers the
            // first alarm right away.
            int hour = rnd.nextInt(5); // Between 0 am - 4 am
            int minute = rnd.nextInt(59);

            updateTime.set(Calendar.HOUR_OF_DAY, hour);
            updateTime.set(Calendar.MINUTE, minute);

            Intent intent = new Intent(context, AlarmReceiver.class);
            // FLAG_CANCEL_CURRENT replaces any PendingIntent with this code, and the intent has
            // the same shape that checkIfAlarmExists builds.
            PendingIntent sender = PendingIntent.getBroadcast(context, ALARM_NIGHTLY_DEAL_UPDATE_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // RTC_WAKEUP wakes the device, and inexact repeating lets the system shift delivery,
            // so the daily time can drift from the chosen minute.
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Approximately every 24 hours
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, sender);
        }
    }

    /**
     * Checks if an alarm using the given unique pending intent exists.
     * 
     * @param context the application context.
     * @param className class that defines the alarm.
     * @param uniqueCode the unique random number used by the pending intent to
     *            identify the alarm.
     * @return true if the alarm exists.
     */
    public static boolean checkIfAlarmExists(Context context, Class<?> className, int uniqueCode) {
        // FLAG_NO_CREATE returns null instead of creating one when no matching PendingIntent
        // exists; matching uses the request code and the intent's target, not its extras, and
        // checks the PendingIntent rather than the scheduled alarm.
        return PendingIntent.getBroadcast(context, uniqueCode, new Intent(context, className), PendingIntent.FLAG_NO_CREATE) != null;
    }
}
