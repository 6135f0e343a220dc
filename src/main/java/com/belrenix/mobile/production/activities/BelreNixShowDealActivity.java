/*
 * Shows the deals named in a notification's intent in the main screen's web view, both on first
 * creation and for each later intent delivered to the running activity. The page is chosen from
 * the startpage extra, and the ids extra is passed through unchanged.
 */
package com.belrenix.mobile.production.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from a deal or remind notification: the main screen, loading the page of the deals in
 * the notification's ids.
 */
public class BelreNixShowDealActivity
    extends BelreNixActivity
{
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState)
    {
        // Keeps BelreNixActivity.onResume from loading a page of its own
        startOnShowDeal = true;
        super.onCreate(savedInstanceState);

        showDeal(getIntent());
    }

    /** A notification tapped while this is open brings its own deals. */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        showDeal(intent);
    }

    /**
     * Loads the instant page for "instant" and the start page for "remind_deal", each with the
     * intent's ids.
     */
    private void showDeal(Intent intent)
    {
        String ids = intent.getStringExtra("ids");
        // A missing startpage gives null, which equalsIgnoreCase treats as no match, so it falls
        // to the start page; "INSTANT" in any case matches.
        if ("instant".equalsIgnoreCase(intent.getStringExtra("startpage"))) {
            webView.loadUrl(siteManager.getInstantUrl(ids));
        } else {
            webView.loadUrl(siteManager.getStartUrl(ids));
        }
    }
}
