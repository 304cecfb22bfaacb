/*
 * Draws a text watermark as the background of a full-size FrameLayout laid over an activity's
 * content view. show() turns the sp text size into pixels and hands text and size to
 * WatermarkDrawable, whose draw() tiles the text in staggered rows across a canvas rotated about
 * the view centre. The one Watermark instance supplies colour and rotation to every drawable it
 * creates: colour is read once when a drawable is built, rotation on every draw.
 */
package com.zentaria.baselib.utils;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 水印: lays the text, repeated and slanted, over the activity's content. The overlay takes no
 * touches, so the page under it works as before.
 */
public class Watermark {
    /**
     * Paint colour of each drawable created afterwards; it is read in the WatermarkDrawable
     * constructor.
     */
    private int mTextColor = 0x33888888;
    /**
     * Text size in sp; show() multiplies it by scaledDensity, e.g. 16 × 2.0 = 32 px.
     */
    private float mTextSize = 16;
    /**
     * Degrees passed to canvas.rotate; a negative value turns counter-clockwise.
     */
    private float mRotation = -25;

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and class
     * initialization runs once.
     */
    private static class WatermarkHolder {
        private static final Watermark INSTANCE = new Watermark();
    }

    public static Watermark getInstance() {
        return WatermarkHolder.INSTANCE;
    }

    public void show(Activity activity, String text) {
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        FrameLayout layout = new FrameLayout(activity);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackground(new WatermarkDrawable(text, mTextSize * activity.getResources().getDisplayMetrics().scaledDensity));
        layout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Added as the last child, so it is drawn over all earlier children; each call adds one
        // more overlay.
        rootView.addView(layout);
    }

    private class WatermarkDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String mText;

        WatermarkDrawable(String text, float textSizePx) {
            mText = text;
            mPaint.setColor(mTextColor);
            mPaint.setTextSize(textSizePx);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int width = bounds.width();
            int height = bounds.height();
            // Rows cover the square around the diagonal, so the rotated text reaches every corner.
            int diagonal = (int) Math.sqrt(width * width + height * height);
            float textWidth = mPaint.measureText(mText);
            // The horizontal pitch is the text width plus three text sizes of gap, and the
            // vertical pitch is six text sizes; with 32 px text, rows are 192 px apart.
            float stepX = textWidth + mPaint.getTextSize() * 3;
            float stepY = mPaint.getTextSize() * 6;
            canvas.save();
            canvas.rotate(mRotation, width / 2f, height / 2f);
            int row = 0;
            // Example: 1080×1920 gives a diagonal of 2202, so y runs from -141 to below 2061 and x
            // from -561 to below 1641, in rotated coordinates.
            for (float y = (height - diagonal) / 2f; y < (height + diagonal) / 2f; y += stepY, row++) {
                // Every other row is shifted by half a step.
                float start = (width - diagonal) / 2f - (row % 2) * stepX / 2;
                for (float x = start; x < (width + diagonal) / 2f; x += stepX) {
                    canvas.drawText(mText, x, y, mPaint);
                }
            }
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT tells the framework the drawable does not cover its bounds, so content
            // below is still drawn.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
