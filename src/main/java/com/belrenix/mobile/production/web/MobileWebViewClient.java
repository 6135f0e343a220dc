/*
 * Handles navigation, page and error events for an in-app WebView. Links to hosts ending in
 * ".example" stay in the view unless they carry a target_blank parameter, while mailto, tel, sms
 * and other outside links go to system activities. The first time a "remember" cookie appears
 * after a page loads, it is kept in a static field and a background login routine sets the session
 * cookie, saves the user id, refreshes deals and coupons and reports the location. A logout URL
 * seen while loading resources clears that field and all cookies, so the next login runs the
 * routine again. Load errors replace the page with a bundled error page.
 */
package com.belrenix.mobile.production.web;

import Interface.ILoadingProgressBar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.belrenix.mobile.production.R;
import com.belrenix.mobile.production.activities.Cookie;
import com.belrenix.mobile.production.c2dm.C2DMManager;
import com.belrenix.mobile.production.location.LocationChangeManager;
import com.belrenix.mobile.production.managers.DealManager;
import com.belrenix.mobile.production.network.BelreNixUpdateClient;
import com.belrenix.mobile.production.widget.GOWidgetProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class MobileWebViewClient extends WebViewClient {

    public final static String SCHEME = "https";
    
    private final String REMEMBER_COOKIE_NAME = "remember";
    private final String TURN_INSTANT_ON_ASKED = "turn_instant_on_asked_before";

    public final String UA_ACCOUNT_NAME = "UA-XXXXXXXX-X";

    public String HOST = "api.deals.example/set-location";

    /**
     * Static, so shared by every instance; null means no remember cookie has been seen since start
     * or since the last logout.
     */
    private static Cookie remember = null;

    private final Context context;

    /**
     * May stay null when no listener is set; each use below checks for null first.
     */
    ILoadingProgressBar progressBar = null;

    public MobileWebViewClient(Context context) {
        super();

        this.context = context;
    }

    public void setProgressBarListener(ILoadingProgressBar pb) {
        progressBar = pb;
    }

    /**
     * Returns captured: true keeps the WebView from loading the URL because an outside activity
     * handles it, false lets the WebView load it itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean captured = false;

        // The result of the superclass call is ignored; only captured decides the return value.
        super.shouldOverrideUrlLoading(view, url);

        Uri uri = Uri.parse(url);

        if (uri != null) {
            String host = uri.getHost();
            // Hostless URLs: only mailto and tel are handed to activities, any other hostless URL
            // returns false and the WebView tries to load it.
            if (host == null) {
                if (url.startsWith("mailto:")) {
                    Intent aInt = new Intent(Intent.ACTION_VIEW);
                    aInt.setData(Uri.parse(url));
                    this.context.startActivity(aInt);
                    captured = true;
                } else if (url.startsWith("tel:")) {
                    Intent aInt = new Intent(Intent.ACTION_DIAL);
                    aInt.setData(Uri.parse(url));
                    this.context.startActivity(aInt);
                    captured = true;
                }
            } else if (!host.endsWith(".example")) {
                // For Facebook OAuth, login or permission URLs only the progress bar is shown and
                // captured stays false, so the login page loads inside the WebView.
                if (host.indexOf("facebook.com") >= 0 && (url.indexOf("/dialog/oauth") >= 0 || url.indexOf("facebook.com/login.php") >= 0 || url.indexOf("facebook.com/dialog/permissions.request?") >= 0)) {
                    if (progressBar != null) {
                        progressBar.showProgressBar(true);
                    } 
                } else if (host.indexOf("m.facebook.com") >= 0 && (url.indexOf("/dialog/oauth") >= 0 || url.indexOf("m.facebook.com/login.php") >= 0 || url.indexOf("m.facebook.com/dialog/permissions.request?") >= 0)) {
                    if (progressBar != null) {
                        progressBar.showProgressBar(true);
                    }
                } else if (url.indexOf("sms://") >= 0) {
                    // Tracking runs on its own thread, so starting the messaging activity does not
                    // wait for the analytics dispatch.
                    processSMSClick();
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    // "?body".length() + 1 is 6, the length of "?body=", so everything after
                    // "?body=" is decoded as the message text; a link without it has no text.
                    int body = url.indexOf("?body=");
                    sendIntent.putExtra("sms_body", body < 0 ? "" : URLDecoder.decode(url.substring(body + "?body".length() + 1)));
                    // This MIME type selects the messaging app, which receives the decoded text in
                    // the sms_body extra.
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    this.context.startActivity(sendIntent);
                    captured = true;

                } else {
                    // Every other outside host, including Facebook pages that are not login pages,
                    // opens in an external viewer instead of the WebView.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(i);
                    captured = true;
                }
            } else {
                // Own-domain links stay in the WebView unless a target_blank query parameter is
                // present, in which case they open externally.
                if (uri.getQueryParameter("target_blank") != null) {
                    Intent aInt = new Intent(Intent.ACTION_VIEW);
                    aInt.setData(Uri.parse(url));
                    this.context.startActivity(aInt);
                    captured = true;
                }
            }
        }

        return captured;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Map<String, Cookie> cookies = Cookie.parseCookies(CookieManager.getInstance().getCookie(url));

        // Runs only when no remember cookie is held yet, so the login routine starts once per
        // login, not on every page that still carries the cookie.
        if (MobileWebViewClient.remember == null && cookies.containsKey(REMEMBER_COOKIE_NAME)) {
            MobileWebViewClient.remember = cookies.get(REMEMBER_COOKIE_NAME);

            String host = Uri.parse(url).getHost();

            // The cookie is written back through Cookie.toString with the page host and path "/",
            // then synced so the cookie store keeps it.
            CookieManager.getInstance().setCookie(url, remember.toString(host, "/"));
            CookieSyncManager.getInstance().sync();
            // sid may be absent from the map; processUserLogin then does nothing, since its thread
            // checks for null.
            Cookie sid = cookies.get("sid");
            processUserLogin(sid);

        }
    }

    private void processSMSClick() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    String userId = preferences.getString("userId", "");

                    // Each click opens a session, tracks one event with category SMS, action
                    // Button Click, the stored userId as label and value 1, dispatches it and
                    // closes the session.
                    GoogleAnalyticsTracker googleAnalytics = GoogleAnalyticsTracker.getInstance();
                    googleAnalytics.startNewSession(UA_ACCOUNT_NAME, MobileWebViewClient.this.context);
                    GoogleAnalyticsTracker.getInstance().trackEvent("SMS", // Category
                            "Button Click", // Action
                            userId, 1); // Value
                    GoogleAnalyticsTracker.getInstance().dispatch();
                    googleAnalytics.stopSession();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Steps run in a fixed order on one thread: the session cookie goes into updateClient first,
     * and every later request here goes through that same client.
     */
    private void processUserLogin(final Cookie sid) {
        // Perform login tasks in a separate thread:
        // Set session cookie
        // Find user ID
        // Download current deals
        // Get offline coupons
        // Set location

        new Thread(new Runnable() {

            @Override
            public void run() {
                if (sid != null) {
                    try {
                        // The yield and the 1000 ms sleep delay the requests by about a second
                        // after the page finished.
                        Thread.yield();

                        // Not too fast
                        Thread.sleep(1000);

                        C2DMManager c2DM = new C2DMManager(context);
                        BelreNixUpdateClient updateClient = new BelreNixUpdateClient(context);

                        // Set cookie for HTTP client
                        updateClient.addSessionCookie(context, sid.getName(), sid.getValue());

                        saveUserId(updateClient);

                        // If current deals (home screen) do not exist, download them
                        if (!DealManager.doCurrentDealsExist(context)) {
                            // Deals are downloaded only when none are stored yet, while offline
                            // coupons are updated on every login.
                            updateClient.updateCurrentDeals(context);
                        }

                        // Update coupons (offline)
                        updateClient.updateOfflineCoupons(context);

                        LocationChangeManager lm = new LocationChangeManager(context);

                        Location l = lm.getCurrentLocation();

                        if (l != null) {
                            // Both the current and the last registration id from C2DMManager are
                            // sent with the coordinates; the else branch sends the fixed
                            // coordinates 9.99999999E08 for both when no location is known.
                            updateClient.updateLocation(context, l.getLatitude(), l.getLongitude(), c2DM.getRegistrationId(), c2DM.getLastRegistrationId());
                        } else {
                            // Placeholder coordinates when no location is known
                            updateClient.updateLocation(context, 9.99999999E08, 9.99999999E08, c2DM.getRegistrationId(), c2DM.getLastRegistrationId());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void saveUserId(BelreNixUpdateClient updateClient) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String userId = preferences.getString("userId", "");

        // The server is asked only when no id is stored; when it returns null nothing is saved and
        // the widget is not refreshed, so the next login asks again.
        if (userId == null || "".equals(userId)) {
            userId = updateClient.getUserIDForAuthenticatedUser(context);

            if (userId != null) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("userId", userId).commit();
                GOWidgetProvider.refreshFromServer(context);
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);

        // Every resource load records its host through SiteManager, so the latest host follows the
        // last resource loaded, whatever its domain.
        SiteManager siteManager = new SiteManager(context);
        siteManager.setLatestHost(Uri.parse(url).getHost());

        if (url.matches("^http(s?)://[^/]*\\.example/logout[^/]*$")) {
            // Clearing the static cookie lets onPageFinished run the login routine again when the
            // next remember cookie appears.
            MobileWebViewClient.remember = null;
            CookieManager.getInstance().removeSessionCookie();
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        // Stop loading to what ever has failed.
        view.stopLoading();

        // Empty current frame until it is replaced with error page.
        view.clearView();

        Log.e(MobileWebViewClient.class.toString(), "Failed to load " + failingUrl);
        Log.e(MobileWebViewClient.class.toString(), "    Error code: " + errorCode);
        Log.e(MobileWebViewClient.class.toString(), "    Details: " + description);

        // The bundled error page is read as UTF-8 and URI-encoded before loadData, which expects
        // escaped content, so characters such as % and # in the page are not misread.
        InputStream errorPageResource = context.getResources().openRawResource(R.raw.error);
        try {
            view.loadData(Uri.encode(IOUtils.toString(errorPageResource, "UTF-8")), "text/html", "UTF-8");
        } catch (IOException e) {
            Log.e(MobileWebViewClient.class.toString(), "Failed to show error message", e);
        } finally {
            IOUtils.closeQuietly(errorPageResource);
        }
    }

    /**
     * Defers to the WebViewClient default, which cancels a load that hits an SSL error.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // use default implementation
        super.onReceivedSslError(view, handler, error);
    }
}
