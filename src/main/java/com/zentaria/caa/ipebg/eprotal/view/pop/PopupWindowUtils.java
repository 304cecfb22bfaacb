/*
 * Wraps an Android PopupWindow that spans the screen width, takes focus, closes on outside touches
 * and dims the host activity while shown. The constructor requires an Activity context, reading
 * the display width and setting up keyboard handling. setContentView sizes the popup and returns
 * the same instance, so it can be chained after the constructor. Both show methods set a
 * transparent background, lower the activity window alpha to 0.6 and register a dismiss listener
 * that sets it back to 1, so any dismissal undims the activity.
 */
package com.zentaria.caa.ipebg.eprotal.view.pop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PopupWindowUtils {
    public Context context;
    public PopupWindow popupWindow;
    /**
     * Holds this instance for the chained return of setContentView.
     */
    public PopupWindowUtils self;

    /**
     * Static, so setContentView on any instance uses the width read by the latest constructor.
     */
    public static int screenWidth;

    /**
     * 构造函数
     *
     * @param context 所在的Activity
     */
    public PopupWindowUtils(Context context) {
        this.context = context;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        screenWidth = dm.widthPixels;

        popupWindow = new PopupWindow(context);
        // Lets the keyboard open for fields inside the popup and resizes the content to stay above
        // it.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        popupWindow.setOutsideTouchable(true);
        // Focusable so an edit field inside the popup can take keyboard input.
        popupWindow.setFocusable(true);
        self = this;
    }


    /**
     * 给popupWindow设置view
     *
     * @param view
     */
    public PopupWindowUtils setContentView(View view) {
        // A null view is replaced by an empty TextView so the popup always has content; either way
        // the width is the screen width and the height wraps the content.
        if (view != null) {
            popupWindow.setContentView(view);
            popupWindow.setWidth(screenWidth);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            TextView tv = new TextView(context);
            popupWindow.setContentView(tv);
            popupWindow.setWidth(screenWidth);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return self;

    }

    /**
     * 显示popupWindow
     *
     * @param parent 指定PopupWindow显示的父类布局
     * @param gravity 对齐方式 如Gravity.CENTER、Gravity.TOP
     * @param offsetx    横向偏移量
     * @param offsety    纵向偏移量
     */
    public void show(View parent, int gravity, int offsetx, int offsety) {
        if (popupWindow != null) {
            // Fully transparent: the dimming comes from the activity window alpha set below, not
            // from the popup background.
            ColorDrawable dw = new ColorDrawable(0x00000000);
            popupWindow.setBackgroundDrawable(dw);
            WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
            // 0.6 leaves the activity 60 percent opaque behind the popup until dismissal.
            lp.alpha = 0.6f;
            ((Activity) context).getWindow().setAttributes(lp);
            popupWindow.update();
            // Each show replaces the previous dismiss listener, so only one restore is registered
            // at a time.
            popupWindow.setOnDismissListener(() -> {
                WindowManager.LayoutParams lp1 = ((Activity) context).getWindow()
                        .getAttributes();
                lp1.alpha = 1f;
                ((Activity) context).getWindow().setAttributes(lp1);
            });
            popupWindow.showAtLocation(parent, gravity, offsetx, offsety);
        }
    }


    /**
     * 显示popupWindow，触摸弹窗上方区域时发送取消选择文件的广播
     *
     * @param parent 指定PopupWindow显示的父类布局
     * @param gravity 对齐方式 如Gravity.CENTER、Gravity.TOP
     * @param offsetx    横向偏移量
     * @param offsety    纵向偏移量
     */
    public void showWithTouchListener(View parent, int gravity, int offsetx, int offsety, OnCommonViewClickListener listener) {
        if (popupWindow != null) {
            ColorDrawable dw = new ColorDrawable(0x00000000);
            popupWindow.setBackgroundDrawable(dw);
            WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
            lp.alpha = 0.6f;
            ((Activity) context).getWindow().setAttributes(lp);
            popupWindow.update();
            popupWindow.setOnDismissListener(() -> {
                WindowManager.LayoutParams lp1 = ((Activity) context).getWindow()
                        .getAttributes();
                lp1.alpha = 1f;
                ((Activity) context).getWindow().setAttributes(lp1);
            });
            popupWindow.showAtLocation(parent, gravity, offsetx, offsety);

            // Installed after showAtLocation. A touch whose y is zero or negative, at or above the
            // popup's top edge, broadcasts cancelChooseFileAction. Returning false in both cases
            // leaves the touch to the popup's normal handling, so it still dismisses as usual.
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getY() >0 ){
                        return false;
                    }

                    Intent intent = new Intent("cancelChooseFileAction");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    return false;
                }
            });
        }
    }


    /**
     * Dismissing fires the listener set in show, which restores the activity's alpha.
     */
    public void dismiss(){
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

}
