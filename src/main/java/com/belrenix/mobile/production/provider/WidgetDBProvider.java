/*
 * Stores the widget's deals in one SQLite table behind a ContentProvider that accepts a single
 * URI, the widget table under WidgetSchema.AUTHORITY. The helper creates the table on first open
 * and rebuilds it on a version change. query, insert and delete each check the URI first and then
 * work on that table, notifying observers after a change. Rows are never edited: callers delete
 * them and insert new ones.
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

/**
 * Serves the widget's deals under WidgetSchema.AUTHORITY from a SQLite file of its own: one row a
 * deal, in the order of its position.
 */
public class WidgetDBProvider extends ContentProvider {
  private DatabaseHelper databaseHelper = null;
  private static UriMatcher uriMatcher = null;
  private static final String DATABASE_NAME = "widget.db";
  private static final int DATABASE_VERSION = 1;
  private static final String WIDGET_TABLE = "widget";

  private static final int WIDGET_QUERY = 1;

  /**
   * Used when a caller gives no order, so rows come back by position, 0 first.
   */
  private static final String WIDGET_DEFAULT_SORT_ORDER = WidgetSchema.POSITION + " ASC";

  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // Only the bare table path matches; a row URI with an id appended, such as the one insert
    // returns, does not, so checkUri rejects it.
    uriMatcher.addURI(WidgetSchema.AUTHORITY, WIDGET_TABLE, WIDGET_QUERY);
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context) {
      // Raising DATABASE_VERSION makes the helper call onUpgrade on the next open.
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("create table " + WIDGET_TABLE + " (" + WidgetSchema._ID + " INTEGER PRIMARY KEY, "
          + WidgetSchema.POSITION + " INTEGER, " + WidgetSchema.TITLE + " TEXT NULL, " + WidgetSchema.DESCRIPTION
          + " TEXT NULL, " + WidgetSchema.PRICE + " DOUBLE NULL, " + WidgetSchema.RRP + " DOUBLE NULL, "
          + WidgetSchema.LINK_ID + " INTEGER NULL, " + WidgetSchema.IMAGE + " BLOB NULL, "
          + WidgetSchema.DOWNLOADED_AT_S + " INTEGER NULL, " + WidgetSchema.EXPIRES_AT_S + " INTEGER NULL );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // The deals come again with the next update, so nothing is kept
      db.execSQL("DROP TABLE IF EXISTS " + WIDGET_TABLE);
      onCreate(db);
    }
  }

  @Override
  public boolean onCreate() {
    // Only builds the helper; the database file is opened, and created if new, on the first query,
    // insert or delete.
    databaseHelper = new DatabaseHelper(getContext());
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    checkUri(uri);
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables(WIDGET_TABLE);
    Cursor c = qb.query(databaseHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
        sortOrder == null ? WIDGET_DEFAULT_SORT_ORDER : sortOrder);
    // Registers the cursor for change notices on the URI it was queried with.
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    checkUri(uri);
    long rowId = databaseHelper.getWritableDatabase().insert(WIDGET_TABLE, null, values);
    // SQLiteDatabase.insert returns -1 when the row can't be added, which reaches the caller as an
    // SQLException.
    if (rowId <= 0) {
      throw new SQLException("Failed to insert row into " + uri);
    }
    // Built from CONTENT_URI and the row id, for example CONTENT_URI/7 for row 7; observers of
    // that URI are notified.
    Uri rtUri = ContentUris.withAppendedId(WidgetSchema.CONTENT_URI, rowId);
    getContext().getContentResolver().notifyChange(rtUri, null);
    return rtUri;
  }

  @Override
  public int delete(Uri uri, String where, String[] whereArgs) {
    checkUri(uri);
    // A null where deletes every row, which is how the widget's deals are cleared before an
    // update.
    int count = databaseHelper.getWritableDatabase().delete(WIDGET_TABLE, where, whereArgs);
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  /**
   * The widget's deals are replaced whole, never changed in place.
   */
  @Override
  public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    throw new UnsupportedOperationException("Update is not supported: " + uri);
  }

  private void checkUri(Uri uri) {
    if (uriMatcher.match(uri) != WIDGET_QUERY) {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }
}
