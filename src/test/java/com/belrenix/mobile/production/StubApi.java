/*
 * A JUnit rule that starts a stub API server before each test and stops it after, publishing the
 * server's URL in the belrenix.server system property. The static helpers prepare the Robolectric
 * device around it: a location, a text lookup, a coupon sync, and a wait loop that keeps the main
 * looper running.
 */
package com.belrenix.mobile.production;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belrenix.mobile.production.network.BelreNixUpdateClient;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;

/**
 * Runs the stub API server with stubs/data.json for a test, and points the app at it.
 */
public class StubApi extends ExternalResource {
    public ApiServer server;

    @Override
    protected void before() throws Throwable {
        server = ApiServer.start(0, new File("stubs/data.json"));
        // Set before the test body runs, so anything that reads this property during the test sees
        // the stub's URL.
        System.setProperty("belrenix.server", server.getUrl());
    }

    @Override
    protected void after() {
        // ExternalResource calls after in every case, so the server stops even when the test
        // failed.
        server.stop();
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Turns on network location, last known at that place. */
    public static void beAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Both the provider and its last location are set, so code that checks either finds
        // network location ready.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /** The text of the text view with that id under the view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Stores user 101's coupons, as the login sync does. */
    public static void syncCoupons() {
        BelreNixUpdateClient client = new BelreNixUpdateClient(context());
        // The cookie makes the sync run as user 101 of the stub data.
        client.addSessionCookie(context(), "sid", "sid-101");
        client.updateOfflineCoupons(context());
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds of idling plus a 50 ms sleep give other threads about ten seconds before the
        // test fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting");
    }
}
