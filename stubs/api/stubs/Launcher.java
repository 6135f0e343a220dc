// Stand-in for the phone in starting the app, for the README's start command: see the class comment.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.belrenix.mobile.production.R;
import com.belrenix.mobile.production.activities.BelreNixActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the device's part in starting the app: runs the stub API server with stubs/data.json,
 * launches BelreNixActivity under Robolectric and prints what its screen shows. The README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(0, new File("stubs/data.json"));
        System.setProperty("belrenix.server", server.getUrl());
        // The phone knows where it is, in Auckland, from the network
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(-36.8485);
        here.setLongitude(174.7633);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        try {
            BelreNixActivity activity = Robolectric.buildActivity(BelreNixActivity.class).setup().get();
            WebView web = activity.findViewById(R.id.web);
            System.out.println("Web view loads: " + shadowOf(web).getLastLoadedUrl());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
            }
        } finally {
            server.stop();
        }
    }
}
