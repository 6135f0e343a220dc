/*
 * Checks that the notifications checkbox in SettingsActivity starts from the state C2DMManager
 * holds and that toggling it switches the manager. Turning it on starts the registration request
 * service. Turning it off stores false under the "notifications" default preference. The manager
 * is switched off before the activity is built, so the unchecked box reflects that preset state.
 */
package com.belrenix.mobile.production.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.belrenix.mobile.production.StubApi;
import com.belrenix.mobile.production.c2dm.C2DMManager;
import com.belrenix.mobile.production.c2dm.C2DMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void notificationsCheckboxMirrorsThePushManagerAndTurningItOnRegisters() throws Exception {
        Application application = (Application) StubApi.context();
        C2DMManager manager = new C2DMManager(application);
        manager.setNotificationsEnabled(false, true);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference notifications = (CheckBoxPreference) activity.getPreferenceScreen().findPreference("notifications");
        assertFalse(notifications.isChecked());

        // A click on the preference toggles the checkbox and runs its change handling, as a user
        // tap would.
        notifications.performClick(activity.getPreferenceScreen());
        assertTrue(manager.isNotificationsEnabled());
        // The registration service is started in the background, so the test polls until one is
        // queued before reading it.
        StubApi.waitFor(() -> shadowOf(application).peekNextStartedService() != null);
        assertEquals(C2DMessaging.REQUEST_REGISTRATION_INTENT, shadowOf(application).getNextStartedService().getAction());

        notifications.performClick(activity.getPreferenceScreen());
        assertFalse(manager.isNotificationsEnabled());
        // The default true makes this fail if the key was never written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(application).getBoolean("notifications", true));
    }
}
