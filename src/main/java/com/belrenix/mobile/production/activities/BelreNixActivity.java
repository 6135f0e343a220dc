/*
 * Hosts the app's web front end in a WebView and surrounds it with native services: push
 * registration, location reports to the server, deal downloads, dialogs and a rating prompt.
 * onCreate builds the views, configures the WebView, loads the start URL and counts the launch.
 * onResume loads any page named by the launching intent, resumes WebView timers, asks once for
 * location settings and posts the last known location. Page script calls back through JSBridge to
 * share text, keep the screen awake, count purchases and request the rating prompt. The start
 * count, purchase count and prompt flags live in one private preferences file that
 * checkIfPromptIsRequired, the feedback buttons and promptRating all read and write.
 */
package com.belrenix.mobile.production.activities;

import Interface.ILoadingProgressBar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.belrenix.mobile.production.R;
import com.belrenix.mobile.production.c2dm.C2DMManager;
import com.belrenix.mobile.production.location.LocationChangeManager;
import com.belrenix.mobile.production.managers.DealManager;
import com.belrenix.mobile.production.network.BelreNixUpdateClient;
import com.belrenix.mobile.production.utils.Utils;
import com.belrenix.mobile.production.web.MobileWebViewClient;
import com.belrenix.mobile.production.web.SiteManager;

import java.util.Calendar;

import org.apache.commons.lang.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.Instant;

/**
 * Implements ILoadingProgressBar so that MobileWebViewClient, which receives this activity as its
 * listener, can show or hide the loading overlay through showProgressBar.
 */
