/*
 * Holds one store read from the current row of a cursor; Coupon builds it from its own cursor when
 * asked for sub-items. The constructor copies the non-null store_ columns. A null or empty cursor
 * leaves id at 0 and the text fields null.
 */
package com.belrenix.mobile.production.model;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Persistent type representing a coupon-store
 */
public class Store implements Serializable {
    private int id;
    private String companyName;
    private String phone;
    private String website;

    /**
     * A cursor that has not been moved is placed on its first row; one already on a row is read
     * where it stands.
     */
    public Store(Cursor cursorFromDb) {
        if (cursorFromDb!=null) {
            // Prevent CursorIndexOutOfBoundsException
            if (cursorFromDb.isBeforeFirst() && !cursorFromDb.moveToFirst()) {
                return;
            }

            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("store_id"))) {
                setId(cursorFromDb.getInt(cursorFromDb.getColumnIndex("store_id")));
            }

            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("store_company_name"))) {
                setCompanyName(cursorFromDb.getString(cursorFromDb.getColumnIndex("store_company_name")));
            }

            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("store_contact_phone"))) {
                setPhone(cursorFromDb.getString(cursorFromDb.getColumnIndex("store_contact_phone")));
            }

            if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("store_website_address"))) {
                setWebsite(cursorFromDb.getString(cursorFromDb.getColumnIndex("store_website_address")));
            }
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Private, so the website can only come from the cursor, unlike the other fields, whose
     * setters are public.
     */
    private void setWebsite(String website) {
        this.website = website;
    }

    public int getId() {
        return id;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }
}
