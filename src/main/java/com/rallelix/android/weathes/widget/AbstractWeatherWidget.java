/*
 * Turns widget broadcasts into starts of a background update service. Four actions are handled:
 * the alarm's net update, a forced net update, a UI-only update and the system's widget update. A
 * system update first makes sure the refresh alarm exists. Net and system updates are throttled by
 * the last tick and the refresh interval kept in preferences, while a forced update resets the
 * tick. Without a network connection only the UI update still starts the service, and an extra
 * tells the service whether to fetch new data.
 */
package com.rallelix.android.weathes.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.rallelix.android.weathes.WidgetKeys;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.network.NetworkUtils;
import com.rallelix.android.weathes.preference.PreferenceStore;
import com.rallelix.android.weathes.service.UpdateWidgetService;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base provider shared by the weather widgets.
 * 
 */
public class AbstractWeatherWidget extends AppWidgetProvider {
	private static TagLogger logger = FileLogger.getLogger(AbstractWeatherWidget.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class runs first, so system widget updates still reach onUpdate before the
        // handling below.
        super.onReceive(context, intent);
        logger.debug("AbstractWeatherWidget--onReceive " + intent.getAction());
        
        String receivedAction = intent.getAction();
        if (receivedAction.equalsIgnoreCase("com.rallelix.weather.android.widget.NET_UPDATE")) {
            logger.debug("UPDATE TYPE: NET");
        } else if (receivedAction.equalsIgnoreCase("com.rallelix.weather.android.widget.NET_UPDATE_FORCED")) {
            logger.debug("UPDATE TYPE: NET FORCED");
        } else if (receivedAction.equalsIgnoreCase("com.rallelix.weather.android.widget.UI_UPDATE")) {
            logger.debug("UPDATE TYPE: UI");
        } else if (receivedAction.equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            logger.debug("UPDATE TYPE: SYSTEM");
        }
        
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        
        // Scheduling does not set the stored flag; the alarm's first net broadcast, about 10
        // seconds later, sets it at the branch below.
        if (receivedAction.equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            boolean alarmEnabled = (Boolean)preferences.getPreference("alarm_enabled");
            logger.debug("alarmEnabled: " + alarmEnabled);
            if (!alarmEnabled) {
                RefreshAlarmScheduler.scheduleRefreshAlarm(context);
                // the alarm wasn't enabled: schedule it and skip this update
                return;
            }
        } else if (receivedAction.equalsIgnoreCase("com.rallelix.weather.android.widget.NET_UPDATE")) {
            // A net broadcast arriving proves the alarm is running, so the flag is recorded as
            // true.
            Boolean alarmEnabled = (Boolean)preferences.getPreference("alarm_enabled");
            if (!alarmEnabled) {
                preferences.setPreference("alarm_enabled", true);
            }
        }
        
        if (receivedAction.equalsIgnoreCase("com.rallelix.weather.android.widget.NET_UPDATE") || receivedAction.equalsIgnoreCase("com.rallelix.weather.android.widget.NET_UPDATE_FORCED") || receivedAction.equalsIgnoreCase("com.rallelix.weather.android.widget.UI_UPDATE") || receivedAction.equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {

            // Every recognized action checks connectivity first; offline, only the UI update
            // continues.
            if (NetworkUtils.isConnected()) {
                long lastTick = (Long)preferences.getPreference("last_alarm_tick");
                
                // time in milliseconds
                long timeInterval = Integer.valueOf((String)preferences.getPreference("widget_refresh_interval"))*1000*60;
                
                if (receivedAction.equalsIgnoreCase("com.rallelix.weather.android.widget.NET_UPDATE") || receivedAction.equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                    // With a 30-minute interval, a broadcast 20 minutes after the last tick
                    // returns here, and one 31 minutes after it passes and moves the tick.
                    if (System.currentTimeMillis() - lastTick < timeInterval) {
                        logger.warning("Close refresh - skipped!" );
                        return;
                    } else {
                        preferences.setPreference("last_alarm_tick", System.currentTimeMillis());                  
                    }                    
                } else if (receivedAction.equalsIgnoreCase("com.rallelix.weather.android.widget.NET_UPDATE_FORCED")) {
                    // A forced update always passes and restarts the throttle window.
                    preferences.setPreference("last_alarm_tick", System.currentTimeMillis());
                }
                
                // Built from the runtime class, so a subclass's own widget ids are listed; they
                // are only logged.
                ComponentName name = new ComponentName(context.getPackageName(), getClass().getName());
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                int[] newIds = manager.getAppWidgetIds(name);
                for (int id : newIds) {
                    logger.debug("" + id);                   
                }
                
                Intent updateServiceIntent = new Intent(context, UpdateWidgetService.class);
                // True for every action on this path except the UI update.
                final boolean needsNetUpdate = receivedAction.equalsIgnoreCase("com.rallelix.weather.android.widget.NET_UPDATE") || receivedAction.equalsIgnoreCase("com.rallelix.weather.android.widget.NET_UPDATE_FORCED") || receivedAction.equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                updateServiceIntent.putExtra(WidgetKeys.needNetUpdateKey, needsNetUpdate);
                
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date rightNow = new Date();
                logger.debug("Date: " + dateFormatter.format(rightNow));
                
                // startService returns null when the service cannot be found.
                ComponentName result  = context.startService(updateServiceIntent);
                if (result == null) {
                    logger.error("UpdateWidgetService(NET) start failed!");
                }
                
            } else if (receivedAction.equalsIgnoreCase("com.rallelix.weather.android.widget.UI_UPDATE")) {
                // Offline UI refresh: the same service, told not to use the network.
                Intent updateServiceIntent = new Intent(context, UpdateWidgetService.class);
                updateServiceIntent.putExtra(WidgetKeys.needNetUpdateKey, false);
                
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                final Date rightNow = new Date();
                logger.debug("Date: " + dateFormatter.format(rightNow));
                
                ComponentName result  = context.startService(updateServiceIntent);
                if (result == null) {
                    logger.error("UpdateWidgetService(UI) start failed!");
                }

            } else {
                logger.error("Not connected!");
            }
        } else {
            logger.warning("Unrecognized action: " + receivedAction);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        logger.debug("AbstractWeatherWidget--onUpdate");
        
        for (int i = 0; i < appWidgetIds.length; i++) {
            logger.debug("appWidgetId: "+appWidgetIds[i]);
        }
    }
}
