/*
 * Bridge object whose @JavascriptInterface methods a web page calls to reach native features; the
 * WebView invokes them on its bridge thread, not the UI thread. Most methods post local broadcasts
 * for decoded data, location, picture saving, downloads, token, device info, phone calls and
 * verification, leaving the work to receivers elsewhere in the app. Others start activities on the
 * hosting MvpActivity with request codes 101, 103, 304 or -1. State is shared through SPUtils
 * preferences: getToken and getUserInfo write JID, TID, empNo and KEY_USERACCOUNT_INFO, which
 * later calls read, so a page must supply them before calling methods that depend on them.
 */
package com.zentaria.caa.ipebg.eprotal.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.utils.CommonUtil;
import com.zentaria.baselib.utils.DeviceUtils;
import com.zentaria.baselib.utils.EncodeServiceUtil;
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

public class ZentariaWebJs {
    public String TAG = "ZentariaWebJs";

    public MvpActivity activity;

    /**
     * The activity hosts the WebView and receives every launch made here, so its onActivityResult
     * must route these request codes.
     */
    public ZentariaWebJs(MvpActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getCloseActivity() {
        // RESULT_OK tells whoever started this page that the flow completed.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getDataString(String dataStr) {
        // Decryption takes the stored employee number and JID as inputs; if it throws, an empty
        // string is broadcast in place of the decoded data.
        String empNo = SPUtils.getInstance().getString("empNo", "");
        String jid = SPUtils.getInstance().getString("JID", "");
        String decodeStr= "";
        try {
            decodeStr = EncodeServiceUtil.decryptWithTimeFallback(empNo, dataStr, jid, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("BRODCAST_ACTION_DECODEDATA").putExtra("dataStr", decodeStr);
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getFace(String empNo) {
        try {
            // The employee number is only logged; the camera activity gets no extras and answers
            // under request code 101.
            CLogUtil.d("codeScanFace", "======codeScanFace====" + empNo);
            Intent intent = new Intent(activity, MainCarmeraActivity.class);
            activity.startActivityForResult(intent, 101);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void codeScanAssets() {
        CLogUtil.d("getOtherWeb", "codeScanAssets----");
        Intent intent = new Intent(activity, ScanQRCodeActivity.class);
        // The key extra tells the scanner which flow started it; its result returns under 103.
        intent.putExtra("key", "codeScanAssets");
        activity.startActivityForResult(intent, 103);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getClickRate(String json) {
        CLogUtil.d(TAG, "getClickRate=" + json);
        try {
            // Appends one click record to the JSON list kept under APP_RECORD_INFOS, giving it the
            // stored user type, or an empty string, and the current time in milliseconds as text.
            Gson gson = new Gson();
            AppRecordBean appRecordBean = JsonUtils.fromJsonToObject(json, AppRecordBean.class);
            String userAccountStr = SPUtils.getInstance(AppUtils.getContext()).getString("KEY_USERACCOUNT_INFO", "");
            UserAccountBean bean = null;
            if (StringUtils.isNotEmpty(userAccountStr)) {
                bean = gson.fromJson(userAccountStr, new TypeToken<UserAccountBean>() {
                }.getType());
            }
            appRecordBean.setUserType(bean != null && StringUtils.isNotEmpty(bean.getUserType()) ? bean.getUserType() : "");
            appRecordBean.setCurrentTime(System.currentTimeMillis() + "");
            // An empty stored value starts a new one-element list; otherwise the stored list is
            // parsed, extended and written back whole.
            String appRecordInfoStr = SPUtils.getInstance().getString("APP_RECORD_INFOS", "");
            ArrayList<AppRecordBean> appRecordBeans;
            if (StringUtils.isNotEmpty(appRecordInfoStr)) {
                appRecordBeans = gson.fromJson(appRecordInfoStr, new TypeToken<ArrayList<AppRecordBean>>() {
                }.getType());
                if (appRecordBeans != null) {
                    appRecordBeans.add(appRecordBean);
                }
            } else {
                appRecordBeans = new ArrayList<>();
                appRecordBeans.add(appRecordBean);
            }
            SPUtils.getInstance().putString("APP_RECORD_INFOS", gson.toJson(appRecordBeans));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String loadAccessToken() {
        // Returned synchronously to the page; an empty string means no Authorization value is
        // stored.
        return SPUtils.getInstance(AppUtils.getContext()).getString("Authorization", "");
    }


    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void loadToken_android(String para) {
        SPUtils.getInstance(AppUtils.getContext()).getString("JID", "");
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getLocation() {
        // The receiver does the locating; nothing comes back to the page from this call.
        Intent intent = new Intent("BRODCAST_ACTION_GPS_LOCATE");
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getSavePic(String dataStr) {
        // Only input with a comma is handled, and the text between the first and second comma is
        // broadcast; for 'data:image/png;base64,AAAA' that is 'AAAA'.
        if (!TextUtils.isEmpty(dataStr) && dataStr.contains(",")) {
            String[] dataArr = dataStr.split(",");
            String realData = dataArr[1];
            Intent intent = new Intent("BRODCAST_ACTION_SAVEPIC").putExtra("dataStr", realData);
            LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
        }
    }


    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getDownloadFile(String fileId) {
        CLogUtil.d(TAG, "fileId=" + fileId);
        // The id is broadcast unchanged for the download receiver.
        Intent intent = new Intent("BRODCAST_ACTION_DOWN_FILE").putExtra("fileId", fileId);
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getDownloadFileCommon(String json) {
        // Expects at least two commas, since three parts are read below.
        CLogUtil.d(TAG, "params=" + json);

        // The URL may hold commas: only the last two part the id and the suffix (which may be empty).
        String[] paramArr = json.split(",(?=[^,]*(,[^,]*)?$)", -1);
        CLogUtil.d(TAG, "params=" + paramArr.length);
        // 'u1,u2,id,jpg' gives url 'u1,u2', id 'id' and suffix 'jpg'; 'u,id,' gives an empty
        // suffix, because the limit -1 keeps trailing empty parts.
        String url = paramArr[0];
        String fileId = paramArr[1];
        String suffix = paramArr[2];

        Intent intent = new Intent("BRODCAST_ACTION_DOWN_FILE_COMMON");
        intent.putExtra("fileId", fileId);
        intent.putExtra("fileUrl", url);
        intent.putExtra("fileSuffix", suffix);
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getToken(String jid) {
        // Stores the page's session id under JID, which getDataString and getRequestToken read
        // later.
        SPUtils.getInstance(AppUtils.getContext()).putString("JID", jid);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getRequestToken() {
        // The stored JID goes back by broadcast rather than as a return value.
        String authorization = SPUtils.getInstance(AppUtils.getContext()).getString("JID", "");
        Intent intent = new Intent("BRODCAST_ACTION_TOKENINFO").putExtra("JID", authorization);
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getUserInfo(String json) {
        // The raw JSON is stored even when it does not parse; TID and empNo are written only for a
        // parsed bean, and empNo takes the account field that getDataString reads later.
        UserAccountBean data = JsonUtils.fromJsonToObject(json, UserAccountBean.class);
        if (data != null) {
            SPUtils.getInstance(AppUtils.getContext()).putString("TID", data.getTID());
        }
        SPUtils.getInstance(AppUtils.getContext()).putString("KEY_USERACCOUNT_INFO", json);
        if (data != null) {
            SPUtils.getInstance(AppUtils.getContext()).putString("empNo", data.getAccount());
        }
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getDeviceInfo() {
        // When the base info is JSON it gains the push token, the stored push_token or else the
        // push SDK registration id, plus the device id; a parse failure keeps the plain string.
        // Either way it is cached under DEVICE_INFO and broadcast.
        String deviceInfo = CommonUtil.getDeviceInfo();
        if (StringUtils.isNotEmpty(deviceInfo)) {
            try {
                JSONObject obj = new JSONObject(deviceInfo);
                String deviceToken = SPUtils.getInstance().getString("push_token", "");
                obj.put("deviceToken", StringUtils.isEmpty(deviceToken) ? PushAgent.getInstance(activity.getApplicationContext()).getRegistrationId() : deviceToken);
                obj.put("deviceId", DeviceUtils.getDeviceId(AppUtils.getContext()));
                deviceInfo = obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        CLogUtil.d(TAG, "getDeviceInfo=" + deviceInfo);
        SPUtils.getInstance(AppUtils.getContext()).putString("DEVICE_INFO", deviceInfo);
        Intent intent = new Intent("BRODCAST_ACTION_DEVICEINFO").putExtra("deviceInfo", deviceInfo);
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getCallPhone(String para) {
        // The number is passed on unchanged; the receiver decides how to dial it.
        Intent intent = new Intent("BRODCAST_ACTION_CALLPHONE").putExtra("phone", para);
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getVerify(String json) {
        CLogUtil.d(TAG, "verify:json=" + json);
        Bundle bundle = new Bundle();
        bundle.putString("data", json);
        // A missing flag or unparseable JSON leaves the flag empty, which matches no branch, so
        // the call then does nothing.
        String verifyFlag = "";
        try {
            JSONObject obj = new JSONObject(json);
            verifyFlag = obj.has("verifyFlag") ? obj.getString("verifyFlag") : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // notValid opens the page directly; face, password and faceAndPassword each broadcast the
        // full JSON under data to the matching verification flow.
        if (verifyFlag.equals("notValid")) {
            getOtherWeb(json);
            return;
        }

        if (verifyFlag.equals("face")) {
            Intent intent = new Intent("BRODCAST_ACTION_VERIFY_FACE");
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
            return;
        }
        if (verifyFlag.equals("password")) {
            Intent intent = new Intent("BRODCAST_ACTION_VERIFY_PWD");
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
            return;
        }
        if (verifyFlag.equals("faceAndPassword")) {
            Intent intent = new Intent("BRODCAST_ACTION_VERIFY_FACE_AND_PWD");
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
        }
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void loginByFace(String empNo) {
        CLogUtil.d(TAG, "empNo=" + empNo);
        // Forwards the employee number to the face-login receiver.
        Intent intent = new Intent("BROADCAST_ACTION_VERIFY_FACE_LOGIN");
        intent.putExtra("empNo", empNo);
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getGoHome() {
        CLogUtil.d("goHome","goHome");
        Intent intent=new Intent(activity, MainActivity.class);
        // CLEAR_TOP with NEW_TASK brings back an existing MainActivity and finishes activities
        // above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A negative request code makes this behave like startActivity, so no result is delivered.
        activity.startActivityForResult(intent,-1);

    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getOtherWeb(String json) {
        CLogUtil.d("getOtherWeb","json="+json);
        // Asks a receiver to check token validity; sendBroadcast does not wait, so the page below
        // opens without waiting for the check.
        final Intent intent = new Intent("BRODCAST_REQUEST_TOEKN_VALID");
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);

        Intent otherWeb = new Intent(activity, ZentariaWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("data", json);
        try {
            JSONObject obj = new JSONObject(json);
            String url = obj.has("url") ? obj.getString("url") : "";
            // KEY_CURRENT_YM holds the current base address; when empty, initServerUrl is called
            // to fill it before the URL is rewritten.
            String oldYM = SPUtils.getInstance().getString("KEY_CURRENT_YM", "");
            if (StringUtils.isEmpty(oldYM)) {
                AppUtils.initServerUrl();
                oldYM = SPUtils.getInstance().getString("KEY_CURRENT_YM", "");
            }
            // 将旧域名替换为当前域名
            if (StringUtils.isNotEmpty(url) && !url.contains(oldYM)) {
                // Only the first matching old prefix is replaced, and only when the URL lacks the
                // current base; the rest of the path is kept after the new base.
                if (url.contains("https://portal-one.example/eportal-app/")) {
                    url = url.replace("https://portal-one.example/eportal-app/", oldYM);
                } else if (url.contains("https://portal-two.example:8443/eportal-app/")) {
                    url = url.replace("https://portal-two.example:8443/eportal-app/", oldYM);
                }
            }

            // Each option defaults to an empty string when absent; a JSON error stops filling at
            // that point, keeping data and whatever keys were already put.
            bundle.putString("url", url);
            String title = obj.has("title") ? obj.getString("title") : "";
            bundle.putString("title", title);
            String close = obj.has("close") ? obj.getString("close") : "";
            bundle.putString("close", close);
            String addWater = obj.has("addWater") ? obj.getString("addWater") : "";
            bundle.putString("addWater", addWater);

            String verifyFlag = obj.has("verifyFlag") ? obj.getString("verifyFlag") : "";
            bundle.putString("verifyFlag", verifyFlag);

            String pullRefresh = obj.has("pullRefresh") ? obj.getString("pullRefresh") : "";
            bundle.putString("pullRefresh", pullRefresh);

            String loadMore = obj.has("loadMore") ? obj.getString("loadMore") : "";
            bundle.putString("loadMore", loadMore);

            String refreshMsg = obj.has("refreshMsg") ? obj.getString("refreshMsg") : "";
            bundle.putString("refreshMsg", refreshMsg);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        otherWeb.putExtras(bundle);
        otherWeb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 304 marks launches made by this method for the host activity.
        activity.startActivityForResult(otherWeb, 304);
    }

}
