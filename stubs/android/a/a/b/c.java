/*
 * Stand-in for the chart library, which is not served, under the names the app calls it by: the
 * series a chart draws, in the order added.
 */
package a.a.b;

import java.util.ArrayList;

public class c {

    private final ArrayList<d> series = new ArrayList<d>();

    /** Adds a series. */
    public void a(d s) {
        series.add(s);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public d getSeriesAt(int index) {
        return series.get(index);
    }
}
