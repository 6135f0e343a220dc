/*
 * Drives a home-screen widget that shows one stored deal at a time, with arrow buttons to step
 * through the list, a tap target that opens the current deal in BelreNixActivity, and a refresh
 * button. Clicks come back as broadcasts to this same provider, whose onReceive dispatches on the
 * intent action, logs some clicks to an analytics session and redraws the widget instances. The
 * current index lives in default SharedPreferences under WidgetDealPosition, so separate provider
 * objects share it across broadcasts. Server fetches run on a background thread through
 * DealManager, which reports back through the DealListener callbacks below to redraw the widgets.
 */
package com.belrenix.mobile.production.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.belrenix.mobile.production.R;
import com.belrenix.mobile.production.activities.BelreNixActivity;
import com.belrenix.mobile.production.web.SiteManager;

/**
 * This will update the widget with deals when it is refreshed
 */
public class GOWidgetProvider extends AppWidgetProvider implements DealListener {

	/**
	 * Action strings put on the click broadcasts built in setupDeal and setupErrorAction and
	 * matched in onReceive, so changing a value changes both the sender and the matching side.
	 */
	public final String ACTION_WIDGET_FORWARD = "ActionReceiverForward";
	public final String ACTION_WIDGET_BACK = "ActionReceiverBack";
	public final String ACTION_WIDGET_OPEN_LINK = "ActionReceiverOpenLink";
	public final String ACTION_WIDGET_LOGIN = "ActionReceiverLogin";
	public final String ACTION_WIDGET_REFRESH = "ActionReceiverRefresh";
	/**
	 * Not tested in onReceive's chain; update broadcasts fall through to super.onReceive, which
	 * routes them to onUpdate.
	 */
	public final String ACTION_WIDGET_UPDATE = AppWidgetManager.ACTION_APPWIDGET_UPDATE;
	
	// The analytics account name.
	public final String UA_ACCOUNT_NAME = "UA-00000000-0";
			
	/**
	 * Draws the first stored deal, or a loading message with no click handlers when none are
	 * stored, on every instance, then starts a server fetch whose listener callbacks redraw again.
	 * The saved position is not written here, so a later forward or back tap steps from whatever
	 * index was stored before, even though deal 0 is what is shown.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// A new DealManager over the context reads the stored deals; only the first is needed
		// here.
		DealManager dm = new DealManager(context);
		Deal deal = null;
		if (dm.getDealCount() > 0) {
			deal = dm.getDeal(0);
			// DONT SAVE the position.,,.
		}
		
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int appWidgetId : appWidgetIds) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.go_widget_layout);
			
			if (deal != null) {
				updateViews = setupDeal(context,deal,updateViews);	
			}
			else {
				// A null action means setupErrorAction adds no click handlers to the loading
				// message.
				updateViews = setupErrorAction(updateViews, context, null, "Loading deals", "Please wait...");	
			}
			appWidgetManager.updateAppWidget(appWidgetId,updateViews);
		}
		
		// Runs after the stored views are pushed, so the widget shows something while the server
		// call is pending.
		updateDealsFromServer(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	/**
	 * Each broadcast opens its own analytics session and stops it on the way out, by the normal
	 * path or the catch. Forward, back and open-link clicks are tracked and dispatched before the
	 * command runs; login and refresh are not tracked.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// getInstance returns the library's shared tracker, so the catch block can stop the
			// same session without holding a reference.
			GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
			tracker.startNewSession(UA_ACCOUNT_NAME, context);

			// A broadcast with no action throws here. The catch below prints it and stops the
			// session, and super.onReceive is then skipped.
			if (intent.getAction().equals(ACTION_WIDGET_FORWARD)) {
				tracker.trackEvent("Clicks","ViewDeal","Forward",1);
				tracker.dispatch();
				processForwardCommand(context);
			}
			else if (intent.getAction().equals(ACTION_WIDGET_BACK)) {
				tracker.trackEvent("Clicks","ViewDeal","Backward",1);
				tracker.dispatch();
				processBackCommand(context);
			}
			else if (intent.getAction().equals(ACTION_WIDGET_OPEN_LINK)) {
				tracker.trackEvent("Clicks","ViewDeal","Open",1);
				tracker.dispatch();
				processOpenLinkCommand(context);
			}
			else if (intent.getAction().equals(ACTION_WIDGET_LOGIN)) {
				loginToApp(context);	
			}
			else if (intent.getAction().equals(ACTION_WIDGET_REFRESH)) {
				processRefreshCommand(context);	
			}
			
			// Called for every action, including the custom ones, so standard widget broadcasts
			// still reach onUpdate and the other base callbacks.
			super.onReceive(context, intent);
			tracker.stopSession();
		}
		catch (Exception e) {
			e.printStackTrace();
			GoogleAnalyticsTracker.getInstance().stopSession();
		}
	}

	/**
	 * Opens the main activity with a login extra built from the widget URL plus /login; NEW_TASK
	 * is needed because the context belongs to a broadcast receiver, not an activity.
	 */
	private void loginToApp(Context context) {
		Intent i = new Intent(context,BelreNixActivity.class);
		SiteManager sm = new SiteManager(context);
		i.putExtra("login", sm.getWidgetUrl() + "/login");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
	}

