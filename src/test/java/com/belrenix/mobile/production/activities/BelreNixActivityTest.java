/*
 * Drives the main activity under Robolectric against the stub API. Each test builds the activity
 * through its full start-up, sometimes after placing the device at a coordinate whose address the
 * shadow geocoder returns. It then checks the URL loaded into the web view, the dialogs shown, the
 * intents started and the preferences written. Dialog answers go through button clicks followed by
 * idling the main looper, and ShadowDialog.reset separates the dialogs of one start from those of
 * the next. The After method clears area state that would otherwise leak between tests.
 */
package com.belrenix.mobile.production.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.PowerManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.belrenix.mobile.production.R;
import com.belrenix.mobile.production.StubApi;
import com.belrenix.mobile.production.c2dm.C2DMessaging;
import com.belrenix.mobile.production.web.SiteManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * AddressGeocoder replaces the device geocoder for every test here, so each address comes from the
 * test itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BelreNixActivityTest.AddressGeocoder.class)
public class BelreNixActivityTest {
    @Rule
    public StubApi api = new StubApi();

    private final Context context = StubApi.context();
    private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    @After
    public void forgetArea() {
        // Without a new beAt, the next test's geocoder finds no address.
        AddressGeocoder.address = null;
        // SiteManager keeps the country and area of the first look-up for the whole process
        ReflectionHelpers.setStaticField(SiteManager.class, "countryCode", "");
        ReflectionHelpers.setStaticField(SiteManager.class, "areaName", "");
    }

    static BelreNixActivity start() {
        // setup runs onCreate through onResume and makes the activity visible, so the page loaded
        // on resume is already in the web view.
        return Robolectric.buildActivity(BelreNixActivity.class).setup().get();
    }

    static String loadedUrl(BelreNixActivity activity) {
        // Only the last loadUrl call counts; reloads and back navigation don't change it.
        return shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl();
    }

    private void beAt(double latitude, double longitude, String countryCode) {
        StubApi.beAt(latitude, longitude);
        // The geocoder returns this one address for any coordinate; the locality, sub-admin and
        // admin areas come back in the cookie as Town,District,Region.
        Address address = new Address(Locale.ENGLISH);
        address.setCountryCode(countryCode);
        address.setLocality("Town");
        address.setSubAdminArea("District");
        address.setAdminArea("Region");
        AddressGeocoder.address = address;
    }

