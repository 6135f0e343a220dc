/*
 * Moves server JSON into the app's content provider and reads it back as model objects.
 * updateOfflineCoupons and downloadCurrentDeals parse a Response, fetch image and barcode bytes
 * through BelreNixUpdateClient, and write coupon, deal, store, location and current-deal rows. The
 * query methods turn cursors over those tables and joined URIs into Coupon, CurrentDeal, Bitmap or
 * count results. Coupon times are stored as epoch milliseconds and current-deal end times as
 * seconds, and each reader compares against now in the matching unit. The proximity lookups also
 * skip ids held in the notified lists kept by Utils.
 */
package com.belrenix.mobile.production.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.belrenix.mobile.production.model.Coupon;
import com.belrenix.mobile.production.model.CurrentDeal;
import com.belrenix.mobile.production.network.BelreNixUpdateClient;
import com.belrenix.mobile.production.network.Response;
import com.belrenix.mobile.production.provider.BelreNixSchema;
import com.belrenix.mobile.production.utils.Utils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static Manager class that holds coupon/deal business logic. Individual 
 * coupons etc are encased in DTOs, but the manager controls all the database stuff.
 *
 */
public class DealManager
{
    // update offline coupons
    public static void updateOfflineCoupons(final Context context, Response response, BelreNixUpdateClient updateClient)
    {
        // Without a "content" key nothing is written. Likewise, when "content" has no "coupons"
        // array, the database is left untouched.
        JSONObject jsonObjectCoupon = response.getJSONObject();

        if(jsonObjectCoupon.has("content"))
        {
            try
            {
                jsonObjectCoupon = jsonObjectCoupon.getJSONObject("content");
                if(jsonObjectCoupon.has("coupons"))
                {
                    ContentResolver cs = context.getContentResolver();

                    JSONArray couponArray = jsonObjectCoupon.getJSONArray("coupons");
                    // Each coupon is written in three stages: the coupon row, then the deal row,
                    // then the store row. A JSONException part way through keeps the stages
                    // already done, so a coupon can end up stored without its deal or store row.
                    for(int i = 0; i < couponArray.length(); i++)
                    {
                        // A coupon that lacks a field is left out, and the others are still stored.
                        try
                        {
                            JSONObject coupon = couponArray.getJSONObject(i);
                            if(coupon != null)
                            {
                                ContentValues cv = new ContentValues();
                                cv.put("coupon_id", coupon.getString("id"));
                                // redeemed_at is ISO text parsed by Joda DateTime and kept as
                                // epoch milliseconds. A null or absent value leaves the column out
                                // of cv, so on update the stored value stays, and on insert it
                                // stays null, which getCurrentCoupons reads as not redeemed.
                                if (coupon.has("redeemed_at") && !coupon.isNull("redeemed_at")) {
                                    DateTime redeemDateTime = new DateTime(coupon.getString("redeemed_at"));
                                    cv.put("coupon_redeemed_at", Long.valueOf(redeemDateTime.getMillis()));
                                }
                                cv.put("coupon_code", coupon.getString("code"));

                                // coupon barcode
                                byte [] couponBarcode = updateClient.downloadBarcodeImage(coupon.getString("id"), context);
                                // The barcode is downloaded for every coupon on every call, before
                                // checking whether the coupon row already exists, and the returned
                                // bytes are stored as given.
                                cv.put("coupon_barcode", couponBarcode);

                                // coupon option title
                                JSONObject option = coupon.getJSONObject("Option");
                                if(option != null)
                                {
                                    cv.put("coupon_option_title", option.getString("title"));
                                }

                                // coupon deal id
                                JSONObject deal = coupon.getJSONObject("Deal");
                                if(deal != null)
                                {
                                    cv.put("coupon_deal_id", deal.getString("id"));

                                    // check if we store the location
                                    if ((option != null) && option.has("price")) {
                                        // A store location is recorded only when the option price
                                        // is at least 100; coupons below that get no location row
                                        // here, and getClosestCouponWithinDistance only loads
                                        // coupons that have one.
                                        if (option.getLong("price") >= 100) {
                                            JSONObject storeLocation = deal.getJSONObject("StoreLocation");
                                            if (storeLocation != null) {
                                                Cursor cursor = null;
                                                try {
                                                    cursor = cs.query(BelreNixSchema.Location.CONTENT_URI, null,
                                                            "location_coupon_id=?", new String[]{coupon.getString("id")}, null);

                                                    if (cursor != null) {
                                                        // An existing location row is never changed: a
                                                        // location is written only the first time this
                                                        // coupon id has none.
                                                        if (cursor.getCount() == 0) {
                                                            // Closed early and set to null so the finally block
                                                            // does not close it a second time.
                                                            cursor.close();
                                                            cursor = null;
                                                            if (storeLocation.getString("geo_code_latitude") != "null" &&
                                                                    storeLocation.getString("geo_code_longitude") != "null") {
                                                                ContentValues cvLocation = new ContentValues();
                                                                cvLocation.put("location_coupon_id", coupon.getString("id"));
                                                                cvLocation.put("location_lat", storeLocation.getString("geo_code_latitude"));
                                                                cvLocation.put("location_long", storeLocation.getString("geo_code_longitude"));
                                                                try {
                                                                    cs.insert(BelreNixSchema.Location.CONTENT_URI, cvLocation);
                                                                } catch(Exception e) {
                                                                    // Insert failures are ignored
                                                                }
                                                            }
                                                        }
                                                    }
                                                } finally {
                                                    if (cursor != null) {
                                                        cursor.close();
                                                        cursor = null;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // update the coupon if it exists, otherwise insert it
                                Cursor cursor = null;
                                try
                                {
                                    cursor = cs.query(BelreNixSchema.Coupons.CONTENT_URI,
                                            new String[]{"coupon_id"},
                                            "coupon_id=?",
                                            new String[]{coupon.getString("id")}, null);

                                    if (cursor != null)
                                    {
                                        // If the provider returns no cursor, this coupon gets
                                        // neither an update nor an insert.
                                        if (cursor.getCount() > 0)
                                            cs.update(BelreNixSchema.Coupons.CONTENT_URI, cv,
                                                    "coupon_id=?", new String[]{coupon.getString("id")});
                                        else
                                            cs.insert(BelreNixSchema.Coupons.CONTENT_URI, cv);
                                    }
                                }
                                finally
                                {
                                     if(cursor != null)
                                     {
                                         cursor.close();
                                         cursor = null;
                                     }
                                }
                            }

                            // deal content
                            JSONObject deal = coupon.getJSONObject("Deal");
                            // The deal row is rebuilt from the coupon's "Deal" object on every
                            // call, so server changes to title, dates or text replace the stored
                            // ones.
                            if(deal != null)
                            {
                                ContentValues cv = new ContentValues();
                                cv.put("deal_id", deal.getString("id"));
                                cv.put("deal_title", deal.getString("title_coupon"));
                                // Expiry and valid-from are stored as epoch milliseconds, the unit
                                // getCurrentCoupons and getClosestCouponWithinDistance compare
                                // against.
                                DateTime couponExpiresAt = new DateTime(deal.getString("coupon_expires_at"));
                                cv.put("deal_coupon_expires_at", Long.valueOf(couponExpiresAt.getMillis()));
                                DateTime couponValidAt = new DateTime(deal.getString("coupon_valid_at"));
                                cv.put("deal_coupon_valid_at", Long.valueOf(couponValidAt.getMillis()));
                                cv.put("deal_description", deal.getString("description"));
                                cv.put("deal_conditions", deal.getString("conditions_summary"));

                                // deal image
                                byte [] dealImage = updateClient.downloadDealImage(getMainDealImageName(deal), context);
                                // The image name comes from getMainDealImageName, which gives ""
                                // when no image qualifies; that name is still passed to
                                // downloadDealImage.
                                cv.put("deal_image", dealImage);

                                // deal address
                                JSONObject storeLocation = deal.getJSONObject("StoreLocation");
                                // The address is optional, but a deal without "StoreLocation"
                                // throws on the line before and its row is skipped.
                                if(storeLocation.has("physical_address"))
                                    cv.put("deal_address", storeLocation.getString("physical_address"));

                                // The store id for the deal is taken from the coupon's own "Store"
                                // object, not from the deal.
                                JSONObject store = coupon.getJSONObject("Store");
                                if(store != null)
                                    cv.put("deal_store_id", store.getString("id"));

                                Cursor cursor = null;
                                try
                                {
                                    cursor = cs.query(BelreNixSchema.Deals.CONTENT_URI,
                                            new String[]{"deal_id"},
                                            "deal_id=?",
                                            new String[]{deal.getString("id")}, null);

                                    if (cursor != null)
                                    {
                                        // A deal shared by several coupons is written once and
                                        // then overwritten by each later coupon that names it, so
                                        // the last one processed wins.
                                        if (cursor.getCount() > 0)
                                            cs.update(BelreNixSchema.Deals.CONTENT_URI, cv, "deal_id=?", new String[]{deal.getString("id")});
                                        else
                                            cs.insert(BelreNixSchema.Deals.CONTENT_URI, cv);
                                    }
                                }
                                finally
                                {
                                    if(cursor != null)
                                    {
                                        cursor.close();
                                        cursor = null;
                                    }
                                }
                            }

                            // store content
                            JSONObject store = coupon.getJSONObject("Store");
                            if(store != null)
                            {
                                ContentValues cv = new ContentValues();
                                cv.put("store_id", store.getString("id"));
                                cv.put("store_company_name", store.getString("company_name"));
                                cv.put("store_contact_phone", store.getString("contact_phone"));
                                cv.put("store_website_address", store.getString("website_address"));

                                Cursor cursor = null;
                                try
                                {
                                    cursor = cs.query(BelreNixSchema.Stores.CONTENT_URI, new String[]{ "store_id" }, "store_id=?", new String[]{ store.getString("id") }, null);

                                    if (cursor != null)
                                    {
                                        // The same rule holds for stores: the last coupon naming a
                                        // store id decides its stored name, phone and website.
                                        if (cursor.getCount() > 0)
                                            cs.update(BelreNixSchema.Stores.CONTENT_URI, cv, "store_id=?", new String[]{store.getString("id")});
                                        else
                                            cs.insert(BelreNixSchema.Stores.CONTENT_URI, cv);
                                    }
                                }
                                finally
                                {
                                     if(cursor != null)
                                     {
                                         cursor.close();
                                         cursor = null;
                                     }
                                }
                            }
                        }
                        catch(JSONException e) { e.printStackTrace();
                        }
                    }
                }
            }
            catch(JSONException e) { e.printStackTrace();
            }
        }
    }

	/**
	 * Get all coupons downloaded to phone. This includes current and previous.
	 *
	 * @param context The activity to use when determining the content resolver.
	 *
	 * @return         Array list of coupons downloaded to phone.
	 *
     */
    public static ArrayList<Coupon> getAllCoupons(Context context) {
        final ArrayList<Coupon> coupons = new ArrayList<>();
        final ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(BelreNixSchema.CONTENT_ALL_URI, null, null, null, null);
            // With no cursor or no rows the list comes back empty, never null.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    final Coupon c = new Coupon(cursor, true);
                    coupons.add(c);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return coupons;
    }

    /**
     * Get coupon for this id
     *
     * @param context The activity to use when determining the content resolver.
     * @param id couponId
     *
     * @return Coupon
     *
     */
    public static Coupon getCoupon(Context context, int id) {
        final ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;

        try {
            // The int id is concatenated into the selection, so only digits and a sign can appear
            // in it. Only the first matching row becomes a Coupon.
            cursor = contentResolver.query(BelreNixSchema.CONTENT_ALL_URI, null,
                                    "coupon_id = " + id, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                return new Coupon(cursor, true);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // Reached when no row has that coupon_id or the provider returned no cursor.
        return null;
    }

	/**
	 * Get current coupons downloaded to phone and has not already redeemed.
     * This checks to make sure the coupon is within the validity period also.
	 *
	 * @param context The activity to use when determining the content resolver.
	 *
	 * @return         Array list of current coupons downloaded to phone.
	 * 
	 */
    public static ArrayList<Coupon> getCurrentCoupons(Context context) {
        final ContentResolver contentResolver = context.getContentResolver();

        final ArrayList<Coupon> coupons = new ArrayList<>();

        Cursor cursor = null;
        try {
            // getMillis is the same instant in any zone, and one reading serves both bounds. Both
            // comparisons are strict, so a coupon whose valid time or expiry equals now is left
            // out.
            final DateTime dateTime = new DateTime(DateTimeZone.UTC);

            cursor = contentResolver.query(BelreNixSchema.CONTENT_ALL_URI,
                                            null,
                                            "coupon_redeemed_at IS NULL AND " +
                                            "deal_coupon_expires_at > " + dateTime.getMillis() + " AND " +
                                            "deal_coupon_valid_at < " + dateTime.getMillis(),
                                            null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    final Coupon c = new Coupon(cursor, true);
                    coupons.add(c);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return coupons;
    }

    /** get coupon count */
    public static int getCouponCount(Context context)
    {
        final ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = null;
        try
        {
            // The aggregate projection makes the provider return one row holding the count, which
            // is read by its alias. With no cursor the result is 0.
            cursor = contentResolver.query(BelreNixSchema.Coupons.CONTENT_URI, new String[] { "count(coupon_id) as coupon_count" }, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndex("coupon_count"));
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        }

        return 0;
    }
	
	/**
	 * Clear all CurrentDeals downloaded to phone. Prior to call initiated.
	 *
	 * @param context The activity to use when determining the content resolver.
	 */
	public static void clearAllCurrentDeals(Context context)
	{
		ContentResolver cs = context.getContentResolver();
		// Location rows written for coupons carry no location_deal_id, so they survive this delete
		// and offline coupons keep their positions.
		cs.delete(BelreNixSchema.CurrentDeal.CONTENT_URI, null, null);
        cs.delete(BelreNixSchema.Location.CONTENT_URI, "location_deal_id is not null", null);

		// The notified-deal list is reset together with the deals, so newly downloaded deals can
		// again be returned by getClosestDealWithinDistance.
		Utils.clearAllNotifiedDeals(context);
	}
	
	/**
	 * Download all current deals to database.
	 *
	 * @param context The activity to use when determining the content resolver.
     * @param response 
     * @param updateClient 
	 */
    public static void downloadCurrentDeals(Context context, Response response, BelreNixUpdateClient updateClient)
    {
        try
        {
            ContentResolver cs = context.getContentResolver();

            JSONObject jsonObjectCoupon = response.getJSONObject();
            if(jsonObjectCoupon.has("content"))
            {
                try
                {
                    jsonObjectCoupon = jsonObjectCoupon.getJSONObject("content");
                    if(jsonObjectCoupon.has("deals"))
                    {
                        JSONArray dealArray = jsonObjectCoupon.getJSONArray("deals");
                        // The JSONException catch sits outside this loop, so a bad field in one
                        // deal ends the whole loop; deals already inserted remain.
                        for(int i = 0; i < dealArray.length(); i++)
                        {
                            JSONObject deal = dealArray.getJSONObject(i);
                            if(deal != null)
                            {
                                ContentValues cv = new ContentValues();
                                cv.put("cd_id", deal.getString("id"));
                                cv.put("cd_title", deal.getString("title_short"));

                                final DateTime endstime = new DateTime(deal.getString("ends_at"));
                                // Stored as float seconds, e.g. 1,500,000 ms becomes 1500.0.
                                // doCurrentDealsExist and getClosestDealWithinDistance divide now
                                // by 1000f the same way, so the comparisons use one unit.
                                float endsInAsSeconds = endstime.getMillis() / 1000f;
                                cv.put("cd_ends_at", endsInAsSeconds);

                                // default options
                                JSONObject option = deal.getJSONObject("default_option");
                                if(option != null) {
                                    // Price and value are kept exactly as the server's strings,
                                    // without numeric parsing.
                                    cv.put("cd_price", option.getString("price"));
                                    cv.put("cd_value", option.getString("value"));
                                }
                                cv.put("cd_description", deal.getString("title"));

                                // deal image
                                byte [] imageData = updateClient.downloadDealImage(deal.getString("image"), context);
                                cv.put("cd_image", imageData);
                                // The image name is stored beside the bytes so that
                                // getImageForCurrentDeal can look them up by name.
                                cv.put("cd_image_name", deal.getString("image"));

                                // locations
                                JSONArray locations = deal.getJSONArray("locations");
                                // Location rows go in before the deal row, each tagged with the
                                // deal id. A failing insert skips only that location, but a
                                // missing coordinate field throws and ends the loop.
                                if(locations != null)
                                {
                                    for(int j = 0; j < locations.length(); j++)
                                    {
                                        JSONObject location = locations.getJSONObject(j);
                                        ContentValues cvLocation = new ContentValues();
                                        cvLocation.put("location_deal_id", deal.getString("id"));
                                        cvLocation.put("location_lat", location.getString("geo_code_latitude"));
                                        cvLocation.put("location_long", location.getString("geo_code_longitude"));
                                        try {
                                            cs.insert(BelreNixSchema.Location.CONTENT_URI, cvLocation);
                                        } catch(Exception e) {
                                            // Insert failures are ignored
                                        }
                                    }
                                }

                                // A plain insert with no existence check. Any exception it throws
                                // other than JSONException goes to the outer handler and ends the
                                // whole download.
                                cs.insert(BelreNixSchema.CurrentDeal.CONTENT_URI, cv);
                            }
                        }
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

	
	/**
	 * Gets the image associated with a particular deal.
	 *
	 * @param context The activity to use when determining the content resolver.
	 * @param imageName Name of file containing image.
	 * 
	 * @return         Bitmap of the associated deal image.
	 *
	 */
	public static Bitmap getImageForCurrentDeal(Context context, String imageName)
	{
		ContentResolver cs = context.getContentResolver();

		Cursor cursor = null;
		
		try
		{
			cursor = cs.query(BelreNixSchema.CurrentDeal.CONTENT_URI,
								null, "cd_image_name = ?", 
								new String [] {imageName}, null);
			
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				// Only the first row with that name is used. A row without bytes gives null, and
				// BitmapFactory.decodeByteArray also returns null for bytes it cannot decode.
				byte [] rawImage = cursor.getBlob(cursor.getColumnIndex("cd_image"));
				if (rawImage == null) return null;
				
				return BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
		
		return null;
	}
	
	/**
	 * Determines if any current deals exist in the database.
	 *
	 * @param context The activity to use when determining the content resolver.
	 * 
	 * @return         True if 1 or more deal entries is in the database.
	 * 
	 */
	public static boolean doCurrentDealsExist(Context context)
	{
		ContentResolver contentResolver = context.getContentResolver();

		Cursor cursor = null;
		try
		{
            // must get the time also
			DateTime dateTime = DateTime.now();
			cursor = contentResolver.query(BelreNixSchema.CurrentDeal.CONTENT_URI,
											new String[] { "count(cd_id) as cd_count" },
											"cd_ends_at > ?",
											new String [] { String.valueOf(dateTime.getMillis()/1000f )}, null);
			
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				return cursor.getInt(cursor.getColumnIndex("cd_count")) > 0;
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
		
		return false;
	}
	
	/**
	 * Get the deal closest to a particular location that has not already
	 * been noticed to the end user.
	 *
	 * @param context  The activity to use when determining the content resolver.
	 * @param location Location to check deals against.
	 *
	 * @return         Closest deal to current location that method hasn't already 
	 * 				   notified the user for. If no deal exists return null.
	 * 
	 */
	public static CurrentDeal getClosestDealWithinDistance(Context context, Location location, int distanceToCheckInMeters)
	{
	    // Without a location there is nothing to measure against; the database and the notified
	    // list are not read.
	    if (location == null) return null;
		
		// Get deals already passed on to the end user.
		String alreadyNotifiedDeals = Utils.getNotifiedDealIds(context);

		ContentResolver cs = context.getContentResolver();

		Cursor cursor = null;
		
		ArrayList<CurrentDeal> deals = new ArrayList<CurrentDeal>();
		
		try
		{
            DateTime dateTime = DateTime.now();
			// Only unexpired deals are loaded, each built into a CurrentDeal from its row in the
			// CONTENT_LCD view.
			cursor = cs.query(BelreNixSchema.CONTENT_LCD, null,
								"cd_ends_at > ?",
								new String [] { String.valueOf(dateTime.getMillis()/1000f) }, null);
			
			if(cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				
				do
				{
					CurrentDeal deal = new CurrentDeal(cursor);
					deals.add(deal);

				} while(cursor.moveToNext());
			}
		
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
		
		CurrentDeal currentClosest = null;
		
		// A linear scan picks a deal when it is strictly inside the range, strictly closer than
		// the current choice and not yet notified; ties keep the earlier deal. The id test wraps
		// ids in commas: with the list ",3,37", id 37 matches ",3,37," but id 7 does not.
		for(CurrentDeal deal : deals)
		{
            // not too far
            if(deal.getLocation().distanceTo(location) < distanceToCheckInMeters)
            {
                // save if closest
                // only save if not already tagged to be noticed.
                if((currentClosest == null || deal.getLocation().distanceTo(location) < currentClosest.getLocation().distanceTo(location))
                        && !(alreadyNotifiedDeals + ",").contains("," + deal.getId() + ","))
                {
                    currentClosest = deal;
                    // The distance is truncated to whole metres, so 149.8 m is stored as 149.
                    currentClosest.setDistance((int) deal.getLocation().distanceTo(location));
                }
            }
		}

		return currentClosest;
	}

    /**
     * Get the coupon closest to a particular location that has not already
     * been noticed to the end user.
     *
     * @param context  The activity to use when determining the content resolver.
     * @param location Location to check coupons against.
     *
     * @return Closest coupon to current location that method hasn't already
     * 				   notified the user for. If no deal exists return null.
     *
     */
    public static Coupon getClosestCouponWithinDistance(Context context, Location location, int distanceToCheckInMeters) {
        if (location == null)
            return null;

        // Get coupons already passed on to the end user.
        final String alreadyNotifiedCoupons = Utils.getNotifiedCouponIds(context);
        final ContentResolver cs = context.getContentResolver();

        Cursor cursor = null;
        final ArrayList<Coupon> coupons = new ArrayList<>();

        try {
            // Loads only coupons that have a location row, are not redeemed and are not expired,
            // compared in milliseconds. The valid-from time is not part of this filter.
            cursor = cs.query(BelreNixSchema.Coupons.CONTENT_LOCATION_URI, null,
                              "location_coupon_id is not null AND " +
                              "coupon_redeemed_at is null AND " +
                              "deal_coupon_expires_at > ?",
                              new String[] { String.valueOf(DateTime.now().getMillis()) }, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    final Coupon coupon = new Coupon(cursor);
                    coupons.add(coupon);

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        Coupon currentClosest = null;
        // Same choice as for deals: strictly inside the range, the closest wins and ties keep the
        // earlier row, and ids found in the comma-wrapped notified list are skipped.
        for (Coupon coupon : coupons) {
            // not too far
            if (coupon.getLocation().distanceTo(location) < distanceToCheckInMeters) {
                // save if closest & only save if not already tagged to be noticed
                if ((currentClosest == null ||
                     coupon.getLocation().distanceTo(location) < currentClosest.getLocation().distanceTo(location)) &&
                     !(alreadyNotifiedCoupons + ",").contains("," + coupon.getId() + ",")) {
                        currentClosest = coupon;
                        currentClosest.setDistance((int) coupon.getLocation().distanceTo(location));
                }
            }
        }

        return currentClosest;
    }

    /** Returns the name of the deal image with the lowest weighting below 10, or an empty string. */
    private static String getMainDealImageName(final JSONObject deal) {
        String dealImageName = "";
        try {
            JSONArray images = deal.getJSONArray("DealImages");
            // Starting at 10 means only weightings below 10 can be chosen. The strict comparison
            // keeps the first of equal weightings, so weightings 5, 3, 3, 12 select the first 3.
            int weightLeast = 10;
            JSONObject bestImage = null;
            for (int j = 0; j < images.length(); j++) {
                JSONObject image = images.getJSONObject(j);
                if (weightLeast > image.getInt("weighting")) {
                    weightLeast = image.getInt("weighting");
                    bestImage = image;
                }
            }
            if (bestImage != null) {
                dealImageName = bestImage.getString("image");
            }
        } catch (JSONException e) {
            // Any parse error, including a missing "DealImages" array, gives "" even if an image
            // had already been chosen.
            e.printStackTrace();
        }

        return dealImageName;
    }
}
