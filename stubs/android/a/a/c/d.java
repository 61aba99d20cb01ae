/*
 * Stand-in for the chart library, which is not served, under the names the app calls it by: the
 * renderers of a chart's series, its margins, point size and x range. The other settings are
 * taken and not used by the drawing.
 */
package a.a.c;

import java.util.ArrayList;

public class d {

    private final ArrayList<f> renderers = new ArrayList<f>();
    private int[] margins = { 0, 0, 0, 0 };
    private float pointSize = 3;
    private double xMin = Double.NaN;
    private double xMax = Double.NaN;

    /** Adds the renderer of the next series. */
    public void a(f renderer) {
        renderers.add(renderer);
    }

    /** Sets the margins: top, left, bottom, right. */
    public void a(int[] margins) {
        this.margins = margins;
    }

    /** Sets the radius of the points. */
    public void b(float size) {
        pointSize = size;
    }

    /** Sets the start of the x range. */
    public void a(double min) {
        xMin = min;
    }

    /** Sets the end of the x range. */
    public void p(double max) {
        xMax = max;
    }

    public void a(boolean on) {
    }

    public void a(boolean x, boolean y) {
    }

    public void b(boolean on) {
    }

    public void e(boolean on) {
    }

    public void f(boolean on) {
    }

    public void g(boolean on) {
    }

    public void h(boolean on) {
    }

    public void i(boolean on) {
    }

    public void j(boolean on) {
    }

    public void k(boolean on) {
    }

    public void e(double value) {
    }

    public void b(int color) {
    }

    public void c(int color) {
    }

    public void d(int value) {
    }

    public void r(int count) {
    }

    public f getRenderer(int index) {
        return renderers.get(index);
    }

    public int[] getMargins() {
        return margins;
    }

    public float getPointSize() {
        return pointSize;
    }

    public double getXMin() {
        return xMin;
    }

    public double getXMax() {
        return xMax;
    }
}
