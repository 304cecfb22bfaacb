/*
 * Shows a full-screen translucent dialog whose only view, CircleView, dims the screen and draws a
 * filled circle with a white outline for each QrCodeInfo at its centre coordinates. Drawing and
 * hit testing use the same list and radiusOf, so circle positions and tap areas match. A tap
 * inside a circle passes that code's content to the listener and leaves the dialog open; a tap
 * outside all circles dismisses it.
 */
package com.zentaria.caa.ipebg.eprotal.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.zentaria.caa.ipebg.eprotal.web.QrCodeInfo;

import java.util.List;

/**
 * Full-screen translucent dialog marking each QR code found on the page with a circle. Tapping a
 * circle reports that code's content; tapping elsewhere closes the dialog.
 */
public class QrCodeCircleDialog extends Dialog {

    public interface OnCircleClickListener {
        void onCircleClick(String content);
    }

    private final List<QrCodeInfo> qrCodes;
    private OnCircleClickListener onCircleClickListener;

    public QrCodeCircleDialog(Activity activity, List<QrCodeInfo> qrCodes) {
        // The translucent no-title theme lets the page behind show through the dimmed overlay.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.qrCodes = qrCodes;
        setContentView(new CircleView(activity));
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
        this.onCircleClickListener = listener;
    }

    private class CircleView extends View {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CircleView(Context context) {
            super(context);
            fillPaint.setColor(Color.parseColor("#07C160"));
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            // 3 dp outline width, converted to pixels.
            strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                    context.getResources().getDisplayMetrics()));
        }

        /**
         * Uses the smaller absolute radius so the circle fits inside both radii; abs lets a
         * negative radius still give a usable size.
         */
        private float radiusOf(QrCodeInfo info) {
            return Math.min(Math.abs(info.getRadiusX()), Math.abs(info.getRadiusY()));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0x99000000);
            for (QrCodeInfo info : qrCodes) {
                // The fill is drawn first and the outline second on the same radius, so the ring
                // sits on the fill's edge.
                float r = radiusOf(info);
                canvas.drawCircle(info.getCenterX(), info.getCenterY(), r, fillPaint);
                canvas.drawCircle(info.getCenterX(), info.getCenterY(), r, strokePaint);
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every non-UP event is consumed, which is needed to receive the UP of the same
            // gesture.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }
            // Circles are checked in list order and the first hit wins; e.g. centre (100,100),
            // radius 50, tap (130,140): 900 + 1600 = 2500 ≤ 2500, so it is a hit.
            for (QrCodeInfo info : qrCodes) {
                float dx = event.getX() - info.getCenterX();
                float dy = event.getY() - info.getCenterY();
                float r = radiusOf(info);
                if (dx * dx + dy * dy <= r * r) {
                    if (onCircleClickListener != null) {
                        onCircleClickListener.onCircleClick(info.getContent());
                    }
                    return true;
                }
            }
            dismiss();
            return true;
        }
    }
}
