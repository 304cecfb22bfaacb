/*
 * Builds and shows AppDialg alerts with a title, a subtitle message and one or two buttons, and
 * reports the choice through OnMyAlertDialogClick. The right button reports true and the left
 * reports false, and each handler dismisses the dialog after the callback returns. Each method
 * wraps construction and show in a try block that only prints a caught exception, so a failure
 * while building or showing leaves the caller with no dialog and no error.
 */
package com.zentaria.caa.ipebg.eprotal.dialog;

import android.content.Context;
import android.view.View;

public class MyAlertDialog {

    /**
     * The left button is made INVISIBLE rather than GONE, so it still takes its space and the
     * right button keeps its position; a right tap only dismisses.
     */
    public void showDialog(Context context,String title, String message){
        try {
            AppDialg appDialg = new AppDialg(context);
            appDialg.setDialogTitle(title);
            appDialg.mLeftBtn.setVisibility(View.INVISIBLE);
            appDialg.setSubTitle(message);
            appDialg.setRightClick(new BaseDialog.RightClickListener(){
                @Override
                public void onClickRight(View v) {
                    appDialg.dismiss();
                }
            });
            appDialg.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * onMyAlertDialogClick must not be null. It is only called on a tap, outside this try block,
     * so a null would throw then instead of being caught here.
     */
    public void showDialog(Context context,String title, String message, OnMyAlertDialogClick onMyAlertDialogClick) {
        try {
            AppDialg appDialg = new AppDialg(context);
            appDialg.setSubTitle(message);
            appDialg.setDialogTitle(title);
            appDialg.setRightClick(new BaseDialog.RightClickListener() {
                @Override
                public void onClickRight(View v) {
                    // The callback runs before dismiss, so the dialog is still showing while it
                    // executes.
                    onMyAlertDialogClick.onMyAlertDialogClick(true);
                    appDialg.dismiss();
                }
            });
            appDialg.setLeftClick(new BaseDialog.LeftClickListener() {
                @Override
                public void onClickLeft(View v) {
                    onMyAlertDialogClick.onMyAlertDialogClick(false);
                    appDialg.dismiss();
                }
            });
            appDialg.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Like the plain showDialog, the left button is hidden but keeps its space, and the right tap
     * reports true before dismissing.
     */
    public void showSingleButtonDialog(Context context,String title, String message, OnMyAlertDialogClick onMyAlertDialogClick) {
        try {
            AppDialg appDialg = new AppDialg(context);
            appDialg.setSubTitle(message);
            appDialg.setDialogTitle(title);
            appDialg.setRightClick(new BaseDialog.RightClickListener() {
                @Override
                public void onClickRight(View v) {
                    onMyAlertDialogClick.onMyAlertDialogClick(true);
                    appDialg.dismiss();
                }
            });
            appDialg.mLeftBtn.setVisibility(View.INVISIBLE);
            appDialg.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same as the two-button showDialog, except the right button's label becomes text; the left
     * keeps the layout's default label.
     */
    public void showDialogrighttext(Context context, String title, String message, String text,OnMyAlertDialogClick onMyAlertDialogClick) {
        try {
            AppDialg appDialg = new AppDialg(context);
            appDialg.setSubTitle(message);
            appDialg.setDialogTitle(title);
            appDialg.mRightBtn.setText(text);
            appDialg.setRightClick(new BaseDialog.RightClickListener() {
                @Override
                public void onClickRight(View v) {
                    onMyAlertDialogClick.onMyAlertDialogClick(true);
                    appDialg.dismiss();
                }
            });
            appDialg.setLeftClick(new BaseDialog.LeftClickListener() {
                @Override
                public void onClickLeft(View v) {
                    onMyAlertDialogClick.onMyAlertDialogClick(false);
                    appDialg.dismiss();
                }
            });
            appDialg.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
