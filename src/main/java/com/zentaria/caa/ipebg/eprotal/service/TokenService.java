/*
 * Checks the saved login token against the server when the service is created, at most once per
 * saved time window. onCreate compares the current time with the time saved under
 * KEY_TOKEN_UPDATE_TIME and, when none is saved or that time has passed, starts a thread that
 * calls tokenValid with the saved JID. The reply then moves the saved time forward or clears it.
 * Bound clients reach the service instance through MyBinder.
 */
package com.zentaria.caa.ipebg.eprotal.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.http.ZentariaHttpClient;
import com.zentaria.http.bean.HttpResult;
import com.zentaria.http.interfaces.OnAppResultListener;
import com.google.gson.Gson;

public class TokenService extends Service {
    private String TAG = "TokenService";
    private Thread thread = null;
    private MyBinder myBinder = new MyBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    /**
     * Returned from onBind so a bound client can call getService and use this service object.
     */
    public class MyBinder extends Binder {

        public TokenService getService() {
            return TokenService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        long timeMillis = System.currentTimeMillis();

        String updateTime = SPUtils.getInstance().get("KEY_TOKEN_UPDATE_TIME", "");
        boolean isUpdate = true;
        // An empty value means no check has saved a time yet, so the check runs; a saved time
        // still ahead of now skips it. E.g. a saved 5000 at now 4000 returns early, while at now
        // 6000 the thread starts.
        if (StringUtils.isNotEmpty(updateTime)) {
            if (timeMillis < Long.parseLong(updateTime)) {
                isUpdate = false;
            }
        }
        if (!isUpdate) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String token = SPUtils.getInstance().get("JID", "");
                ZentariaHttpClient.getInstance().loadAppClient()
                        .tokenValid(token, new OnAppResultListener<HttpResult>() {
                            @Override
                            public void onSuccess(HttpResult result) {
                                if (result == null) {
                                    return;
                                }

                                if (result.getState().equals("SUCCESS")) {
                                    CLogUtil.log(TAG, "autoLogin=" + new Gson().toJson(result));

                                    String updateTime = SPUtils.getInstance().get("KEY_TOKEN_UPDATE_TIME", "");
                                    if (StringUtils.isEmpty(updateTime)) {

                                        SPUtils.getInstance().save("KEY_TOKEN_UPDATE_TIME", "" + System.currentTimeMillis());
                                    } else {
                                        // The next time is built from the saved time, not from
                                        // now. A saved 1000000 becomes 1300000 however late the
                                        // reply comes. The first success only saves the current
                                        // time, so the next onCreate still runs the check.
                                        Long nextUpdateTime = Long.parseLong(updateTime) + 300000L;
                                        SPUtils.getInstance().save("KEY_TOKEN_UPDATE_TIME", "" + nextUpdateTime);
                                    }

                                } else if (result.getState().equals("TOKEN_UNVALID")) {
                                    // Clearing the time makes the next onCreate run the check
                                    // again, since an empty value never skips it.
                                    SPUtils.getInstance().remove("KEY_TOKEN_UPDATE_TIME");
                                }
                            }

                            // A failed request leaves the saved time as it was.
                            @Override
                            public void onError(Throwable ex) {

                            }
                        });
            }
        });
        thread.start();
    }
}
