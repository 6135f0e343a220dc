/*
 * Holds one deal for the widget: prices, title, description, image, link id, expiry and download
 * times, and list position. A deal is built either from a database cursor row, reading columns by
 * name, or from a server JSON object. In the JSON case only the image name is set, and the
 * download time and position keep their defaults. The getters and setters only read and write the
 * fields.
 */
package com.belrenix.mobile.production.widget;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

public class Deal {
  /**
   * Both stay 0.0 when the cursor column is null or the JSON has no default_option.
   */
  private double price = 0.0;
  private double rrp = 0.0;

  public double getPrice() {
    return price;
  }

  public void setPrice(double price) {
    this.price = price;
  }

  public double getRrp() {
    return rrp;
  }

  public void setRrp(double rrp) {
    this.rrp = rrp;
  }

  private String title;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  private Bitmap image;
  private String imageName;

  public String getImageName() {
    return imageName;
  }

  public void setImageName(String imageName) {
    this.imageName = imageName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  private String description;

  public Bitmap getImage() {
    return image;
  }

  public void setImage(Bitmap image) {
    this.image = image;
  }

  private int linkId;

  public int getLinkId() {
    return linkId;
  }

  public void setLinkId(int linkId) {
    this.linkId = linkId;
  }

  private DateTime expiresAtS;
  private DateTime downloadedAtS;

  public DateTime getExpiresAtS() {
    return expiresAtS;
  }

  public void setExpiresAtS(DateTime expiresAtS) {
    this.expiresAtS = expiresAtS;
  }

  private int position;

  public DateTime getDownloadedAtS() {
    return downloadedAtS;
  }

  public void setDownloadedAtS(DateTime downloadedAtS) {
    this.downloadedAtS = downloadedAtS;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }
  /**
   * Uses the current row, or moves to the first row if the cursor is still before it; a null or
   * empty cursor leaves every field at its default.
   */
  public Deal(Cursor cursor) {
    // get the first row
    if(cursor != null && (!cursor.isBeforeFirst() || cursor.moveToFirst())) {
      if (!cursor.isNull(cursor.getColumnIndex("price"))) {
        setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
      }

      if (!cursor.isNull(cursor.getColumnIndex("rrp"))) {
        setRrp(cursor.getDouble(cursor.getColumnIndex("rrp")));
      }

      setDescription(cursor.getString(cursor.getColumnIndex("description")));
      setTitle(cursor.getString(cursor.getColumnIndex("title")));

      // The stored blob is decoded into a Bitmap; a null blob leaves image null.
      byte[] rawImage = cursor.getBlob(cursor.getColumnIndex("image"));
      if (rawImage != null) {
        setImage(BitmapFactory.decodeByteArray(rawImage, 0 , rawImage.length));
      }
      setLinkId(cursor.getInt(cursor.getColumnIndex("link_id")));

      // The columns hold seconds since the epoch, and DateTime(long) takes milliseconds.
      setExpiresAtS(new DateTime(cursor.getLong(cursor.getColumnIndex("expires_at_s")) * 1000));
      // This uses the same seconds-to-milliseconds step, so 90 stored seconds become 90000 ms.
      setDownloadedAtS(new DateTime(cursor.getLong(cursor.getColumnIndex("download_at_s")) * 1000));
      setPosition(cursor.getInt(cursor.getColumnIndex("position")));
    }

  }

  /**
   * Maps id to linkId, title_short to title, title to description (optString gives "" when it is
   * missing), image to imageName, and ends_at as an ISO time without millis. The first failure
   * stops the remaining assignments and is printed, so fields set before it keep their values.
   */
  public Deal(JSONObject element) {
    try {
      linkId = element.getInt("id");
      title = element.getString("title_short");
      description = element.optString("title");
      imageName = element.getString("image");
      expiresAtS = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(element.getString("ends_at"));

      // The option is optional; its "price" becomes price and its "value" becomes rrp.
      if (element.has("default_option")) {
        JSONObject option = element.getJSONObject("default_option");
        price = option.getDouble("price");
        rrp = option.getDouble("value");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
