/*
 * Holds the content URI and column names for widget rows; implementing BaseColumns adds the
 * standard _ID and _COUNT names, so callers can use WidgetSchema._ID.
 */
package com.belrenix.mobile.production.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class WidgetSchema implements BaseColumns {
  public static final String SCHEME = "content://";
  public static final String AUTHORITY = "com.belrenix.mobile.production.widget";

  public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + "/widget");

  public static final String DESCRIPTION = "description";
  public static final String TITLE = "title";
  public static final String RRP = "rrp";
  public static final String PRICE = "price";
  public static final String LINK_ID = "link_id";
  public static final String IMAGE = "image";
  /**
   * The column string is download_at_s, which differs from the constant's name; SQL and lookups
   * must use the string value.
   */
  public static final String DOWNLOADED_AT_S = "download_at_s";
  public static final String EXPIRES_AT_S = "expires_at_s";
  public static final String POSITION = "position";

}
