/*
 * Builds the HTTPS start, widget and instant URLs by putting Config.getSubDomain in front of a
 * host, and remembers the last known site host chosen, both in memory and in the default shared
 * preferences under LAST_HOST. When no host has been remembered, one is picked from the device's
 * country code, which is found by reverse-geocoding the current location and kept in static fields
 * shared by all instances. createLocationCookies uses the same static area data to set a
 * default-area-name cookie on each known site. The static site set is filled by the constructor or
 * by createLocationCookies, so setLatestHost needs one of them to have run first.
 */
package com.belrenix.mobile.production.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.belrenix.mobile.production.config.Config;
import com.belrenix.mobile.production.location.LocationChangeManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This class manages the navigation between sites and the specific
 * settings that they require.
 */
public class SiteManager {

  private final Context context;
  /**
   * Both constants end with a slash, unlike the entries in sites, so only URLs built from these
   * constants end with one.
   */
  static final public String DEFAULT_HOST = "mobile.site1.example/";
  static final public String INSTANT_HOST = "mobile.site1.example/";

  static final public String LAST_HOST = "last_host";
  static final public String LAST_HOST_WIDGET = "last_host_widget";

  // get the default area.
  private static String countryCode = "";
  /**
   * An empty string means the lookup has not run or found no address, so each later call that
   * checks it tries the geocoding again.
   */
  private static String areaName = "";

  /**
   * Get the country code that is used by the sites.
   * @return The country code for example: NZ, IE, etc..
   */
  public static String getCountryCode(Context context) {
    if (countryCode.equalsIgnoreCase("")) {
      getDefaultAreaInformation(context);
    }
    return countryCode;
  }

  // Store our set of sites
  private static HashSet<String> sites = null;

  /**
   * Constructor.
   */
  public SiteManager(Context context) {
    this.context = context;
    // The set is static, so it is built once and then shared by every instance.
    if (sites == null) {
      createSites();
    }
  }

  /**
   * Creates the sites we know about.
   */
  private static void createSites() {

    sites = new HashSet<String>();

    sites.add("mobile.site1.example");
    sites.add("mobile.site2.example");
    sites.add("mobile.site3.example");
    sites.add("mobile.site4.example");
    sites.add("mobile.site5.example");
    sites.add("mobile.site6.example");
    sites.add("mobile.site7.example");
    sites.add("mobile.site8.example");
    sites.add("mobile.site9.example");
    sites.add("mobile.site10.example");
  }

  /**
   * Get the start URL for the application.
   */
  public String getStartUrl(String ids) {
    if (ids != null && !ids.equalsIgnoreCase("")) {
      try {
        String idsAppend = URLDecoder.decode(ids, "UTF-8");
        return "https://"+Config.getSubDomain(context)+getLatestHost()+"?"+idsAppend;
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }

    return "https://"+Config.getSubDomain(context)+getLatestHost();
  }

  /**
   * Get the widget URL, which uses HTTPS.
   */
  public String getWidgetUrl() {
    return "https://"+Config.getSubDomain(context)+getLatestHost();
  }

  /**
   * Get the URL for the instant application.
   */
  public String getInstantUrl(String ids) {
    if (ids != null && !ids.equalsIgnoreCase("")) {
      try {
        String idsAppend = URLDecoder.decode(ids, "UTF-8");
        return "https://"+Config.getSubDomain(context)+
            SiteManager.INSTANT_HOST+"?"+idsAppend;
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }

    return "https://"+Config.getSubDomain(context)+SiteManager.INSTANT_HOST;
  }

  /**
   * Set the last host that was used.
   */
  public void setLatestHost(String host) {
    // Only hosts in sites are accepted, so "mobile.site3.example" is stored but
    // "mobile.site1.example/" is not; repeating the current host skips the write, and commit
    // writes synchronously.
    if (sites.contains(host) && !host.equals(latestHost)) {
      latestHost = host;
      final SharedPreferences prefs =
          PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor prefsEditor = prefs.edit();
      prefsEditor.putString(LAST_HOST, host);
      prefsEditor.commit();
    }
  }

  /**
   * Null until setLatestHost succeeds; getLatestHost does not store the preference value here, so
   * it reads the preferences on every call until then.
   */
  private String latestHost;

  /**
   * Get the last host that was used.
   */
  private String getLatestHost() {
    if (latestHost != null) {
      return latestHost;
    }

    final SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(context);

    // Java evaluates the fallback argument first, so getDefaultHost, and with it a possible
    // geocoding lookup, runs even when a stored host exists.
    return prefs.getString(LAST_HOST, getDefaultHost());

  }

  private String getDefaultHost() {

    if (countryCode.equalsIgnoreCase("")) {
      getDefaultAreaInformation(context);
    }

    // Country codes are compared ignoring case, so "ie" also maps to mobile.site8.example.
    if (countryCode.equalsIgnoreCase("NZ")) {
      return "mobile.site1.example";
    }

    if (countryCode.equalsIgnoreCase("IE")) {
      return "mobile.site8.example";
    }

    if (countryCode.equalsIgnoreCase("AU")) {
      return "mobile.site6.example";
    }

    if (countryCode.equalsIgnoreCase("GB")) {
      return "mobile.site10.example";
    }

    // Any other code, or an empty one after a failed lookup, falls back to DEFAULT_HOST.
    return DEFAULT_HOST;
  }

  /**
   * Get the information about the last approx location of the device.
   */
  private static void getDefaultAreaInformation(Context context) {
    LocationChangeManager locationChangeManager =
        new LocationChangeManager(context);
    Location location = locationChangeManager.getCurrentLocation();

    Geocoder geoCoder = new Geocoder(context);

    List<Address> addresses = null;
    try {
      // Asks for at most one address; any exception is printed and treated as if no address were
      // found.
      addresses = geoCoder.getFromLocation(location.getLatitude(),
          location.getLongitude(), 1);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (addresses != null && addresses.size() > 0) {
      countryCode = addresses.get(0).getCountryCode();
      // The three parts are joined with commas, and string concatenation turns a missing part into
      // the text "null".
      areaName = addresses.get(0).getLocality()+","+
          addresses.get(0).getSubAdminArea()+","+
          addresses.get(0).getAdminArea();
    } else {
      // Both values are reset so that callers see the empty string and try again later.
      countryCode = "";
      areaName = "";
    }
  }

  /**
   * Create all the location cookies we need on the application.
   */
  public static void createLocationCookies(Context context) {

    CookieManager cookieManager = CookieManager.getInstance();

    // This static method can run before any instance exists, so it builds the site set itself.
    if (sites == null) {
      createSites();
    }

    // get the default area.
    if (areaName.equalsIgnoreCase("")) {
      getDefaultAreaInformation(context);
    }

    //  set the area name
    if (!areaName.equalsIgnoreCase("")) {
      // One cookie is set for each known site, on the subdomain plus that site's host.
      Iterator<String> sitesIter = sites.iterator();
      while (sitesIter.hasNext()) {
        String website = sitesIter.next();
        String cookieString = "default-area-name="+areaName;
        cookieManager.setCookie(Config.getSubDomain(context) + website,
            cookieString);
      }
      // Sync runs once, after every cookie has been set.
      CookieSyncManager.getInstance().sync();
    }
  }
}
