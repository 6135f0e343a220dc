/*
 * Wraps the system LocationManager so that network-provider location updates arrive as broadcasts
 * at LocationChangedReceiver, and reads the last known fix. registerForLocationChange and
 * unregisterForLocationChange build their PendingIntent the same way: application context, the
 * same receiver intent and request code 0. The update interval and minimum distance depend on the
 * app's version name. Every provider lookup goes through getLocationProvider, which fixes the
 * provider to the network one.
 */
package com.belrenix.mobile.production.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.belrenix.mobile.production.receivers.LocationChangedReceiver;

public class LocationChangeManager
{
	private final Context context;

	/**
	 * Minimum distance between updates for builds not named "Development"; "Development" builds
	 * use 20 metres instead.
	 */
	private static final int DISTANCE_CHANGE = 1000; // metres
	/**
	 * 24*60*60*1000 = 86,400,000 ms, which is one day and still fits in an int. "Development"
	 * builds use 0, meaning no minimum interval.
	 */
	private static final int MINIMUM_NOTIFICATION_TIME = 24*60*60*1000; // milliseconds
	LocationManager locationManager = null;

	public LocationChangeManager(Context context)
	{
		this.context = context;
		// Obtained once here and shared by every method; each method uses it without a null check.
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public void unregisterForLocationChange()
	{
		Intent i = new Intent(context.getApplicationContext(), LocationChangedReceiver.class);
		// FLAG_CANCEL_CURRENT cancels any existing PendingIntent with an equal intent and request
		// code before creating this one.
		PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

		locationManager.removeUpdates(pi);
	}
	
	/**
	 * Register for location update broadcasts which will be pushed to LocationChangedReceiver
	 */
	public void registerForLocationChange() throws IllegalArgumentException, SecurityException
	{
		// A missing location permission makes the request throw; it is caught and logged below.
		try
		{
			Intent i = new Intent(context.getApplicationContext(), LocationChangedReceiver.class);
			PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

			String provider = getLocationProvider();
			if (provider != null)
			{
				Log.i(LocationChangeManager.class.toString(), "Registering for location changes with " + provider);
                String versionName;
                try {
                    // The versionName "Development" selects 0 ms and 20 m. Any other name,
                    // including "Other" after a failed lookup, selects one day and 1000 m.
                    versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.i(LocationChangeManager.class.toString(), "Failed to get version name, using default update time by default");
                    versionName = "Other";
                }
				// Development builds get frequent, fine-grained updates.
				locationManager.requestLocationUpdates(getLocationProvider(), versionName.equals("Development") ? 0 : MINIMUM_NOTIFICATION_TIME, versionName.equals("Development") ? 20 : DISTANCE_CHANGE, pi);
			}
			else
				Log.e(LocationChangeManager.class.toString(), "Could not register for location changes as no matching providers could be found.");

		} catch (Exception ex)
		{
			// Every Exception ends here, so a failed registration leaves only these debug log
			// lines and reaches no caller.
			Log.d(LocationChangeManager.class.toString(), "------ Manager crashed, caught");
			Log.d(LocationChangeManager.class.toString(), String.valueOf(ex.getMessage()));
		}
	}

	/**
	 * Gets the location provider name.
	 *
	 * @return         Always the network provider name, "network".
	 */
	private String getLocationProvider()
	{
		return LocationManager.NETWORK_PROVIDER;
	}
	
	/**
	 * Get best last known location from the location manager.
	 *
	 * @return         The best last known location.  if there is no last known
	 * 				   location then null is returned.
	 */
	public Location getCurrentLocation()
	{
		Location location = null;
		try 
		{		
			String provider = getLocationProvider();
			if (provider != null)
				location = locationManager.getLastKnownLocation(provider);
			else
				Log.e(LocationChangeManager.class.toString(), "Failed to get last known location for best matching provider");
		}
		catch(Exception ex)
		{
			 // Ignored; null is returned.
		}
		// Null when the provider has no cached fix or the lookup threw, for example a
		// SecurityException when location permission is missing.
		return location;
	}

	/**
	 * Queries the Location Settings of the phone to see if it's valid for notifications etc
	 *
     * @return         true if the network location provider is enabled
	 */
	public boolean isLocationSettingPermitted()
	{
        // Only the network provider is checked, the same provider used for registration; GPS being
        // on or off makes no difference.
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
}
