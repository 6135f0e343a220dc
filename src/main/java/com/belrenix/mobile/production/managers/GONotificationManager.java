/*
 * Turns an incoming push message, whose payload travels in the extras of an Intent, into a system
 * notification. publishNotification picks a branch by the collapse_key extra. The deal and remind
 * branches open BelreNixShowDealActivity with different start pages, and valid_coupon opens
 * CouponActivity for one coupon id. Each branch builds a PendingIntent and a Notification. On
 * Jelly Bean and later the remind branch also attaches an expanded RemoteViews layout with title,
 * description, price, discount and image. All kinds are posted under one fixed id, so a newer
 * notification replaces the one already shown.
 */
package com.belrenix.mobile.production.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.belrenix.mobile.production.R;
import com.belrenix.mobile.production.activities.CouponActivity;
import com.belrenix.mobile.production.activities.BelreNixShowDealActivity;
import com.belrenix.mobile.production.utils.Utils;

/**
 * Notification manager for BelreNix
 */
public class GONotificationManager {
    /**
     * All three notification kinds share this id. Each notify call therefore replaces the
     * notification this class posted last, instead of adding another.
     */
    private static final int NOTIFICATION_NEW_DEAL_ID = 1;


    /**
     * Reads the extras message, ids, collapse_key and location_deal. For remind messages it also
     * reads title, description, price, value and image. It posts nothing when the type is missing
     * or unknown. For the deal and valid_coupon types it also posts nothing when the user has
     * switched off the notifications preference. The remind branch never checks that preference.
     */
    public static void publishNotification(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        String ids = intent.getStringExtra("ids");
        String type = intent.getStringExtra("collapse_key");
        boolean isLocationDeal = false;
        // The flag is set only when the extra is present and true; an absent extra leaves it
        // false.
        if (intent.hasExtra("location_deal") && intent.getBooleanExtra("location_deal",false)){
            isLocationDeal = true;
        }

        Intent intentNotification;
        Notification notification = null;
        PendingIntent pendingIntent;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Deals
        if (type != null && type.equalsIgnoreCase("deal")) {
            //check the preferences of the user
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference defaults to true, so a user who never touched the setting still gets
            // these notifications.
            if (!sharedPreferences.getBoolean("notifications", true))
                return;

            int icon = R.drawable.ic_launcher;
            CharSequence tickerText = context.getString(R.string.notification_new_deals_ticker);
            long when = System.currentTimeMillis();

            CharSequence contentTitle = context.getString(R.string.app_name);
            CharSequence contentText = message;

            intentNotification = new Intent(context, BelreNixShowDealActivity.class);
            // With CLEAR_TOP, if the activity is already in the task, the activities above it are
            // closed and it comes to the front instead of a new copy being stacked.
            intentNotification.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intentNotification.setClass(context, BelreNixShowDealActivity.class);
            intentNotification.putExtra("startpage", "instant");
            intentNotification.putExtra("ids", ids);

            // The request code 0 is combined with FLAG_UPDATE_CURRENT. PendingIntents are matched
            // by their Intent's component, action, data and categories, not by extras. The deal
            // and remind branches both target BelreNixShowDealActivity, so they reuse one
            // PendingIntent, and each call overwrites its extras with the latest startpage and
            // ids.
            pendingIntent = PendingIntent.getActivity(context, 0, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT);

            notification = new Notification(icon, tickerText, when);
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
        }

        //Valid Coupons
        else if (type != null && type.equalsIgnoreCase("valid_coupon")) {
            //check the preferences of the user
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (!sharedPreferences.getBoolean("notifications", true))
                return;

            int icon = R.drawable.ic_launcher;
            CharSequence tickerText = context.getString(R.string.notification_valid_coupon_ticker);
            long when = System.currentTimeMillis();

            CharSequence contentTitle = context.getString(R.string.notification_valid_coupon_ticker);
            CharSequence contentText = context.getString(R.string.notification_valid_coupon_text);

            intentNotification = new Intent(context, CouponActivity.class);
            intentNotification.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intentNotification.setClass(context, CouponActivity.class);
            // Integer.valueOf throws NumberFormatException when ids is missing or not a plain
            // integer. A valid_coupon payload must therefore carry exactly one numeric coupon id.
            intentNotification.putExtra("couponId", Integer.valueOf(ids));


            pendingIntent = PendingIntent.getActivity(context, 0, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT);

            notification = new Notification(icon, tickerText, when);
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
        }

        //New Remind Deal
        else if (type != null && type.equalsIgnoreCase("remind")) {
            int icon = R.drawable.ic_launcher;
            CharSequence tickerText = context.getString(R.string.notification_new_remind_ticker);
            // A location deal swaps the remind wording for the location wording in the ticker, the
            // title and the expanded header alike.
            if (isLocationDeal) {
                tickerText = context.getString(R.string.notification_new_location_ticker);
            }
            long when = System.currentTimeMillis();

            CharSequence contentTitle = context.getString(R.string.notification_new_remind_ticker);
            if (isLocationDeal) {
                contentTitle = context.getString(R.string.notification_new_location_ticker);
            }
            CharSequence contentText = message;

            intentNotification = new Intent(context, BelreNixShowDealActivity.class);
            intentNotification.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intentNotification.setClass(context, BelreNixShowDealActivity.class);
            intentNotification.putExtra("startpage", "remind_deal");
            intentNotification.putExtra("ids", ids);

            pendingIntent = PendingIntent.getActivity(context, 0, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT);

            // Expanded layouts through bigContentView are used only from Jelly Bean on. Older
            // devices get the plain ticker-and-text notification in the else branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.go_notification_layout);
                // INVISIBLE hides the two buttons and the refresh view but keeps their space in
                // the layout.
                contentView.setViewVisibility(R.id.button_left, View.INVISIBLE);
                contentView.setViewVisibility(R.id.button_right, View.INVISIBLE);
                contentView.setViewVisibility(R.id.refresh, View.INVISIBLE);
                if (isLocationDeal) {
                    contentView.setCharSequence(R.id.closeBy, "setText", context.getString(R.string.notification_new_location_ticker));
                } else {
                    contentView.setCharSequence(R.id.closeBy, "setText", context.getString(R.string.notification_new_remind_ticker));
                }
                // Title and description are parsed as HTML, so markup in the payload is shown as
                // styled text.
                contentView.setCharSequence(R.id.description, "setText", Html.fromHtml(intent.getStringExtra("description")));
                contentView.setCharSequence(R.id.title, "setText", Html.fromHtml(intent.getStringExtra("title")));

                String strPrice = intent.getStringExtra("price");
                String strValue = intent.getStringExtra("value");
                if (strPrice != null && !strPrice.isEmpty()) {
                    // The price is shown with two decimals, so "12.5" becomes "$12.50".
                    // String.format uses the device's default locale, so the decimal separator can
                    // differ. A non-numeric price throws NumberFormatException here.
                    contentView.setCharSequence(R.id.price, "setText", "$" + String.format("%.2f", Float.valueOf(strPrice)));
                } else {
                    contentView.setCharSequence(R.id.price, "setText", "");
                }
                if (strValue != null && !strValue.isEmpty() && strPrice != null && !strPrice.isEmpty()) {
                    float fPrice = Float.parseFloat(strPrice);
                    float fValue = Float.parseFloat(strValue);
                    // A discount appears only when value is positive and above price. The positive
                    // check also keeps the division off zero. The percentage is truncated, not
                    // rounded. Price 10 and value 30 give 100 - 33.33 = 66.67, shown as "Save
                    // 66%". Price 15 and value 20 give "Save 25%".
                    if (fValue > 0 && fValue > fPrice) {
                        contentView.setCharSequence(R.id.discount, "setText", "Save " + String.valueOf(((int) (100f - (fPrice / fValue) * 100f))) + "%");
                    } else {
                        contentView.setCharSequence(R.id.discount, "setText", "");
                    }
                } else {
                    contentView.setCharSequence(R.id.discount, "setText", "");
                }
                String imageName = intent.getStringExtra("image");

                // Location deals take their bitmap from DealManager.getImageForCurrentDeal and
                // other deals from Utils.downloadImageForDeal. Either call finishes before the
                // notification is built and posted.
                if (isLocationDeal) {
                    contentView.setImageViewBitmap(R.id.display_image, DealManager.getImageForCurrentDeal(context, imageName));
                } else {
                    contentView.setImageViewBitmap(R.id.display_image, Utils.downloadImageForDeal(imageName));
                }

                // The builder is given no ticker text or timestamp; tickerText and when are used
                // only in the pre-Jelly Bean branch.
                notification = new Notification.Builder(context)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setSmallIcon(icon)
                        .setContentIntent(pendingIntent)
                        .build();

                notification.bigContentView = contentView;
                // Plain assignment replaces any flags that build() set, leaving only auto-cancel,
                // so a tap dismisses the notification.
                notification.flags = Notification.FLAG_AUTO_CANCEL;

            } else {
                notification = new Notification(icon, tickerText, when);
                notification.flags = Notification.FLAG_AUTO_CANCEL;

                notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
            }
        }

        // Unknown or missing type: nothing to show
        if (notification == null) {
            return;
        }

        // Because the id is fixed, a coupon notification can replace a deal or remind notification
        // still showing, and the other way round.
        notificationManager.notify(NOTIFICATION_NEW_DEAL_ID, notification);
    }
}
