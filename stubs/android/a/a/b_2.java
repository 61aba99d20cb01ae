/*
 * Stand-in for the chart library, which is not served, under the names the app calls it by: the
 * chart view. Each series is drawn as its type says, "Bar" as bars and "Line" as a line with
 * points, in its renderer's colour, over the x range the renderer sets (the data's own range
 * where it sets none) and a y range from 0 or below up to the highest value.
 */
package a.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class b_2 extends View {

    private final a.a.b.c dataset;
    private final a.a.c.d renderer;
    private final String[] types;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    b_2(Context context, a.a.b.c dataset, a.a.c.d renderer, String[] types) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.types = types;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean autoMin = Double.isNaN(renderer.getXMin());
        boolean autoMax = Double.isNaN(renderer.getXMax());
        double xMin = autoMin ? Double.MAX_VALUE : renderer.getXMin();
        double xMax = autoMax ? -Double.MAX_VALUE : renderer.getXMax();
        double yMin = 0;
        double yMax = 0;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            a.a.b.d series = dataset.getSeriesAt(s);
            for (int n = 0; n < series.getItemCount(); n++) {
                if (autoMin) {
                    xMin = Math.min(xMin, series.getX(n));
                }
                if (autoMax) {
                    xMax = Math.max(xMax, series.getX(n));
                }
                yMin = Math.min(yMin, series.getY(n));
                yMax = Math.max(yMax, series.getY(n));
            }
        }
        if (xMax <= xMin || yMax <= yMin) {
            return;
        }
        int[] margins = renderer.getMargins();
        float left = margins[1];
        float top = margins[0];
        float width = getWidth() - margins[3] - left;
        float height = getHeight() - margins[2] - top;
        float xUnit = (float) (width / (xMax - xMin));

        for (int s = 0; s < dataset.getSeriesCount() && s < types.length; s++) {
            a.a.b.d series = dataset.getSeriesAt(s);
            a.a.c.f style = renderer.getRenderer(s);
            paint.setColor(style.getColor());
            float lastX = 0;
            float lastY = 0;
            for (int n = 0; n < series.getItemCount(); n++) {
                float x = left + (float) (series.getX(n) - xMin) * xUnit;
                float y = top + height - (float) ((series.getY(n) - yMin) / (yMax - yMin) * height);
                if ("Bar".equals(types[s])) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(x - xUnit / 4, y, x + xUnit / 4, top + height, paint);
                } else {
                    paint.setStrokeWidth(style.getLineWidth());
                    if (n > 0) {
                        canvas.drawLine(lastX, lastY, x, y, paint);
                    }
                    if (style.getPointStyle() == a.a.a.i.CIRCLE) {
                        canvas.drawCircle(x, y, renderer.getPointSize(), paint);
                    }
                }
                lastX = x;
                lastY = y;
            }
        }
    }
}
