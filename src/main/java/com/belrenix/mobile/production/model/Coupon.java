/*
 * Holds one coupon read from the current row of a database cursor, optionally with its deal and
 * store read from the same row. Both constructors funnel into hydrateFromCursor. It copies each
 * non-null coupon_ and location_ column through the setters, and builds a Location only when both
 * coordinates were read. The barcode is kept as raw bytes and decoded into a Bitmap on the first
 * getBarcode call.
 */
package com.belrenix.mobile.production.model;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Persistent type representing a coupon
 */
public class Coupon implements Serializable {
    // Neither Bitmap nor Location is serializable: a copy decodes the barcode bytes again, and
    // keeps the coordinates without their Location.
    private transient Bitmap barcode;
    private int id;
    private int dealId;
    private String optionTitle;
    private String code;
    private DateTime redeemedAt;

    private Deal deal;
    private Store store;
    byte[] barcodeBytes;
    /**
     * Marks a coordinate not read from the cursor. Latitude and longitude both start at this
     * value, and a Location is built only when neither still equals it.
     */
    final float INVALID_GPS = -1E9f;
    private double longitude = INVALID_GPS;
    private double latitude = INVALID_GPS;
    transient Location location;
    /**
     * Starts at 0. Nothing in this class computes it; only setDistance changes it.
     */
    int distance = 0;

    /**
     * Reads only the coupon's own columns, so deal and store stay null.
     */
    public Coupon(Cursor cursorFromDb) {
        hydrateFromCursor(cursorFromDb,false);
    }

    public Coupon(Cursor cursorFromDb, boolean hydrateAllSubItems) {
        hydrateFromCursor(cursorFromDb,hydrateAllSubItems);
    }

    /**
     * The coupon columns are read first, which moves a fresh cursor to its first row. Deal and
     * Store are then built from the same cursor and read their deal_ and store_ columns from that
     * row. An empty cursor returns early, so even with hydrateAllSubItems set, deal and store stay
     * null. A null cursor skips the coupon columns but still passes null to the Deal and Store
     * constructors, which leave their fields at defaults.
     */
    private void hydrateFromCursor(Cursor cursorFromDb, boolean hydrateAllSubItems) {
        if (cursorFromDb != null) {
            // Prevent CursorIndexOutOfBoundsException
            if (cursorFromDb.isBeforeFirst() && !cursorFromDb.moveToFirst()) {
                return;
            }

            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("coupon_barcode"))) {
                barcodeBytes = cursorFromDb.getBlob(cursorFromDb.getColumnIndex("coupon_barcode"));
            }
            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("coupon_id"))) {
                setId(cursorFromDb.getInt(cursorFromDb.getColumnIndex("coupon_id")));
            }
            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("coupon_code"))) {
                setCode(cursorFromDb.getString(cursorFromDb.getColumnIndex("coupon_code")));
            }
            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("coupon_deal_id"))) {
                setDealId(cursorFromDb.getInt(cursorFromDb.getColumnIndex("coupon_deal_id")));
            }
            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("coupon_option_title"))) {
                setOptionTitle(cursorFromDb.getString(cursorFromDb.getColumnIndex("coupon_option_title")));
            }
            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("coupon_redeemed_at"))) {
                // The column holds epoch milliseconds, and DateTime(long) places them in the
                // default time zone.
                setRedeemedAt(new DateTime(cursorFromDb.getLong(cursorFromDb.getColumnIndex("coupon_redeemed_at"))));
            }

            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("location_lat"))) {
                setLatitude(cursorFromDb.getDouble(cursorFromDb.getColumnIndex("location_lat")));
            }
            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("location_long"))) {
                setLongitude(cursorFromDb.getDouble(cursorFromDb.getColumnIndex("location_long")));
            }
            // A coordinate stored as exactly -1E9 is treated the same as a missing one.
            if (getLongitude() != INVALID_GPS && getLatitude() != INVALID_GPS) {
                location = new Location("");
                location.setLatitude(getLatitude());
                location.setLongitude(getLongitude());
            }
        }

        if (hydrateAllSubItems) {
            deal = new Deal(cursorFromDb);
            store = new Store(cursorFromDb);
        }
    }

    public int getId() {
        return id;
    }

    public int getDealId() {
        return dealId;
    }

    public String getOptionTitle() {
        return optionTitle;
    }

    public String getCode() {
        return code;
    }

    public DateTime getRedeemedAt() {
        return redeemedAt;
    }

    /**
     * Decodes on first use and caches the result. A Bitmap given to setBarcode has no bytes behind
     * it, so it does not survive serialization. If the bytes are not a decodable image,
     * decodeByteArray returns null, and decoding is tried again on each call.
     */
    public Bitmap getBarcode() {
        if (barcode==null && barcodeBytes!=null) {
            barcode = BitmapFactory.decodeByteArray(barcodeBytes, 0, barcodeBytes.length);
        }

        return barcode;
    }

    public Deal getDeal() {
        return deal;
    }

    public Store getStore() {
        return store;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDealId(int dealId) {
        this.dealId = dealId;
    }

    public void setOptionTitle(String optionTitle) {
        this.optionTitle = optionTitle;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setRedeemedAt(DateTime redeemedAt) {
        this.redeemedAt = redeemedAt;
    }

    public void setBarcode(Bitmap barcode) {
        this.barcode = barcode;
    }

    public void setDeal(Deal deal) {
        this.deal = deal;
    }

    public void setStore(Store store) {
        this.store = store;
    }
    public void setLatitude(double lat){
        this.latitude = lat;
    }
    public void setLongitude(double lng){
        this.longitude = lng;
    }
    public double getLatitude(){
        return this.latitude;
    }
    public double getLongitude(){
        return this.longitude;
    }
    public Location getLocation(){
        return this.location;
    }
    /**
     * The argument is unboxed into an int field, so null throws NullPointerException.
     */
    public void setDistance(Integer distance){
        this.distance = distance;
    }
    public Integer getDistance(){
        return this.distance;
    }
}
