/*
 * Waits half a second, sends one HTTP GET and, if it completes, asks WeatherStorage to refresh the
 * widget; any exception counts as a failed ping and leads to no refresh.
 */
package com.rallelix.android.weathes.network;

import com.rallelix.android.weathes.RallelixWeatherApplication;
import com.rallelix.android.weathes.WeatherStorage;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Background task to check the weather server status.
 */
class ServerPingTask implements Runnable {

	final ConnectionManager manager;

	ServerPingTask(ConnectionManager connectionManager) {
		this.manager = connectionManager;
	}

	@Override
	public void run() {
		boolean pingOk;
		// Raised before the delay so ConnectionManager skips new pings during both the wait and
		// the request.
		manager.pinging = true;

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {

			HttpGet httpget = new HttpGet("http://ping.weather.example");
			HttpClient client = new DefaultHttpClient();
			// Any completed response counts as success whatever its status code; only a thrown
			// exception marks failure.
			client.execute(httpget);
			client.getConnectionManager().shutdown();
			pingOk = true;
		} catch (Exception e) {
			pingOk = false;
		}

		if (pingOk) {
			// Network is available and so is our ping target!
			WeatherStorage.notifyWidgetNetForced(RallelixWeatherApplication.getInstance());
		}

		// Both outcomes reach this line, so the flag is always cleared.
		manager.pinging = false;
	}
}
