package com.rallelix.android.weathes.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.preference.PreferenceStore;

import java.util.Calendar;

/**
 * Manager for scheduling and cancelling the alarm used for refreshing the widget
 * values.
 * 
 */
public class RefreshAlarmScheduler {
    private static TagLogger logger = FileLogger.getLogger(RefreshAlarmScheduler.class.getSimpleName());

    private static PendingIntent createUpdatePendingIntent(Context context) {
        Intent updateWidget = new Intent("com.rallelix.weather.android.widget.NET_UPDATE");
        // Request code 0 and the same action make scheduling and cancelling refer to the same
        // pending intent.
        return PendingIntent.getBroadcast(context, 0, updateWidget, 0);        
    }
    
    /**
     * Schedules the repeating broadcast that triggers a network refresh of the widgets,
     * using the refresh interval stored in the {@link PreferenceStore}.
     * 
     * @param context
     */
	public static void scheduleRefreshAlarm(Context context) {
		logger.debug("scheduleRefreshAlarm");

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		int refreshInterval = Integer.valueOf((String) PreferenceStore.getInstance(context)
				.getPreference("widget_refresh_interval"));
		// Minutes to milliseconds, e.g. 15 minutes gives 900,000 ms; the product is int arithmetic
		// before widening.
		long timeInterval = refreshInterval * 1000 * 60;
        // first tick 10 seconds from now
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        now.add(Calendar.SECOND, 10);

        // The wakeup alarm fires even while the device sleeps, first about 10 seconds from now.
        am.setRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), timeInterval, createUpdatePendingIntent(context));
	}

    /**
     * Cancels the alarm and saves the alarm state (disabled) in the {@link PreferenceStore}.
     * 
     * @param context
     */
	public static void cancelRefreshAlarm(Context context) {
		logger.debug("disableRefreshAlarm");

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createUpdatePendingIntent(context));
		// The disabled flag makes the next system update reschedule the alarm.
		PreferenceStore.getInstance(context).setPreference("alarm_enabled", false);
	}
}
