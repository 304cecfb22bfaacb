/*
 * Wraps the Retrofit instance for the app's main server and offers one method per APIService
 * endpoint. Each method builds the service and runs the call on the RxJava io scheduler. It then
 * moves delivery to the Android main thread and hands the result to the caller's
 * OnAppResultListener through createObserver. The base URL is read once from the stored
 * KEY_CURRENT_YM value when the singleton is built. The client is AppHttpManager's shared
 * OkHttpClient, so every call carries its headers and reply checks.
 */
package com.zentaria.http.app;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.http.bean.AiBean;
import com.zentaria.http.bean.AppRecordBean;
import com.zentaria.http.bean.AppRecordRequestBean;
import com.zentaria.http.bean.DownloaUrlBean;
import com.zentaria.http.bean.HttpResult;
import com.zentaria.http.bean.IndexFunctionBean;
import com.zentaria.http.bean.LoginUserInfo;
import com.zentaria.http.bean.UploadPicBean;
import com.zentaria.http.bean.VersionBean;
import com.zentaria.http.bean.WelcomeBean;
import com.zentaria.http.interfaces.OnAppResultListener;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppRetrofitClient {
    /**
     * Built once in the constructor, so its base URL does not follow later changes to
     * KEY_CURRENT_YM.
     */
    public Retrofit retrofit;

    public static class AppRetrofitClientHolder {
        public static AppRetrofitClient instance = new AppRetrofitClient();

        public static AppRetrofitClient getInstance() {
            return instance;
        }
    }

    public static AppRetrofitClient instance;

    /**
     * Uses the same holder pattern as AppHttpManager: the instance is created when the holder
     * class loads.
     */
    public static AppRetrofitClient getInstance() {
        if (instance == null) {
            instance = AppRetrofitClientHolder.getInstance();
        }
        return instance;
    }

    private AppRetrofitClient() {
        // When no server URL is stored, AppUtils.initServerUrl is called before the key is read
        // again. Retrofit's baseUrl throws if the value it receives is empty or malformed.
        if(StringUtils.isEmpty(SPUtils.getInstance().getString("KEY_CURRENT_YM", ""))) {
            AppUtils.initServerUrl();
        }
        String baseUrl = SPUtils.getInstance().getString("KEY_CURRENT_YM", "");
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(AppHttpManager.getInstance().okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();
    }

    /**
     * Retrofit returns a dynamic proxy of the interface, and each endpoint method below asks for a
     * fresh one.
     */
    public final <T> T createService(Class<T> service) {
        return retrofit.create(service);
    }

    /**
     * Returns a raw Observer so that it can be passed to subscribe on any Observable type. onNext
     * forwards each value to onSuccess and onError forwards the failure; a null listener drops
     * both. The Disposable is not kept, so nothing here can cancel a call in flight.
     */
    public final <T> Observer createObserver(OnAppResultListener<T> resultListener) {
        return new Observer<T>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(T value) {
                if (null != resultListener) {
                    // A Retrofit call emits one value, so onSuccess runs once per successful call.
                    // A non-2xx HTTP status or a conversion failure arrives in onError instead.
                    resultListener.onSuccess(value);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (resultListener != null && e != null) {
                    resultListener.onError(e);
                }
            }

            @Override
            public void onComplete() {
            }
        };
    }

    public void getVersion(OnAppResultListener<HttpResult<VersionBean>> listener) {
        // The device type is always sent as "ANDROID".
        createService(APIService.class).getVersion("ANDROID").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver(listener));
    }

    public void getDownloadFile(String fileId, OnAppResultListener<HttpResult> listener) {
        createService(APIService.class).downloadContract(fileId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver(listener));
    }

    public void autoLogin(String token, OnAppResultListener<HttpResult> listener) {
        createService(APIService.class).autoLogin(token).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver(listener));
    }

    /**
     * Only delegates to autoLogin, so a token check sends the same request as an auto-login, with
     * the token as the JID field.
     */
    public void tokenValid(String token, OnAppResultListener<HttpResult> listener) { autoLogin(token, listener); }

    /**
     * The param is sent as the TID query value of the function list request, and the reply comes
     * back untyped.
     */
    public void getApps(String param, OnAppResultListener<Object> listener) {
        createService(APIService.class).getFunctionList(param).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver(listener));
    }

    public void getIndexFunctions(String tid, String type, OnAppResultListener<HttpResult<ArrayList<IndexFunctionBean>>> listener) {
        createService(APIService.class).getIndexFunctions(tid, type).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver(listener));
    }

    public void getApplications(ArrayList<AppRecordBean> productList, OnAppResultListener<HttpResult<String>> listener) {
        createService(APIService.class).getApplications(productList).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver(listener));
    }

    public void getHeadImage(String empno, OnAppResultListener<HttpResult> listener) {
        createService(APIService.class).getEmpPic(empno).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver(listener));
    }

    public void getWelcomeImages(OnAppResultListener<HttpResult<ArrayList<WelcomeBean>>> listener) {
        createService(APIService.class).loadWelcome().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver(listener));
    }

    public void uploadHeadPic(String tid, String image, OnAppResultListener<HttpResult<UploadPicBean>> listener) {
        createService(APIService.class).uploadUserPic(tid, image).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver(listener));
    }

    public void logout(String tid, String deviceToken, OnAppResultListener<HttpResult> listener) {
        createService(APIService.class).logout(tid, deviceToken).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver(listener));
    }

    public void getUserInfo(String token, OnAppResultListener<HttpResult<LoginUserInfo>> listener) {
        createService(APIService.class).getUserInfo(token).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver(listener));
    }

    public void getDownloadUrl(OnAppResultListener<HttpResult<DownloaUrlBean>> listener) {
        createService(APIService.class).getDownloadUrl().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver(listener));
    }

    public void getAiServer(String TID, OnAppResultListener<HttpResult<AiBean>> listener) {
        createService(APIService.class).getAiDetail(TID).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver(listener));
    }

    /**
     * Sends a file as a multipart upload together with three plain-text parts: the employee
     * number, the device code and a fixed "ANDROID" device type. OkHttp reads the file when it
     * writes the body, not here, so a missing path surfaces through the listener's onError.
     */
    public void uploadCrashLog(String empno, String deviceCode, String filePath, OnAppResultListener<Object> listener) {
        File file = new File(filePath);
        // The form field name is "file" and the uploaded name is the file's own name; for example,
        // a path ending in crash.txt uploads as crash.txt.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(file, MediaType.parse("multipart/form-data")));
        MediaType text = MediaType.parse("text/plain");
        createService(APIService.class).uploadLog(part, RequestBody.create(empno, text), RequestBody.create(deviceCode, text), RequestBody.create("ANDROID", text)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createObserver(listener));
    }

    /**
     * Only delegates to uploadCrashLog.
     */
    public void uploadFile(String empno, String deviceCode, String filePath, OnAppResultListener<Object> listener) { uploadCrashLog(empno, deviceCode, filePath, listener); }
}
