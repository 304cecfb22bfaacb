/*
 * Settings screen that opens the password page, clears cached files after confirmation, shows the
 * app version and stores the notification preference. The button handlers are wired in initView.
 * Cache clearing goes through SettingsPresenter, while the notification flag is read and written
 * directly as a shared preference string.
 */
package com.zentaria.caa.ipebg.eprotal.mine.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.permission.ZentariaAlertDialog;
import com.zentaria.baselib.utils.CommonUtil;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaActivity;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.zentaria.http.bean.VersionBean;

/**
 * 设置界面
 */
public class SettingsActivity extends ZentariaActivity<SettingsView, SettingsPresenter>
        implements SettingsView {

    @Override
    public void initView() {
        //修改密码
        findViewById(R.id.fragment_set0).setOnClickListener(
                v -> {
                    // TID is the stored token, empty when never saved. It is appended as a query
                    // parameter to the password page address under the current server URL.
                    String token = SPUtils.getInstance().getString("TID", "");
                    Intent intent = new Intent(this, ZentariaWebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", getString(R.string.update_password));
                    bundle.putString("url", AppUtils.getCurrentServerUrl() + "appPage/login/passwordUpdate.html?TID=" + token);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
        );
        //清除缓存
        findViewById(R.id.fragment_set3).setOnClickListener(
                v -> new ZentariaAlertDialog().show(this, getString(R.string.del_all_files), getString(R.string.del_cache_tip),
                        (confirm, bundle) -> {
                            if (confirm) {
                                // clearCache runs on a background executor, so the toast appears
                                // without waiting for the deletion to finish.
                                presenter.clearCache();
                                Toast.makeText(this, getString(R.string.already_del), Toast.LENGTH_SHORT).show();
                            }
                        })
        );
        //当前版本号
        TextView versionName = findViewById(R.id.fragment_set_version);
        versionName.setText(CommonUtil.getAppVersionName(this));
        //notification switch
        Switch fragmentNotificationSwitch = findViewById(R.id.fragmentNotification);
        // Stored as the string true or false; an unset value counts as true, so the switch starts
        // on.
        boolean isShowNotification = SPUtils.getInstance(AppUtils.getContext()).getString("NOTIFYSHOW", "true").equals("true");
        fragmentNotificationSwitch.setChecked(isShowNotification);
        // Each toggle writes the new state at once; nothing else on this screen reads it.
        fragmentNotificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                SPUtils.getInstance(AppUtils.getContext()).putString("NOTIFYSHOW", "true");
            } else {
                SPUtils.getInstance(AppUtils.getContext()).putString("NOTIFYSHOW", "false");
            }
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_me_set;
    }

    @Override
    public int getLeftIconRes() {
        return R.mipmap.icon_back;
    }

    @Override
    public SettingsPresenter createPresenter() {
        return new SettingsPresenter();
    }

    @Override
    public boolean showWatermark() {
        return false;
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.setting);
    }

    /**
     * The SettingsView callbacks below have empty bodies, so version and download events from
     * SettingsPresenter change nothing on this screen.
     */
    @Override
    public void hideDownloadDialog() {

    }

    @Override
    public void updateDownloadProgress(int soFarBytes, int totalBytes) {

    }

    @Override
    public void showNewVersion(VersionBean data) {

    }

    @Override
    public void showDownloadDialog() {

    }

    @Override
    public void onLatestVersion() {

    }
}
