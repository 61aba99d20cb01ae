/*
 * Stand-in for the chart library, which is not served, under the names the app calls it by: how
 * one series is drawn. The boolean and second int settings are taken and not used by the drawing.
 */
package a.a.c;

import a.a.a.i;

public class f {

    private int color = 0xff000000;
    private float lineWidth = 1;
    private i pointStyle;

    /** Sets the colour. */
    public void a(int color) {
        this.color = color;
    }

    /** Sets the line width. */
    public void a(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /** Sets the shape drawn at the points. */
    public void a(i pointStyle) {
        this.pointStyle = pointStyle;
    }

    public void a(boolean on) {
    }

    public void b(int value) {
    }

    public void b(boolean on) {
    }

    public int getColor() {
        return color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public i getPointStyle() {
        return pointStyle;
    }
}
