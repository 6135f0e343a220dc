/*
 * Shows one coupon: onCreate reads the "couponId" extra from the starting intent, looks the coupon
 * up through DealManager, and setCoupon fills the title, two dates, code, option, three HTML
 * sections and a barcode image in the activity_coupon layout.
 */
package com.belrenix.mobile.production.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrenix.mobile.production.R;
import com.belrenix.mobile.production.managers.DealManager;
import com.belrenix.mobile.production.model.Coupon;

/**
 * The coupon activity handles the displaying of individual coupons
 * 
 */
public class CouponActivity extends Activity {

	TextView title;
    TextView valid;
    TextView expires;
    TextView code;
    TextView option;
    ImageView image;

    WebView description;
    WebView store;
    WebView conditions;
    
    Coupon coupon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon);
		
		// With no extra the id defaults to 0, which is still passed to DealManager.getCoupon;
		// MyCouponsActivity sets this extra from the tapped coupon's id.
		int id = getIntent().getIntExtra("couponId", 0);
		Coupon c = DealManager.getCoupon(this, id);
		// Must run after setContentView, because setCoupon finds its views by id in the layout
		// that call installs.
		setCoupon(c);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_coupon, menu);
		return true;
	}
	
	/**
	 * Looks up every view first and keeps it in a field, then fills each from the coupon or its
	 * deal.
	 */
	private void setCoupon(Coupon coupon) {
		this.coupon = coupon;
		
	    title = (TextView) findViewById(R.id.title);
	    valid = (TextView) findViewById(R.id.valid);
	    expires = (TextView) findViewById(R.id.expires);
	    code = (TextView) findViewById(R.id.couponCode);
	    option = (TextView) findViewById(R.id.couponOption);
	    description = (WebView) findViewById(R.id.description);
	    store = (WebView) findViewById(R.id.address);
	    conditions = (WebView) findViewById(R.id.conditions);
	    image = (ImageView) findViewById(R.id.coupon);
	    
		title.setText(coupon.getDeal().getTitle());
		// Both deal dates are written day first with the pattern dd/MM/yyyy, through a
		// toString(String) pattern method on the deal's date values.
		valid.setText(coupon.getDeal().getCouponValidAt().toString("dd/MM/yyyy"));
		expires.setText(coupon.getDeal().getExpiresAt().toString("dd/MM/yyyy"));
		code.setText(coupon.getCode());
		option.setText(coupon.getOptionTitle());
		// Description, address and conditions are HTML strings rendered in WebViews, not plain
		// text views. With a base URL the HTML is taken as it is, not URL-encoded.
		description.loadDataWithBaseURL(null, coupon.getDeal().getDescription(), "text/html", "utf-8", null);
		store.loadDataWithBaseURL(null, coupon.getDeal().getAddress(), "text/html", "utf-8", null);
		conditions.loadDataWithBaseURL(null, coupon.getDeal().getConditions(), "text/html", "utf-8", null);
		// The barcode bitmap comes from the coupon itself and goes into the image view with id
		// coupon.
		image.setImageBitmap(coupon.getBarcode());
	}
}
