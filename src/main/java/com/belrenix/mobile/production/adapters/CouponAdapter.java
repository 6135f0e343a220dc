/*
 * Feeds a list of Coupon objects to a list view, one row per coupon built from the my_coupons_item
 * layout. getView inflates a row only when no recycled view is passed in. It caches the row's
 * subviews in a ViewHolder stored as the row's tag. It then fills in the title, the deal image
 * with a shared shadow overlay, and two dates formatted as dd/MM/yyyy.
 */
package com.belrenix.mobile.production.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrenix.mobile.production.R;
import com.belrenix.mobile.production.model.Coupon;

import java.util.HashMap;
import java.util.List;

public class CouponAdapter extends ArrayAdapter<Coupon> {
	
	/**
	 * Used to get a LayoutInflater on every getView call.
	 */
	private final Context context;
	
	/**
	 * Decoded once in the constructor and shared by every row that shows an image.
	 */
	private Bitmap _shadow;
	
	private HashMap<Integer, Bitmap> _images;
	
	

	/**
	 * Passes 0 as the layout resource because getView inflates its own layout instead of relying
	 * on ArrayAdapter's default row.
	 */
	public CouponAdapter(Context context,List<Coupon> objects) {
		super(context, 0, objects);		
		this.context = context;
		this._shadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.deal_image_shadow);		
	}
	
	@Override
	public int getItemViewType(int position) {
		return getViewTypeCount();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    View rowView = null;
	    LayoutInflater inflater= LayoutInflater.from(context);
	    ViewHolder holder;
	    
	    // A null convertView means there is no row to recycle; otherwise the holder is read back
	    // from the tag, so the findViewById lookups run once per row view.
	    if(convertView == null) {
	    	
	    	holder = new ViewHolder();
	    				 	    
		    rowView = inflater.inflate(R.layout.my_coupons_item, null);
		    
		    holder.layout = (RelativeLayout)rowView.findViewById(R.id.details);
		    holder.title = (TextView) rowView.findViewById(R.id.title);
		    holder.image = (ImageView) rowView.findViewById(R.id.deal_image);
		    holder.shadow = (ImageView) rowView.findViewById(R.id.dealImageShadow);
		    holder.validFrom = (TextView) rowView.findViewById(R.id.validFrom);
		    holder.expires = (TextView) rowView.findViewById(R.id.expires);
		    holder.coupon = this.getItem(position);
		    rowView.setTag(holder);
	    	
	    } else {

			rowView = convertView;
			
			holder = (ViewHolder)rowView.getTag();
	    }	   
		
	    
		// Every field is set on each call because a recycled row still shows the previous coupon's
		// values.
		holder.title.setText(this.getItem(position).getDeal().getTitle());

		// A deal without an image hides both image and shadow, so the else branch must set them
		// VISIBLE again for a recycled row that was hidden.
		if((this.getItem(position).getDeal().getImage() == null)) {		
			holder.image.setVisibility(View.GONE);
			holder.shadow.setVisibility(View.GONE);			
		} else {

			holder.image.setImageBitmap(this.getItem(position).getDeal().getImage());
			holder.shadow.setImageBitmap(_shadow);
			
			holder.image.setVisibility(View.VISIBLE);
			holder.shadow.setVisibility(View.VISIBLE);
		}



		// The pattern gives day/month/year with two-digit day and month, so the 5th of March shows
		// as 05/03 followed by the four-digit year.
		holder.expires.setText(this.getItem(position).getDeal().getExpiresAt().toString("dd/MM/yyyy"));
		holder.validFrom.setText(this.getItem(position).getDeal().getCouponValidAt().toString("dd/MM/yyyy"));

		return rowView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	private void loadImages(List<Coupon> coupons) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				
				
			}
		}).start();
		
	}

	/**
	 * Holds the subviews found once per inflated row, attached with setTag so recycled rows skip
	 * the lookups.
	 */
	static class ViewHolder
	{
		RelativeLayout layout;
		TextView title;
		ImageView image;
		ImageView shadow;
		TextView validFrom;
		TextView expires;
		Coupon coupon;
	}

}
