/*
 * Draws a narrow vertical axis beside a meteogram: temperature labels at whole-number steps, or
 * four evenly spaced precipitation labels, chosen by a label mode read from XML attributes. The
 * constructor reads the styled attributes once. setMeteogram supplies the scale and text color and
 * requests a redraw, and onDraw derives the axis span from that scale on every pass. The measured
 * width asks for the header width.
 */
package com.rallelix.android.weathes.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.meteogram.MeteogramScale;

/**
 * The vertical scale shown beside the meteogram.
 */
public class MeteogramRulerView extends View {
    private static TagLogger logger = FileLogger.getLogger(MeteogramRulerView.class.getSimpleName());

    /**
     * Must be set through setMeteogram before the first draw, since onDraw reads it directly.
     */
    private MeteogramScale meteogram;
    private boolean enabled = true;
    private int textSize = 20;
    private int padding = 8;
    private int textColor = Color.BLACK;
    private int lineColor = Color.LTGRAY;
    /**
     * 0 draws temperature labels, 1 draws precipitation labels, and any other value draws only an
     * empty header.
     */
    private int labelMode = 0;

    /**
     * Also the width requested in onMeasure and the right edge that temperature labels are aligned
     * to.
     */
    private int headerWidth = 40;

    /**
     * Both paints are reused across draws and fully reconfigured at the start of each onDraw.
     */
    private Paint linePaint = new Paint();
    private Paint textPaint = new Paint();

    public MeteogramRulerView(Context context) {
        this(context, null);
    }

