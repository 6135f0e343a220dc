/*
 * Drives the app's location and alarm receivers with simulated network fixes, broadcasts and
 * alarms. Near a current deal a remind notification is posted once and its id recorded. Near only
 * a coupon's store, the valid coupon notification opens that coupon. With notifications off, a
 * location change stops the updates. Boot re-registers location updates and a daily alarm that
 * refreshes the deals. Every test starts from trackLocation's enabled network provider and update
 * request, and moveTo idles the main looper so each fix has been delivered.
 */
package com.belrenix.mobile.production.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrenix.mobile.production.R;
import com.belrenix.mobile.production.StubApi;
import com.belrenix.mobile.production.activities.CouponActivity;
import com.belrenix.mobile.production.c2dm.C2DMManager;
import com.belrenix.mobile.production.c2dm.C2DMReceiverTest;
import com.belrenix.mobile.production.location.LocationChangeManager;
import com.belrenix.mobile.production.network.BelreNixUpdateClient;
import com.belrenix.mobile.production.provider.BelreNixSchema;
import com.belrenix.mobile.production.utils.Utils;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    @Rule
    public StubApi api = new StubApi();

    private final Context context = StubApi.context();
    private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void trackLocation() {
        // Enables the network provider that moveTo uses for every simulated fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        new LocationChangeManager(context).registerForLocationChange();
    }

    private void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The shadow hands the fix to the registered update requests as the platform would.
        shadowOf(locationManager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void nearACurrentDealTheRemindNotificationShowsItOnce() throws Exception {
        new BelreNixUpdateClient(context).updateCurrentDeals(context);
        // Deal 1501 is not deal 501
        Utils.setDealAsNotified(context, "1501");
        moveTo(-36.8485, 174.7633);
        StubApi.waitFor(() -> !notifications().isEmpty());
        // Each id is added with a leading comma: ",1501" then ",501".
        assertEquals(",1501,501", Utils.getNotifiedDealIds(context));

        Notification remind = notifications().get(0);
        // The big view is inflated into a throwaway parent so its texts and image can be read.
        View shown = remind.bigContentView.apply(context, new FrameLayout(context));
        assertEquals(context.getString(R.string.notification_new_location_ticker), StubApi.text(shown, R.id.closeBy));
        assertEquals("Half-price sushi", StubApi.text(shown, R.id.title));
        // Price "25" is shown with a currency sign and two decimals, and against value 50 it is a
        // saving of half.
        assertEquals("$25.00", StubApi.text(shown, R.id.price));
        assertEquals("Save 50%", StubApi.text(shown, R.id.discount));
        assertNotNull(((BitmapDrawable) ((ImageView) shown.findViewById(R.id.display_image)).getDrawable()).getBitmap());

        // The next fix is 0.0001 degrees away; the sleep and idle let its handling finish, and the
        // same Notification object at index 0 means nothing new was posted.
        moveTo(-36.8486, 174.7634);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertSame(remind, notifications().get(0));
    }

    @Test
    public void nearOnlyACouponsStoreTheValidCouponNotificationOpensItAlsoAfterADailyUpdate() throws Exception {
        StubApi.syncCoupons();
        // Triggers AlarmReceiver directly, as the daily alarm would, so the coupon notification is
        // checked after that update.
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        // Marking 19001 first shows that 9001 is matched as a whole id.
        Utils.setCouponAsNotified(context, "19001");
        moveTo(-36.8600, 174.7760);
        StubApi.waitFor(() -> !notifications().isEmpty());
        assertEquals(",19001,9001", Utils.getNotifiedCouponIds(context));

        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(CouponActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(9001, tap.getIntExtra("couponId", 0));
    }

    @Test
    public void withNotificationsOffALocationChangeStopsTheUpdates() throws Exception {
        // Notifications are off before any fix arrives.
        new C2DMManager(context).setNotificationsEnabled(false, true);
        moveTo(-36.8485, 174.7633);
        // Gives the handling of the fix time to finish before checking that every update request
        // is cancelled.
        Thread.sleep(500);
        C2DMReceiverTest.assertStopped(locationManager);
    }

    @Test
    public void bootSetsTheDailyAlarmAndLocationUpdatesAgainAndTheAlarmRefreshesTheDeals() {
        // Removes trackLocation's request, so the assertion below passes only if boot registers a
        // new one.
        locationManager.removeUpdates(shadowOf(locationManager).getLocationUpdatePendingIntents().get(0));
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        // Fires the alarm twice; the counts below stay at two, so a second refresh adds no rows.
        for (int day = 0; day < 2; day++) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            ShadowLooper.idleMainLooper();
        }
        // The two deals that have not ended, each at one location
        assertEquals(2, context.getContentResolver().query(BelreNixSchema.CONTENT_LCD, null, null, null, null).getCount());
        assertEquals(2, context.getContentResolver().query(BelreNixSchema.Location.CONTENT_URI, null, null, null, null).getCount());
    }
}
