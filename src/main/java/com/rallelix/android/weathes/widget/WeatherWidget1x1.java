package com.rallelix.android.weathes.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;

public class WeatherWidget1x1 extends AbstractWeatherWidget {
    private static TagLogger logger = FileLogger.getLogger(WeatherWidget1x1.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        logger.debug("WeatherWidget1x1--onReceive " + intent.getAction());
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        logger.debug("WeatherWidget1x1--onUpdate");        
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Only the first deleted id is logged; an empty array would throw here.
        logger.debug("WeatherWidget1x1 onDeleted " + appWidgetIds[0]);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        logger.debug("WeatherWidget1x1 onEnabled");
        
        // The first instance of this widget starts the shared refresh alarm; removing the last one
        // cancels it when no 4x1 widget is left.
        RefreshAlarmScheduler.scheduleRefreshAlarm(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        logger.debug("WeatherWidget1x1 onDisabled");
        
        // The alarm is shared with the 4x1 widgets and stays while any of them is left.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WeatherWidget.class)).length == 0)
            RefreshAlarmScheduler.cancelRefreshAlarm(context);
    }
}