    public MeteogramRulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MeteogramRulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each attribute missing from XML or style keeps its field initializer as the default,
        // except the label mode, which falls back to 0.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MeteogramRulerView, defStyle, 0);
        headerWidth = attributes.getDimensionPixelSize(R.styleable.MeteogramRulerView_rulerHeaderWidth, headerWidth);
        enabled = attributes.getBoolean(R.styleable.MeteogramRulerView_rulerEnabled, enabled);
        textSize = attributes.getDimensionPixelSize(R.styleable.MeteogramRulerView_rulerTextSize, textSize);
        padding = attributes.getDimensionPixelSize(R.styleable.MeteogramRulerView_rulerPadding, padding);
        textColor = attributes.getColor(R.styleable.MeteogramRulerView_rulerTextColor, textColor);
        lineColor = attributes.getColor(R.styleable.MeteogramRulerView_rulerLineColor, lineColor);
        labelMode = attributes.getInteger(R.styleable.MeteogramRulerView_rulerLabelMode, 0);
        // The TypedArray must be recycled once all values have been read.
        attributes.recycle();
    }

    /**
     * Sets the meteogram scale this ruler displays, as well as the text color.
     */
    public void setMeteogram(MeteogramScale meteogram, int textColor) {
        this.meteogram = meteogram;
        this.textColor = textColor;
        invalidate();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width asks for headerWidth, which the parent's spec can cap or override.
        setMeasuredDimension(resolveSize(headerWidth, widthMeasureSpec), resolveSize(heightMeasureSpec, heightMeasureSpec));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (labelMode == 1 && meteogram.getMaxPrecip() == -1000) {
            return;
        }
        // These bounds return before anything is drawn, so the strip stays blank.
        if (meteogram.getMinTemp() >= 1000 || meteogram.getMaxTemp() <= -1000)
            return;

        // The axis starts at zero or lower and ends at least at the maximum precipitation, so both
        // temperature and precipitation labels fit one scale. A flat axis still gets a range of 1.
        int startTemp = Math.min(meteogram.getMinTemp() + meteogram.getAxisMin(), 0);
        int endTemp = Math.max(meteogram.getMaxTemp() + meteogram.getAxisMin(), (int) meteogram.getMaxPrecip());
        // With min temp 3, max temp 18, axis offset 0 and max precipitation 5, start is 0, end is
        // 18 and range is 18.
        int range = Math.max(endTemp - startTemp, 1);

        int usedHeight = getHeight();

        Paint linePaint = this.linePaint;
        linePaint.setColor(lineColor);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(3);

        Paint textPaint = this.textPaint;
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setAntiAlias(true);
        // Baseline offset below a grid line: padding plus the font ascent, so each label sits just
        // under its line.
        int textHeight = padding + (Math.abs(textPaint.getFontMetricsInt().ascent));

        // The right edge in parent coordinates, used as the end point of each grid line.
        int width = this.getRight();

        String header = "";
        float rowX = 0;
        if (labelMode == 0) {
            header = WeatherStorage.getTemperatureUnit(getContext());
            rowX = padding;
        } else if (labelMode == 1) {
            header = WeatherStorage.getPrecipUnit(getContext());
            rowX = headerWidth - textPaint.measureText(header) - padding;
        }
        // The unit header sits 2 * padding above the bottom edge.
        canvas.drawText(header, 0, header.length(), rowX, usedHeight - padding * 2, textPaint);

        // Wider ranges get coarser steps; a range of 18 is over 15 but not over 30, so step is 5.
        int step = 1;
        if (range > 8)
            step = 2;
        if (range > 15)
            step = 5;
        if (range > 30)
            step = 10;
        if (range > 60)
            step = 20;
        // Pixels per label step; with height 200, step 5 and range 20 this is 50.
        int rowStep = usedHeight * step / range;

        if (labelMode == 0) {
            // The loop runs over axis values inclusive of endTemp and draws only multiples of
            // step.
            for (int i = startTemp; i < endTemp + 1; i++) {
                if (i % step == 0) {
                    String row = Integer.toString(i - meteogram.getAxisMin()); // convert axis value back to temperature
                    // header holds the last label drawn, so a label equal to the previous one, or
                    // to the unit on the first pass, is skipped.
                    if (!row.equals(header)) {
                        // With height 200, i = 5, step 5 and rowStep 50, the line is at 200 - 50 -
                        // 2 = 148.
                        int rowY = usedHeight - i / step * rowStep - 2;
                        canvas.drawLine(0, rowY, width, rowY, linePaint);
                        // Right-aligns the label against headerWidth minus padding.
                        rowX = headerWidth - textPaint.measureText(row) - padding;
                        canvas.drawText(row, 0, row.length(), rowX, rowY + textHeight, textPaint);
                        header = row;
                    }
                }
            }
        } else if (labelMode == 1) {
            // Four labels at quarter heights; with a step of 10 each quarter is 2.5.
            double prec = meteogram.getPrecipStep() / 4.0;
            // Millimetres get truncated whole numbers (2, 5, 7, 10 for a step of 10); other units
            // get two decimals with grouping.
            if (WeatherStorage.getPrecipUnit(getContext()).equalsIgnoreCase(getContext().getString(R.string.unit_mm))) {
                for (int i = 1; i < 5; i++) {
                    String row = String.valueOf((int) (prec * i));
                    // With height 200, i = 1 gives 200 - 50 + 2 = 152 and i = 4 gives 2, near the
                    // top.
                    int rowY = (int) (usedHeight - (0.25 * i) * usedHeight + 2);
                    canvas.drawLine(0, rowY, width, rowY, linePaint);
                    rowX = padding;
                    canvas.drawText(row, 0, row.length(), rowX, rowY + textHeight, textPaint);
                }
            } else {
                for (int i = 1; i < 5; i++) {
                    // Formatting uses the default locale, so the separators follow the device
                    // settings.
                    String row = String.format("%1$,.2f", prec * i);
                    int rowY = (int) (usedHeight - (0.25 * i) * usedHeight + 2);
                    canvas.drawLine(0, rowY, width, rowY, linePaint);
                    rowX = (float) padding;
                    canvas.drawText(row, 0, row.length(), rowX, rowY + textHeight, textPaint);
                }
            }
        }
    }

    public int getHeaderWidth() {
        return headerWidth;
    }
}
