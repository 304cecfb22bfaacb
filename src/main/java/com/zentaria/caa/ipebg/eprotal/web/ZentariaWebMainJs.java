/*
 * Bridge object whose @JavascriptInterface methods page script in a WebView can call; WebView runs
 * them on its own background thread, not the UI thread. Each call does one of three things. It
 * starts an activity from the held MvpActivity, reads or writes a string in SPUtils storage, or
 * sends a local broadcast with a fixed action for a receiver registered elsewhere. Storage is the
 * state the calls share. getToken sets JID, which the token methods send back out. getUserInfo
 * writes the account JSON that getClickRate reads, and the empNo that WebPresenter puts in zip
 * names. getRequestToken keeps a page counter in KEY_WEBVIEW_ID.
 */
package com.zentaria.caa.ipebg.eprotal.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.utils.CommonUtil;
import com.zentaria.baselib.utils.DeviceUtils;
import com.zentaria.baselib.utils.json.JsonUtils;
import com.zentaria.caa.ipebg.eprotal.main.MainActivity;
import com.zentaria.caa.ipebg.eprotal.mine.qr.ScanQRCodeActivity;
import com.zentaria.caa.ipebg.eprotal.silentFace.MainCarmeraActivity;
import com.zentaria.http.bean.AppRecordBean;
import com.zentaria.http.bean.UserAccountBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hannesdorfmann.mosby.mvp.MvpActivity;
import com.umeng.message.PushAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * webview中js与原生交互进行的部分功能业务代码分类
 */
public class ZentariaWebMainJs {

    /**
     * Host activity; activities started for a result report back to its onActivityResult under the
     * request codes used below, and getCloseActivity finishes it.
     */
    public MvpActivity activity;
    public String tag = ZentariaWebMainJs.class.getSimpleName();

    public ZentariaWebMainJs(MvpActivity activity, String page) {
        this.activity = activity;
    }

