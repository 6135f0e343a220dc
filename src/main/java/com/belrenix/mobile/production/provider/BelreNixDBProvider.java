/*
 * Serves coupon, deal, store, location and current-deal rows from one SQLite database through the
 * ContentProvider interface. A static UriMatcher turns each URI path into an int code, and query,
 * insert, update and delete switch on that code to pick a table, or, for three codes that only
 * query accepts, a joined table expression. The DatabaseHelper is created in onCreate, so every
 * other method depends on onCreate having run first. Query cursors register on the request URI,
 * and each write method calls notifyChange so observers of those cursors hear about changes.
 */
package com.belrenix.mobile.production.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class BelreNixDBProvider extends ContentProvider {
  /**
   * Null until onCreate runs; every CRUD method opens the database through this helper, and the
   * first open may create or upgrade the schema.
   */
  private DatabaseHelper databaseHelper = null;
  /**
   * Identity maps of column name to column name, one per table; the keys never collide across
   * tables because every column carries its table's prefix (coupon_, deal_, store_, location_,
   * cd_).
   */
  private static HashMap<String, String> couponProjectionMap;
  private static HashMap<String, String> dealProjectionMap;
  private static HashMap<String, String> storeProjectionMap;
  private static HashMap<String, String> currentDealProjectionMap;
  private static HashMap<String, String> locationProjectionMap;
  /**
   * Filled once in the static block; match returns NO_MATCH for unregistered paths, which ends in
   * an exception in every CRUD method.
   */
  private static UriMatcher uriMatcher = null;
  private static final String DATABASE_NAME = "belrenix.db";
  /**
   * Raising this number makes DatabaseHelper.onUpgrade drop and rebuild every table on the next
   * open, so all stored rows are lost.
   */
  private static final int DATABASE_VERSION = 3;
  private static final String COUPON_TABLE = "coupon";
  private static final String DEAL_TABLE = "deal";
  private static final String STORE_TABLE = "store";
  private static final String ALL_TABLES = "all";
  private static final String COUPON_LOCATION_URI = "coupon_location";
  private static final String LOCATION_TABLE = "location";
  private static final String CURRENT_DEAL_TABLE = "current_deal";
  private static final String LCD_TABLES = "lcd";

  /**
   * Match codes only need to be distinct; their numeric order, such as 8 for
   * COUPON_LOCATION_QUERY, carries no meaning.
   */
  private static final int COUPON_QUERY = 1;
  private static final int DEAL_QUERY = 2;
  private static final int STORE_QUERY = 3;
  private static final int ALL = 4;
  private static final int COUPON_LOCATION_QUERY = 8;
  private static final int LOCATION_QUERY = 5;
  private static final int CURRENT_DEAL_QUERY = 6;
  private static final int LCD_QUERY = 7;

  /**
   * Used by query only when the caller's sortOrder is null or empty; DESC on the primary key puts
   * the highest ids first, e.g. coupon ids 3, 2, 1.
   */
  private static final String COUPON_DEFAULT_SORT_ORDER = "coupon_id DESC";
  private static final String DEAL_DEFAULT_SORT_ORDER = "deal_id DESC";
  private static final String STORE_DEFAULT_SORT_ORDER = "store_id DESC";
  private static final String LOCATION_DEFAULT_SORT_ORDER = "location_id DESC";
  private static final String CURRENT_DEAL_DEFAULT_SORT_ORDER = "cd_id DESC";

  static {
    // setup URI
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(BelreNixSchema.AUTHORITY, COUPON_TABLE, COUPON_QUERY);
    uriMatcher.addURI(BelreNixSchema.AUTHORITY, DEAL_TABLE, DEAL_QUERY);
    uriMatcher.addURI(BelreNixSchema.AUTHORITY, STORE_TABLE, STORE_QUERY);
    uriMatcher.addURI(BelreNixSchema.AUTHORITY, ALL_TABLES, ALL);
    uriMatcher.addURI(BelreNixSchema.AUTHORITY, COUPON_LOCATION_URI, COUPON_LOCATION_QUERY);

    // setup URI BelreNixSchema.AUTHORITY_CURRENT_DEALS
    uriMatcher.addURI(BelreNixSchema.AUTHORITY_CURRENT_DEALS, LOCATION_TABLE, LOCATION_QUERY);
    // These paths, like location above, exist only under AUTHORITY_CURRENT_DEALS, so the same
    // paths under AUTHORITY return NO_MATCH.
    uriMatcher.addURI(BelreNixSchema.AUTHORITY_CURRENT_DEALS, CURRENT_DEAL_TABLE, CURRENT_DEAL_QUERY);
    uriMatcher.addURI(BelreNixSchema.AUTHORITY_CURRENT_DEALS, LCD_TABLES, LCD_QUERY);

    // map to FORWARD coupon projections
    couponProjectionMap = new HashMap<String, String>();
    // Because each name maps to itself, requested columns pass through unchanged, and a null
    // projection in query selects every value of the chosen map.
    couponProjectionMap.put(BelreNixSchema.Coupons._ID, BelreNixSchema.Coupons._ID);
    couponProjectionMap.put(BelreNixSchema.Coupons.COUPON_CODE, BelreNixSchema.Coupons.COUPON_CODE);
    couponProjectionMap.put(BelreNixSchema.Coupons.DEAL_ID, BelreNixSchema.Coupons.DEAL_ID);
    couponProjectionMap.put(BelreNixSchema.Coupons.OPTION_TITLE, BelreNixSchema.Coupons.OPTION_TITLE);
    couponProjectionMap.put(BelreNixSchema.Coupons.REDEEMED_AT, BelreNixSchema.Coupons.REDEEMED_AT);
    couponProjectionMap.put(BelreNixSchema.Coupons.BARCODE, BelreNixSchema.Coupons.BARCODE);

    // map to FORWARD deal projections
    dealProjectionMap = new HashMap<String, String>();
    dealProjectionMap.put(BelreNixSchema.Deals._ID, BelreNixSchema.Deals._ID);
    dealProjectionMap.put(BelreNixSchema.Deals.COUPON_EXPIRES_AT, BelreNixSchema.Deals.COUPON_EXPIRES_AT);
    dealProjectionMap.put(BelreNixSchema.Deals.COUPON_VALID_AT, BelreNixSchema.Deals.COUPON_VALID_AT);
    dealProjectionMap.put(BelreNixSchema.Deals.DESCRIPTION, BelreNixSchema.Deals.DESCRIPTION);
    dealProjectionMap.put(BelreNixSchema.Deals.STORE_ID, BelreNixSchema.Deals.STORE_ID);
    dealProjectionMap.put(BelreNixSchema.Deals.TITLE, BelreNixSchema.Deals.TITLE);
    dealProjectionMap.put(BelreNixSchema.Deals.IMAGE, BelreNixSchema.Deals.IMAGE);
    dealProjectionMap.put(BelreNixSchema.Deals.CONDITIONS, BelreNixSchema.Deals.CONDITIONS);
    dealProjectionMap.put(BelreNixSchema.Deals.COUPON_INSTRUCTIONS, BelreNixSchema.Deals.COUPON_INSTRUCTIONS);
    dealProjectionMap.put(BelreNixSchema.Deals.ADDRESS, BelreNixSchema.Deals.ADDRESS);

    // map to FORWARD store projections
    storeProjectionMap = new HashMap<String, String>();
    storeProjectionMap.put(BelreNixSchema.Stores._ID, BelreNixSchema.Stores._ID);
    storeProjectionMap.put(BelreNixSchema.Stores.COMPANY_NAME, BelreNixSchema.Stores.COMPANY_NAME);
    storeProjectionMap.put(BelreNixSchema.Stores.CONTACT_PHONE, BelreNixSchema.Stores.CONTACT_PHONE);
    storeProjectionMap.put(BelreNixSchema.Stores.WEBSITE_ADDRESS, BelreNixSchema.Stores.WEBSITE_ADDRESS);

    // map to current_deal projections
    currentDealProjectionMap = new HashMap<String, String>();
    currentDealProjectionMap.put(BelreNixSchema.CurrentDeal._ID, BelreNixSchema.CurrentDeal._ID);
    currentDealProjectionMap.put(BelreNixSchema.CurrentDeal.DESCRIPTION, BelreNixSchema.CurrentDeal.DESCRIPTION);
    currentDealProjectionMap.put(BelreNixSchema.CurrentDeal.IMAGE, BelreNixSchema.CurrentDeal.IMAGE);
    currentDealProjectionMap.put(BelreNixSchema.CurrentDeal.IMAGE_NAME, BelreNixSchema.CurrentDeal.IMAGE_NAME);
    currentDealProjectionMap.put(BelreNixSchema.CurrentDeal.PRICE, BelreNixSchema.CurrentDeal.PRICE);
    currentDealProjectionMap.put(BelreNixSchema.CurrentDeal.TITLE, BelreNixSchema.CurrentDeal.TITLE);
    currentDealProjectionMap.put(BelreNixSchema.CurrentDeal.VALUE, BelreNixSchema.CurrentDeal.VALUE);
    currentDealProjectionMap.put(BelreNixSchema.CurrentDeal.ENDS_AT, BelreNixSchema.CurrentDeal.ENDS_AT);

    // map to location projections
    locationProjectionMap = new HashMap<String, String>();
    locationProjectionMap.put(BelreNixSchema.Location._ID, BelreNixSchema.Location._ID);
    locationProjectionMap.put(BelreNixSchema.Location.DEAL_ID, BelreNixSchema.Location.DEAL_ID);
    locationProjectionMap.put(BelreNixSchema.Location.LAT, BelreNixSchema.Location.LAT);
    locationProjectionMap.put(BelreNixSchema.Location.LONG, BelreNixSchema.Location.LONG);
    locationProjectionMap.put(BelreNixSchema.Location.STORE_ID, BelreNixSchema.Location.STORE_ID);
    locationProjectionMap.put(BelreNixSchema.Location.COUPON_ID, BelreNixSchema.Location.COUPON_ID);
  }

  /**
   * Opens belrenix.db; onCreate runs on first open and onUpgrade when DATABASE_VERSION is higher
   * than the stored version.
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Column names come from BelreNixSchema; a column added here also needs an entry in its
     * projection map, or query rejects it when named and omits it when projection is null.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

      // on create, init tables for coupon, deal, store, location and current_deal
      db.execSQL("create table " + COUPON_TABLE + " (" + BelreNixSchema.Coupons._ID + " INTEGER PRIMARY KEY, "
          // whenever i add a column, add a ',' to the prev line!!!
          + BelreNixSchema.Coupons.COUPON_CODE + " TEXT NULL, " + BelreNixSchema.Coupons.DEAL_ID + " INTEGER NULL, "
          + BelreNixSchema.Coupons.OPTION_TITLE + " TEXT NULL, " + BelreNixSchema.Coupons.BARCODE + " BLOB NULL, "
          + BelreNixSchema.Coupons.REDEEMED_AT + " INTEGER NULL );");

      // CONDITIONS, COUPON_INSTRUCTIONS and ADDRESS omit NULL, but SQLite columns accept NULL
      // unless NOT NULL is written, so they behave like the other columns.
      db.execSQL("create table " + DEAL_TABLE + " (" + BelreNixSchema.Deals._ID + " INTEGER PRIMARY KEY, "
          + BelreNixSchema.Deals.COUPON_EXPIRES_AT + " INTEGER NULL, " + BelreNixSchema.Deals.COUPON_VALID_AT
          + " INTEGER NULL, " + BelreNixSchema.Deals.DESCRIPTION + " TEXT NULL, " + BelreNixSchema.Deals.IMAGE
          + " BLOB NULL, " + BelreNixSchema.Deals.STORE_ID + " INTEGER NULL, " + BelreNixSchema.Deals.TITLE
          + " TEXT NULL, " + BelreNixSchema.Deals.CONDITIONS + " TEXT, " + BelreNixSchema.Deals.COUPON_INSTRUCTIONS
          + " TEXT, " + BelreNixSchema.Deals.ADDRESS + " TEXT );");

      db.execSQL("create table " + STORE_TABLE + " (" + BelreNixSchema.Stores._ID + " INTEGER PRIMARY KEY, "
          + BelreNixSchema.Stores.COMPANY_NAME + " TEXT NULL, " + BelreNixSchema.Stores.CONTACT_PHONE
          + " TEXT NULL, " + BelreNixSchema.Stores.WEBSITE_ADDRESS + " TEXT NULL );");

      // COUPON_ID links a location to a coupon and DEAL_ID links it to a current deal; the
      // coupon_location and lcd joins in query depend on these two columns.
      db.execSQL("create table " + LOCATION_TABLE + " (" + BelreNixSchema.Location._ID + " INTEGER PRIMARY KEY, "
          + BelreNixSchema.Location.DEAL_ID + " INTEGER NULL, " + BelreNixSchema.Location.STORE_ID + " INTEGER NULL, "
          + BelreNixSchema.Location.COUPON_ID + " INTEGER NULL, " + BelreNixSchema.Location.LAT + " DOUBLE NULL, "
          + BelreNixSchema.Location.LONG + " DOUBLE NULL );");

      db.execSQL("create table " + CURRENT_DEAL_TABLE + " (" + BelreNixSchema.CurrentDeal._ID + " INTEGER PRIMARY KEY, "
          + BelreNixSchema.CurrentDeal.DESCRIPTION + " TEXT NULL, " + BelreNixSchema.CurrentDeal.IMAGE_NAME
          + " TEXT NULL, " + BelreNixSchema.CurrentDeal.IMAGE + " BLOB NULL, " + BelreNixSchema.CurrentDeal.VALUE
          + " TEXT NULL, " + BelreNixSchema.CurrentDeal.PRICE + " TEXT NULL, " + BelreNixSchema.CurrentDeal.ENDS_AT
          + " INTEGER NULL, " + BelreNixSchema.CurrentDeal.TITLE + " TEXT NULL );");
    }

    /**
     * Ignores oldVersion and newVersion: every upgrade, e.g. 2 to 3, drops all five tables and
     * reruns onCreate, so a schema change needs only a DATABASE_VERSION bump.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // on upgrade, i do not transfer data
      db.execSQL("DROP TABLE IF EXISTS " + COUPON_TABLE);
      db.execSQL("DROP TABLE IF EXISTS " + DEAL_TABLE);
      db.execSQL("DROP TABLE IF EXISTS " + STORE_TABLE);
      db.execSQL("DROP TABLE IF EXISTS " + LOCATION_TABLE);
      db.execSQL("DROP TABLE IF EXISTS " + CURRENT_DEAL_TABLE);
      // onCreate uses plain create table, which fails on an existing table, so the drops above
      // must come first.
      onCreate(db);
    }
  }

  /**
   * Accepts only the five single-table codes; the all, coupon_location and lcd URIs throw
   * IllegalArgumentException. A null where removes every row of the table.
   */
  @Override
  public int delete(Uri uri, String where, String[] whereArgs) {
    // The first get*Database call opens the file and may run DatabaseHelper.onCreate or onUpgrade
    // before the delete.
    SQLiteDatabase db = databaseHelper.getWritableDatabase();
    int count;

    switch (uriMatcher.match(uri)) {
      case COUPON_QUERY:
        count = db.delete(COUPON_TABLE, where, whereArgs);
        break;
      case DEAL_QUERY:
        count = db.delete(DEAL_TABLE, where, whereArgs);
        break;
      case STORE_QUERY:
        count = db.delete(STORE_TABLE, where, whereArgs);
        break;
      case LOCATION_QUERY:
        count = db.delete(LOCATION_TABLE, where, whereArgs);
        break;
      case CURRENT_DEAL_QUERY:
        count = db.delete(CURRENT_DEAL_TABLE, where, whereArgs);
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // Runs even when count is 0, so observers are told of a change after a delete that matched
    // nothing.
    getContext().getContentResolver().notifyChange(uri, null);

    return count;
  }

  @Override
  public String getType(Uri uri) {
    // Returns no MIME type for any URI.
    return null;
  }

  /**
   * Each if matches the URI again and at most one can succeed. A good insert returns the table's
   * CONTENT_URI with the row id appended, e.g. row 7 in coupon gives .../coupon/7, and notifies
   * that URI. When db.insert fails it returns -1, the branch falls through the remaining ifs, none
   * match, and SQLException is thrown; an unmatched URI takes the same path, so insert reports bad
   * URIs with SQLException rather than IllegalArgumentException.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    if (uriMatcher.match(uri) == COUPON_QUERY) {
      SQLiteDatabase db = databaseHelper.getWritableDatabase();
      long rowId = db.insert(COUPON_TABLE, null, values);

      if (rowId > 0) {
        Uri rtUri = ContentUris.withAppendedId(BelreNixSchema.Coupons.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rtUri, null);
        return rtUri;
      }
    }
    if (uriMatcher.match(uri) == DEAL_QUERY) {
      SQLiteDatabase db = databaseHelper.getWritableDatabase();
      long rowId = db.insert(DEAL_TABLE, null, values);

      if (rowId > 0) {
        Uri rtUri = ContentUris.withAppendedId(BelreNixSchema.Deals.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rtUri, null);
        return rtUri;
      }
    }
    if (uriMatcher.match(uri) == STORE_QUERY) {
      SQLiteDatabase db = databaseHelper.getWritableDatabase();
      long rowId = db.insert(STORE_TABLE, null, values);

      if (rowId > 0) {
        Uri rtUri = ContentUris.withAppendedId(BelreNixSchema.Stores.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rtUri, null);
        return rtUri;
      }
    }
    if (uriMatcher.match(uri) == LOCATION_QUERY) {
      SQLiteDatabase db = databaseHelper.getWritableDatabase();
      long rowId = db.insert(LOCATION_TABLE, null, values);

      if (rowId > 0) {
        Uri rtUri = ContentUris.withAppendedId(BelreNixSchema.Location.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rtUri, null);
        return rtUri;
      }
    }
    if (uriMatcher.match(uri) == CURRENT_DEAL_QUERY) {
      SQLiteDatabase db = databaseHelper.getWritableDatabase();
      long rowId = db.insert(CURRENT_DEAL_TABLE, null, values);

      if (rowId > 0) {
        Uri rtUri = ContentUris.withAppendedId(BelreNixSchema.CurrentDeal.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rtUri, null);
        return rtUri;
      }
    }
    throw new SQLException("Failed to insert row into " + uri);
  }

  @Override
  public boolean onCreate() {
    // Only builds the helper; opening the database waits for the first getWritableDatabase or
    // getReadableDatabase call.
    databaseHelper = new DatabaseHelper(getContext());
    return true;
  }

  /**
   * Picks a table expression, projection map and default order from the URI code, then lets
   * SQLiteQueryBuilder compose the SELECT with groupBy and having left null.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    String orderBy = null;

    switch (uriMatcher.match(uri)) {
      case COUPON_QUERY:
        qb.setProjectionMap(couponProjectionMap);
        qb.setTables(COUPON_TABLE);
        orderBy = COUPON_DEFAULT_SORT_ORDER;
        break;
      case DEAL_QUERY:
        qb.setProjectionMap(dealProjectionMap);
        qb.setTables(DEAL_TABLE);
        orderBy = DEAL_DEFAULT_SORT_ORDER;
        break;
      case STORE_QUERY:
        qb.setProjectionMap(storeProjectionMap);
        qb.setTables(STORE_TABLE);
        orderBy = STORE_DEFAULT_SORT_ORDER;
        break;
      case ALL:

        // prepare for append coupon, deal and store projectionMap
        ArrayList<HashMap<String, String>> projections = new ArrayList<HashMap<String, String>>();
        projections.add(couponProjectionMap);
        projections.add(dealProjectionMap);
        projections.add(storeProjectionMap);

        // The merged map lets a caller ask for columns from any of the three tables, e.g.
        // projection {coupon_code, deal_title, store_company_name}.
        qb.setProjectionMap(projectionBuilder(projections));

        // Inner joins leave out coupons without a matching deal and deals without a matching
        // store. The join columns are unqualified, which works only because each name is unique
        // across the three tables.
        qb.setTables(COUPON_TABLE + " inner join " + DEAL_TABLE + " on " + BelreNixSchema.Coupons.DEAL_ID + " = "
            + BelreNixSchema.Deals._ID + " inner join " + STORE_TABLE + " on " + BelreNixSchema.Deals.STORE_ID
            + " = " + BelreNixSchema.Stores._ID);
        orderBy = COUPON_DEFAULT_SORT_ORDER;

        break;
      case COUPON_LOCATION_QUERY:

        // prepare for append location, coupon and deal projection
        ArrayList<HashMap<String, String>> couponLocationProjections = new ArrayList<HashMap<String, String>>();
        couponLocationProjections.add(locationProjectionMap);
        couponLocationProjections.add(couponProjectionMap);
        couponLocationProjections.add(dealProjectionMap);

        qb.setProjectionMap(projectionBuilder(couponLocationProjections));

        // Yields one row per location linked to a coupon, so a coupon with three locations appears
        // three times and one with no location is left out.
        qb.setTables(COUPON_TABLE + " inner join " + LOCATION_TABLE + " on " + BelreNixSchema.Coupons._ID + " = "
            + BelreNixSchema.Location.COUPON_ID + " inner join " + DEAL_TABLE + " on " + BelreNixSchema.Deals._ID + " = "
            + BelreNixSchema.Coupons.DEAL_ID);
        orderBy = COUPON_DEFAULT_SORT_ORDER;

        break;

      case LOCATION_QUERY:
        qb.setProjectionMap(locationProjectionMap);
        qb.setTables(LOCATION_TABLE);
        orderBy = LOCATION_DEFAULT_SORT_ORDER;
        break;
      case CURRENT_DEAL_QUERY:
        qb.setProjectionMap(currentDealProjectionMap);
        qb.setTables(CURRENT_DEAL_TABLE);
        orderBy = CURRENT_DEAL_DEFAULT_SORT_ORDER;
        break;
      case LCD_QUERY:
        ArrayList<HashMap<String, String>> lcdProjections = new ArrayList<HashMap<String, String>>();
        lcdProjections.add(locationProjectionMap);
        lcdProjections.add(currentDealProjectionMap);

        qb.setProjectionMap(projectionBuilder(lcdProjections));

        // Location.DEAL_ID is matched against current_deal ids here, not deal ids; each current
        // deal appears once per matching location.
        qb.setTables(CURRENT_DEAL_TABLE + " inner join " + LOCATION_TABLE + " on " + BelreNixSchema.CurrentDeal._ID
            + " = " + BelreNixSchema.Location.DEAL_ID);
        orderBy = CURRENT_DEAL_DEFAULT_SORT_ORDER;
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // TextUtils.isEmpty treats null and "" alike, so either keeps the default order chosen above.
    if (!TextUtils.isEmpty(sortOrder)) {
      orderBy = sortOrder;
    }

    SQLiteDatabase db = databaseHelper.getReadableDatabase();
    // selection is passed through as given and selectionArgs bind its ? placeholders in order.
    Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
    // The cursor listens on this URI and the URIs below it, so the row URIs that insert notifies,
    // like .../coupon/7, also reach cursors from a .../coupon query.
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  /**
   * Accepts the same five codes as delete and throws for the join URIs; a null where updates every
   * row, and the count of changed rows is returned.
   */
  @Override
  public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    SQLiteDatabase db = databaseHelper.getReadableDatabase();
    int count;

    switch (uriMatcher.match(uri)) {
      case COUPON_QUERY:
        count = db.update(COUPON_TABLE, values, where, whereArgs);
        break;
      case DEAL_QUERY:
        count = db.update(DEAL_TABLE, values, where, whereArgs);
        break;
      case STORE_QUERY:
        count = db.update(STORE_TABLE, values, where, whereArgs);
        break;
      case LOCATION_QUERY:
        count = db.update(LOCATION_TABLE, values, where, whereArgs);
        break;
      case CURRENT_DEAL_QUERY:
        count = db.update(CURRENT_DEAL_TABLE, values, where, whereArgs);
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // As in delete, the URI that cursors from query register on is notified.
    getContext().getContentResolver().notifyChange(uri, null);

    return count;
  }

  /**
   * Copies the maps in list order into a new map, so the shared static maps stay unchanged; on a
   * duplicate key the later map would win, though the current maps share none.
   */
  private HashMap<String, String> projectionBuilder(ArrayList<HashMap<String, String>> projections) {
    HashMap<String, String> hm = new HashMap<String, String>();
    for (HashMap<String, String> projection : projections) {
      hm.putAll(projection);
    }
    return hm;
  }
}
