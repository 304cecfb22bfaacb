/*
 * Connects the app to the push SDK. preInit does the early setup step with the app key; initPush
 * does full setup with key and message secret, installs the message and click handlers, then
 * registers the device and saves its token under "push_token". The message handler only logs after
 * default handling. Custom-action and open-activity clicks open the message-center web page in
 * ZentariaWebViewActivity, using the TID stored at click time.
 */
package com.zentaria.caa.ipebg.eprotal.uPush;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.utils.ToastUtils;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;

public class PushHelper {
    /**
     * 预初始化
     */
    public static void preInit(Context context) {
        // Only pre-initializes; full setup, including the message secret, is done later in
        // initPush.
        UMConfigure.preInit(context, "UMENG_APP_KEY_PLACEHOLDER", "Umeng");
    }

    /**
     * 友盟PUSH通道初始化
     */
    public static void initPush(Context context) {
        UMConfigure.init(context, "UMENG_APP_KEY_PLACEHOLDER", "Umeng", UMConfigure.DEVICE_TYPE_PHONE, "UMENG_MESSAGE_SECRET_PLACEHOLDER");

        PushAgent mPushAgent = PushAgent.getInstance(context);
        mPushAgent.setResourcePackageName("com.zentaria.caa.ipebg.eprotal");
        // Handlers are installed before register is called, so they are in place when registration
        // completes.
        setupHandlers(context);
        // Registration is asynchronous; the callbacks below run later with the outcome.
        mPushAgent.register(new UPushRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回deviceToken
                Log.i("PushHelper", "deviceToken: " + deviceToken);

                // The token is saved through AppUtils.getContext() rather than the context passed
                // in.
                SPUtils.getInstance(AppUtils.getContext()).putString("push_token", deviceToken);
            }

            @Override
            public void onFailure(String errCode, String errDesc) {
                Log.e("PushHelper", "register failed! code:" + errCode + ",desc:" + errDesc);
                // Registration failure is shown to the user as a toast with the SDK's code and
                // description.
                ToastUtils.show(AppUtils.getContext(), "友盟注册失败! code:" + errCode + ",desc:" + errDesc, 10);
            }
        });
    }

    public static void setupHandlers(Context context) {
        // 获取消息推送代理示例
        PushAgent mPushAgent = PushAgent.getInstance(context);
        // 设置通知栏显示通知的数量
        mPushAgent.setDisplayNotificationNumber(0);
        // 设置消息回调
        mPushAgent.setMessageHandler(new UmengMessageHandler() {
            @Override
            public void dealWithCustomMessage(Context context, UMessage msg) {
                super.dealWithCustomMessage(context, msg);
                Log.i("PushHelper", "dealWithCustomMessage2222");
            }

            @Override
            public void dealWithNotificationMessage(Context context, UMessage msg) {
                super.dealWithNotificationMessage(context, msg);
                Log.i("PushHelper", "notification receiver:" + msg.getRaw().toString());
            }

            @Override
            public Notification getNotification(Context context, UMessage msg) {
                return super.getNotification(context, msg);
            }
        });
        // 设置通知点击处理，打开消息中心页面
        mPushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                super.dealWithCustomAction(context, msg);
                Log.i("PushHelper", "dealWithCustomAction ");
                // Bundle keys are title, url, close ("Y") and comeFlag ("pushHelper").
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context, not from an Activity.
                Intent intent = new Intent(context, ZentariaWebViewActivity.class);
                Bundle bundleT = new Bundle();
                bundleT.putString("title", context.getString(R.string.msg_center));
                String tidT = SPUtils.getInstance().getString("TID", "");
                // TID is read when the user taps, so the current session value is used; if none is
                // stored, the URL ends in "?TID=".
                String urlT = AppUtils.getCurrentServerUrl() + "appPage/msgCenter/msgCenter.html?TID=" + tidT;
                bundleT.putString("url", urlT);
                bundleT.putString("close", "Y");
                bundleT.putString("comeFlag", "pushHelper");
                intent.putExtras(bundleT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(intent);
            }

            @Override
            public void launchApp(Context context, UMessage msg) {
                super.launchApp(context, msg);
                Log.i("PushHelper", "click launchApp: ");
            }

            @Override
            public void openActivity(Context context, UMessage msg) {
                // Builds the same intent as dealWithCustomAction, so both copies must be changed
                // together to keep the target page consistent.
                super.openActivity(context, msg);
                Log.i("PushHelper", "openActivity ");
                Intent intent = new Intent(context, ZentariaWebViewActivity.class);
                Bundle bundleT = new Bundle();
                bundleT.putString("title", context.getString(R.string.msg_center));
                String tidT = SPUtils.getInstance().getString("TID", "");
                String urlT = AppUtils.getCurrentServerUrl() + "appPage/msgCenter/msgCenter.html?TID=" + tidT;
                bundleT.putString("url", urlT);
                bundleT.putString("close", "Y");
                bundleT.putString("comeFlag", "pushHelper");
                intent.putExtras(bundleT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(intent);
            }

            @Override
            public void dismissNotification(Context context, UMessage msg) {
                super.dismissNotification(context, msg);
                Log.i("PushHelper", "click dismissNotification: ");
            }

            @Override
            public void handleMessage(Context context, UMessage uMessage) {
                // Only adds a log through CLogUtil after the SDK's default handling.
                super.handleMessage(context, uMessage);
                CLogUtil.log("PushHelper", "推送handle");
            }
        });

    }
}
