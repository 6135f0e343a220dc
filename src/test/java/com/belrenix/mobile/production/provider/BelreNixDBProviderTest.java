/*
 * Exercises the app's content provider through DealManager and the ContentResolver, using data
 * from the stub API. Coupons are joined with their deal and store, and only unredeemed valid ones
 * are current. Current deals are found near a point within a distance until their end time passes.
 * In an update a coupon missing a field is skipped while the rest are stored. The StubApi rule
 * supplies the responses that syncCoupons and updateCurrentDeals read.
 */
package com.belrenix.mobile.production.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;

import com.belrenix.mobile.production.StubApi;
import com.belrenix.mobile.production.managers.DealManager;
import com.belrenix.mobile.production.model.Coupon;
import com.belrenix.mobile.production.model.CurrentDeal;
import com.belrenix.mobile.production.network.BelreNixUpdateClient;
import com.belrenix.mobile.production.network.Response;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class BelreNixDBProviderTest {
    @Rule
    public StubApi api = new StubApi();

    private final ContentResolver resolver = StubApi.context().getContentResolver();

    /**
     * Builds a Location with an empty provider name; only the coordinates matter to the distance
     * lookups.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void couponsJoinTheirDealAndStoreAndOnlyUnredeemedValidOnesAreCurrent() {
        StubApi.syncCoupons();
        // getCouponCount counts stored rows while getCurrentCoupons filters them, so 2 stored give
        // 1 current.
        assertEquals(2, DealManager.getCouponCount(StubApi.context()));
        List<Coupon> current = DealManager.getCurrentCoupons(StubApi.context());
        assertEquals(1, current.size());
        assertEquals(9001, current.get(0).getId());
        // A phone number is text: its leading zero stays
        assertEquals("095550101", current.get(0).getStore().getPhone());

        // Without its store a coupon drops out of the join, though it is still stored
        resolver.delete(BelreNixSchema.Stores.CONTENT_URI, "store_id = ?", new String[] { "302" });
        // getAllCoupons goes through the join, so removing store 302 leaves one coupon while the
        // stored count stays 2.
        assertEquals(1, DealManager.getAllCoupons(StubApi.context()).size());
        assertEquals(2, DealManager.getCouponCount(StubApi.context()));
        // Deleting through the combined URI is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(BelreNixSchema.CONTENT_ALL_URI, null, null));
    }

    @Test
    public void currentDealsAreFoundAtTheirLocationsUntilTheyEnd() {
        new BelreNixUpdateClient(StubApi.context()).updateCurrentDeals(StubApi.context());
        // Near deal 501's location it is the closest match within 1000.
        CurrentDeal sushi = DealManager.getClosestDealWithinDistance(StubApi.context(), at(-36.8490, 174.7633), 1000);
        assertEquals(501, sushi.getId());
        // Price and value come back as strings.
        assertEquals("25", sushi.getPrice());
        assertEquals("50", sushi.getValue());
        // The distance is cast to int, so any value from 55 up to but not including 56 passes.
        assertEquals(55, (int) sushi.getDistance());
        // At 0.021 degrees further south, no deal lies within 1000.
        assertNull(DealManager.getClosestDealWithinDistance(StubApi.context(), at(-36.8700, 174.7633), 1000));

        ContentValues ended = new ContentValues();
        // An hour ago: the app keeps and compares these times as float seconds, to about a minute
        ended.put("cd_ends_at", System.currentTimeMillis() / 1000 - 3600);
        // Sets the end time of the row with cd_id 501 to one hour before now, in seconds.
        resolver.update(BelreNixSchema.CurrentDeal.CONTENT_URI, ended, "cd_id = ?", new String[] { "501" });
        // The same point that found deal 501 now finds nothing, since its end time has passed.
        assertNull(DealManager.getClosestDealWithinDistance(StubApi.context(), at(-36.8490, 174.7633), 1000));
        List<ShadowContentResolver.NotifiedUri> notified = shadowOf(resolver).getNotifiedUris();
        // The update notifies observers of the CurrentDeal URI, and that is the last notification
        // recorded.
        assertEquals(BelreNixSchema.CurrentDeal.CONTENT_URI, notified.get(notified.size() - 1).uri);
    }

    @Test
    public void aCouponThatLacksAFieldLeavesTheOthersToBeStored() throws Exception {
        // Takes the coupons of the first user in the stub data file, read relative to the working
        // directory.
        JSONArray coupons = new JSONObject(FileUtils.readFileToString(new File("stubs/data.json"), "UTF-8"))
                .getJSONArray("users").getJSONObject(0).getJSONArray("coupons");
        // Removing "code" from the first coupon leaves it incomplete.
        coupons.getJSONObject(0).remove("code");
        JSONObject content = new JSONObject().put("coupons", coupons);
        DealManager.updateOfflineCoupons(StubApi.context(), new Response(new JSONObject().put("content", content).toString()),
                new BelreNixUpdateClient(StubApi.context()));
        // The first stored coupon is 9002, so only the coupon without a code was dropped.
        assertEquals(9002, DealManager.getAllCoupons(StubApi.context()).get(0).getId());
    }
}
