/*
 * Shows the preferences from R.xml.preferences and keeps the "notifications" checkbox in step with
 * C2DMManager: on create the checkbox takes the manager's enabled state, and later changes to that
 * key are passed to the manager while this activity is registered as a listener.
 */
package com.belrenix.mobile.production.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.belrenix.mobile.production.R;
import com.belrenix.mobile.production.c2dm.C2DMManager;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    C2DMManager c2dmManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Get the c2dm manager for current activity
        c2dmManager = new C2DMManager(this);

        CheckBoxPreference pref = (CheckBoxPreference) getPreferenceScreen().findPreference("notifications");
        // Runs before the listener is registered, so syncing the checkbox does not call back into
        // the manager.
        pref.setChecked(c2dmManager.isNotificationsEnabled());

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the preferences stop calling a destroyed
        // activity.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (null != key && key.equalsIgnoreCase("notifications")) {
            // A missing value reads as true.
            c2dmManager.setNotificationsEnabled(sharedPreferences.getBoolean("notifications", true), false);
        }
    }
}
