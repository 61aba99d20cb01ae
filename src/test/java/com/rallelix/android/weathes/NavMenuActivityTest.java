/*
 * Checks the navigation spinner and the options menu of screens derived from NavMenuActivity. Each
 * case opens a screen with Helsinki saved as the place and lets the services it started run. It
 * then drives the spinner or menu through Robolectric shadows. Finally it checks which activity or
 * service was started, what was stored under last_nav_menu, and whether the opener finished.
 */
package com.rallelix.android.weathes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.rallelix.android.weathes.animation.CloudAnimationActivity;
import com.rallelix.android.weathes.animation.RainAnimationActivity;
import com.rallelix.android.weathes.favourites.FavouritesActivity;
import com.rallelix.android.weathes.forecast.ForecastActivity;
import com.rallelix.android.weathes.location.SelectLocationActivity;
import com.rallelix.android.weathes.meteogram.MeteogramActivity;
import com.rallelix.android.weathes.preference.RallelixAppPreferenceActivity;
import com.rallelix.android.weathes.service.UpdateAnimationDataService;
import com.rallelix.android.weathes.service.UpdateForecastDataService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class NavMenuActivityTest extends AppTest {

    /**
     * Saving the place before setup gives the screen a known location; settle then runs whatever
     * fetch it started, emptying the started-service queue before the checks.
     */
    private static <T extends NavMenuActivity> T open(Class<T> screen) {
        WeatherStorage.setLocation(app(), HELSINKI);
        T activity = Robolectric.buildActivity(screen).setup().get();
        Host.settle();
        return activity;
    }

    /**
     * The action bar's custom view holds the spinner as its first child; the cast fails if that
     * layout changes.
     */
    private static IcsSpinner spinner(NavMenuActivity activity) {
        return (IcsSpinner) ((ViewGroup) activity.getSupportActionBar().getCustomView()).getChildAt(0);
    }

    /**
     * Takes the oldest started service not yet taken, so each call checks the next start in order;
     * with none queued, getComponent is called on null and throws.
     */
    private static String startedService() {
        return shadowOf(app()).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void theSpinnerOpensThePickedScreenWhichClosesTheOpenerOnReturn() {
        ForecastActivity forecast = open(ForecastActivity.class);
        IcsSpinner spinner = spinner(forecast);
        // With every layer on there are four entries, Forecast at 0, Rain at 1, Cloud at 2 and
        // Meteogram at 3.
        assertEquals(4, spinner.getCount());
        assertEquals("Forecast", spinner.getSelectedItem());

        spinner.setSelection(3);
        Host.idle();
        // The picked screen is started for a result, and a cancelled result coming back is what
        // makes Forecast finish.
        IntentForResult opened = shadowOf(forecast).getNextStartedActivityForResult();
        assertEquals(MeteogramActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(3, prefs().getPreference("last_nav_menu"));
        shadowOf(forecast).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        assertTrue(forecast.isFinishing());

        RainAnimationActivity rain = open(RainAnimationActivity.class);
        assertEquals("Rain", spinner(rain).getSelectedItem());
        // Picking position 0 from Rain starts ForecastActivity.
        spinner(rain).setSelection(0);
        Host.idle();
        assertEquals(ForecastActivity.class.getName(), shadowOf(rain).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void entriesSetOffAreHiddenAndTheOthersAreFoundByLabel() {
        prefs().setPreference("rain", "off");
        CloudAnimationActivity cloud = open(CloudAnimationActivity.class);
        IcsSpinner spinner = spinner(cloud);
        // With rain off only three entries remain: Cloud moves from position 2 to 1 and Meteogram
        // sits at 2, yet picking it stores 3, so last_nav_menu keeps the full-list index found by
        // label.
        assertEquals(3, spinner.getCount());
        assertEquals(1, spinner.getSelectedItemPosition());

        spinner.setSelection(2);
        Host.idle();
        assertEquals(MeteogramActivity.class.getName(), shadowOf(cloud).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, prefs().getPreference("last_nav_menu"));

        prefs().setPreference("cloud", "off");
        MeteogramActivity meteogram = open(MeteogramActivity.class);
        // Both layers off leaves just Forecast and Meteogram.
        assertEquals(2, spinner(meteogram).getCount());
        assertEquals("Meteogram", spinner(meteogram).getSelectedItem());
    }

    @Test
    public void menuItemsOpenTheirScreensAndTheirResultsAreActedOn() {
        ForecastActivity forecast = open(ForecastActivity.class);

        shadowOf(forecast).clickMenuItem(R.id.menu_item_search);
        IntentForResult search = shadowOf(forecast).getNextStartedActivityForResult();
        assertEquals(SelectLocationActivity.class.getName(), search.intent.getComponent().getClassName());
        // Result code 101 from the search screen queues a forecast fetch, while 102 shows the
        // tryingtofetchloc toast.
        shadowOf(forecast).receiveResult(search.intent, 101, null);
        assertEquals(UpdateForecastDataService.class.getName(), startedService());
        shadowOf(forecast).receiveResult(search.intent, 102, null);
        assertEquals(app().getString(R.string.tryingtofetchloc), ShadowToast.getTextOfLatestToast());

        shadowOf(forecast).clickMenuItem(R.id.menu_item_favourites);
        Intent favourites = shadowOf(forecast).getNextStartedActivity();
        assertEquals(FavouritesActivity.class.getName(), favourites.getComponent().getClassName());
        // The opener's spinner position, 0 for Forecast, goes along under SourceNavMenu so
        // Favourites can return to it.
        assertEquals(0, favourites.getIntExtra("SourceNavMenu", -1));

        shadowOf(forecast).clickMenuItem(R.id.menu_item_refresh);
        assertEquals(UpdateForecastDataService.class.getName(), startedService());

        shadowOf(forecast).clickMenuItem(R.id.menu_item_settings);
        IntentForResult settings = shadowOf(forecast).getNextStartedActivityForResult();
        assertEquals(RallelixAppPreferenceActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Changing the rain setting while settings are open makes the cancelled return queue an
        // animation fetch, and changing measure makes the next return queue a forecast fetch
        // instead.
        prefs().setPreference("rain", "single");
        shadowOf(forecast).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(UpdateAnimationDataService.class.getName(), startedService());

        shadowOf(forecast).clickMenuItem(R.id.menu_item_settings);
        prefs().setPreference("measure", "us");
        shadowOf(forecast).receiveResult(shadowOf(forecast).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(UpdateForecastDataService.class.getName(), startedService());
        // Unlike the spinner's screens, settings returning a cancelled result leaves Forecast
        // running.
        assertFalse(forecast.isFinishing());
    }
}
