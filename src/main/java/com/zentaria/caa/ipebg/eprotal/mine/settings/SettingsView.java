package com.zentaria.caa.ipebg.eprotal.mine.settings;

import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaView;
import com.zentaria.http.bean.VersionBean;

/**
 * 设置页面View接口
 */
public interface SettingsView extends ZentariaView {
    /**
     * 隐藏下载弹窗
     */
    void hideDownloadDialog();

    /**
     * 更新下载对话框进度
     *
     * @param soFarBytes  已下载
     * @param totalBytes 总大小
     */
    void updateDownloadProgress(int soFarBytes, int totalBytes);

    /**
     * 检测到新版本
     */
    void showNewVersion(VersionBean data);

    /**
     * 显示下载对话框
     */
    void showDownloadDialog();

    /**
     * 应用已经是最新版本
     */
    void onLatestVersion();
}
