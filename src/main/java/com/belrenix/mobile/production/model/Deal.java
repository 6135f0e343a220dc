/*
 * Holds one deal read from the current row of a cursor; Coupon builds it from the same cursor it
 * reads itself. hydrateFromCursor copies each non-null deal_ column through the setters. It
 * decodes the deal_image blob into a Bitmap straight away rather than keeping the bytes. Fields
 * whose columns are null keep their defaults: 0 for the ids, null for text, dates and image.
 */
package com.belrenix.mobile.production.model;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Persistent type representing a deal
 */
public class Deal implements Serializable {
    private int id;
    private int storeId;
    /**
     * Written by setExpiresAt and read by getExpiresAt, whose names drop the coupon prefix.
     */
    private DateTime couponExpiresAt;
    private DateTime couponValidAt;
    private String description;
    // A Bitmap is not serializable, so a copy of the deal has no image.
    private transient Bitmap image;
    private String title;
    private String conditions;
    private String address;

    public Deal(Cursor cursorFromDb) {
        hydrateFromCursor(cursorFromDb);
    }

    /**
     * A cursor that has not been moved yet is placed on its first row. An empty cursor returns
     * with every field at its default. A cursor already on a row, as after Coupon's reads, is read
     * where it stands.
     */
    private void hydrateFromCursor(Cursor cursorFromDb) {
        if (cursorFromDb!=null) {
            // Prevent CursorIndexOutOfBoundsException
            if (cursorFromDb.isBeforeFirst() && !cursorFromDb.moveToFirst()) {
                return;
            }

            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("deal_image"))) {

                byte[] imageBytes = cursorFromDb.getBlob(cursorFromDb.getColumnIndex("deal_image"));
                // Decoded at once while the row is read. If the blob is not a decodable image,
                // decodeByteArray returns null and the image stays null.
                setImage(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
            }

            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("deal_id"))) {
                setId(cursorFromDb.getInt(cursorFromDb.getColumnIndex("deal_id")));
            }

            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("deal_coupon_expires_at"))) {
                // Both dates are stored as epoch milliseconds and come back in the default time
                // zone.
                setExpiresAt(new DateTime(cursorFromDb.getLong(cursorFromDb.getColumnIndex("deal_coupon_expires_at"))));
            }

            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("deal_coupon_valid_at"))) {
                setCouponValidAt(new DateTime(cursorFromDb.getLong(cursorFromDb.getColumnIndex("deal_coupon_valid_at"))));
            }

            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("deal_description"))) {
                setDescription(cursorFromDb.getString(cursorFromDb.getColumnIndex("deal_description")));
            }

            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("deal_store_id"))) {
                setStoreId(cursorFromDb.getInt(cursorFromDb.getColumnIndex("deal_store_id")));
            }

            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("deal_title"))) {
                setTitle(cursorFromDb.getString(cursorFromDb.getColumnIndex("deal_title")));
            }

            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("deal_conditions"))) {
                setConditions(cursorFromDb.getString(cursorFromDb.getColumnIndex("deal_conditions")));
            }
            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("deal_address"))) {
                setAddress(cursorFromDb.getString(cursorFromDb.getColumnIndex("deal_address")));
            }
        }
    }

    public int getId() {
        return id;
    }

    public int getStoreId() {
        return storeId;
    }



    public DateTime getCouponValidAt() {
        return couponValidAt;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }


    public void setAddress(String address) {
        this.address = address;
    }

    public void setCouponValidAt(DateTime couponValidAt) {
        this.couponValidAt = couponValidAt;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public DateTime getExpiresAt() {
        return couponExpiresAt;
    }

    public void setExpiresAt(DateTime expiresAt) {
        this.couponExpiresAt = expiresAt;
    }
    public String getConditions() {
        return conditions;
    }
    public String getAddress() {
        return address;
    }
}
