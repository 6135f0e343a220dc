/*
 * Shows the user's coupons in two tabs, current and all, each backed by a ListView that a factory
 * hands to the TabHost. Tapping a row in either list opens CouponActivity with that coupon's id.
 * loadCoupons posts a task to a Handler that fills both lists from DealManager and then switches
 * tabs so setTabColours sizes the indicators and marks the selected one.
 */
package com.belrenix.mobile.production.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;

import com.belrenix.mobile.production.R;
import com.belrenix.mobile.production.adapters.CouponAdapter;
import com.belrenix.mobile.production.managers.DealManager;
import com.belrenix.mobile.production.model.Coupon;

import java.util.ArrayList;

public class MyCouponsActivity extends Activity {

	private ListView couponAllLV;
	private ListView couponLV;
    private Handler uiHandler;
    
    private TabHost tabHost;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabs);
		
		tabHost = (TabHost) findViewById(R.id.tabhost);
		
		couponAllLV = (ListView) findViewById(R.id.couponListAll);
		couponLV = (ListView) findViewById(R.id.couponList);
		
		couponLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
					// Adapter items are Coupon objects, so the tapped position gives the coupon
					// whose id is passed as "couponId".
					Coupon c = (Coupon)couponLV.getAdapter().getItem(position);
					Intent intent = new Intent(MyCouponsActivity.this, CouponActivity.class);
					intent.putExtra("couponId", c.getId());
					startActivity(intent);
				
			}
		});
		
		couponAllLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
					Coupon c = (Coupon)couponAllLV.getAdapter().getItem(position);
					Intent intent = new Intent(MyCouponsActivity.this, CouponActivity.class);
					intent.putExtra("couponId", c.getId());
					startActivity(intent);
				
			}
		});
		
		// Created on the main thread in onCreate, so posted tasks run on the UI thread once
		// onCreate has returned.
		this.uiHandler = new Handler();
		
		try {			
			// setup() must come before addTab because the TabHost is found by id rather than
			// supplied by a TabActivity.
			tabHost.setup();

			tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("Current Coupons").setContent(new TabHost.TabContentFactory() {

				@Override
				public View createTabContent(String tag) {
					return couponLV;
				}
			}));

			tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("All Coupons").setContent(new TabHost.TabContentFactory() {

				@Override
				public View createTabContent(String tag) {
					return couponAllLV;
				}
			}));

			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

				@Override
				public void onTabChanged(String tabId) {
					setTabColours();
				}
			});

		} catch(Exception e) {
			// A failure in tab setup is only printed; loadCoupons still runs.
			e.printStackTrace();
		}

		loadCoupons();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_my_coupons, menu);
		return true;
	}
	
	private void setTabColours() {
	    for(int i=0; i < tabHost.getTabWidget().getChildCount(); i++)
	    {
	        // Converts 40 density-independent pixels to pixels, e.g. 40 * 1.5 = 60 px on a screen
	        // of density 1.5.
	        tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = (int) (40*getResources().getDisplayMetrics().density);
	        tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.round_edge_tab_not_selected);
	    }

	    // Comes after the loop so the selected tab overrides the unselected background it was just
	    // given.
	    tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundResource(R.drawable.round_edge_tab_selected);
	}
	
	private void loadCoupons() {
		this.uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				ArrayList<Coupon> coupons = DealManager.getAllCoupons(MyCouponsActivity.this);
				couponAllLV.setAdapter(new CouponAdapter(MyCouponsActivity.this, coupons));
				
				coupons = DealManager.getCurrentCoupons(MyCouponsActivity.this);
				couponLV.setAdapter(new CouponAdapter(MyCouponsActivity.this, coupons));
				
				// Switch tabs so the tab change listener applies the tab colours
				tabHost.setCurrentTab(1);
				// Tab 0 is already current after setup, so selecting it alone would fire no
				// change; going through tab 1 first makes the listener run and leaves the current
				// coupons tab shown.
				tabHost.setCurrentTab(0);
			}
		});
	}

}
