package com.rallelix.android.weathes.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;

/**
 * The weather universal widget 4x1
 */
public class WeatherWidget extends AbstractWeatherWidget {
    /**
     * The 4x1 widget; all update handling is in AbstractWeatherWidget, this class adds logging and
     * alarm lifecycle.
     */
    private static TagLogger logger = FileLogger.getLogger(WeatherWidget.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        logger.debug("WeatherWidget4x1--onReceive " + intent.getAction());
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        logger.debug("WeatherWidget4x1--onUpdate");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Only the first deleted id is logged; an empty array would throw here.
        logger.debug("WeatherWidget4x1 onDeleted " + appWidgetIds[0]);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        logger.debug("WeatherWidget4x1 onEnabled");
        
        // The refresh alarm runs while at least one instance of this widget, or of the 1x1 one,
        // exists and is cancelled with the last one.
        RefreshAlarmScheduler.scheduleRefreshAlarm(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        logger.debug("WeatherWidget4x1 onDisabled");
        
        // The alarm is shared with the 1x1 widgets and stays while any of them is left.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WeatherWidget1x1.class)).length == 0)
            RefreshAlarmScheduler.cancelRefreshAlarm(context);
    }
}
