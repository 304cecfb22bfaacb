package com.zentaria.caa.ipebg.eprotal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalralio.sdk.FaceDetector2;
import com.jalralio.sdk.FaceRecognizer2;
import com.jalralio.sdk.PointDetector2;
import com.liulishuo.filedownloader.FileDownloader;
import com.zentaria.baselib.interfaces.OnCrashUploadListener;
import com.zentaria.baselib.utils.CrashHandler;
import com.zentaria.baselib.utils.GlobalesAppUtil;
import com.zentaria.caa.ipebg.eprotal.service.TokenService;
import com.zentaria.caa.ipebg.eprotal.uPush.PushHelper;

/**
 * Application of the portal: publishes the application context, sets up the downloader, the crash
 * handler and the Umeng push channel, and keeps the face SDK objects shared by the camera screens.
 */
public class MyApplication extends GlobalesAppUtil {

    /**
     * Broadcast sent by AppHttpManager when the account was logged in on another device.
     */
    public static final String ACTION_RELOGIN = "ACCOUNT_LOGIN_DEVICE_ERROR_NOTICE";

    private static MyApplication instance;

    public FaceDetector2 faceDetector;
    public FaceRecognizer2 faceRecognizer;
    public PointDetector2 pointDetector;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // GlobalesAppUtil.onCreate has set appContext and INSTANCE.
        instance = this;

        FileDownloader.setup(this);
        CrashHandler.getInstance().init(this, new OnCrashUploadListener() {
        });

        PushHelper.preInit(this);
        PushHelper.initPush(this);

        // The pages ask for the token check before they open; TokenService makes it.
        IntentFilter tokenCheck = new IntentFilter("BRODCAST_REQUEST_TOEKN_VALID");
        tokenCheck.addAction("BRODCAST_REQUEST_TOEKN_VALID_MAIN");
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startService(new Intent(context, TokenService.class));
            }
        }, tokenCheck);
    }

    public FaceDetector2 getFaceDetector() {
        return faceDetector;
    }

    public FaceRecognizer2 getFaceRecognizer() {
        return faceRecognizer;
    }

    public PointDetector2 getPointDetector() {
        return pointDetector;
    }
}
