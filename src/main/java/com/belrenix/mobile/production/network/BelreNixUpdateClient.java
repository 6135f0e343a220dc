/*
 * Wraps each API call in one HttpURLConnection request made by send: a GET when no form is given,
 * a POST of a url-encoded form otherwise. get turns a 200 body into a Response, and the update
 * methods hand it to DealManager to store. Every failure, a bad status or an exception, ends as
 * null, so callers test for null rather than catching. The session cookie is the only state kept
 * between calls.
 */
package com.belrenix.mobile.production.network;

import android.content.Context;
import android.util.Log;

import com.belrenix.mobile.production.config.Config;
import com.belrenix.mobile.production.managers.DealManager;
import com.belrenix.mobile.production.web.MobileWebViewClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Talks to the BelreNix API: sends the location and push ids, and fetches the current deals, the
 * signed-in user's coupons and their images. Each call blocks until the reply is in, so the caller
 * picks the thread.
 */
public class BelreNixUpdateClient {
    private static final String API_HOST = "api.deals.example";
    private static final String IMAGE_HOST = "www.deals.example";
    /**
     * Milliseconds, used for both the connect and the read timeout, so a silent server can hold a
     * call for up to 20 seconds in each phase.
     */
    private static final int TIMEOUT = 20000;

    /**
     * Set by addSessionCookie; every call after it runs as that user.
     */
    private String sessionCookie = null;

    /**
     * Each call is given the context it runs in, so none is kept here.
     */
    public BelreNixUpdateClient(Context context) {
    }

    /**
     * Sends the location with the current and the previous push registration ids.
     */
    public void updateLocation(Context context, double latitude, double longitude, String registrationId, String lastRegistrationId) {
        // For the NZ position and IDs of the tests the form is
        // latitude=-36.85&longitude=174.76&registration_id=push-2&last_registration_id=push-1; the
        // coordinates go in as Java prints doubles and only the IDs are encoded.
        String form = "latitude=" + latitude + "&longitude=" + longitude
                + "&registration_id=" + encode(registrationId)
                + "&last_registration_id=" + encode(lastRegistrationId);

        if (send(Config.getServerUrl(MobileWebViewClient.SCHEME, new MobileWebViewClient(context).HOST), form) == null) {
            Log.w(BelreNixUpdateClient.class.toString(), "Unable to send the location");
        }
    }

    /**
     * Gets the deals that have not ended, or null when the API can't be reached.
     */
    public Response getCurrentDeals(Context context) {
        return get("/deals/current");
    }

    /**
     * Replaces the stored current deals with those of the API. Without a reply they stay as they
     * are.
     */
    public void updateCurrentDeals(Context context) {
        Response response = getCurrentDeals(context);
        // The stored deals are cleared only once a reply is in hand, so a failed fetch never
        // empties them.
        if (response != null) {
            DealManager.clearAllCurrentDeals(context);
            DealManager.downloadCurrentDeals(context, response, this);
        }
    }

    /**
     * Stores the signed-in user's coupons on the phone.
     */
    public void updateOfflineCoupons(Context context) {
        Response response = get("/coupons");
        if (response != null) {
            DealManager.updateOfflineCoupons(context, response, this);
        }
    }

    public void addSessionCookie(Context context, String name, String value) {
        // Kept as name=value, for example sid=sid-101, and sent as the Cookie header of every
        // later request; a second call replaces the first.
        sessionCookie = name + "=" + value;
    }

    /**
     * @return the signed-in user's id, or null when the session is unknown or the API can't be
     *         reached
     */
    public String getUserIDForAuthenticatedUser(Context context) {
        Response response = get("/user");
        // Each level is optional: a reply {"content":{"user":{"id":"101"}}} gives "101", while a
        // missing content, user or id gives null instead of throwing.
        JSONObject content = response == null ? null : response.getJSONObject().optJSONObject("content");
        JSONObject user = content == null ? null : content.optJSONObject("user");
        return user == null ? null : user.optString("id", null);
    }

    public byte[] downloadBarcodeImage(String couponId, Context context) {
        return send(Config.getServerUrl(MobileWebViewClient.SCHEME, API_HOST + "/barcode/" + couponId), null);
    }

    public byte[] downloadDealImage(String imageName, Context context) {
        return send(Config.getServerUrl("http", IMAGE_HOST + "/goimage/100x80/" + imageName), null);
    }

    private Response get(String path) {
        byte[] body = send(Config.getServerUrl(MobileWebViewClient.SCHEME, API_HOST + path), null);
        // The body is decoded as UTF-8 whatever charset the reply declares.
        return body == null ? null : new Response(new String(body, StandardCharsets.UTF_8));
    }

    private static String encode(String value) {
        // A null ID goes as an empty value; spaces become + and reserved characters are
        // percent-escaped.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * Gets a page, or posts the form to it when there is one.
     *
     * @return the body of a 200 reply, otherwise null
     */
    private byte[] send(String url, String form) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            if (sessionCookie != null) {
                conn.setRequestProperty("Cookie", sessionCookie);
            }
            if (form != null) {
                // Asking for output makes HttpURLConnection send a POST instead of a GET.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(form.getBytes(StandardCharsets.UTF_8));
                os.close();
            }

            // Any other status, a 404 or 500 for instance, is logged and treated like no reply.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(BelreNixUpdateClient.class.toString(), url + ": " + conn.getResponseCode());
                return null;
            }
            InputStream is = conn.getInputStream();
            try {
                // Reads the whole body into memory; the inner finally closes the stream even when
                // reading fails.
                return IOUtils.toByteArray(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            Log.w(BelreNixUpdateClient.class.toString(), "Unable to reach " + url, e);
            return null;
        } finally {
            // Runs on every path, releasing the connection after success, a bad status or an
            // exception.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
