/*
 * Declares the callbacks MePresenter uses to hand the profile page its function list, user info
 * and AI service entry, on top of ZentariaView's own.
 */
package com.zentaria.caa.ipebg.eprotal.mine.fragment;

import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaView;
import com.zentaria.http.bean.AiBean;
import com.zentaria.http.bean.IndexFunctionBean;
import com.zentaria.http.bean.LoginUserInfo;

import java.util.ArrayList;

public interface MeView extends ZentariaView {

    void showFunctions(ArrayList<IndexFunctionBean> functionList);
    void showUserInfo(LoginUserInfo userInfo);
    void showAiBean(AiBean bean);
}
