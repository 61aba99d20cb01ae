/*
 * Handles the forecast-update broadcast for MeteogramActivity: it dismisses the progress dialog,
 * rereads the stored files through readData, and then either redraws through updateScreen or shows
 * a network-error toast with the no-data layout. In both cases it then calls
 * WeatherStorage.notifyWidgetNetForced.
 */
package com.rallelix.android.weathes.meteogram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.rallelix.android.weathes.Constants;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

public class MeteogramUpdateReceiver extends BroadcastReceiver
{

    final MeteogramActivity activity;

    public MeteogramUpdateReceiver(MeteogramActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        MeteogramActivity.LOG.debug("MeteogramUpdateReceiver onReceive");
        activity.dismissProgressDialog();
        boolean loaded;
        try
        {
            // A false result and a read exception are handled the same way below.
            loaded = activity.readData();
        }
        catch(FileNotFoundException e)
        {
            MeteogramActivity.LOG.error(e.getMessage(), e);
            loaded = false;
        }
        catch(IOException e)
        {
            MeteogramActivity.LOG.error(e.getMessage(), e);
            loaded = false;
        }
        if(!loaded)
        {
            // Failure always sets layout 2 directly, without going through updateScreen.
            Toast.makeText(context, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
            activity.setContentView(R.layout.fragment_nodata);
            activity.setActualLayout(Constants.LAYOUT_NODATA);
        } else
        {
            // Passing LAYOUT_NODATA means a configured location without hourly data falls back to
            // the no-data screen, not the fetching screen.
            activity.updateScreen(Constants.LAYOUT_NODATA);
        }
        WeatherStorage.notifyWidgetNetForced(context);
    }
}