	/**
	 * Shows the loading message on every instance before the fetch, so a tap gives immediate
	 * feedback. One RemoteViews object is reused for all ids, which works because setupErrorAction
	 * sets the same fields each time.
	 */
	private void processRefreshCommand(Context context) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.go_widget_layout);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),GOWidgetProvider.class.getName()));
		for (int appWidgetId : appWidgetIds) {
			updateViews = setupErrorAction(updateViews, context, null, "Loading deals", "Please wait...");	
			widgetManager.updateAppWidget(appWidgetId,updateViews);
		}
		updateDealsFromServer(context);
	}
	
	/**
	 * The server fetch runs on a new thread so it does not block the receiver callback; this
	 * provider is passed as the DealListener, so its callbacks below redraw the widgets when the
	 * fetch reports back.
	 */
	private void updateDealsFromServer(final Context context) {
		new Thread( new Runnable() {
			public void run() {
				DealManager dm = new DealManager(context);
				dm.updateDealsFromServer(context,GOWidgetProvider.this);
			}
		}).start();
	}
	
	/**
	 * Index of the deal on screen, 0 when nothing has been saved yet; shared by all widget
	 * instances.
	 */
	private int getCurrentPosition(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("WidgetDealPosition",0);
	}

	/**
	 * commit writes synchronously, so the next broadcast reads the updated index.
	 */
	private void savePosition(Context context,int itemPosition) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putInt("WidgetDealPosition", itemPosition);
		edit.commit();
	}
	
	/**
	 * Binds the refresh action to the error card, so tapping the text or image retries the fetch.
	 */
	private RemoteViews setupFailedToTalkToServer(RemoteViews views,Context context) {
		return setupErrorAction(views,context,ACTION_WIDGET_REFRESH,"Error","If you are unable to connect to our service, please check "
			+"that you have internet access. If you do have internet access, please refresh your screen to try again.");
	}

	/**
	 * Binds the login action, so a tap on the message reaches loginToApp through onReceive.
	 */
	private RemoteViews setupLoginToApp(RemoteViews rv,Context context) {
		return setupErrorAction(rv,context,ACTION_WIDGET_LOGIN,"Error","If you are unable to see deals in your location, then you might need to sign in."+
			" Click 'log in' and then the app should direct you to the deals that are available in your location.");
	}

	
	
	/**
	 * Turns the views into a message card: price, arrows, discount and view-deal are hidden, the
	 * stock start image replaces any deal picture, and price and discount text are blanked. With a
	 * non-null action, every text field, the image and the refresh button broadcast that action;
	 * with null, no click handlers are added.
	 */
	private RemoteViews setupErrorAction(RemoteViews rv,Context context,String action,String title,String errorMsg) {
		rv.setViewVisibility(R.id.price, View.GONE);
		rv.setViewVisibility(R.id.button_left, View.GONE);
		rv.setViewVisibility(R.id.button_right, View.GONE);
		rv.setViewVisibility(R.id.discount, View.GONE);
		rv.setViewVisibility(R.id.view_deal, View.GONE);
		rv.setCharSequence(R.id.title, "setText",title);
		rv.setCharSequence(R.id.description,"setText", errorMsg);
		rv.setImageViewResource(R.id.display_image,R.drawable.start_image);
		rv.setCharSequence(R.id.price, "setText", "");
		rv.setCharSequence(R.id.discount, "setText", "");

		if (action != null) {
            Intent active = new Intent(context, GOWidgetProvider.class);
            active.setAction(action);
            // Intents that differ only in action count as distinct PendingIntents, so request code
            // 0 can be shared by every click target in this class.
            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
            rv.setOnClickPendingIntent(R.id.display_image, actionPendingIntent);
            rv.setOnClickPendingIntent(R.id.discount, actionPendingIntent);
            rv.setOnClickPendingIntent(R.id.description, actionPendingIntent);
            rv.setOnClickPendingIntent(R.id.title, actionPendingIntent);
            rv.setOnClickPendingIntent(R.id.price, actionPendingIntent);
            rv.setOnClickPendingIntent(R.id.refresh, actionPendingIntent);
		}
		return rv;
	}

	
	/**
	 * Makes every deal control visible and wires four click groups: image, title, description,
	 * price and discount open the current deal, the right and left buttons step forward and back,
	 * and refresh refetches. Arrow images are not set here; callers set them on rv beforehand.
	 */
	private RemoteViews setupDeal(Context context,Deal deal,RemoteViews rv) {
		rv.setViewVisibility(R.id.price, View.VISIBLE);
		rv.setViewVisibility(R.id.button_left, View.VISIBLE);
		rv.setViewVisibility(R.id.button_right, View.VISIBLE);
		rv.setViewVisibility(R.id.discount, View.VISIBLE);
		rv.setViewVisibility(R.id.view_deal, View.VISIBLE);
		
		Intent openLinkIntent = new Intent(context, GOWidgetProvider.class);

		openLinkIntent.setAction(ACTION_WIDGET_OPEN_LINK);
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, openLinkIntent, 0);
		rv.setOnClickPendingIntent(R.id.display_image, actionPendingIntent);
		rv.setOnClickPendingIntent(R.id.discount, actionPendingIntent);
		rv.setOnClickPendingIntent(R.id.description, actionPendingIntent);
		rv.setOnClickPendingIntent(R.id.title, actionPendingIntent);
		rv.setOnClickPendingIntent(R.id.price, actionPendingIntent);
		
		Intent forwardIntent = new Intent(context, GOWidgetProvider.class);
		forwardIntent.setAction(ACTION_WIDGET_FORWARD);		
        actionPendingIntent = PendingIntent.getBroadcast(context, 0, forwardIntent, 0);
		rv.setOnClickPendingIntent(R.id.button_right, actionPendingIntent);
		
        Intent backIntent = new Intent(context, GOWidgetProvider.class);
        backIntent.setAction(ACTION_WIDGET_BACK);
        actionPendingIntent = PendingIntent.getBroadcast(context, 0, backIntent, 0);
        rv.setOnClickPendingIntent(R.id.button_left, actionPendingIntent);

        Intent refreshIntent = new Intent(context, GOWidgetProvider.class);
        refreshIntent.setAction(ACTION_WIDGET_REFRESH);
        actionPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, 0);
        rv.setOnClickPendingIntent(R.id.refresh, actionPendingIntent);

        
        
		rv.setCharSequence(R.id.title,"setText",deal.getTitle());
		// A null description still sets empty styled text rather than leaving the field unset.
		if (deal.getDescription() != null) {
	        rv.setCharSequence(R.id.description, "setText", Html.fromHtml(deal.getDescription()));
		}
		else {
	        rv.setCharSequence(R.id.description, "setText", Html.fromHtml(""));
		}
		// With no bitmap the image view keeps whatever the layout or an earlier call put there.
		if (deal.getImage() != null) {
			rv.setImageViewBitmap(R.id.display_image, deal.getImage());
		}
		// A price of zero or less blanks the price and leaves the discount text untouched.
		if (deal.getPrice() <= 0) {
			rv.setCharSequence(R.id.price, "setText", "");
		}
		else {
			// Formatted to two decimals with the default locale, so a price of 9.5 shows as $9.50
			// in an English locale.
			rv.setCharSequence(R.id.price, "setText", "$" + String.format("%.2f", deal.getPrice()));
			// Discount shows only when the recommended price is above the sale price. Example:
			// price 20 and rrp 30 give 20/30*100 = 66.67, then 100 - 66.67 = 33.33, which the int
			// cast truncates to Save 33%.
			if (deal.getRrp() > 0 && deal.getRrp() > deal.getPrice()) {
				int percentageDiff = (int) (100 - (deal.getPrice() / deal.getRrp() * 100));
				rv.setCharSequence(R.id.discount, "setText", "Save " + String.valueOf(percentageDiff) + "%");
			}
			else {
				rv.setCharSequence(R.id.discount, "setText", "");
			}
		}
		return rv;
	}
	
	/**
	 * Redraws each instance at the saved position, choosing arrow images from where that index
	 * sits in the list. Called from unableToTalkToServer only after it has found stored deals.
	 */
	private void processUpdateCommand(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),GOWidgetProvider.class.getName()));
		for (int appWidgetId : appWidgetIds) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.go_widget_layout);
			DealManager dm = new DealManager(context);
			int maxItemPosition = dm.getDealCount();
			if (maxItemPosition == 0){
				setupFailedToTalkToServer(updateViews,context);
				break;
			}
			int itemPosition = getCurrentPosition(context);
			
			// Positions are 0-based indexes into the deal list. A position at or past the last deal
			// shows a disabled right arrow.
			if (itemPosition >= maxItemPosition - 1) {
				updateViews.setImageViewResource(R.id.button_right,R.drawable.arrow_right_disabled);
			}
			else {
				updateViews.setImageViewResource(R.id.button_right,R.drawable.arrow_right_enabled);
			}
			if (itemPosition >= 0) {
				updateViews.setImageViewResource(R.id.button_left,R.drawable.arrow_left_enabled);
			}
			// Relies on the saved index being below the current deal count; it is not clamped
			// here.
			Deal deal = dm.getDeal(itemPosition);
			updateViews = setupDeal(context,deal,updateViews);
			widgetManager.updateAppWidget(appWidgetId,updateViews);
		}
	}

	/**
	 * Reads the shared index, advances it by one and redraws all instances with a single
	 * updateAppWidget call over the id array. At the last deal it returns early without redrawing
	 * or saving. Example: with 5 deals and index 3, the index becomes 4, which equals 5 - 1, so
	 * the right arrow is drawn disabled.
	 */
	private void processForwardCommand(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),GOWidgetProvider.class.getName()));
		DealManager dm = new DealManager(context);
		int maxItemPosition = dm.getDealCount();
		
		int itemPosition = getCurrentPosition(context);
		
		// One pass updates every widget instance, so the position moves once per tap.
		if (appWidgetIds.length > 0) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.go_widget_layout);
			if (itemPosition >= maxItemPosition - 1) {
				return;
			}
			itemPosition ++;

			if (itemPosition >= maxItemPosition - 1) {
				updateViews.setImageViewResource(R.id.button_right,R.drawable.arrow_right_disabled);
			}
			else {
				updateViews.setImageViewResource(R.id.button_right,R.drawable.arrow_right_enabled);
			}
			if (itemPosition >= 0) {
				updateViews.setImageViewResource(R.id.button_left,R.drawable.arrow_left_enabled);
			}			
			Deal deal = dm.getDeal(itemPosition);
			updateViews = setupDeal(context,deal,updateViews);
			widgetManager.updateAppWidget(appWidgetIds,updateViews);
		}
		// Saved even when no instances exist, in which case the unchanged index is written back.
		savePosition(context,itemPosition);
	}

	/**
	 * Mirror of the forward step: at index 0 it returns without redrawing or saving; otherwise it
	 * steps back one, disables the left arrow on reaching 0 and enables the right arrow. Example:
	 * index 1 becomes 0, so the left arrow is drawn disabled.
	 */
	private void processBackCommand(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),GOWidgetProvider.class.getName()));

		int itemPosition = getCurrentPosition(context);
		DealManager dm = new DealManager(context);
		int maxItemPosition = dm.getDealCount();

		if (appWidgetIds.length > 0) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.go_widget_layout);
			if (itemPosition <= 0)
				return;
			
			itemPosition--;
			if (itemPosition <= 0) {
				updateViews.setImageViewResource(R.id.button_left,R.drawable.arrow_left_disabled);
			}
			else {
				updateViews.setImageViewResource(R.id.button_left,R.drawable.arrow_left_enabled);
			}
			if (itemPosition <= maxItemPosition) {
				updateViews.setImageViewResource(R.id.button_right,R.drawable.arrow_right_enabled);
			}
			Deal deal = dm.getDeal(itemPosition);
			updateViews = setupDeal(context,deal,updateViews);
			widgetManager.updateAppWidget(appWidgetIds,updateViews);
		}
		
		savePosition(context,itemPosition);
	}

	/**
	 * Opens the deal at the saved index in the main activity with startpage remind_deal and an ids
	 * extra of ids[0]= followed by the deal's link id. It relies on a stored deal existing at that
	 * index.
	 */
	private void processOpenLinkCommand(Context context) {
		int pos = getCurrentPosition(context);
		
		DealManager dm = new DealManager(context);
		Deal deal = dm.getDeal(pos);

		Intent i = new Intent(context,BelreNixActivity.class);
		i.putExtra("startpage", "remind_deal");
		String idStr = "ids[0]=" + String.valueOf(deal.getLinkId());
		i.putExtra("ids", idStr);
        // Starting an activity from a broadcast context requires FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP
        // reuses an existing BelreNixActivity in that task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
	}
     
	

	/**
	 * Lets code outside the widget start a fetch; a new provider object serves as the listener,
	 * which works because the callbacks use only the Context they are given and the constant
	 * action strings.
	 */
	public static void refreshFromServer(Context context) {
		new GOWidgetProvider().updateDealsFromServer(context);
	}
	
	/**
	 * Acts only on index 0: it draws the first deal on every instance with left disabled and right
	 * enabled, then resets the saved position to 0 so the arrows match what is shown. Reports for
	 * other indexes change nothing.
	 */
	@Override
	public void dealUpdated(Context context, int index) {
		DealManager dm = new DealManager(context);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),GOWidgetProvider.class.getName()));
		if (index == 0) {
			for (int appWidgetId : appWidgetIds) {
				RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.go_widget_layout);
				
				Deal deal = dm.getDeal(0);
				updateViews = setupDeal(context,deal,updateViews);
				updateViews.setImageViewResource(R.id.button_left,R.drawable.arrow_left_disabled);
				updateViews.setImageViewResource(R.id.button_right,R.drawable.arrow_right_enabled);
				widgetManager.updateAppWidget(appWidgetId,updateViews);
			}
			savePosition(context,0);
		}
	}

	/**
	 * Replaces the widget with the login message, whose taps send ACTION_WIDGET_LOGIN.
	 */
	@Override
	public void locationUserInformationMissing(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),GOWidgetProvider.class.getName()));
		for (int appWidgetId : appWidgetIds) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.go_widget_layout);
			updateViews = setupLoginToApp(updateViews,context);
			widgetManager.updateAppWidget(appWidgetIds,updateViews);
		}
		
	}

	/**
	 * Stored deals are redrawn at the saved position; only when none are stored does the widget
	 * get the refresh-on-tap error card.
	 */
	@Override
	public void unableToTalkToServer(Context context) {
		// Fall back to the stored deals if there are any, otherwise show the error
		DealManager dm = new DealManager(context);
		if (dm.getDealCount() > 0) {
			processUpdateCommand(context);
			return;
		}
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),GOWidgetProvider.class.getName()));
		for (int appWidgetId : appWidgetIds) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.go_widget_layout);
			updateViews = setupFailedToTalkToServer(updateViews,context);
			widgetManager.updateAppWidget(appWidgetIds,updateViews);
		}
	}

}
