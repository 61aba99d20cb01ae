package com.rallelix.android.weathes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallelix.android.weathes.forecast.ForecastActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import weatherserver.WeatherServer;

/**
 * Starts the app as a user would: Robolectric hosts ForecastActivity as the launcher opens it,
 * against the stand-in weather server, and the device gives a location fix (-Dlat, -Dlon, a place
 * in the server's data by default). The window is saved as target/forecast.png and the texts on
 * the screen are printed. Run it with: mvn test -Dtest=StartApp [-Dlat=60.17 -Dlon=24.94]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws IOException {
        // The server must be up before the activity starts, because the activity fetches from it.
        WeatherServer.ensureStarted();
        // The defaults apply only when -Dlat or -Dlon is absent; a value that is not a number
        // fails with NumberFormatException.
        double lat = Double.parseDouble(System.getProperty("lat", "60.17"));
        double lon = Double.parseDouble(System.getProperty("lon", "24.94"));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ForecastActivity activity = Robolectric.buildActivity(ForecastActivity.class, launch).setup().get();
        // This is printed before the fix is given, so it shows a toast from startup, or null if
        // there was none.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Host.giveFix(lat, lon);
        Host.settle();

        View window = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the window must already be laid out
        // here.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The target directory must already exist, or opening the stream throws.
        File png = new File("target", "forecast.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved as " + png.getAbsolutePath());
        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        printTexts(window);
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