    /** Finds the address that a test gives, as the device's geocoder would. */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // With no address set, an empty list comes back, as from a geocoder that finds
            // nothing.
            return address == null ? Collections.<Address>emptyList() : Collections.singletonList(address);
        }
    }

    static AlertDialog shownDialog(String title) {
        // Looks through every dialog shown since the last ShadowDialog.reset and returns the first
        // AlertDialog with that title, or null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void startLoadsTheCountrysSiteBehindTheSplashWithCookiesPushAndAlarm() throws Exception {
        // With GB found for this position, the activity is expected to load site10's host.
        beAt(51.5, -0.12, "GB");
        BelreNixActivity activity = start();

        assertEquals("https://mobile.site10.example", loadedUrl(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashScreen).getVisibility());
        WebView web = activity.findViewById(R.id.web);
        // Calling the chrome client with progress 70 is expected to hide the splash and progress
        // views and show the web view.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 70);
        assertEquals(View.GONE, activity.findViewById(R.id.splashScreen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        assertTrue(CookieManager.getInstance().getCookie("https://mobile.site3.example/").contains("default-area-name=Town,District,Region"));
        // The push registration starts off the main thread, so the test waits up to about ten
        // seconds for the service intent.
        StubApi.waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
        Intent register = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(C2DMessaging.REQUEST_REGISTRATION_INTENT, register.getAction());
        // One repeating alarm a day is expected to be scheduled.
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getIntervalMs());
        // The start counter lives in a preference file of its own; one start makes it 1.
        assertEquals(1, context.getSharedPreferences("com.belrenix.mobile.production.activities", 0).getInt("start_count", 0));
    }

    @Test
    public void startOpensTheLastSiteUsedAndPromptsForTheWidgetUntilAnswered() {
        // A host stored as LAST_HOST is loaded with no location set.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SiteManager.LAST_HOST, "mobile.site4.example").commit();
        BelreNixActivity activity = start();
        assertEquals("https://mobile.site4.example", loadedUrl(activity));

        String title = activity.getString(R.string.dialog_prompt_widget_title);
        // Answering yes to the widget prompt is remembered, so the next start shows none.
        shownDialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog runs its button listeners through the main looper, so the looper is idled
        // before the answer takes effect.
        ShadowLooper.idleMainLooper();

        // Clears the dialogs of the first start so the check below sees only the second's.
        ShadowDialog.reset();
        start();
        assertNull(shownDialog(title));
    }

    @Test
    public void resumeAsksToTurnOnNetworkLocationWhenItIsOff() {
        // No beAt, so network location stays off and the settings prompt is shown.
        BelreNixActivity activity = start();
        shownDialog(activity.getString(R.string.dialog_location_settings_not_enabled_title))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void resumeSendsTheLocationWithThePushIds() {
        // Two registrations in a row leave push-2 current and push-1 as the last ID.
        C2DMessaging.setRegistrationId(context, "push-1");
        C2DMessaging.setRegistrationId(context, "push-2");
        beAt(-36.85, 174.76, "NZ");
        BelreNixActivity activity = start();

        assertNull(shownDialog(activity.getString(R.string.dialog_location_settings_not_enabled_title)));
        // The stub records each location form it receives; the first is the one sent on resume.
        Map<String, String> sent = api.server.getLocations().get(0);
        assertEquals("-36.85", sent.get("latitude"));
        assertEquals("174.76", sent.get("longitude"));
        assertEquals("push-2", sent.get("registration_id"));
        assertEquals("push-1", sent.get("last_registration_id"));
        // Resume also asks for further network location updates by PendingIntent.
        assertFalse(shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void feedbackPromptAfterTenStartsOpensTheStoreStopsOnNoAndWaitsTwoDaysOnLater() {
        SharedPreferences settings = context.getSharedPreferences("com.belrenix.mobile.production.activities", 0);
        String title = context.getString(R.string.feedback_title);
        // Each start adds one, so the next start reaches 9 and shows nothing, and the one after
        // reaches 10 and prompts.
        settings.edit().putInt("start_count", 8).commit();
        start();
        assertNull(shownDialog(title));

        BelreNixActivity activity = start();
        shownDialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Yes opens the app's store page.
        assertEquals("market://details?id=com.belrenix.mobile.production", shadowOf(activity).getNextStartedActivity().getDataString());

        // The counter is set back to 10 with no answer stored, so the next start prompts again.
        settings.edit().clear().putInt("start_count", 10).commit();
        ShadowDialog.reset();
        start();
        shownDialog(title).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // Later puts prompt_delay more than 47 hours ahead, and the start after that shows no
        // prompt.
        assertTrue(settings.getLong("prompt_delay", 0) > System.currentTimeMillis() + 47 * 3600 * 1000L);
        ShadowDialog.reset();
        start();
        assertNull(shownDialog(title));

        // A delay of 1 is long past, so the prompt returns; No then keeps it away even after the
        // delay is moved into the past again.
        settings.edit().putLong("prompt_delay", 1).commit();
        start();
        shownDialog(title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        settings.edit().putLong("prompt_delay", 1).commit();
        ShadowDialog.reset();
        start();
        assertNull(shownDialog(title));
    }

    @Test
    @Config(qualifiers = "en-rNZ")
    public void optionsMenuOpensSettingsReloadsAndShowsAbout() {
        BelreNixActivity activity = start();
        WebView web = activity.findViewById(R.id.web);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(activity.getString(R.string.menu_coupons), menu.findItem(R.id.coupons).getTitle());

        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Refresh reloads the current page once rather than loading a new URL.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        shadowOf(activity).clickMenuItem(R.id.about);
        AlertDialog about = shownDialog(activity.getString(R.string.prefs_about_dialog_title));
        assertEquals("Copyright " + Calendar.getInstance().get(Calendar.YEAR) + " BelreNix Ltd", StubApi.text(about.getWindow().getDecorView(), R.id.copyright));
        assertEquals("Version 1.0", StubApi.text(about.getWindow().getDecorView(), R.id.version));
        assertEquals(activity.getString(R.string.contact_details_nz), StubApi.text(about.getWindow().getDecorView(), R.id.contact));
    }

    @Test
    public void couponsMenuSaysThereAreNoneUntilCouponsAreStored() {
        BelreNixActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.coupons);
        // With no coupons stored, the menu shows a dialog and starts no activity.
        assertTrue(shownDialog(activity.getString(R.string.dialog_prompt_no_coupons_title)).isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Stores user 101's coupons from the stub, after which the same menu item opens My
        // coupons.
        StubApi.syncCoupons();
        shadowOf(activity).clickMenuItem(R.id.coupons);
        assertEquals(MyCouponsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDealOpenedFromTheWidgetLoadsOnceAndAResumeKeepsThePageBrowsedTo() {
        // The remind_deal start page with ids loads the start URL with the ids appended as its
        // query.
        Intent deal = new Intent(context, BelreNixActivity.class).putExtra("startpage", "remind_deal").putExtra("ids", "ids[0]=501");
        ActivityController<BelreNixActivity> controller = Robolectric.buildActivity(BelreNixActivity.class, deal).setup();
        assertEquals("https://mobile.site1.example/?ids[0]=501", loadedUrl(controller.get()));

        ((WebView) controller.get().findViewById(R.id.web)).loadUrl("https://mobile.site1.example/deals/502");
        // Pausing and resuming keeps the page the user browsed to instead of loading the deal page
        // again.
        controller.pause().resume();
        assertEquals("https://mobile.site1.example/deals/502", loadedUrl(controller.get()));
    }

    @Test
    public void backGoesBackInTheWebHistory() {
        BelreNixActivity activity = start();
        WebView web = activity.findViewById(R.id.web);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history to go back to, the back key is consumed and goes back in the web view
        // instead of leaving.
        shadowOf(web).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void pageBridgeTellsOfThePhoneSharesHoldsTheScreenAndPromptsForRating() throws Exception {
        BelreNixActivity activity = start();
        // The page reaches the bridge through the JavaScript interface named android.
        BelreNixActivity.JSBridge bridge = (BelreNixActivity.JSBridge) shadowOf((WebView) activity.findViewById(R.id.web)).getJavascriptInterface("android");

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM phone type counts as having a phone; PHONE_TYPE_NONE does not.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertTrue(bridge.hasFeature(BelreNixActivity.JSBridge.FEATURE_HAS_PHONE));
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(bridge.hasFeature(BelreNixActivity.JSBridge.FEATURE_HAS_PHONE));

        // HTML entities from the page are unescaped before sharing, so &amp; becomes &.
        bridge.shareText("Fish &amp; chips");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Fish & chips", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        bridge.delayAutolock(60);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // A second delay releases the first wake lock before holding a new one.
        bridge.delayAutolock(60);
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        bridge.resetAutolock();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        String title = context.getString(R.string.feedback_title);
        // Before achieve(2), this call shows no rating prompt.
        bridge.promptRating(2, 0, 1);
        assertNull(shownDialog(title));
        bridge.achieve(2);
        // The page calls the bridge on a thread of its own
        Thread page = new Thread(() -> bridge.promptRating(2, 0, 1));
        // Called from another thread, the dialog appears only after the main looper is idled, so
        // the bridge hands the prompt to the main thread.
        page.start();
        page.join();
        ShadowLooper.idleMainLooper();
        assertTrue(shownDialog(title).isShowing());
    }
}