    /**
     * 扫描二维码
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void codeScanAssets() {
        // The scanner gets "codeScanAssets" as its "key" extra and returns its result to the host
        // under request code 103.
        CLogUtil.log("getOtherWeb","codeScanAssets----");
        Intent intent = new Intent(activity, ScanQRCodeActivity.class);
        intent.putExtra("key", "codeScanAssets");
        activity.startActivityForResult(intent, 103);
    }

    /**
     * 打电话
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getCallPhone(String json) {
        // The argument is forwarded unparsed as the "phone" extra; placing the call is left to the
        // broadcast's receiver.
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(new Intent("BRODCAST_ACTION_CALLPHONE_MAIN").putExtra("phone", json));
    }

    /**
     * 记录点击信息
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getClickRate(String json) {
        // Appends one click record to the JSON list stored under APP_RECORD_INFOS. Each record is
        // stamped with the user's type and with the current time in epoch milliseconds as a
        // string.
        CLogUtil.log(tag,"getClickRate="+json);
        try {
            AppRecordBean appRecordBean = JsonUtils.fromJsonToObject(json, AppRecordBean.class);
            Gson gson = new Gson();
            // The user type comes from the account JSON saved by getUserInfo; it stays "" when
            // nothing is saved or the saved account has no type.
            String accountJson = SPUtils.getInstance(AppUtils.getContext()).getString("KEY_USERACCOUNT_INFO", "");
            String userType = "";
            if (StringUtils.isNotEmpty(accountJson)) {
                UserAccountBean userAccountBean = gson.fromJson(accountJson, new TypeToken<UserAccountBean>() {
                }.getType());
                if (userAccountBean != null && StringUtils.isNotEmpty(userAccountBean.getUserType())) {
                    userType = userAccountBean.getUserType();
                }
            }
            appRecordBean.setUserType(userType);
            appRecordBean.setCurrentTime(System.currentTimeMillis() + "");
            ArrayList<AppRecordBean> infobeans;
            // An empty store starts a new one-element list; otherwise the stored list is parsed
            // and the record appended, so each call grows the stored JSON by one entry.
            String spString = SPUtils.getInstance().getString("APP_RECORD_INFOS","");
            if(StringUtils.isNotEmpty(spString)){
                infobeans = gson.fromJson(spString, new TypeToken<ArrayList<AppRecordBean>>() {
                }.getType());
                if(infobeans!=null){
                    infobeans.add(appRecordBean);
                }
            }else{
                infobeans = new ArrayList<>();
                infobeans.add(appRecordBean);
            }
            //记录
            SPUtils.getInstance().putString("APP_RECORD_INFOS",gson.toJson(infobeans));
        } catch (Exception ex) {
            // Any exception in these steps is only printed, and the record is not saved.
            ex.printStackTrace();
        }
    }

    /**
     * 关闭当前页面并返回结果
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getCloseActivity() {
        // RESULT_OK is set before finish so the activity that started this one receives a success
        // result.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /**
     * 获取机型版本信息
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getDeviceInfo() {
        // The device JSON from CommonUtil gets deviceToken and deviceId added. If that JSON is
        // empty or not valid, it is stored and broadcast unchanged.
        String deviceInfo = CommonUtil.getDeviceInfo();
        if(StringUtils.isNotEmpty(deviceInfo)){
            try {
                JSONObject jsonObject = new JSONObject(deviceInfo);
                String token = SPUtils.getInstance().getString("push_token","");
                // deviceToken prefers the stored push_token and falls back to the push agent's
                // registration id only when that is empty.
                jsonObject.put("deviceToken", StringUtils.isEmpty(token) ? PushAgent.getInstance(activity.getApplicationContext()).getRegistrationId() : token);
                jsonObject.put("deviceId", DeviceUtils.getDeviceId(AppUtils.getContext()));
                deviceInfo = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        CLogUtil.log(this.tag,"getDeviceInfo="+deviceInfo);
        // The same string is kept under DEVICE_INFO and sent as the "deviceInfo" extra.
        SPUtils.getInstance(AppUtils.getContext()).putString("DEVICE_INFO",deviceInfo);
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(new Intent("BRODCAST_ACTION_DEVICEINFO_MAIN").putExtra("deviceInfo",deviceInfo));
    }


    /**
     * 下载文件
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getDownloadFile(String fileId) {
        CLogUtil.log(this.tag,"fileId="+fileId);
        // Only the id is passed on; the download itself is left to whatever receives this
        // broadcast.
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(new Intent("BRODCAST_ACTION_DOWN_FILE_MAIN").putExtra("fileId",fileId));
    }

    /**
     * 调用人脸识别
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getFace(String json) {
        try {
            CLogUtil.log("codeScanFace" ,"======codeScanFace===="+json);
            // The face camera starts with no extras, so the json argument is only logged; its
            // result returns to the host under request code 101.
            Intent intent = new Intent(activity, MainCarmeraActivity.class);
            activity.startActivityForResult(intent, 101);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 回到主页面
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getGoHome() {
        CLogUtil.log("goHome" ,"goHome");
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front and finishes the activities above
        // it, and NEW_TASK is added as well. Activity.RESULT_OK is -1, and a negative request code
        // means no result is delivered back, so this acts as a plain start.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(intent, Activity.RESULT_OK);
    }

    /**
     * gps 定位
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getLocation() {
        // The locate request carries no extras, and no location is returned from this method.
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(new Intent("BRODCAST_ACTION_GPS_LOCATE_MAIN"));
    }

    /**
     * 集成其他界面
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getOtherWeb(String json) {
        // Opens a nested ZentariaWebViewActivity from a JSON page description, after first
        // broadcasting a token-validity request. The raw JSON goes in as "data", and the eight
        // settings are copied out as in WebPresenter.startWebView, with "" for missing keys.
        CLogUtil.log("getOtherWeb","json="+json);
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(new Intent("BRODCAST_REQUEST_TOEKN_VALID_MAIN"));
        Intent intent = new Intent(activity, ZentariaWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("data", json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String url = jsonObject.has("url") ? jsonObject.getString("url") : "";
            // KEY_CURRENT_YM holds the current server base; when it is empty,
            // AppUtils.initServerUrl is called and the value is read again.
            String currentYm = SPUtils.getInstance().getString("KEY_CURRENT_YM", "");
            if (StringUtils.isEmpty(currentYm)) {
                AppUtils.initServerUrl();
                currentYm = SPUtils.getInstance().getString("KEY_CURRENT_YM", "");
            }
            if (StringUtils.isNotEmpty(url)) {
                // A URL that does not already contain the current base has one of two fixed
                // prefixes replaced by it. For base "B/", "<prefix>page?id=1" becomes
                // "B/page?id=1". If the base is still empty, contains("") is true and no rewrite
                // happens.
                if (!url.contains(currentYm)) {
                    if (url.contains("https://hr.example/app/")) {
                        url = url.replace("https://hr.example/app/", currentYm);
                    } else if (url.contains("https://learning.example:8443/app/")) {
                        url = url.replace("https://learning.example:8443/app/", currentYm);
                    }
                }
            }
            bundle.putString("url", url);
            bundle.putString("title", jsonObject.has("title") ? jsonObject.getString("title") : "");
            bundle.putString("close", jsonObject.has("close") ? jsonObject.getString("close") : "");
            bundle.putString("addWater", jsonObject.has("addWater") ? jsonObject.getString("addWater") : "");
            bundle.putString("verifyFlag", jsonObject.has("verifyFlag") ? jsonObject.getString("verifyFlag") : "");
            bundle.putString("pullRefresh", jsonObject.has("pullRefresh") ? jsonObject.getString("pullRefresh") : "");
            bundle.putString("loadMore", jsonObject.has("loadMore") ? jsonObject.getString("loadMore") : "");
            bundle.putString("refreshMsg", jsonObject.has("refreshMsg") ? jsonObject.getString("refreshMsg") : "");
        } catch (JSONException e) {
            // Malformed JSON leaves only "data" in the bundle, and the page is still opened.
            e.printStackTrace();
        }
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(intent, 304);
    }

    /**
     * 获取token接口
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getRequestToken() {
        // Sends the stored JID together with a new page id, then saves that id.
        String token = SPUtils.getInstance(AppUtils.getContext()).getString("JID", "");
        //更新webViewId：逐步+1，页面的id从1起
        String webViewId = Integer.parseInt(SPUtils.getInstance(AppUtils.getContext()).getString("KEY_WEBVIEW_ID","0"))+1+"";
        Intent intent = new Intent("BRODCAST_ACTION_TOKENINFO_MAIN");
        intent.putExtra("JID",token);
        intent.putExtra("WEBVIEWID",webViewId);
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
        // Saved only after the broadcast, so the next call continues from this id.
        SPUtils.getInstance(AppUtils.getContext()).putString("KEY_WEBVIEW_ID",webViewId);
    }

    /**
     * Android版 获取token接口
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getRequestToken_android(String json) {
        // Same broadcast as getRequestToken, but the page id is the caller's argument and the
        // stored counter is neither read nor changed.
        String token = SPUtils.getInstance(AppUtils.getContext()).getString("JID", "");
        Intent intent = new Intent("BRODCAST_ACTION_TOKENINFO_MAIN");
        intent.putExtra("JID",token);
        intent.putExtra("WEBVIEWID",json);
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
    }

    /**
     * 设置JID token接口
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getToken(String json) {
        // The argument is stored as-is as the JID token, which getRequestToken and
        // getRequestToken_android send back out.
        SPUtils.getInstance(AppUtils.getContext()).putString("JID", json);
    }

    /**
     * 存储用户信息
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getUserInfo(String json) {
        // The raw JSON is stored under KEY_USERACCOUNT_INFO even when no account is parsed from
        // it. TID and empNo are written only when parsing yields an account.
        UserAccountBean accountBean = JsonUtils.fromJsonToObject(json, UserAccountBean.class);
        if (accountBean != null) {
            SPUtils.getInstance(AppUtils.getContext()).putString("TID", accountBean.getTID());
        }
        SPUtils.getInstance(AppUtils.getContext()).putString("KEY_USERACCOUNT_INFO", json);
        if (accountBean != null) {
            SPUtils.getInstance(AppUtils.getContext()).putString("empNo", accountBean.getAccount());
        }
    }

    /**
     * 身份认证
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getVerify(String json) {
        CLogUtil.log(this.tag,"verify:json="+json);
        Bundle bundle = new Bundle();
        bundle.putString("data", json);
        String verifyFlag ="";
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing verifyFlag or malformed JSON leaves "", which matches no branch below, so
            // the call then does nothing.
            verifyFlag = jsonObject.has("verifyFlag") ? jsonObject.getString("verifyFlag") : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // notValid opens the page through getOtherWeb; the other three modes each send their own
        // broadcast, carrying the raw JSON as "data".
        if(verifyFlag.equals("notValid")){//未验证
            getOtherWeb(json);
        }else if(verifyFlag.equals("face")){//单人脸
            Intent intent = new Intent("BRODCAST_ACTION_VERIFY_FACE_MAIN");
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
        }else if(verifyFlag.equals("password")){//单密码
            Intent intent = new Intent("BRODCAST_ACTION_VERIFY_PWD_MAIN");
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
        }else if(verifyFlag.equals("faceAndPassword")){//密码+人脸
            Intent intent = new Intent("BRODCAST_ACTION_VERIFY_FACE_AND_PWD_MAIN");
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
        }
    }

    /**
     * 加载access_token接口
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String loadAccessToken() {
        // The value goes straight back to the calling script, or "" when no Authorization value is
        // stored.
        return SPUtils.getInstance(AppUtils.getContext()).getString("Authorization", "");
    }

    /**
     * 加载token android接口
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void loadToken_android(String json) {
        String token = SPUtils.getInstance(AppUtils.getContext()).getString("JID", "");
    }
}