public class BelreNixActivity
    extends Activity
    implements ILoadingProgressBar
{
    /**
     * Dialog ids passed to showDialog and matched in the onCreateDialog switch, so each value must
     * stay distinct.
     */
    private static final int DIALOG_REQUEST_LOCATION_PERMISSION = 1;

    private static final int DIALOG_REQUEST_FEEDBACK = 2;

    private static final int DIALOG_ABOUT = 3;

    private static final int DIALOG_PROMPT_WIDGET = 4;

    private static final int DIALOG_NO_COUPONS = 5;

    /**
     * Name of the private preferences file that holds launch and purchase counts and the rating
     * prompt state; the user id read in setupCurrentDeals lives in the default shared preferences
     * instead.
     */
    private static final String PREFERENCE = "com.belrenix.mobile.production.activities";

    /**
     * PREFERENCE_PROMPT_DELAY stores an epoch-millisecond time before which the feedback prompt is
     * held back, with 0 meaning no delay; PREFERENCE_VERSION stores the version last passed to
     * promptRating.
     */
    private static final String PREFERENCE_START_COUNT = "start_count";
    private static final String PREFERENCE_PURCHASE_COUNT = "purchase_count";
    private static final String PREFERENCE_DONT_PROMPT = "prompt_never";
    private static final String PREFERENCE_PROMPT_ACCEPTED = "prompt_accepted";
    private static final String PREFERENCE_PROMPT_DELAY = "prompt_delay";
    private static final String PREFERENCE_PROMPT_DELAY_USER = "prompt_delay_user";
    private static final String PREFERENCE_PROMPT_WIDGET = "prompt_widget";
    private static final String PREFERENCE_VERSION = "prompt_version";

    /**
     * Format pattern whose %s receives the package versionCode; the WebView's default user agent
     * is appended after it, so versionCode 42 gives "BelreNix Mobile 42 for " followed by the
     * stock string.
     */
    private String USER_AGENT =
        "BelreNix Mobile %s for ";

    private C2DMManager c2dmManager = null;

    private LocationChangeManager locationChangeManager = null;
    protected SiteManager siteManager = null;
    protected WebView webView = null;
    protected LinearLayout splashScreen = null;
    private RelativeLayout progressLayout = null;
    private ProgressBar loadProgress = null;

    /**
     * Set once the location settings dialog has been shown, so later resumes of the same activity
     * instance do not show it again; a recreated activity starts at false and may ask again.
     */
    private boolean promptForPermission = false;

    /**
     * Built during construction with this activity; onCreate later registers this activity as its
     * progress listener before attaching it to the WebView.
     */
    MobileWebViewClient mwvc = new MobileWebViewClient(this);

    public final String UA_ACCOUNT_NAME = "UA-XXXXXXXX-X";

    /**
     * Created during field initialisation, which runs on the thread that constructs the activity
     * (the main thread), so runnables posted here touch views and dialogs on the UI thread.
     */
    Handler uiHandler = new Handler();
    
    /**
     * When true, onResume skips the notification and login extras and leaves the current page
     * alone.
     */
    protected boolean startOnShowDeal = false;

    /**
     * pm is fetched in onCreate and used by JSBridge.delayAutolock; wl is the most recent wake
     * lock that method created, and resetAutolock releases it.
     */
    PowerManager pm = null;

    PowerManager.WakeLock wl = null;

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, or the window rejects it.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        // And load the layout
        setContentView(R.layout.web);

        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // For devices < 6", force the use of portrait display only.
        if (!isLargeScreen()) {
        	// isLargeScreen measures the physical diagonal; anything under 6 inches is locked to
        	// portrait, while larger screens may rotate.
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Setup C2DM for push notifications
        c2dmManager = new C2DMManager(this);

        // Setup the location service
        locationChangeManager = new LocationChangeManager(this);

        // Setup the site manager
        siteManager = new SiteManager(this);

        // Setup the cookie manager
        CookieSyncManager.createInstance(this);
        // Clears cookies that have no expiry, so each launch starts without the previous session's
        // cookies while persistent cookies stay; the location cookies are created after this call.
        CookieManager.getInstance().removeSessionCookie();
        SiteManager.createLocationCookies(this);

        progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
        loadProgress = (ProgressBar) findViewById(R.id.progress);
        splashScreen = (LinearLayout) findViewById(R.id.splashScreen);
        webView = (WebView) findViewById(R.id.web);
        //set hardwareaccel(android 4 and above) to true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
        	// Enables hardware acceleration only on API 14 and above, where the constant is
        	// applied to the window after the content view has been set.
        	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        
        // The listener must be set before the client is attached, so the first page load can
        // already drive the overlay.
        mwvc.setProgressBarListener(this);
        webView.setWebViewClient(mwvc);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Page script reaches JSBridge's public methods through the global name android, for
        // example android.shareText(...).
        webView.addJavascriptInterface(new JSBridge(),"android");



        webView.setWebChromeClient(new WebChromeClient() {

            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            	// Grants geolocation to every origin without asking; the third argument false
            	// means the grant is not remembered, so this callback runs again on the next
            	// request.
            	callback.invoke(origin, true, false);
            }
            
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // The bar is only updated while the overlay is visible; at 70 percent or more the
                // splash and overlay are hidden and the page shown, so progress 45 moves the bar
                // while progress 70 reveals the page before loading has finished.
                if (progressLayout.getVisibility() == View.VISIBLE) {
                    loadProgress.setProgress(progress);
                }
                // Once the page is mostly loaded, hide the splash screen and show the page
                if(progress >=70){
                	splashScreen.setVisibility(View.GONE);
                	 webView.setVisibility(View.VISIBLE);
                	 //hide progress bar here
                	 progressLayout.setVisibility(View.GONE);
                }
            }
        });

        // Add in the user agent information to the WebView. This will be picked up by the website.
        String appVersionCode = "Unknown";
        // The versionCode is placed in the user agent; if the package lookup fails the string
        // "Unknown" is sent instead.
        try
        {
            appVersionCode =
                    String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        }
        catch (NameNotFoundException e)
        {
            Log.d(BelreNixActivity.class.toString(), "Could not find application version code", e);
        }
        WebSettings wset = webView.getSettings();
        wset.setJavaScriptEnabled(true);
        wset.setUserAgentString(String.format(USER_AGENT, appVersionCode) +
                                wset.getUserAgentString());
        wset.setBuiltInZoomControls(false);
        // Form data and passwords are not stored by the WebView.
        wset.setSaveFormData(false);
        wset.setSavePassword(false);
		wset.setGeolocationEnabled(true);
		wset.setGeolocationDatabasePath("/data/data/com.belrenix.mobile.production");
		wset.setDomStorageEnabled(true);
		// Lets script call window.open without a user gesture.
		wset.setJavaScriptCanOpenWindowsAutomatically(true);


        // A null argument asks for the plain start URL; onResume passes deal ids from a
        // notification to get a deal-specific one.
        webView.loadUrl(siteManager.getStartUrl(null));

        // Register for push notifications on first run.
        if (c2dmManager.isFirstRun())
        {
            // Registration is requested only on first run, and the back-off length is set before
            // register is called so it applies to that attempt.
            c2dmManager.setBackOffLength(30L);
            c2dmManager.register(0);
        }

        // Prompt user for a widget if we have one!
        SharedPreferences settings = getSharedPreferences(PREFERENCE, 0);
        // Defaults to true, so the widget dialog appears on every creation until its OK button
        // stores false; dismissing it by other means leaves the flag set.
        boolean showWidgetWindow = settings.getBoolean(PREFERENCE_PROMPT_WIDGET, true);
        if (showWidgetWindow)
        {
            showDialog(DIALOG_PROMPT_WIDGET);
        }

        // Track that we have started the app.
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        // Each event uses its own short session: start, record, dispatch immediately, then stop.
        tracker.startNewSession(UA_ACCOUNT_NAME, this);
        tracker.trackEvent("Application", "Open", "Start", 1);
        tracker.dispatch();
        tracker.stopSession();

        // setupCurrentDeals starts a background download, so onCreate does not wait for it.
        setupCurrentDeals();

        // Counted once per creation rather than per resume; because onResume runs after onCreate,
        // the tenth creation already sees a count of 10 when checkIfPromptIsRequired runs.
        incrementStartCount();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so that onResume, which runs after this, reads the extras of
        // the notification or login intent that reused this activity.
        setIntent(intent);
    }

    /**
     * Diagonal in inches from pixel size divided by density on each axis; for 720 by 1280 pixels
     * at 320 dpi, x is 2.25 squared and y is 4.0 squared, giving about 4.59 inches and returning
     * false.
     */
    private boolean isLargeScreen()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        Log.d("debug", "Screen inches : " + screenInches);
        return (screenInches >= 6);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	try {
    	    // pauseTimers stops JavaScript timers for all WebViews in the process; WebView.onPause
    	    // is then called by reflection, and any exception from either step is swallowed so the
    	    // activity still pauses.
    	    webView.pauseTimers();
    		Class.forName("android.webkit.WebView").getMethod("onPause").invoke(webView, (Object[]) null);
    	} catch (Exception e) {
    		// Ignore
    	}
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        //check if app was opened by clicking on a notification

        if (!startOnShowDeal){
        // A "remind_deal" start page loads the start URL for the deal ids in the extras; otherwise
        // a "login" extra is loaded as a URL directly. Each extra is removed after use so the same
        // page is not reloaded on every resume.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("startpage")
                && getIntent().getExtras().getString("startpage").equalsIgnoreCase("remind_deal")) 
        {
             webView.loadUrl(siteManager.getStartUrl(getIntent().getExtras().getString("ids")));
             // Loaded once: a later resume keeps the page that the user has browsed to.
             getIntent().removeExtra("startpage");
        }
        else if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("login"))
        {
        		webView.loadUrl(getIntent().getExtras().getString("login"));
        		// Removed for the same reason as startpage: the next resume must not reload the
        		// login URL.
        		getIntent().removeExtra("login");
        }
   }

        
        try {
        	// Mirrors onPause: the WebView is resumed by reflection with errors ignored, then its
        	// timers restart.
        	Class.forName("android.webkit.WebView").getMethod("onResume").invoke(webView, (Object[]) null);
         } catch (Exception e) {
        	// Ignore
         }
        	
        webView.resumeTimers();
                
        // Prompt user for location settings if not granted
        if (!locationChangeManager.isLocationSettingPermitted())
        {
            // The settings dialog appears at most once per activity instance; once location is
            // permitted, location changes are tracked only while notifications are enabled.
            if (!this.promptForPermission)
            {
                showDialog(DIALOG_REQUEST_LOCATION_PERMISSION);
                this.promptForPermission = true;
            }
        } else {
            if (c2dmManager.isNotificationsEnabled()) {
                locationChangeManager.registerForLocationChange();
            }
        }

        // Send the updated location to BelreNix to ensure the user has always the
        // up-to-date location
		BelreNixUpdateClient belreNixUpdateClient = new BelreNixUpdateClient( this );

        // Only fetch last known location if location setting is permitted
        if ( locationChangeManager.isLocationSettingPermitted() ) {
	        try
	        {
	            Location loc = locationChangeManager.getCurrentLocation();
	            if ( loc != null ) {
	                // Sends the latitude and longitude with both the current and the last push
	                // registration ids; any failure, including a missing location service, is only
	                // logged.
	                belreNixUpdateClient.updateLocation(
	                											this,
																loc.getLatitude(),
																loc.getLongitude(),
																c2dmManager.getRegistrationId(),
																c2dmManager.getLastRegistrationId()
																 );
	            }	
	        }
	        catch ( Exception e )
	        {
	            Log.d( BelreNixActivity.class.toString(), "Unable to get last known location; message: " + e.getMessage() );
	        }
        }

        // Prompt for feedback if required
        checkIfPromptIsRequired();
    }

    /* Creates the menu items */
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.settings, menu );
        return true;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        // Removing the dialog from the managed set means every later showDialog with the same id
        // calls onCreateDialog again instead of reusing a cached instance, so the year, version
        // and listeners are rebuilt each time.
        removeDialog( id );
    }


    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch ( id ) {
            case DIALOG_ABOUT:
                AlertDialog.Builder aboutBuilder = new AlertDialog.Builder( BelreNixActivity.this );

                LayoutInflater li = getLayoutInflater();
                View view = li.inflate(R.layout.dialog_about, null);
                TextView companyName = (TextView) view.findViewById( R.id.companyName );
                TextView copyright = (TextView) view.findViewById( R.id.copyright );
                TextView version = (TextView) view.findViewById( R.id.version );
                TextView contact = (TextView) view.findViewById( R.id.contact );

                // Contact text is chosen by the locale's country; only NZ, AU, IE and GB replace
                // it, and other countries keep whatever the layout sets.
                String countryCode = getResources().getConfiguration().locale.getCountry();
                if (countryCode.equalsIgnoreCase("NZ")){
                	contact.setText(R.string.contact_details_nz);
                }
                if (countryCode.equalsIgnoreCase("AU")){
                	contact.setText(R.string.contact_details_au);
                }
                if (countryCode.equalsIgnoreCase("IE")){
                    contact.setText(R.string.contact_details_ie);
                }
                if (countryCode.equalsIgnoreCase("GB")){
                    contact.setText(R.string.contact_details_gb);
                }
                
                companyName.setText( R.string.prefs_about_dialog_company_name );

                Calendar c = Calendar.getInstance();
                copyright.setText( String.format(getString(R.string.prefs_about_dialog_copyright), c.get(Calendar.YEAR)) );

                String appVersionName = "Unknown";
                try
				{
					PackageInfo pinfo = this.getPackageManager().getPackageInfo( this.getPackageName(), 0 );
					appVersionName = pinfo.versionName;
				}
				catch (NameNotFoundException e)
				{
					// Ignore. It's not that crucial
				}

                // The version name falls back to "Unknown" when the package lookup fails.
                version.setText( String.format(getString(R.string.prefs_about_dialog_version), appVersionName) );

                aboutBuilder.setIcon(android.R.drawable.ic_dialog_info);
                aboutBuilder.setTitle( R.string.prefs_about_dialog_title );
                aboutBuilder.setPositiveButton( R.string.general_ok, null );
                aboutBuilder.setView( view );

                return aboutBuilder.create();
            case DIALOG_REQUEST_LOCATION_PERMISSION:
                try {
					// The OK button requests a single network-provider update with
					// locationEnabledListener before opening the location settings screen, so that
					// the listener's onProviderEnabled can send the location once the user
					// switches the provider on.
					final LocationManager locationManager = (LocationManager) this.getSystemService( Context.LOCATION_SERVICE );

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setTitle( R.string.dialog_location_settings_not_enabled_title );
					builder.setMessage( R.string.dialog_location_settings_not_enabled_message );
					builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int whichButton )
						{
							 locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationEnabledListener, null);
							startActivity( new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS) );
						}
					} );
					builder.setNegativeButton( R.string.cancel, null );

					return builder.create();
				} catch (Exception e1) {
					// Falls through to the widget prompt dialog
				}
            // The widget prompt has only an OK button; pressing it stores false so onCreate stops
            // showing it.
            case DIALOG_PROMPT_WIDGET:
                AlertDialog.Builder promptWidgetBuilder = new AlertDialog.Builder( BelreNixActivity.this );
                promptWidgetBuilder.setIcon(android.R.drawable.ic_dialog_info);
                promptWidgetBuilder.setTitle( R.string.dialog_prompt_widget_title );
                promptWidgetBuilder.setMessage( R.string.dialog_prompt_widget_message );
                promptWidgetBuilder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                            SharedPreferences settings = getSharedPreferences(PREFERENCE, 0);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean( PREFERENCE_PROMPT_WIDGET, false );
                            editor.commit();
                        }
                } );

                return promptWidgetBuilder.create();
            case DIALOG_REQUEST_FEEDBACK:
                AlertDialog.Builder feedbackBuilder = new AlertDialog.Builder( BelreNixActivity.this );
                feedbackBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                feedbackBuilder.setTitle( R.string.feedback_title );
                feedbackBuilder.setMessage( R.string.feedback_message );
                // Yes marks the prompt as accepted and clears the user delay, so neither
                // checkIfPromptIsRequired nor promptRating shows it again, then opens this
                // package's store listing through a market URI.
                feedbackBuilder.setPositiveButton( R.string.feedback_ok, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                            SharedPreferences settings = getSharedPreferences(PREFERENCE, 0);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean( PREFERENCE_PROMPT_ACCEPTED, true );
                            editor.putBoolean( PREFERENCE_PROMPT_DELAY_USER, false );
                            editor.commit();

                            startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())) );

                            dialog.dismiss();

                            GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
                            tracker.startNewSession(UA_ACCOUNT_NAME, BelreNixActivity.this);
                            tracker.trackEvent("Application", "Feedback", "Yes", 1);
                            tracker.dispatch();
                            tracker.stopSession();
                        }
                } );
                // No stores the never-prompt flag, which checkIfPromptIsRequired and promptRating
                // both check before anything else.
                feedbackBuilder.setNegativeButton( R.string.feedback_no, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                            SharedPreferences settings = getSharedPreferences(PREFERENCE, 0);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean( PREFERENCE_DONT_PROMPT, true );
                            editor.commit();

                            dialog.dismiss();

                            GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
                            tracker.startNewSession(UA_ACCOUNT_NAME, BelreNixActivity.this);
                            tracker.trackEvent("Application", "Feedback", "No", 1);
                            tracker.dispatch();
                            tracker.stopSession();
                        }
                } );
                // Later stores a time two days ahead and marks the delay as user-chosen;
                // checkIfPromptIsRequired waits until that time passes, and promptRating's
                // immediate branch stays blocked while the user flag is true.
                feedbackBuilder.setNeutralButton( R.string.feedback_later, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                            SharedPreferences settings = getSharedPreferences(PREFERENCE, 0);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putLong( PREFERENCE_PROMPT_DELAY, DateTime.now().plusDays(2).getMillis() );
                            editor.putBoolean( PREFERENCE_PROMPT_DELAY_USER, true );
                            editor.commit();

                            dialog.dismiss();

                            GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
                            tracker.startNewSession(UA_ACCOUNT_NAME, BelreNixActivity.this);
                            tracker.trackEvent("Application", "Feedback", "Later", 1);
                            tracker.dispatch();
                            tracker.stopSession();
                        }
                } );

                return feedbackBuilder.create();
            // Shown from the menu when DealManager reports zero coupons, in place of opening
            // MyCouponsActivity.
            case DIALOG_NO_COUPONS:
                AlertDialog.Builder noCouponsBuilder = new AlertDialog.Builder( BelreNixActivity.this );
                noCouponsBuilder.setIcon(android.R.drawable.ic_dialog_info);
                noCouponsBuilder.setTitle( R.string.dialog_prompt_no_coupons_title );
                noCouponsBuilder.setMessage( R.string.dialog_prompt_no_coupons_message );
                noCouponsBuilder.setPositiveButton( R.string.general_ok, null );

                return noCouponsBuilder.create();

            default:
                // Unknown ids go to the base class.
                return super.onCreateDialog(id);
        }
    }

    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Back steps through the WebView's history first and only reaches the default handling,
        // which closes the activity, when there is no page to go back to.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            WebView web = (WebView) findViewById( R.id.web );
            if( web.canGoBack() ) {
                web.goBack();
                return true;
            }
        }
        return super.onKeyDown( keyCode, event );
    }

    public boolean onMenuItemSelected( int featureId, MenuItem item )
    {
        // Starts true so every recognised item counts as handled; only unknown items take the base
        // class result.
        boolean ret = true;
        if ( item.getItemId() == R.id.settings )
        {
        	startActivity( new Intent(this, SettingsActivity.class) );
        	
        }
        else if ( item.getItemId() == R.id.refresh )
        {
        	webView.reload();
        	
        }
        else if ( item.getItemId() == R.id.about )
        {
            showDialog( DIALOG_ABOUT );
        }
        else if ( item.getItemId() == R.id.coupons )
        {
			// With no saved coupons a dialog explains this instead of opening an empty coupon
			// screen.
			if ( DealManager.getCouponCount(this) == 0){
				showDialog( DIALOG_NO_COUPONS );
			} else {
				startActivity( new Intent(this, MyCouponsActivity.class) );
			}
        }
        else
        {
            ret = super.onMenuItemSelected( featureId, item );
        }

        return ret;
    }

    /**
     * Calls showDialog, so it must run on the UI thread; promptRating reaches it through uiHandler
     * for that reason.
     */
    private void promptUserForFeedback()
    {
        showDialog( DIALOG_REQUEST_FEEDBACK );
    }

    private void incrementStartCount()
    {
        // Reads, increments and commits the launch count; a stored 9 becomes 10, which meets the
        // start count threshold in checkIfPromptIsRequired.
        SharedPreferences settings = getSharedPreferences(PREFERENCE, 0);
        int startCount = settings.getInt( PREFERENCE_START_COUNT, 0 );
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt( PREFERENCE_START_COUNT, ++startCount ).commit();
    }

    /**
     * Shows the feedback dialog only when the user has neither declined nor accepted, any stored
     * delay has passed or none was set, and either a month has passed since install or the app has
     * been launched at least 10 times. For example, an app installed 40 days ago with 3 launches
     * and no delay prompts, while one installed 5 days ago with 9 launches does not.
     */
    private void checkIfPromptIsRequired()
    {
        SharedPreferences settings = getSharedPreferences(PREFERENCE, 0);
        long msSince = settings.getLong( PREFERENCE_PROMPT_DELAY, 0 );
        boolean hasPrompted = settings.getBoolean( PREFERENCE_PROMPT_ACCEPTED, false );
        boolean dontPrompt = settings.getBoolean( PREFERENCE_DONT_PROMPT, false );
        int startCount = settings.getInt( PREFERENCE_START_COUNT, 0 );
        boolean sinceInstall = false;

        // Determine if application has been installed for more than a month.
        long installed = 0;
        try
        {
            // firstInstallTime exists only on API 9 and above; on older devices installed stays 0
            // and only the start count can trigger the prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                installed = this.getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
            }
        }

        catch ( NameNotFoundException e )
        {
            e.printStackTrace();
        }

        // Check whether a month has passed since install
        if ( installed > 0 )
        {
            // Adds one calendar month to the install time; sinceInstall becomes true once the
            // current time is past that point.
            DateTime dtInstalled = new DateTime( installed ).plusMonths( 1 );

            if ( dtInstalled.isBefore(DateTime.now()) )
            {
                sinceInstall = true;
            }
        }

        boolean remindMeLater = false;

        // A stored delay from the Later button or from promptRating blocks the prompt until its
        // time passes; a stored 0 means there is no delay.
        if ( msSince > 0 )
        {
            DateTime dtPromptDelay = new Instant(msSince).toDateTime();

            if (dtPromptDelay.isBeforeNow())
            {
                remindMeLater = true;
            }
        }
        else
        {
            remindMeLater = true;
        }

        if (
            !dontPrompt &&
            !hasPrompted &&
            remindMeLater &&
            (
                sinceInstall ||
                startCount >= 10
            )
        )
        {
            // Display dialog.
            promptUserForFeedback();
        }
    }

    /**
     * Reads the user id from the default shared preferences, where an empty string means no user;
     * deals are downloaded only for a known user when none are stored, and the repeating deals
     * alarm is set in every case.
     */
    private void setupCurrentDeals()
    {
        // Do we have an id to download deals for?
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String userId = prefs.getString("userId", "");

        if (!"".equals(userId))
        {
            if (!DealManager.doCurrentDealsExist(this))
            {
                // The download runs on a new thread because this method is called from onCreate on
                // the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        BelreNixUpdateClient client = new BelreNixUpdateClient(BelreNixActivity.this);
                        client.updateCurrentDeals(BelreNixActivity.this);
                    }
                }).start();
            }
        }

        Utils.setupCurrentDealsAlarm(this);
    }

    /**
     * Only onProviderEnabled does anything: on first run it starts tracking location changes,
     * then, if location is permitted, it sends the current location with both push registration
     * ids, logging any failure.
     */
    LocationListener locationEnabledListener = new LocationListener() {
        public void onLocationChanged(Location location) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {
        	// On first run register for location changes, then send the current location
            if (locationChangeManager != null && c2dmManager != null) {
            	if (c2dmManager.isFirstRun()) {
               	 	locationChangeManager.registerForLocationChange();
            	}
                if ( locationChangeManager.isLocationSettingPermitted())
                {
                    try
                    {
                        Location loc = locationChangeManager.getCurrentLocation();
                        if ( loc != null ) {
                            BelreNixUpdateClient belreNixUpdateClient = new BelreNixUpdateClient( BelreNixActivity.this );

                            belreNixUpdateClient.updateLocation(
                                    BelreNixActivity.this,
                                    loc.getLatitude(),
                                    loc.getLongitude(),
                                    c2dmManager.getRegistrationId(),
                                    c2dmManager.getLastRegistrationId()
                            );
                        }
                    }
                    catch ( Exception e )
                    {
                        Log.d( BelreNixActivity.class.toString(), "Unable to get last known location; message: " + e.getMessage() );
                    }
        		}
        	}
        }
        public void onProviderDisabled(String provider) {}
    };

    
    /**
     * Methods here are called from page script rather than from the UI thread, so anything that
     * shows UI is posted through uiHandler.
     */
    class JSBridge {

        /**
         * The only feature name hasFeature recognises; any other name returns false.
         */
        public static final String FEATURE_HAS_PHONE = "HAS_PHONE";

        public boolean hasFeature(String feature) {
            if (feature.equals(FEATURE_HAS_PHONE)) {
                TelephonyManager tm =
                    (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                // Reports a phone when the telephony service gives a phone type other than
                // PHONE_TYPE_NONE.
                return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
            }
            return false;
        }

        @SuppressWarnings("deprecation")
        public void shareText(String text)  {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // HTML entities in the page's text are turned into characters, so "&amp;" is shared as
            // "&"; the chooser lets the user pick the target app, and the flag clears the share
            // activity when the task is reset.
            shareIntent.putExtra(Intent.EXTRA_TEXT, StringEscapeUtils.unescapeHtml(text));
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(Intent.createChooser(shareIntent, "Share via"));
        }

        /**
         * Keeps the screen on and bright for lockTimeout seconds; for example 30 sleeps 30000 ms
         * on a new thread and then releases that call's own lock if it is still held.
         */
        public void delayAutolock(final int lockTimeout) {
            // A new delay takes the place of the one before, and each timeout releases its own lock.
            resetAutolock();
            wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MobileWebViewClient");
            wl.acquire();
            // wl can be replaced by a later call before this thread wakes, so the thread keeps its
            // own reference and never releases a newer lock.
            final PowerManager.WakeLock lock = wl;
            new Thread(new Runnable() {

                @Override
                public void run() {


					try {
						Thread.sleep(lockTimeout * 1000);
					} catch (InterruptedException e) {
						// An interrupted sleep falls through to the release, so the lock is freed
						// early rather than kept.
						e.printStackTrace();
					}


            		if (lock.isHeld() ) {
            			lock.release();
            		} 
            	}	
            }).start();
        }

        public void resetAutolock() {
            // Releases the newest lock only while it is held; if its timer thread has already
            // released it, isHeld is false and nothing happens.
            if (wl != null && wl.isHeld() ) {
                wl.release();
            } 
        }

        // Adds count to the stored number of purchases.
        public void achieve(int count){
            // Adds count to the stored purchase total, so a stored 3 with count 2 becomes 5;
            // promptRating compares this total with its threshold.
            SharedPreferences settings = getSharedPreferences(PREFERENCE, 0);
            int purchaseCount = settings.getInt( PREFERENCE_PURCHASE_COUNT, 0 );
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt( PREFERENCE_PURCHASE_COUNT,  purchaseCount + count).commit();

        }

        /**
         * Prompt user to let them rate the app.
         * @param purchaseThreshold The number of purchases to make before prompting
         * @param promptPauseSeconds Seconds to wait before prompting
         * @param version The version of this code
         */
        public void promptRating(int purchaseThreshold, int promptPauseSeconds, int version) {
            // Stays null when the never-prompt flag returns early, so the finally block skips
            // writing the version in that case.
            SharedPreferences.Editor editor = null;

            try {
                SharedPreferences prefs = getSharedPreferences(PREFERENCE, 0);

                // Shouldn't prompt user?
                if (prefs.getBoolean(PREFERENCE_DONT_PROMPT, false)) {
                    return;
                }

                editor = prefs.edit();

                // Are we being run by a different version of the code?
                int preferenceVersion = prefs.getInt(PREFERENCE_VERSION, version);
                if (preferenceVersion != version) {
                    editor.putLong( PREFERENCE_PROMPT_DELAY, 0 );
                    editor.putBoolean( PREFERENCE_PROMPT_ACCEPTED, false );
                    editor.commit();
                }

                // Have they already rated the app
                if (prefs.getBoolean(PREFERENCE_PROMPT_ACCEPTED, false)) {
                    return;
                }

                // With pause 0, enough purchases and no user delay, the dialog is posted now; with
                // a positive pause, enough purchases and no stored delay, a delay of now plus the
                // pause is stored, and checkIfPromptIsRequired shows the prompt on a later resume
                // once that time has passed.
                int purchaseCount = prefs.getInt(PREFERENCE_PURCHASE_COUNT, 0);
                boolean userDelayedPrompt = prefs.getBoolean(PREFERENCE_PROMPT_DELAY_USER, false);

                // Show rate dialog?
                if (
                    !userDelayedPrompt &&
                    purchaseCount >= purchaseThreshold &&
                    promptPauseSeconds == 0
                ) {
                    // The page calls this on its own thread; the dialog is shown on the UI thread.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            promptUserForFeedback();
                        }
                    });
                }
                else if (
                    promptPauseSeconds > 0 &&
                    purchaseCount >= purchaseThreshold &&
                    prefs.getLong( PREFERENCE_PROMPT_DELAY, 0 ) == 0
                ) {
                    editor.putLong( PREFERENCE_PROMPT_DELAY, DateTime.now().plusSeconds(promptPauseSeconds).getMillis() );
                }
            } finally {
                // Set the current version to the preference file to compare next time
                if (editor != null) {
                    // Runs on every path after the editor exists, including the already-rated
                    // return, so the version is stored and any pending delay is committed.
                    editor.putInt(PREFERENCE_VERSION, version);
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void showProgressBar(final boolean show) {
        // Posting to uiHandler lets the page loader call this from any thread while the visibility
        // change still happens on the UI thread.
        uiHandler.post(new Runnable() {
            public void run() {
               if (show) progressLayout.setVisibility(View.VISIBLE);
               else progressLayout.setVisibility(View.GONE);
            }
        });
    }
}
