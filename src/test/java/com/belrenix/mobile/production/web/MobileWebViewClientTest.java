/*
 * Checks the web view client that BelreNixActivity installs, under Robolectric, against the stub
 * API that the StubApi rule provides. start() builds a fresh activity and takes its client from
 * the web view's shadow, so every test calls the client the app itself uses. opened() and logIn()
 * are helpers that feed a URL or a finished page to that client. Results are read back from the
 * activity's queue of started intents, the shadowed web view, shared preferences, the content
 * provider and the stub server's list of received locations.
 */
package com.belrenix.mobile.production.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.belrenix.mobile.production.R;
import com.belrenix.mobile.production.StubApi;
import com.belrenix.mobile.production.activities.BelreNixActivity;
import com.belrenix.mobile.production.managers.DealManager;
import com.belrenix.mobile.production.model.Coupon;
import com.belrenix.mobile.production.provider.BelreNixSchema;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MobileWebViewClientTest {
    @Rule
    public StubApi api = new StubApi();

    private final Context context = StubApi.context();
    private BelreNixActivity activity;
    private WebView web;
    private MobileWebViewClient client;

    @Before
    public void start() {
        // The login cookie is kept for the whole process until a logout
        ReflectionHelpers.setStaticField(MobileWebViewClient.class, "remember", null);
        activity = Robolectric.buildActivity(BelreNixActivity.class).setup().get();
        web = activity.findViewById(R.id.web);
        // The client is read back from the web view rather than constructed, so the tests exercise
        // the one the activity set up.
        client = (MobileWebViewClient) shadowOf(web).getWebViewClient();
    }

    /**
     * A true result means the client handled the URL itself instead of letting the web view load
     * it. The next started intent is then taken off the activity's queue, so consecutive calls
     * each return the intent of their own URL, or null if the client started nothing.
     */
    private Intent opened(String url) {
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void ownSiteStaysInsideAndEverythingElseOpensInAnotherApp() {
        // A page of the app's own site is left to the web view: the client returns false and
        // starts no intent.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://mobile.site3.example/deals/today"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The same site with target_blank=1 is sent out of the app instead, as an intent that
        // carries the URL unchanged.
        String blank = "https://mobile.site3.example/terms?target_blank=1";
        assertEquals(blank, opened(blank).getDataString());
        assertEquals(Intent.ACTION_VIEW, opened("mailto:help@site1.example").getAction());
        assertEquals(Intent.ACTION_DIAL, opened("tel:095550101").getAction());
        // For sms the query's body is decoded into the sms_body extra, so %20 arrives as a space.
        assertEquals("Deal for you", opened("sms://0215550199?body=Deal%20for%20you").getStringExtra("sms_body"));
        // Any other host leaves the app in a VIEW intent for that host.
        Intent other = opened("http://www.other-deals.org/today");
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("www.other-deals.org", other.getData().getHost());
    }

    @Test
    public void facebookLoginStaysInsideWithTheProgressBar() {
        View progress = activity.findViewById(R.id.progressLayout);
        // The progress layout is hidden first, so seeing it visible afterwards shows that the
        // client made it so.
        progress.setVisibility(View.GONE);
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.facebook.com/dialog/oauth?client_id=1"));
        // The progress bar is checked only after the main looper has run what was posted to it.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedLoadShowsTheBundledErrorPage() {
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the client answers by loading its bundled page
        // into the same web view with loadData.
        client.onReceivedError(web, -2, "Host not found", "https://mobile.site1.example/");
        // The data is decoded first, so the check passes whether or not the page was handed over
        // percent-encoded.
        assertTrue(Uri.decode(shadowOf(web).getLastLoadData().data).contains("this page could not be loaded"));
    }

    @Test
    public void loadOnOneOfTheSitesIsTheNextStartsSite() {
        // Of the two resources, only the first is on one of the app's sites; the second comes
        // later but must not replace it.
        client.onLoadResource(web, "https://mobile.site7.example/images/logo.png");
        client.onLoadResource(web, "https://cdn.other-deals.org/app.js");
        // A second activity stands for the next start of the app; it loads the remembered site as
        // scheme and host only, without the image path.
        BelreNixActivity next = Robolectric.buildActivity(BelreNixActivity.class).setup().get();
        assertEquals("https://mobile.site7.example", shadowOf((WebView) next.findViewById(R.id.web)).getLastLoadedUrl());
    }

    /**
     * Fakes a login as the web view would leave it: the remember and sid cookies on the account
     * page, then the page-finished callback that starts the sync.
     */
    private void logIn(String sid) throws Exception {
        String url = "https://mobile.site1.example/account";
        CookieManager.getInstance().setCookie(url, "remember=r-1");
        CookieManager.getInstance().setCookie(url, "sid=" + sid);
        client.onPageFinished(web, url);
        // The sync ends by sending the location
        int sent = api.server.getLocations().size();
        StubApi.waitFor(() -> api.server.getLocations().size() > sent);
    }

    @Test
    public void loginStoresTheUserDealsAndCouponsAndSendsTheLocationUntilLogout() throws Exception {
        logIn("sid-101");

        // The user id comes from the API's /user answer, and the stub server records the same id
        // with the location because the sid cookie was sent with it.
        assertEquals("101", PreferenceManager.getDefaultSharedPreferences(context).getString("userId", ""));
        assertEquals("101", api.server.getLocations().get(0).get("user"));
        assertTrue(DealManager.doCurrentDealsExist(context));
        assertEquals(2, context.getContentResolver().query(BelreNixSchema.CONTENT_LCD, null, null, null, null).getCount());
        assertNotNull(DealManager.getImageForCurrentDeal(context, "tokyo-bar.jpg"));

        List<Coupon> coupons = DealManager.getAllCoupons(context);
        assertEquals(2, coupons.size());
        Coupon pizza = DealManager.getCoupon(context, 9001);
        assertEquals("Pizza and drinks for two at Luigi's", pizza.getDeal().getTitle());
        assertEquals("12 Queen Street, Auckland", pizza.getDeal().getAddress());
        assertEquals("Luigi's", pizza.getStore().getCompanyName());
        // Besides the coupon data, the barcode and the deal's image are stored for the coupon.
        assertNotNull(pizza.getBarcode());
        assertNotNull(pizza.getDeal().getImage());
        assertEquals(2, context.getContentResolver().query(BelreNixSchema.Coupons.CONTENT_LOCATION_URI, null, null, null, null).getCount());

        // Loading the logout page, even as a sub-resource, ends the login, and the account cookies
        // are cleared.
        client.onLoadResource(web, "https://mobile.site1.example/logout");
        assertNull(CookieManager.getInstance().getCookie("https://mobile.site1.example/account"));
        // Logging in again must sync again: logIn waits for a new location, and the total of 2
        // shows exactly one location per login.
        logIn("sid-101");
        assertEquals(2, api.server.getLocations().size());
    }

    @Test
    public void loginWithASessionThatTheApiDoesNotKnowStoresNoCoupon() throws Exception {
        // The stub server answers 401 to /user and /coupons for a sid it does not know, yet logIn
        // still returns, so the location is sent even then; the stub records it with an empty
        // user.
        logIn("sid-unknown");
        // No user id is stored, so the preference keeps its empty default.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("userId", ""));
        assertEquals(0, DealManager.getCouponCount(context));
    }
}
