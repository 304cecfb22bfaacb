/*
 * Fetches the profile page's data for MeView through the shared HTTP client: the function list for
 * "mypage", the user's info and the AI service entry, and it also sends logout. Every request
 * reads the stored TID, and view callbacks run only while a view is present. loadFunctions and
 * loadUserInfo hide the loading indicator themselves, while loadAiServer leaves that to the view's
 * showAiBean and onError. User info is cached in SPUtils before the view receives it.
 */
package com.zentaria.caa.ipebg.eprotal.mine.fragment;

import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.utils.json.JsonUtils;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaPresenter;
import com.zentaria.http.ZentariaHttpClient;
import com.zentaria.http.bean.AiBean;
import com.zentaria.http.bean.HttpResult;
import com.zentaria.http.bean.IndexFunctionBean;
import com.zentaria.http.bean.LoginUserInfo;
import com.zentaria.http.interfaces.OnAppResultListener;
import com.google.gson.Gson;

import java.util.ArrayList;

public class MePresenter extends ZentariaPresenter<MeView> {

    public String logTag = "MePresenter";

    /**
     * Calls showFunctions only for a SUCCESS state with a non-empty list, so an empty or failed
     * result keeps the current web views; loading is hidden after every onSuccess.
     */
    public void loadFunctions() {
        CLogUtil.log(logTag, "加载数据-我的");
        if (isViewAttached() & getView() != null) {
            getView().showLoading();
        }
        // Unlike loadUserInfo, the request is sent even when TID is empty.
        String tid = SPUtils.getInstance().getString("TID", "");

        // Logs only whether a TID exists, never its value.
        CLogUtil.log(logTag, "TID: " + (StringUtils.isEmpty(tid) ? "" : "***"));
        ZentariaHttpClient.getInstance().getAppRetrofitClient().getIndexFunctions(tid, "mypage", new OnAppResultListener<HttpResult<ArrayList<IndexFunctionBean>>>() {
            @Override
            public void onSuccess(HttpResult<ArrayList<IndexFunctionBean>> httpResult) {
                CLogUtil.log(logTag, "onSuccess: " + new Gson().toJson(httpResult));
                if (httpResult.getState().equals("SUCCESS")) {
                    if (httpResult.getData() != null && httpResult.getData().size() > 0) {
                        ArrayList<IndexFunctionBean> dataList = httpResult.getData();
                        if (isViewAttached() & getView() != null) {
                            getView().showFunctions(dataList);
                        }
                    }
                }
                if (isViewAttached() & getView() != null) {
                    getView().hideLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                // onError("") lets MeFragment stop the refresh spinner before loading is hidden.
                if (getView() != null) {
                    getView().onError("");
                    getView().hideLoading();
                }
            }
        });
    }

    public void loadUserInfo() {
        CLogUtil.log(logTag, "加载数据，我的-loadUserInfo");
        if (isViewAttached() && getView() != null) {
            CLogUtil.log(logTag, "加载数据，我的-loadUserInfo1111");
            getView().showLoading();
        }
        CLogUtil.log(logTag, "加载数据，我的-loadUserInfo222");
        String tid = SPUtils.getInstance().getString("TID", "");
        CLogUtil.log(logTag, "加载数据，我的-loadUserInfo，TID=" + (StringUtils.isEmpty(tid) ? "" : "***"));
        // Without a TID, no request is made and loading is hidden immediately.
        if (StringUtils.isEmpty(tid)) {
            if (isViewAttached() && getView() != null) {
                getView().hideLoading();
            }
            return;
        }
        ZentariaHttpClient.getInstance().getAppRetrofitClient().getUserInfo(tid, new OnAppResultListener<HttpResult<LoginUserInfo>>() {
            @Override
            public void onSuccess(HttpResult<LoginUserInfo> httpResult) {
                CLogUtil.log(logTag, "loadUserInfo.onSuccess" + new Gson().toJson(httpResult));
                if (httpResult.getState().equals("SUCCESS")) {
                    if (httpResult.getData() != null) {
                        // Cached before showUserInfo so that bindUserInfo, which reads
                        // KEY_HEADICON, sees the new avatar URL.
                        SPUtils.getInstance().putString("USER_INFO", JsonUtils.toJson(httpResult.getData()));
                        SPUtils.getInstance().putString("KEY_HEADICON", httpResult.getData().getPicUrl());
                        if (isViewAttached() && getView() != null) {
                            getView().showUserInfo(httpResult.getData());
                        }
                    }
                }
                if (isViewAttached() && getView() != null) {
                    getView().hideLoading();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                CLogUtil.log(logTag, "loadAppClient.error" + throwable.getLocalizedMessage());
                if (isViewAttached() && getView() != null) {
                    getView().hideLoading();
                }
            }
        });
    }

    /**
     * Results are only logged, nothing is sent when TID is empty, and the stored push_token goes
     * along with the request.
     */
    public void logout() {
        String tid = SPUtils.getInstance().getString("TID", "");
        String fcmToken = SPUtils.getInstance().getString("push_token", "");
        if (StringUtils.isEmpty(tid)) {
            return;
        }
        ZentariaHttpClient.getInstance().getAppRetrofitClient().logout(tid, fcmToken, new OnAppResultListener<HttpResult>() {
            @Override
            public void onSuccess(HttpResult httpResult) {
                CLogUtil.log(logTag, "=====logout==httpResult====" + httpResult.getResult());
            }

            @Override
            public void onError(Throwable throwable) {
                CLogUtil.log(logTag, "=====logout==throwable====" + throwable.getLocalizedMessage());
            }
        });
    }

    public void loadAiServer() {
        if (isViewAttached() && getView() != null) {
            getView().showLoading();
        }
        String tid = SPUtils.getInstance().getString("TID", "");
        // getData may be null, in which case showAiBean only hides loading.
        ZentariaHttpClient.getInstance().getAppRetrofitClient().getAiServer(tid, new OnAppResultListener<HttpResult<AiBean>>() {
            @Override
            public void onSuccess(HttpResult<AiBean> httpResult) {
                if (httpResult != null) {
                    CLogUtil.log(logTag, "onSuccess: " + new Gson().toJson(httpResult));
                    AiBean bean = httpResult.getData();
                    if (isViewAttached() && getView() != null) {
                        getView().showAiBean(bean);

                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // MeFragment.onError hides loading and finishes the refresh spinner.
                if (isViewAttached() && getView() != null) {
                    getView().onError("");
                }
            }
        });
    }
}
