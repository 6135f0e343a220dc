/*
 * Sends broadcasts shaped like push messages and checks what the app does with them. Registration
 * ids are stored and reported with the current location. Errors retry with a doubled backoff until
 * reaching the maximum resets it. An unregistration reports an empty id and stops location
 * updates. Deal, remind and valid_coupon messages post notifications whose taps open the deal page
 * or the coupon. The StubApi rule records what reaches the server. push idles the main looper so
 * the receiver has run, and results produced off the main thread are awaited with waitFor.
 */
package com.belrenix.mobile.production.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrenix.mobile.production.R;
import com.belrenix.mobile.production.StubApi;
import com.belrenix.mobile.production.activities.BelreNixShowDealActivity;
import com.belrenix.mobile.production.activities.CouponActivity;
import com.belrenix.mobile.production.location.LocationChangeManager;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {
    @Rule
    public StubApi api = new StubApi();

    private final Application context = (Application) StubApi.context();
    private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    private final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Extras come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
     * last name.
     */
    private void push(String action, String... extras) {
        // The action is the given suffix on the push intent prefix, and the app's package name is
        // added as the category.
        Intent intent = new Intent("com.google.android.c2dm.intent." + action).addCategory(context.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        context.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newRegistrationIdIsStoredAndSentWithTheLocation() throws Exception {
        StubApi.beAt(-36.85, 174.76);
        // The old id is stored first so the report can carry it as last_registration_id.
        C2DMessaging.setRegistrationId(context, "push-1");
        push("REGISTRATION", "registration_id", "push-2");
        // Reporting happens in the background; the test waits until the stub server has recorded
        // exactly one location.
        StubApi.waitFor(() -> api.server.getLocations().size() == 1);

        assertEquals("push-2", C2DMessaging.getRegistrationId(context));
        Map<String, String> sent = api.server.getLocations().get(0);
        // Values reach the server as strings, so the latitude is compared as text.
        assertEquals("-36.85", sent.get("latitude"));
        assertEquals("push-2", sent.get("registration_id"));
        assertEquals("push-1", sent.get("last_registration_id"));
    }

    @Test
    public void errorsAskAgainAfterTwiceTheBackoffAndStopAtTheMaximum() throws Exception {
        // From a backoff of 1, one SERVICE_NOT_AVAILABLE error doubles it to 2 and queues a new
        // registration request.
        C2DMessaging.setBackoff(context, 1);
        push("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
        StubApi.waitFor(() -> C2DMessaging.getBackoff(context) == 2);
        StubApi.waitFor(() -> shadowOf(context).peekNextStartedService() != null);
        assertEquals(C2DMessaging.REQUEST_REGISTRATION_INTENT, shadowOf(context).getNextStartedService().getAction());

        // Half the maximum doubles to exactly MAX_BACKOFF, and at that point the stored backoff
        // must drop to 0 instead.
        C2DMessaging.setBackoff(context, C2DMManager.MAX_BACKOFF / 2);
        push("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
        StubApi.waitFor(() -> C2DMessaging.getBackoff(context) == 0);

        // After the reset a failure waits again, from the default backoff
        push("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
        // The expected value is the default doubled, so a stored 0 counts as unset rather than
        // being doubled to 0.
        StubApi.waitFor(() -> C2DMessaging.getBackoff(context) == 2 * C2DMManager.DEFAULT_BACKOFF);
    }

    @Test
    public void unregisteredIsReportedStopsLocationUpdatesAndClearsTheId() throws Exception {
        StubApi.beAt(-36.85, 174.76);
        C2DMessaging.setRegistrationId(context, "push-1");
        // Location updates are requested first so the test can see them stopped afterwards.
        new LocationChangeManager(context).registerForLocationChange();
        push("REGISTRATION", "unregistered", context.getPackageName());
        // The id is cleared to an empty string, so the poll compares with "".
        StubApi.waitFor(() -> "".equals(C2DMessaging.getRegistrationId(context)));

        Map<String, String> sent = api.server.getLocations().get(0);
        // The report carries latitude 0.0 although a position was set, an empty current id, and
        // the old id as last id.
        assertEquals("0.0", sent.get("latitude"));
        assertEquals("", sent.get("registration_id"));
        assertEquals("push-1", sent.get("last_registration_id"));
        assertStopped(locationManager);
    }

    /** Every location update request is gone or can no longer be sent. */
    public static void assertStopped(LocationManager locationManager) {
        // Robolectric keeps each request's PendingIntent; a request counts as stopped when that
        // intent is cancelled, and an empty list passes as well.
        for (PendingIntent request : shadowOf(locationManager).getLocationUpdatePendingIntents()) {
            assertTrue(shadowOf(request).isCanceled());
        }
    }

    private String openedPage(Notification notification) {
        // getSavedIntent gives the intent the PendingIntent was built from, so the tap target can
        // be checked without sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BelreNixShowDealActivity.class.getName(), tap.getComponent().getClassName());
        // The activity is built from that intent, and the URL its web view last loaded is the page
        // the tap opens.
        BelreNixShowDealActivity activity = Robolectric.buildActivity(BelreNixShowDealActivity.class, tap).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl();
    }

    @Test
    public void dealAndRemindMessagesNotifyAndOpenThoseDealsAndTheHashIsKept() {
        // The ids extra arrives URL-encoded here, yet the opened page carries it decoded as
        // ids[0]=501.
        push("RECEIVE", "collapse_key", "deal", "message", "New deals today", "ids", "ids%5B0%5D%3D501", "hash", "h-1");
        Notification deal = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("New deals today", shadowOf(deal).getContentText());
        // A deal message's hash is kept under "hash" in the receiver's PREFERENCE file.
        assertEquals("h-1", context.getSharedPreferences(C2DMReceiver.PREFERENCE, 0).getString("hash", null));
        assertEquals("https://mobile.site1.example/?ids[0]=501", openedPage(deal));

        push("RECEIVE", "collapse_key", "remind", "message", "Ends soon", "ids", "ids[0]=502",
                "title", "Cinema for two", "description", "Two tickets", "price", "19", "value", "38", "image", "cinema.jpg");
        Notification remind = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Ends soon", shadowOf(remind).getContentText());
        // The big view is inflated from its RemoteViews into a throwaway parent to reach the image
        // loaded from the image extra.
        ImageView image = remind.bigContentView.apply(context, new FrameLayout(context)).findViewById(R.id.display_image);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals("https://mobile.site1.example/?ids[0]=502", openedPage(remind));

        // A value without a price shows no saving
        push("RECEIVE", "collapse_key", "remind", "message", "Free entry", "ids", "ids[0]=502",
                "title", "Cinema for two", "description", "Two tickets", "value", "38", "image", "cinema.jpg");
        // Without a price the remind message still posts with its text.
        assertEquals("Free entry", shadowOf(shadowOf(notificationManager).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void dealOpenShowsTheDealsOfANewNotification() {
        Intent first = new Intent(context, BelreNixShowDealActivity.class).putExtra("startpage", "instant").putExtra("ids", "ids[0]=501");
        ActivityController<BelreNixShowDealActivity> controller = Robolectric.buildActivity(BelreNixShowDealActivity.class, first).setup();
        // newIntent hands a second intent to the running activity; the web view must load the new
        // ids rather than keep the first page.
        controller.newIntent(new Intent(first).putExtra("startpage", "remind_deal").putExtra("ids", "ids[0]=502"));
        assertEquals("https://mobile.site1.example/?ids[0]=502",
                shadowOf((WebView) controller.get().findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void validCouponMessageOpensTheCouponAndNoneOfTheCheckedKindsPostWhileNotificationsAreOff() {
        // For valid_coupon the ids extra is a single coupon id, which the tap intent carries as an
        // int couponId.
        push("RECEIVE", "collapse_key", "valid_coupon", "ids", "9001");
        Intent tap = shadowOf(shadowOf(notificationManager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(CouponActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(9001, tap.getIntExtra("couponId", 0));

        // Clears earlier notifications so the empty check below sees only what the next two
        // messages post.
        notificationManager.cancelAll();
        // With notifications off, neither a deal nor a valid_coupon message may post anything.
        new C2DMManager(context).setNotificationsEnabled(false, true);
        push("RECEIVE", "collapse_key", "deal", "message", "New deals today", "ids", "ids[0]=501");
        push("RECEIVE", "collapse_key", "valid_coupon", "ids", "9001");
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }
}
