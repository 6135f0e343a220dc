/*
 * Holds one deal row read from a database cursor, with the location the row joins it to and a
 * distance the caller sets later. The constructor copies the cursor's current row at once, so the
 * object stays usable after the cursor moves or closes; the getters only return the copied values.
 */
package com.belrenix.mobile.production.model;

import android.database.Cursor;
import android.location.Location;

import java.io.Serializable;

/**
 * Persistent type representing a current deal at one of its locations
 */
public class CurrentDeal implements Serializable {
    /**
     * Stays 0 when cd_id is NULL or the cursor has no rows.
     */
    private int id;
    private String title;
    private String description;
    private String price;
    private String value;
    private String imageName;
    // A Location is not serializable, so a copy of the deal has none.
    transient Location location;
    /**
     * Not transient, so it survives serialization while location does not; 0 until setDistance is
     * called, so getDistance never returns null.
     */
    int distance = 0;

    /**
     * Reads the cd_ and location_ columns of the cursor's current row, a row of the lcd join. A
     * cursor still before its first row is moved to the first. NULL columns leave their field at
     * its default, and the location is set only when both coordinates are there.
     */
    public CurrentDeal(Cursor cursorFromDb) {
        // An empty cursor fails moveToFirst, so the deal keeps id 0, null fields and no location;
        // a cursor already on a row is read where it stands, not rewound.
        if (cursorFromDb.isBeforeFirst() && !cursorFromDb.moveToFirst()) {
            return;
        }

        if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("cd_id"))) {
            id = cursorFromDb.getInt(cursorFromDb.getColumnIndex("cd_id"));
        }
        title = cursorFromDb.getString(cursorFromDb.getColumnIndex("cd_title"));
        description = cursorFromDb.getString(cursorFromDb.getColumnIndex("cd_description"));
        price = cursorFromDb.getString(cursorFromDb.getColumnIndex("cd_price"));
        value = cursorFromDb.getString(cursorFromDb.getColumnIndex("cd_value"));
        imageName = cursorFromDb.getString(cursorFromDb.getColumnIndex("cd_image_name"));

        if (!cursorFromDb.isNull(cursorFromDb.getColumnIndex("location_lat"))
                && !cursorFromDb.isNull(cursorFromDb.getColumnIndex("location_long"))) {
            location = new Location("");
            location.setLatitude(cursorFromDb.getDouble(cursorFromDb.getColumnIndex("location_lat")));
            location.setLongitude(cursorFromDb.getDouble(cursorFromDb.getColumnIndex("location_long")));
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getValue() {
        return value;
    }

    public String getImageName() {
        return imageName;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * The value is unboxed on assignment, so null throws NullPointerException.
     */
    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public Integer getDistance() {
        return distance;
    }
}
