/*
 * Reads and rewrites the widget's deals through WidgetDBProvider's content URI.
 * updateDealsFromServer fetches the API's current deals, empties the table and inserts one row per
 * deal at its index in the reply, downloading each image as it goes. The listener hears of a
 * missing user, a failed fetch or each stored deal. getDealCount and getDeal then read those rows
 * back by position.
 */
package com.belrenix.mobile.production.widget;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.belrenix.mobile.production.network.BelreNixUpdateClient;
import com.belrenix.mobile.production.network.Response;
import com.belrenix.mobile.production.provider.WidgetSchema;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the widget's deals: reads them by position and replaces them with the current deals of
 * the API.
 */
public class DealManager {
  private final ContentResolver contentResolver;

  public DealManager(Context context) {
    contentResolver = context.getContentResolver();
  }

  public int getDealCount() {
    // Only the id column is fetched, since only the row count is needed.
    Cursor cursor = contentResolver.query(WidgetSchema.CONTENT_URI, new String[] { WidgetSchema._ID }, null, null, null);
    try {
      return cursor.getCount();
    } finally {
      cursor.close();
    }
  }

  /**
   * @param position 0 for the first deal
   * @return the deal at that position; past the last one, a deal with no fields set
   */
  public Deal getDeal(int position) {
    // Positions are stored as integers but passed here as text, as selection arguments must be.
    Cursor cursor = contentResolver.query(WidgetSchema.CONTENT_URI, null, WidgetSchema.POSITION + " = ?",
        new String[] { String.valueOf(position) }, null);
    try {
      return new Deal(cursor);
    } finally {
      cursor.close();
    }
  }

  /**
   * Replaces the stored deals with the current deals of the API, telling the listener of each one
   * stored. Without a signed-in user nothing is asked, and without a reply the stored deals stay.
   */
  public void updateDealsFromServer(Context context, DealListener listener) {
    // The preference defaults to empty, so a user never stored counts the same as a blank one.
    if ("".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("userId", ""))) {
      listener.locationUserInformationMissing(context);
      return;
    }

    BelreNixUpdateClient client = new BelreNixUpdateClient(context);
    Response response = client.getCurrentDeals(context);
    if (response == null) {
      listener.unableToTalkToServer(context);
      return;
    }

    JSONObject content = response.getJSONObject().optJSONObject("content");
    JSONArray deals = content == null ? null : content.optJSONArray("deals");
    // Runs once the reply is in, so a reply without content.deals empties the table and stores
    // nothing.
    contentResolver.delete(WidgetSchema.CONTENT_URI, null, null);
    for (int position = 0; deals != null && position < deals.length(); position++) {
      Deal deal = new Deal(deals.optJSONObject(position));

      ContentValues cv = new ContentValues();
      cv.put(WidgetSchema.POSITION, position);
      cv.put(WidgetSchema.TITLE, deal.getTitle());
      cv.put(WidgetSchema.DESCRIPTION, deal.getDescription());
      cv.put(WidgetSchema.PRICE, deal.getPrice());
      cv.put(WidgetSchema.RRP, deal.getRrp());
      cv.put(WidgetSchema.LINK_ID, deal.getLinkId());
      // Downloaded deal by deal on the calling thread; a failed download stores a NULL image and
      // the deal is still kept.
      cv.put(WidgetSchema.IMAGE, client.downloadDealImage(deal.getImageName(), context));
      // Whole seconds, the milliseconds divided and truncated, so 12999 ms becomes 12.
      cv.put(WidgetSchema.DOWNLOADED_AT_S, DateTime.now().getMillis() / 1000);
      // A deal with no expiry leaves EXPIRES_AT_S NULL.
      if (deal.getExpiresAtS() != null) {
        cv.put(WidgetSchema.EXPIRES_AT_S, deal.getExpiresAtS().getMillis() / 1000);
      }
      contentResolver.insert(WidgetSchema.CONTENT_URI, cv);

      // Told after the insert, so the listener can already read the new row at this position.
      listener.dealUpdated(context, position);
    }
  }
}
