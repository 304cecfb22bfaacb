/*
 * Keeps a box as four corner coordinates plus a confidence value, and each setter invalidates the
 * view so that onDraw repaints it. onDraw outlines the box and writes the confidence above its
 * top-left corner, but only once x2 exceeds x1 and y2 exceeds y1.
 */
package com.zentaria.caa.ipebg.eprotal.silentFace;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Draws the face box over the camera preview in the result colour, with the confidence above it.
 * Nothing is drawn while the box is empty.
 */
public class RectView extends View {
    /**
     * One paint serves both the box and the text, so onDraw switches its style between stroke and
     * fill on every pass.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int x1;
    private int y1;
    private int x2;
    private int y2;
    private float confidence;

    public RectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke width and text size scale with screen density; at density 3 the stroke is 6 px
        // and the text 42 px.
        float density = getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(2 * density);
        paint.setTextSize(14 * density);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
        invalidate();
    }

    public void setX1(int x1) {
        this.x1 = x1;
        invalidate();
    }

    public void setY1(int y1) {
        this.y1 = y1;
        invalidate();
    }

    public void setX2(int x2) {
        this.x2 = x2;
        invalidate();
    }

    public void setY2(int y2) {
        this.y2 = y2;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero or inverted width or height draws nothing, and that includes the initial all-zero
        // box.
        if (x2 <= x1 || y2 <= y1) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x1, y1, x2, y2, paint);
        paint.setStyle(Paint.Style.FILL);
        // The US locale keeps the decimal separator a dot at three places, e.g. 0.987. The text
        // baseline sits two stroke widths above the top edge, which is 12 px at density 3.
        canvas.drawText(String.format(Locale.US, "%.3f", confidence), x1, y1 - paint.getStrokeWidth() * 2, paint);
    }
}
