/*
 * Callbacks the home presenter drives: version-check completion, download progress, the update
 * prompt and the two auto-login failure prompts.
 */
package com.zentaria.caa.ipebg.eprotal.main.fragment;

import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaView;
import com.zentaria.http.bean.VersionBean;

public interface HomeView extends ZentariaView {

    void onVersionChecked();

    void showProgress();

    void updateProgress(int soFarBytes, int totalBytes);

    void dismissProgress();

    void showUpdateDialog(VersionBean updateBean);

    void showAutoLoginError(String error);

    void showAutoLoginFailed();
}
