/*
 * A concrete BaseDialog that uses the dialog_appdialog layout and can place a gray 16sp text line
 * in the base dialog's centered sub-content area.
 */
package com.zentaria.caa.ipebg.eprotal.dialog;

import android.content.Context;
import android.widget.TextView;

import com.zentaria.caa.ipebg.eprotal.R;

public class AppDialg extends BaseDialog {
    public AppDialg(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_appdialog;
    }


    /**
     * Each call builds a new TextView, and setSubContent removes any earlier child, so only the
     * latest subtitle shows.
     */
    public void setSubTitle(CharSequence title){
        TextView subTextView=new TextView(this.getContext());
        subTextView.setText(title);
        subTextView.setTextSize(16);
        subTextView.setTextColor(getContext().getResources().getColor(R.color.color_font_gray1));
        this.setSubContent(subTextView);
    }
}
