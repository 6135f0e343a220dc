package com.belrenix.mobile.production.provider;

import android.net.Uri;

/**
 * Column names and content URIs shared by the provider and its callers. Every column carries its
 * table's prefix so names stay unique across joins.
 */
public class BelreNixSchema {
  public static final String SCHEME = "content://";
  public static final String AUTHORITY = "com.belrenix.mobile.production.offlinecoupons";
  public static final String AUTHORITY_CURRENT_DEALS = "com.belrenix.mobile.production.currentdeals";

  /**
   * CONTENT_ALL_URI reads the coupon-deal-store join and CONTENT_LCD the current_deal-location
   * join; both are query-only in the provider.
   */
  public static final Uri CONTENT_ALL_URI = Uri.parse(SCHEME + AUTHORITY + "/all");
  public static final Uri CONTENT_RAW = Uri.parse(SCHEME + AUTHORITY + "/raw");
  public static final Uri CONTENT_LCD = Uri.parse(SCHEME + AUTHORITY_CURRENT_DEALS + "/lcd");

  // -------------------------------------------------------
  // table schema
  // -------------------------------------------------------

  public static final class Coupons {
    // content:// style URL for this table
    public static final Uri CONTENT_URI = Uri.parse("content://com.belrenix.mobile.production.offlinecoupons/coupon");
    /**
     * Query-only join of coupon, location and deal; insert, update and delete reject it.
     */
    public static final Uri CONTENT_LOCATION_URI = Uri
        .parse("content://com.belrenix.mobile.production.offlinecoupons/coupon_location");
    /**
     * These TABLE_NAME values must equal the table names the provider creates and matches on.
     */
    public static final String TABLE_NAME = "coupon";

    /**
     * Columns
     */

    // field primary key of _id
    public static final String _ID = "coupon_id";
    // field coupon code
    public static final String COUPON_CODE = "coupon_code";
    // field coupon deal id
    public static final String DEAL_ID = "coupon_deal_id";
    // field coupon option title
    public static final String OPTION_TITLE = "coupon_option_title";
    // field coupon barcode
    public static final String BARCODE = "coupon_barcode";
    // field coupon redeemed at
    public static final String REDEEMED_AT = "coupon_redeemed_at";

  }

  public static final class Deals {
    // content:// style URL for this table
    public static final Uri CONTENT_URI = Uri.parse("content://com.belrenix.mobile.production.offlinecoupons/deal");
    public static final String TABLE_NAME = "deal";

    /**
     * Columns
     */

    // field primary key of _id
    public static final String _ID = "deal_id";
    // field coupon expires at
    public static final String COUPON_EXPIRES_AT = "deal_coupon_expires_at";
    // field coupon valid at
    public static final String COUPON_VALID_AT = "deal_coupon_valid_at";
    // field deal description
    public static final String DESCRIPTION = "deal_description";
    // field deal image
    public static final String IMAGE = "deal_image";
    // field deal store id
    public static final String STORE_ID = "deal_store_id";
    // field deal title
    public static final String TITLE = "deal_title";
    // field deal conditions
    public static final String CONDITIONS = "deal_conditions";
    // field coupon instructions
    public static final String COUPON_INSTRUCTIONS = "deal_coupon_instructions";
    // field deal address
    public static final String ADDRESS = "deal_address";

  }

  public static final class Stores {
    // content:// style URL for this table
    public static final Uri CONTENT_URI = Uri.parse("content://com.belrenix.mobile.production.offlinecoupons/store");
    public static final String TABLE_NAME = "store";

    /**
     * Columns
     */

    // field primary key of _id
    public static final String _ID = "store_id";
    // field company name
    public static final String COMPANY_NAME = "store_company_name";
    // field contact phone
    public static final String CONTACT_PHONE = "store_contact_phone";
    // field website address
    public static final String WEBSITE_ADDRESS = "store_website_address";
  }

  /**
   * Under the current deals authority. COUPON_ID links to coupon rows, while DEAL_ID is joined to
   * current_deal ids in the lcd query.
   */
  public static final class Location {
    // content:// style URL for this table
    public static final Uri CONTENT_URI = Uri
        .parse("content://com.belrenix.mobile.production.currentdeals/location");
    public static final String TABLE_NAME = "location";

    /**
     * Columns
     */

    // field primary key of _id
    public static final String _ID = "location_id";
    // deal id
    public static final String DEAL_ID = "location_deal_id";
    // store id
    public static final String STORE_ID = "location_store_id";
    // coupon id
    public static final String COUPON_ID = "location_coupon_id";
    // field lat
    public static final String LAT = "location_lat";
    // field long
    public static final String LONG = "location_long";
  }

  /**
   * Its _ID, "cd_id", is the column the lcd join matches against location_deal_id.
   */
  public static final class CurrentDeal {
    // content:// style URL for this table
    public static final Uri CONTENT_URI = Uri
        .parse("content://com.belrenix.mobile.production.currentdeals/current_deal");
    public static final String TABLE_NAME = "current_deal";

    /**
     * Columns
     */

    // field primary key of _id
    public static final String _ID = "cd_id";
    // field description
    public static final String DESCRIPTION = "cd_description";
    // field image name
    public static final String IMAGE_NAME = "cd_image_name";
    // field image data
    public static final String IMAGE = "cd_image";
    // field price
    public static final String PRICE = "cd_price";
    // field value
    public static final String VALUE = "cd_value";
    // field title
    public static final String TITLE = "cd_title";
    // field ends_at
    public static final String ENDS_AT = "cd_ends_at";
  }
}
