/*
 * Drives the deals home-screen widget of GOWidgetProvider through Robolectric's
 * ShadowAppWidgetManager against the stub API. addWidgets stores the user id, creates the widgets
 * and remembers the first id in widgetId, which widget(), text(), arrow() and tap() then read, so
 * every test calls addWidgets before any of them. The deals are fetched in the background, so
 * tests poll with waitForTheDeals or StubApi.waitFor before checking. Taps idle the main looper,
 * so the redrawn views are in place when read.
 */
package com.belrenix.mobile.production.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.belrenix.mobile.production.R;
import com.belrenix.mobile.production.StubApi;
import com.belrenix.mobile.production.activities.BelreNixActivity;
import com.belrenix.mobile.production.provider.WidgetSchema;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GOWidgetProviderTest {
    @Rule
    public StubApi api = new StubApi();

    private final Context context = StubApi.context();
    /**
     * The shadow keeps the views of the widgets it creates, so the tests read each widget as its
     * updates drew it.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    private int widgetId;

    private View widget() {
        return widgets.getViewFor(widgetId);
    }

    private String text(int id) {
        return StubApi.text(widget(), id);
    }

    private int arrow(int id) {
        // Gives the drawable resource the arrow was set from, so the test can tell enabled and
        // disabled arrows apart by their R.drawable ids.
        return shadowOf(((ImageView) widget().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void tap(int id) {
        widget().findViewById(id).performClick();
        // Idling lets the work the click posts to the main looper finish before the widget is read
        // again.
        ShadowLooper.idleMainLooper();
    }

    /** Places that many widgets for that user; widget() is the first. */
    private int[] addWidgets(String userId, int count) throws Exception {
        // commit writes synchronously, so the user id is in place before the widgets exist.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("userId", userId).commit();
        // Only the first id is kept for the helpers; all the ids are returned for tests that check
        // more than one widget.
        int[] ids = widgets.createWidgets(GOWidgetProvider.class, R.layout.go_widget_layout, count);
        widgetId = ids[0];
        return ids;
    }

    /** Waits until both current deals are stored and the first is shown. */
    private void waitForTheDeals() throws Exception {
        // Both halves are needed, because the store can hold the deals before the widget has been
        // redrawn with the first one.
        StubApi.waitFor(() -> new DealManager(context).getDealCount() == 2 && "Half-price sushi".equals(text(R.id.title)));
    }

    @Test
    public void newWidgetLoadsTheFirstDealThenStepsThroughTheDealsAndOpensOne() throws Exception {
        addWidgets("101", 1);
        // Right after creation the widget shows its loading text, before the fetch has finished.
        assertEquals("Loading deals", text(R.id.title));
        waitForTheDeals();
        assertEquals("Half-price sushi platter at Tokyo Bar", text(R.id.description));
        assertEquals("$25.00", text(R.id.price));
        assertEquals("Save 50%", text(R.id.discount));
        // Stored in seconds
        assertEquals(new DateTime("2099-12-31T23:59:59+13:00").getMillis(), new DealManager(context).getDeal(0).getExpiresAtS().getMillis());
        assertNotNull(((BitmapDrawable) ((ImageView) widget().findViewById(R.id.display_image)).getDrawable()).getBitmap());
        // At the first deal the left arrow is drawn disabled.
        assertEquals(R.drawable.arrow_left_disabled, arrow(R.id.button_left));

        // With two deals, one step right reaches the last, which disables the right arrow; a
        // further tap changes nothing.
        tap(R.id.button_right);
        assertEquals("Cinema for two", text(R.id.title));
        assertEquals("$19.50", text(R.id.price));
        assertEquals(R.drawable.arrow_right_disabled, arrow(R.id.button_right));
        assertEquals(R.drawable.arrow_left_enabled, arrow(R.id.button_left));
        tap(R.id.button_right);
        assertEquals("Cinema for two", text(R.id.title));

        // Back at the first deal, a further left tap likewise stays put.
        tap(R.id.button_left);
        assertEquals("Half-price sushi", text(R.id.title));
        assertEquals(R.drawable.arrow_left_disabled, arrow(R.id.button_left));
        assertEquals(R.drawable.arrow_right_enabled, arrow(R.id.button_right));
        tap(R.id.button_left);
        assertEquals("Half-price sushi", text(R.id.title));

        // Tapping the deal opens the app's activity, read from the context StubApi gives, with an
        // ids extra.
        tap(R.id.title);
        Intent opened = shadowOf(StubApi.context()).getNextStartedActivity();
        assertEquals(BelreNixActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("ids[0]=501", opened.getStringExtra("ids"));
    }

    @Test
    public void withTwoWidgetsEachArrowTapMovesOneDealOnBoth() throws Exception {
        int[] ids = addWidgets("101", 2);
        waitForTheDeals();
        // A third row is put straight into the widget's content provider, after the two fetched
        // deals, so its appearance shows that stepping reads the stored rows.
        ContentValues third = new ContentValues();
        third.put(WidgetSchema.POSITION, 2);
        third.put(WidgetSchema.TITLE, "Third deal");
        context.getContentResolver().insert(WidgetSchema.CONTENT_URI, third);

        // Trace: right gives Cinema, then Third, then Third again at the end; left gives Cinema,
        // Sushi, then Sushi again at the start. Both widgets must show the same title after each
        // tap, so the position is shared rather than kept per widget.
        int[] arrows = { R.id.button_right, R.id.button_right, R.id.button_right, R.id.button_left, R.id.button_left, R.id.button_left };
        String[] titles = { "Cinema for two", "Third deal", "Third deal", "Cinema for two", "Half-price sushi", "Half-price sushi" };
        for (int i = 0; i < arrows.length; i++) {
            tap(arrows[i]);
            assertEquals(titles[i], text(R.id.title));
            assertEquals(titles[i], StubApi.text(widgets.getViewFor(ids[1]), R.id.title));
        }
    }

    @Test
    public void refreshReloadsAndWithTheApiDownTheStoredDealsStayUntilThereAreNone() throws Exception {
        addWidgets("101", 1);
        waitForTheDeals();
        // Stepping right first shows that a failed refresh keeps the deal the widget was on, not
        // the first one.
        tap(R.id.button_right);

        // Nothing listens on port 1
        System.setProperty("belrenix.server", "http://127.0.0.1:1");
        // The refresh shows the loading text, fails, and falls back to the stored deals.
        tap(R.id.refresh);
        assertEquals("Loading deals", text(R.id.title));
        StubApi.waitFor(() -> "Cinema for two".equals(text(R.id.title)));

        // With the stored deals gone there is nothing to fall back on, so the second failed
        // refresh ends in the error text.
        context.getContentResolver().delete(com.belrenix.mobile.production.provider.WidgetSchema.CONTENT_URI, null, null);
        tap(R.id.refresh);
        StubApi.waitFor(() -> "Error".equals(text(R.id.title)));
        assertTrue(text(R.id.description).contains("check that you have internet access"));
    }

    @Test
    public void withNoUserTheWidgetAsksToSignIn() throws Exception {
        // An empty user id, the same as the preference's default, counts as no user, so the widget
        // shows the sign-in error without any deals.
        addWidgets("", 1);
        StubApi.waitFor(() -> "Error".equals(text(R.id.title)));
        assertTrue(text(R.id.description).contains("you might need to sign in"));

        // Tapping the title in this state opens the activity with a login extra that points at a
        // login page instead of a deal.
        tap(R.id.title);
        Intent opened = shadowOf(StubApi.context()).getNextStartedActivity();
        assertEquals(BelreNixActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("login").endsWith("/login"));
    }
}
