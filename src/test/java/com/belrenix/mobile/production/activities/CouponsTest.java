/*
 * Checks with Robolectric the coupon screens against coupons synced from the stub API before each
 * test. The two-tab list shows one current and two total coupons, and a tap starts CouponActivity
 * with that coupon's id. The coupon screen fills its texts, web views and barcode image from the
 * stored coupon. The coupon and the closest coupon to a store location must then write to an
 * object stream without error. The StubApi rule is in place before storeCoupons runs, so both
 * tests see the same stored coupons.
 */
package com.belrenix.mobile.production.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.belrenix.mobile.production.R;
import com.belrenix.mobile.production.StubApi;
import com.belrenix.mobile.production.managers.DealManager;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CouponsTest {
    @Rule
    public StubApi api = new StubApi();

    @Before
    public void storeCoupons() {
        StubApi.syncCoupons();
    }

    @Test
    public void myCouponsListsTheCurrentAndAllCouponsAndATapOpensOne() {
        MyCouponsActivity activity = Robolectric.buildActivity(MyCouponsActivity.class).setup().get();
        // Runs everything posted to the main thread while the activity was set up, so the adapters
        // are filled before they are counted.
        ShadowLooper.idleMainLooper();
        TabHost tabs = activity.findViewById(R.id.tabhost);
        ListView current = activity.findViewById(R.id.couponList);
        ListView all = activity.findViewById(R.id.couponListAll);

        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertEquals(0, tabs.getCurrentTab());
        // Of the two stored coupons only one is current, while the second tab lists both.
        assertEquals(1, current.getAdapter().getCount());
        assertEquals(2, all.getAdapter().getCount());

        // The row is inflated straight from the adapter with no view to reuse, so its texts can be
        // read without laying out the list.
        View row = current.getAdapter().getView(0, null, current);
        assertEquals("Pizza and drinks for two at Luigi's", StubApi.text(row, R.id.title));
        assertEquals("01/01/2026", StubApi.text(row, R.id.validFrom));
        assertEquals("30/06/2099", StubApi.text(row, R.id.expires));
        assertEquals(View.VISIBLE, row.findViewById(R.id.deal_image).getVisibility());

        // The shadow fires the list's item click listener for position 0; the started intent is
        // recorded rather than launched, so getNextStartedActivity returns it.
        shadowOf(current).performItemClick(0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CouponActivity.class.getName(), opened.getComponent().getClassName());
        // The default 0 makes a missing extra fail the comparison instead of matching.
        assertEquals(9001, opened.getIntExtra("couponId", 0));
    }

    @Test
    public void couponShowsItsDealCodeOptionAndBarcode() throws Exception {
        // Opens the coupon screen the way the list tap does, with only the couponId extra.
        Intent intent = new Intent(StubApi.context(), CouponActivity.class).putExtra("couponId", 9001);
        CouponActivity activity = Robolectric.buildActivity(CouponActivity.class, intent).setup().get();

        assertEquals("Pizza and drinks for two at Luigi's", StubApi.text(activity.getWindow().getDecorView(), R.id.title));
        assertEquals("01/01/2026", StubApi.text(activity.getWindow().getDecorView(), R.id.valid));
        assertEquals("30/06/2099", StubApi.text(activity.getWindow().getDecorView(), R.id.expires));
        assertEquals("PIZZA-4471", StubApi.text(activity.getWindow().getDecorView(), R.id.couponCode));
        assertEquals("Pizza and drinks for two", StubApi.text(activity.getWindow().getDecorView(), R.id.couponOption));
        // Loaded with a base URL, so that a "%" or "#" in the HTML is not taken as URL encoding
        assertEquals("<p>Two large pizzas and two drinks.</p>", shadowOf((WebView) activity.findViewById(R.id.description)).getLastLoadDataWithBaseURL().data);
        assertEquals("12 Queen Street, Auckland", shadowOf((WebView) activity.findViewById(R.id.address)).getLastLoadDataWithBaseURL().data);
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.conditions)).getLastLoadDataWithBaseURL().data.contains("Dine in only"));
        // The barcode view must hold a drawn bitmap, not be left empty.
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.coupon)).getDrawable()).getBitmap());

        // A coupon with its barcode, deal image and store's place can be passed on serialized
        Location store = new Location("");
        store.setLatitude(-36.86);
        store.setLongitude(174.776);
        // Writes to an in-memory stream; nothing is asserted afterwards, so the test fails only if
        // writeObject throws, for example NotSerializableException.
        ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
        out.writeObject(activity.coupon);
        out.writeObject(DealManager.getClosestCouponWithinDistance(activity, store, 1000));
    }
}
