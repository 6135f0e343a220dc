package com.belrenix.mobile.production.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;

import com.belrenix.mobile.production.StubApi;
import com.belrenix.mobile.production.managers.DealManager;
import com.belrenix.mobile.production.model.Coupon;
import com.belrenix.mobile.production.model.CurrentDeal;
import com.belrenix.mobile.production.network.BelreNixUpdateClient;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BelreNixDBProviderTest {
    @Rule
    public StubApi api = new StubApi();

    private final ContentResolver resolver = StubApi.context().getContentResolver();

    private static Location at(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void couponsJoinTheirDealAndStoreAndOnlyUnredeemedValidOnesAreCurrent() {
        StubApi.syncCoupons();
        assertEquals(2, DealManager.getCouponCount(StubApi.context()));
        List<Coupon> current = DealManager.getCurrentCoupons(StubApi.context());
        assertEquals(1, current.size());
        assertEquals(9001, current.get(0).getId());

        // Without its store a coupon drops out of the join, though it is still stored
        resolver.delete(BelreNixSchema.Stores.CONTENT_URI, "store_id = ?", new String[] { "302" });
        assertEquals(1, DealManager.getAllCoupons(StubApi.context()).size());
        assertEquals(2, DealManager.getCouponCount(StubApi.context()));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(BelreNixSchema.CONTENT_ALL_URI, null, null));
    }

    @Test
    public void currentDealsAreFoundAtTheirLocationsUntilTheyEnd() {
        new BelreNixUpdateClient(StubApi.context()).updateCurrentDeals(StubApi.context());
        CurrentDeal sushi = DealManager.getClosestDealWithinDistance(StubApi.context(), at(-36.8490, 174.7633), 1000);
        assertEquals(501, sushi.getId());
        assertEquals("25", sushi.getPrice());
        assertEquals("50", sushi.getValue());
        assertEquals(55, (int) sushi.getDistance());
        assertNull(DealManager.getClosestDealWithinDistance(StubApi.context(), at(-36.8700, 174.7633), 1000));

        ContentValues ended = new ContentValues();
        // An hour ago: the app keeps and compares these times as float seconds, to about a minute
        ended.put("cd_ends_at", System.currentTimeMillis() / 1000 - 3600);
        resolver.update(BelreNixSchema.CurrentDeal.CONTENT_URI, ended, "cd_id = ?", new String[] { "501" });
        assertNull(DealManager.getClosestDealWithinDistance(StubApi.context(), at(-36.8490, 174.7633), 1000));
    }
}
