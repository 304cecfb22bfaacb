/*
 * Builds a loading dialog entirely in code: a vertical LinearLayout on a rounded panel holding a
 * spinning ProgressBar and the R.string.waiting text in white. create() returns the dialog
 * unshown, with its window background cleared so only the panel is visible.
 */
package com.zentaria.caa.ipebg.eprotal.dialog.loadding;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentaria.caa.ipebg.eprotal.R;

/**
 * Loading dialog: a spinning ProgressBar above a "please wait" text, built in code.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static CustomDialog create(Context context) {
        CustomDialog dialog = new CustomDialog(context);
        // Must come before setContentView, because the window accepts feature requests only before
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 20 dp of padding; the corner radius is half of it (10 dp), and the text sits 10 dp below
        // the spinner.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics());
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(padding / 2f);
        content.setBackground(background);

        content.addView(new ProgressBar(context));
        TextView message = new TextView(context);
        message.setText(R.string.waiting);
        message.setTextColor(Color.WHITE);
        message.setPadding(0, padding / 2, 0, 0);
        content.addView(message);

        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null) {
            // Without a transparent window background, the default dialog frame would show around
            // the rounded panel.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }
}
