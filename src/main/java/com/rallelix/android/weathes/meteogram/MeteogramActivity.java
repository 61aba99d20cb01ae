/*
 * Shows a meteogram for the active location: rows of day labels, times and weather icons above a
 * chart built from rain and temperature series, with a row of wind speeds below and two side
 * rulers sized by MeteogramScale. The data comes from forecast files in app storage; readData
 * loads and trims them, and updateScreen rebuilds every view from the result. When files are
 * missing or stale it starts UpdateForecastDataService, whose broadcast reaches
 * MeteogramUpdateReceiver, which rereads the files and redraws. The receiver is registered only
 * between onResume and onPause, so it gets no broadcasts while the activity is paused.
 */
package com.rallelix.android.weathes.meteogram;

import a.a.a.i;
import a.a.b_2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallelix.android.weathes.AppState;
import com.rallelix.android.weathes.RallelixWeatherApplication;
import com.rallelix.android.weathes.NavMenuActivity;
import com.rallelix.android.weathes.Constants;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherResources;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.forecast.DailyForecast;
import com.rallelix.android.weathes.forecast.HourlyForecast;
import com.rallelix.android.weathes.forecast.LatestObservations;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.preference.LocationPreferences;
import com.rallelix.android.weathes.preference.PreferenceStore;
import com.rallelix.android.weathes.service.UpdateForecastDataService;
import com.rallelix.android.weathes.view.MeteogramRulerView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MeteogramActivity extends NavMenuActivity
{

    static TagLogger LOG = FileLogger.getLogger(MeteogramActivity.class.getSimpleName());
    private View valueRow;
    private b_2 chartView;
    private a.a.c.d chartStyle;
    private a.a.b.c chartData;
    private View content;
    /**
     * Two entries, the same count and order as the two series that buildChartData adds.
     */
    private String chartTypes[] = {
        "Bar", "Line"
    };
    private ArrayList dailyForecasts;
    private ArrayList hourlyForecasts;
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat hourFormat;
    /**
     * iconSize, margin and strokeWidth are pixel sizes set in onCreate; every row sizes its
     * columns as iconSize wide, so the day, time, icon and wind rows stay aligned column by
     * column.
     */
    private int iconSize;
    private LatestObservations observations;
    private int margin;
    private int temperatureColor;
    private MeteogramRulerView precipitationRuler;
    private LinearLayout rootLayout;
    private float strokeWidth;
    private MeteogramRulerView temperatureRuler;
    private MeteogramUpdateReceiver updateReceiver;

    public MeteogramActivity()
    {
        dailyForecasts = new ArrayList();
        hourlyForecasts = new ArrayList();
        updateReceiver = new MeteogramUpdateReceiver(this);
    }

    /**
     * Builds two series over the same x positions 1..n, one point per hourly entry: rain times the
     * scale factor, and temperature plus the axis minimum. For example, with factor 2 and axisMin
     * 10, the first entry with 1.5 rain and 5 degrees gives rain 3.0 and temperature 15 at x = 1.
     */
    private a.a.b.c buildChartData(MeteogramScale meteogramscale)
    {
        a.a.b.c dataset = new a.a.b.c();
        int axisMin = meteogramscale.getAxisMin();
        double scaleFactor = meteogramscale.getScaleFactor();
        a.a.b.d rainSeries = new a.a.b.d("Rain");
        for(int j = 1; j < hourlyForecasts.size() + 1; j++)
        {
            HourlyForecast hourlyforecast = (HourlyForecast)hourlyForecasts.get(j - 1);
            rainSeries.a(j, hourlyforecast.getRain() * scaleFactor);
        }

        a.a.b.d temperatureSeries = new a.a.b.d("Temperature");
        for(int k = 1; k < hourlyForecasts.size() + 1; k++)
        {
            HourlyForecast hourlyforecast = (HourlyForecast)hourlyForecasts.get(k - 1);
            temperatureSeries.a(k, hourlyforecast.getTemperature() + axisMin);
        }
        dataset.a(rainSeries);
        dataset.a(temperatureSeries);
        return dataset;
    }

    /**
     * Stacks the day row and the time row, each iconSize/2 tall, above the icon row, which is
     * iconSize tall, all with the same side margins so their columns line up.
     */
    private LinearLayout createLayout()
    {
        LinearLayout linearlayout = new LinearLayout(this);
        linearlayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, iconSize / 2);
        layoutparams.setMargins(margin, 0, margin, 0);
        LinearLayout.LayoutParams iconRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, iconSize);
        iconRowParams.setMargins(margin, 0, margin, 0);
        linearlayout.addView(createDayRow(), layoutparams);
        linearlayout.addView(createTimeRow(), layoutparams);
        linearlayout.addView(createIconRow(), iconRowParams);
        return linearlayout;
    }

    /**
     * One fixed iconSize-wide label per hourly entry, so each time sits above its icon.
     */
    private View createTimeRow()
    {
        LinearLayout linearlayout = new LinearLayout(this);
        linearlayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(iconSize, iconSize / 2);
        for(HourlyForecast hourlyforecast : (ArrayList<HourlyForecast>)hourlyForecasts)
        {
            TextView textview = new TextView(this);
            textview.setText(hourFormat.format(hourlyforecast.getLocalTime()));
            linearlayout.addView(textview, layoutparams);
        }
        return linearlayout;
    }

    private LinearLayout createValueRow()
    {
        LinearLayout linearlayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The left margin is margin + margin/2 and the right margin is margin - margin/2, which
        // shifts the row right by half a margin; with margin 10 px that gives 15 and 5, and
        // integer division rounds margin/2 down (margin 15 gives 22 and 8).
        layoutparams.setMargins(margin + margin / 2, 0, margin - margin / 2, 0);
        linearlayout.setLayoutParams(layoutparams);
        linearlayout.setOrientation(LinearLayout.HORIZONTAL);
        for(HourlyForecast hourlyforecast : (ArrayList<HourlyForecast>)hourlyForecasts)
        {
            int icon = WeatherResources.getWindIcon(hourlyforecast.getWindDirection());
            TextView textview = new TextView(this);
            textview.setText(Integer.toString(hourlyforecast.getWindSpeed()));
            textview.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11F);
            textview.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize / 2));
            linearlayout.addView(textview);
        }
        return linearlayout;
    }

    /**
     * Returns false when observations or daily forecasts are missing. Hourly data is not checked
     * here. On success it refilters and records lastReadTime.
     */
    final boolean readData()
        throws IOException
    {
        boolean dataRead = false;
        LOG.debug("MeteogramActivity.readData");
        observations = WeatherStorage.readLatestObservations(getFilesDir(), "latest_observations.txt");
        // Each later file is read only if the earlier one succeeded, and fields read before a
        // failure are already overwritten, possibly with null; for example, a missing daily file
        // leaves dailyForecasts null while hourlyForecasts keeps its previous list.
        if(observations != null)
        {
            dailyForecasts = WeatherStorage.readDailyForecast(RallelixWeatherApplication.getInstance().getFilesDir(), "daily_forecast.txt");
            if(dailyForecasts != null)
            {
                hourlyForecasts = WeatherStorage.readHourlyForecast(RallelixWeatherApplication.getInstance(), "hourly_forecast.txt");
                filterForecasts();
                applySavedLocation();
                // lastReadTime feeds the 90-minute reread check in onStart.
                lastReadTime = System.currentTimeMillis();
                dataRead = true;
            }
        }
        return dataRead;
    }

    /**
     * Adds one iconSize-wide column per entry of a day, but adds nothing until the day's fourth
     * entry, or the next day's first, is seen; at that point entries is 3 and one label three
     * columns wide covers the day's first three entries, and each later entry adds a blank column.
     * For a five-entry day followed by another day: iterations 1 to 3 add nothing, 4 adds the
     * label, and 5 and the next day's first entry each add a blank, giving five columns.
     */
    private View createDayRow()
    {
        LinearLayout linearlayout = new LinearLayout(this);
        linearlayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(iconSize, iconSize / 2);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(iconSize * 3, iconSize / 2);
        int entries = 0;
        String label = "";
        for(HourlyForecast hourlyforecast : (ArrayList<HourlyForecast>)hourlyForecasts)
        {
            entries++;
            // The day label spans three columns, starting at the third entry of a day
            if(entries == 3)
            {
                TextView textview = new TextView(this);
                textview.setText(label);
                linearlayout.addView(textview, labelParams);
            } else
            if(entries > 3)
                linearlayout.addView(new TextView(this), layoutparams);
            String dayLabel = getString(WeatherResources.getWidgetShortDayResId(hourlyforecast.getLocalTime().getDay())) + " " + dayFormat.format(hourlyforecast.getLocalTime());
            if(!label.equals(dayLabel))
            {
                // A day with fewer than three entries never reaches the label, so it gets that
                // many blank columns instead; the empty initial label skips this on the very first
                // entry.
                if(!TextUtils.isEmpty(label) && entries < 3)
                {
                    for(int j = 0; j < entries; j++)
                        linearlayout.addView(new TextView(this), layoutparams);

                }
                entries = 0;
                label = dayLabel;
            }
        }
        return linearlayout;
    }

    private View createIconRow()
    {
        LinearLayout linearlayout = new LinearLayout(this);
        linearlayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(iconSize, iconSize);
        for(HourlyForecast hourlyforecast : (ArrayList<HourlyForecast>)hourlyForecasts)
        {
            int icon = WeatherResources.getWeatherIcon(hourlyforecast.getSymbol());
            ImageView imageview = new ImageView(this);
            imageview.setImageResource(icon);
            linearlayout.addView(imageview, layoutparams);
        }
        return linearlayout;
    }

    /**
     * The int array and the count passed to p come from the same pixel sizes and hourly count as
     * the rows. With margin 10 and iconSize 40 the array is {10, -10, 0, 30}, and 8 hourly entries
     * give 9, one past the last x position that buildChartData uses.
     */
    private void configureChart()
    {
        chartStyle.a(false);
        chartStyle.a(new int[] {
            margin, margin - iconSize / 2, 0, margin + iconSize / 2
        });
        chartStyle.b(strokeWidth / 2.0F);
        chartStyle.h(false);
        chartStyle.a(false, false);
        chartStyle.g(false);
        chartStyle.i(false);
        chartStyle.f(false);
        chartStyle.j(false);
        chartStyle.b(false);
        chartStyle.e(true);
        chartStyle.k(true);
        chartStyle.p(hourlyForecasts.size() + 1);
        chartStyle.r(10);
        chartStyle.a(0.0D);
        chartStyle.e(0.5D);
        chartStyle.b(getResources().getColor(R.color.darkergrey));
        chartStyle.c(getResources().getColor(R.color.darkergrey));
    }

    /**
     * Adds two style objects in the same order as the series in buildChartData: the first gets the
     * blue also used for the precipitation ruler, and the second gets temperatureColor and
     * strokeWidth, so temperatureColor must already be set.
     */
    private a.a.c.d createChartStyles()
    {
        a.a.c.d styles = new a.a.c.d();
        a.a.c.f style = new a.a.c.f();
        style.a(getResources().getColor(R.color.abs__holo_blue_light));
        style.a(i.CIRCLE);
        style.a(true);
        style.b(-1);
        style.b(true);
        styles.a(style);
        style = new a.a.c.f();
        style.a(temperatureColor);
        style.a(strokeWidth);
        style.a(i.CIRCLE);
        style.a(false);
        style.b(true);
        styles.a(style);
        return styles;
    }

    private void filterForecasts()
    {
        if(dailyForecasts != null && observations != null && !dailyForecasts.isEmpty())
        {
            Date dfDate = ((DailyForecast)dailyForecasts.get(0)).getLocalTime();
            Date nowDate = observations.getEndDate();
            // A first daily entry on an earlier calendar day than the observations' end date is
            // dropped; entries on the same day or later are kept.
            if(dfDate != null && nowDate != null && !WeatherStorage.isSameDay(dfDate, nowDate) && dfDate.before(nowDate))
            {
                LOG.debug("Meteogram remove faulty 1st day forecast");
                dailyForecasts.remove(0);
            }
            // Keeps at most ten days by removing index 10 again and again; for example, 13 days
            // lose their original entries 10, 11 and 12.
            if(dailyForecasts.size() > 10)
            {
                int excess = dailyForecasts.size() - 10;
                for(int j = 0; j < excess; j++)
                {
                    LOG.debug("Meteogram remove 1 extra day");
                    dailyForecasts.remove(10);
                }

            }
        }
        // Keep only hourly entries that are at least three hours apart
        ArrayList filtered = new ArrayList();
        long lastTime = 0L;
        for(HourlyForecast hourlyforecast : (ArrayList<HourlyForecast>)hourlyForecasts)
        {
            // 10800000 ms is 3 hours. The first entry is always kept, because lastTime starts at 0.
            if(hourlyforecast.getLocalTime().getTime() - lastTime >= 10800000L)
            {
                lastTime = hourlyforecast.getLocalTime().getTime();
                filtered.add(hourlyforecast);
            }
        }
        hourlyForecasts = filtered;
    }

    @Override
    protected void cancelFetch()
    {
    }

    @Override
    protected void locationFetched()
    {
        LOG.debug("MeteogramActivity.locationFetched -> updateData");
        startForecastUpdate();
    }

    @Override
    public void onCancel(DialogInterface dialoginterface)
    {
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        LOG.debug("MeteogramActivity.onCreate");
        navMenu = 3;
        Locale locale = getResources().getConfiguration().locale;
        hourFormat = new SimpleDateFormat(getString(R.string.dateFormatHourMinute), locale);
        dayFormat = new SimpleDateFormat(getString(R.string.dateFormatMonthDay), locale);
        Resources resources = getResources();
        // The icon is 40dp, the margin 10dp and the stroke 4dp, converted to pixels.
        iconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40F, resources.getDisplayMetrics());
        margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, resources.getDisplayMetrics());
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F, resources.getDisplayMetrics());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LOG.debug("MeteogramActivity.onPause");
        unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LOG.debug("MeteogramActivity.onResume");
        applySavedLocation();
        IntentFilter intentfilter = new IntentFilter("com.rallelix.weather.android.service.FORECAST_UPDATE");
        // Registered here and unregistered in onPause, so each resume and pause pair registers
        // once.
        registerReceiver(updateReceiver, intentfilter);
    }

    @Override
    protected void onSettingsChanged()
    {
        // Only a change in the measure setting, compared case-insensitively with the inherited
        // measureSetting, starts a new download; other settings changes are ignored here.
        String measure = (String)PreferenceStore.getInstance(this).getPreference("measure");
        if(!measureSetting.equalsIgnoreCase(measure))
        {
            LOG.error("Measure settings changed -> updateData");
            startForecastUpdate();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        LOG.debug("MeteogramActivity.onStart");
        createInitialLocation();
        applySavedLocation();
        // True only when a download was just started, so the fetching layout goes up and the
        // receiver redraws later; an unconfigured location gives false, and updateScreen then
        // shows the no-configuration layout.
        if(readOrFetchData())
        {
            setContentView(R.layout.fragment_fetching);
            setActualLayout(Constants.LAYOUT_FETCHING);
        } else
        {
            updateScreen(Constants.LAYOUT_FETCHING);
            if(WeatherStorage.isLatestObservationsStale(this))
            {
                LOG.debug("onStart -> updateData");
                startForecastUpdate();
            } else
            if(lastReadTime != -1L && System.currentTimeMillis() - lastReadTime > 5400000L)
                try
                {
                    readData();
                    updateScreen(Constants.LAYOUT_FETCHING);
                }
                catch(IOException ioexception)
                {
                    LOG.warning("Forecast, unable to read stored data");
                }
        }
        AppState.getInstance().getTracker().trackEvent("Meteogram", "onStart", LocationPreferences.getActiveName(), 0);
    }

    /**
     * Without a configured location the refresh runs createInitialLocation instead; only a
     * configured location starts a download.
     */
    @Override
    protected void refresh()
    {
        LOG.debug("MeteogramActivity.refreshData");
        if(!locationConfigured)
            createInitialLocation();
        else
        {
            LOG.debug("refreshData location configured -> updateData");
            startForecastUpdate();
        }
    }

    @Override
    protected void reloadData()
    {
        if(locationConfigured)
        {
            LOG.debug("MeteogramActivity.backFromPOISelect -> updateData");
            startForecastUpdate();
        }
    }

    /**
     * origin chooses the fallback screen when there is no hourly data: 2 is "no data" and 4 is
     * "fetching". Configured locations with data are always shown as the chart.
     */
    final void updateScreen(int origin)
    {
        LOG.debug("MeteogramActivity.updateScreen");
        if(!locationConfigured)
        {
            // setContentView runs only when the layout actually changes, so repeated calls do not
            // reinflate the same screen.
            if(getActualLayout() != Constants.LAYOUT_NOCONF)
            {
                setContentView(R.layout.fragment_noconf);
                setActualLayout(Constants.LAYOUT_NOCONF);
            }
        } else
        if(hourlyForecasts != null)
        {
            // The rulers are looked up only when activity_meteogram is newly set; later calls
            // reuse the stored views, which depends on getActualLayout matching what is on screen.
            if(getActualLayout() != Constants.LAYOUT_DATA)
            {
                setContentView(R.layout.activity_meteogram);
                setActualLayout(Constants.LAYOUT_DATA);
                precipitationRuler = (MeteogramRulerView)findViewById(R.id.precipitation_ruler);
                temperatureRuler = (MeteogramRulerView)findViewById(R.id.temperature_ruler);
            }
            // Everything below is rebuilt on every call from the current hourly list: the scale,
            // both rulers, chart data and styles, and all rows, which are added again after
            // removeAllViews clears the old ones.
            MeteogramScale meteogramscale = new MeteogramScale(this, hourlyForecasts);
            precipitationRuler.setMeteogram(meteogramscale, getResources().getColor(R.color.abs__holo_blue_light));
            // createChartStyles also uses this colour for the temperature line.
            temperatureColor = WeatherStorage.getDefaultTemperatureColor();
            temperatureRuler.setMeteogram(meteogramscale, temperatureColor);
            chartData = buildChartData(meteogramscale);
            chartStyle = createChartStyles();
            // Must follow createChartStyles, since it configures the object that call just
            // returned.
            configureChart();
            rootLayout = (LinearLayout)findViewById(R.id.layout_root);
            rootLayout.removeAllViews();
            content = createLayout();
            rootLayout.addView(content);
            chartView = a.a.a_2.a(this, chartData, chartStyle, chartTypes);
            chartStyle.d(100);
            // Height 0 with weight 1 lets the chart take whatever vertical space the rows above
            // and the wrap-content value row below leave free.
            chartView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
            rootLayout.addView(chartView);
            valueRow = createValueRow();
            rootLayout.addView(valueRow);
        } else
        if(origin == Constants.LAYOUT_NODATA)
        {
            setContentView(R.layout.fragment_nodata);
            setActualLayout(Constants.LAYOUT_NODATA);
        } else
        if(origin == Constants.LAYOUT_FETCHING)
        {
            setContentView(R.layout.fragment_fetching);
            setActualLayout(Constants.LAYOUT_FETCHING);
        } else
        {
            LOG.error("Unidentified error layout!");
        }
    }

    /**
     * Returns true only when it started a download, either because readData found no data or
     * because reading threw; with no configured location it reads nothing and returns false.
     */
    private boolean readOrFetchData()
    {
        boolean fetchStarted;
        LOG.debug("MeteogramActivity.readOrFetchData");
        fetchStarted = false;
        if(locationConfigured)
        {
            try
            {
                if(!readData())
                {
                    LOG.debug("MeteogramActivity.readOrFetchData - data doesn't exist");
                    startForecastUpdate();
                    fetchStarted = true;
                }
            }
            catch(IOException ioexception)
            {
                LOG.debug("MeteogramActivity", ioexception);
                LOG.error("MeteogramActivity IOException -> updateData");
                startForecastUpdate();
                fetchStarted = true;
            }
        }
        return fetchStarted;
    }

    /**
     * Shows the progress dialog before starting the service. MeteogramUpdateReceiver dismisses it
     * when the update broadcast arrives, or it is dismissed here at once if startService returns
     * null because the service could not be started.
     */
    private void startForecastUpdate()
    {
        showProgressDialog();
        Intent intent = new Intent(this, UpdateForecastDataService.class);
        intent.putExtra("location", LocationPreferences.getActiveLocation());
        if(startService(intent) == null)
        {
            LOG.error("UpdateForecastDataService start failed!");
            dismissProgressDialog();
        }
    }
}
