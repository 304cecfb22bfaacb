/*
 * Screen callbacks driven by APPresenter: cached or fresh group lists, item state, download
 * loading and progress, and refresh indicators.
 */
package com.zentaria.caa.ipebg.eprotal.app.fragment;

import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaView;
import com.zentaria.http.bean.ExpandableGroupEntity;

import java.util.List;

public interface AppView extends ZentariaView {

    void showAppList(List<ExpandableGroupEntity> mList, boolean isCached);

    void updateState(boolean isSuccess, int positon);

    void showLoading();

    void hideLoading();

    void updateProgress(int curr, int total);

    void showRefreshing();

    void hideRefreshing();
}
