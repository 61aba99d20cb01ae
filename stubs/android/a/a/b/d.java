/*
 * Stand-in for the chart library, which is not served, under the names the app calls it by: one
 * titled series of x, y points.
 */
package a.a.b;

import java.util.ArrayList;

public class d {

    private final String title;
    private final ArrayList<double[]> points = new ArrayList<double[]>();

    public d(String title) {
        this.title = title;
    }

    /** Adds the point (x, y). */
    public void a(double x, double y) {
        points.add(new double[] { x, y });
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }
}
