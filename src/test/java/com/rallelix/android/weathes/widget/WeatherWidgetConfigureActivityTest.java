/*
 * Drives the widget configuration activity under Robolectric: it opens the activity for a widget
 * id, answers the terms dialog and feeds back results from the location search screen it starts.
 * The helpers keep the current controller and activity in fields, so each open call replaces them
 * and later helpers act on the newest activity. Tests cover accepting the terms and applying a
 * picked place, declining the terms, and the my-location path with a good fix, a failed lookup,
 * teardown and no providers. Further tests read a long stream with multibyte characters and check
 * that the activity closes at once without a widget id.
 */
package com.rallelix.android.weathes.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.WebView;

import com.rallelix.android.weathes.AppTest;
import com.rallelix.android.weathes.Host;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.location.SelectLocationActivity;
import com.rallelix.android.weathes.preference.LocationPreferences;
import com.rallelix.android.weathes.util.StreamReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WeatherWidgetConfigureActivityTest extends AppTest {

    /**
     * Set by open and kept so that a test can drive the lifecycle, as the teardown check does.
     */
    private ActivityController<WeatherWidgetConfigureActivity> controller;
    private WeatherWidgetConfigureActivity activity;

    private WeatherWidgetConfigureActivity open(int widget) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        controller = Robolectric.buildActivity(WeatherWidgetConfigureActivity.class, intent).setup();
        activity = controller.get();
        // Runs posted work so that the dialog or search request the tests inspect next already
        // exists when open returns.
        Host.idle();
        return activity;
    }

    private static AlertDialog terms() {
        // The newest dialog shown anywhere, cast to AlertDialog, and callers rely on it being the
        // terms dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        // Clicking the real button runs the dialog's listener, and idling then delivers whatever
        // that listener posted.
        terms().getButton(button).performClick();
        Host.idle();
    }

    /** The search screen opened for result 5, answered with the given result code. */
    private void searchAnswers(int resultCode) {
        // Takes the next start-for-result intent, so each call uses up one search launch, and the
        // assertion fails if something else was started instead.
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectLocationActivity.class.getName(), search.getComponent().getClassName());
        shadowOf(activity).receiveResult(search, resultCode, null);
        Host.idle();
    }

    @Test
    public void acceptedTermsAndAPickedPlaceAreAppliedToTheWidget() {
        // A 1x1 widget is registered first, so that apply has a real id whose view can be checked
        // at the end.
        int widget = shadowOf(AppWidgetManager.getInstance(app())).createWidget(WeatherWidget1x1.class, R.layout.widget_init_1x1);
        open(widget);
        WebView text = (WebView) shadowOf(terms()).getView();
        // The terms go into a WebView with a base URL, so the check reads the data last passed to
        // loadDataWithBaseURL.
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Terms of use"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Boolean.TRUE, prefs().getPreference("tc_accepted"));

        // The place is stored before the search answers because result code 101 makes the activity
        // show the stored place, here Tallinn in Estonia.
        WeatherStorage.setLocation(app(), TALLINN);
        searchAnswers(101);
        assertEquals("Tallinn", text(activity, R.id.text_widget_configure_location));
        assertEquals("Estonia", text(activity, R.id.text_widget_configure_country));

        // Cancel does not close the activity here but opens the search again, and the next
        // searchAnswers uses up that launch.
        activity.findViewById(R.id.btn_widget_configure_cancel).performClick();
        searchAnswers(101);
        activity.findViewById(R.id.btn_widget_configure_apply).performClick();
        // Apply returns RESULT_OK with the same widget id, finishes, and stores the place under
        // that widget's prefix.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widget, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());
        assertEquals("Tallinn", LocationPreferences.getName(widget));
        // Settling lets the widget update run so that its view shows the station name.
        Host.settle();
        assertEquals("Tallinn", text(shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget), R.id.widget_station));

        // Clearing the dialog record means the null check below shows that no terms dialog opened
        // for the second widget, since tc_accepted is already true.
        ShadowDialog.reset();
        open(widget + 1);
        assertEquals(null, ShadowDialog.getLatestDialog());
        // Cancelling the search in a fresh setup closes the activity with RESULT_CANCELED.
        searchAnswers(Activity.RESULT_CANCELED);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declinedTermsCloseTheSetUpWithTheWidgetCancelledAndOtherDialogsPassThrough() {
        open(3);
        // Clicks from a dialog id other than R.id.dialog_tc are ignored: nothing finishes and
        // nothing starts.
        activity.onPositiveClick(null, R.id.dialog_tc + 1, null);
        activity.onNegativeClick(null, R.id.dialog_tc + 1, null);
        assertFalse(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Back leaves the terms dialog showing, so the terms have to be answered with a button.
        terms().onBackPressed();
        Host.idle();
        assertTrue(terms().isShowing());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Declining stores an explicit FALSE, whereas a setup without a widget id leaves the key
        // unset.
        assertEquals(Boolean.FALSE, prefs().getPreference("tc_accepted"));
    }

    @Test
    public void myLocationLooksUpTheNearestPlaceOrGoesBackToTheSearch() {
        // Terms accepted in advance skip the dialog, so open goes straight to the search.
        prefs().setPreference("tc_accepted", true);
        open(3);
        // Result code 102 starts a location lookup, and a fix near Tallinn resolves to Tallinn as
        // both the active place and the one shown.
        searchAnswers(102);
        Host.giveFix(59.44, 24.75);
        Host.settle();
        assertEquals("Tallinn", LocationPreferences.getActiveName());
        assertEquals("Tallinn", text(activity, R.id.text_widget_configure_location));

        open(3);
        searchAnswers(102);
        // A fix at 0, 0 ends in the network error toast, after which the search is opened again
        // and can be cancelled.
        Host.giveFix(0, 0);
        Host.settle();
        assertEquals(app().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        searchAnswers(Activity.RESULT_CANCELED);

        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        open(3);
        searchAnswers(102);
        // Destroying the activity while the lookup waits has to unregister its listener, leaving
        // the shadow location manager with none.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // With every provider disabled, the lookup shows the no-provider toast and falls back to
        // the search.
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        open(3);
        searchAnswers(102);
        assertEquals(app().getString(R.string.nolocprovider), ShadowToast.getTextOfLatestToast());
        searchAnswers(Activity.RESULT_CANCELED);
    }

    @Test
    public void aTextLongerThanOneChunkIsReadWhole() throws IOException {
        // Builds 4095 single-byte characters followed by two non-ASCII ones, so that multibyte
        // characters come after a long run. Comparing with new String(bytes) keeps the check
        // independent of the default charset.
        String text = new String(new char[4095]).replace('\0', 'a') + "äö";
        byte[] bytes = text.getBytes();
        assertEquals(new String(bytes), StreamReader.readStream(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void withoutAWidgetIdItClosesAtOnce() {
        // Without a valid widget id the activity finishes before asking about the terms, so
        // tc_accepted is never written.
        open(AppWidgetManager.INVALID_APPWIDGET_ID);
        assertTrue(activity.isFinishing());
        assertFalse(prefs().keyExists("tc_accepted"));
    }
}
