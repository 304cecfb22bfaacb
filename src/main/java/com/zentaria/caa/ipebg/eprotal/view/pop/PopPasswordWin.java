/*
 * Bottom popup that asks the saved user for a password and passes the hashed entry on. The
 * constructor inflates the layout, wires cancel, confirm and forgot-password to this object, and
 * fills the name and employee number from the user JSON saved under USER_INFO. It then wraps the
 * view in a PopupWindowUtils. Confirm hands the MD5 of the trimmed entry to the listener set
 * through setOnSureClickListener, so a listener is expected before show is called. Cancel clears
 * the field and closes the popup; forgot-password opens the reset page in the web view activity
 * and closes it.
 */
package com.zentaria.caa.ipebg.eprotal.view.pop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.utils.json.JsonUtils;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.zentaria.http.bean.LoginUserInfo;
import com.zentaria.baselib.utils.MD5Utils;

public class PopPasswordWin implements View.OnClickListener {
    public Activity activity;

    public PopupWindowUtils popupWindow;
    public View popView;

    public TextView cancelView;
    public TextView sureView;
    public TextView nameView;
    public TextView empNoView;
    public TextView passwordEdit;
    public TextView forgetPwdView;
    public LoginUserInfo userInfo;

    public PopPasswordWin(Activity activity) {
        this.activity = activity;
        initViews();
        if (null == popupWindow) {
            popupWindow = new PopupWindowUtils(activity).setContentView(popView);
        }
    }

    /**
     * Runs once, from the constructor, so the labels show the preferences as they were at
     * construction, not at show time.
     */
    public final void initViews() {
        if (null == activity) return;
        popView = View.inflate(activity, R.layout.pop_password, null);
        cancelView = popView.findViewById(R.id.tv_cancel);
        sureView = popView.findViewById(R.id.tv_sure);
        empNoView = popView.findViewById(R.id.tv_empNO);
        nameView = popView.findViewById(R.id.tv_name);
        passwordEdit = popView.findViewById(R.id.edit_pwd);
        passwordEdit.setText("");
        forgetPwdView = popView.findViewById(R.id.tv_forget_pwd);
        cancelView.setOnClickListener(this);
        sureView.setOnClickListener(this);
        forgetPwdView.setOnClickListener(this);

        // An empty value means no user was saved, and both labels are then blanked instead of
        // parsed.
        String userInfoStr = SPUtils.getInstance().getString("USER_INFO", "");
        if (StringUtils.isNotEmpty(userInfoStr)) {
            userInfo = JsonUtils.fromJsonToObject(userInfoStr, LoginUserInfo.class);
            nameView.setText(userInfo.getEmpName());
            empNoView.setText(userInfo.getEmpNo());
        } else {
            nameView.setText("");
            empNoView.setText("");
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.tv_cancel) {
            passwordEdit.setText("");
            popupWindow.dismiss();
        } else if (viewId == R.id.tv_forget_pwd) {
            // The saved login name is appended as-is as the account query parameter of the reset
            // page on the current server.
            String account = SPUtils.getInstance().getString("KEY_USER_NAME", "");

            Intent otherWeb = new Intent(activity, ZentariaWebViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", activity.getString(R.string.forget_pwd));
            bundle.putString("url", AppUtils.getCurrentServerUrl() + "appPage/login/forgetPassWord.html?account=" + account);
            otherWeb.putExtras(bundle);
            // Request code 10 lets the host activity recognise the return from the reset page; the
            // popup closes right after the launch.
            activity.startActivityForResult(otherWeb, 10);

            popupWindow.dismiss();
        } else if (viewId == R.id.tv_sure) {
            // Only the hash leaves this class; an entry of ' abc ' is trimmed to 'abc' first. The
            // popup stays open, so the listener decides when to call reset.
            sureListener.onSure(MD5Utils.md5(passwordEdit.getText().toString().trim()));
        }
    }

    public void show(View anchor) {
        popupWindow.show(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public OnSureClickListener sureListener;

    public interface OnSureClickListener {
        void onSure(String psw);
    }

    public void setOnSureClickListener(OnSureClickListener listener) {
        this.sureListener = listener;
    }

    /**
     * Clears the typed password before dismissing, so a later show starts with an empty field.
     */
    public void reset() {
        if (null != popupWindow) {
            passwordEdit.setText("");
            popupWindow.dismiss();
        }
    }


}
