/*
 * Sends multipart file uploads through one Retrofit instance built on FileOkHttpManager's client,
 * so every upload goes through its URL rewriting and credential headers. Each upload method wraps
 * the file in an UploadFileRequestBody together with the listener, builds a form-data file part
 * plus text/plain fields, and calls a method on a proxy of UpLoadFileApi. The call runs on the IO
 * scheduler and its result is delivered on the Android main thread. Gson parses replies into
 * HttpResult, and handleObservable turns the outcome into onLoadSuccess or onLoadFail on the
 * OnFileProgressListener.
 */
package com.zentaria.http.uploadFile;

import com.zentaria.http.bean.HttpResult;
import com.zentaria.http.interfaces.OnFileProgressListener;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

/**
 * Document Describing:Retrofit管理类
 */
public class RetrofitClient {
    private Retrofit retrofit;
    private static RetrofitClient mInstance;

    /**
     * The base URL comes from the zentaria.portal.url system property or the built-in default, and
     * the client's interceptor still rewrites each request URL afterwards.
     */
    private RetrofitClient() {
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("zentaria.portal.url", "https://portal.example/eportal-app/"))
                .client(FileOkHttpManager.getInstance().okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    private static class RetrofitClientHolder {
        private static RetrofitClient instance = new RetrofitClient();
    }

    /**
     * Initialising the holder class creates the single instance on first use; mInstance then
     * caches that reference.
     */
    public static RetrofitClient getInstance() {
        if (mInstance == null) {

            mInstance = RetrofitClientHolder.instance;
        }
        return mInstance;
    }

    /**
     * 利用动态代理
     */
    private <T> T create(final Class<T> service) {
        // Retrofit builds a dynamic proxy that implements the interface; each upload method asks
        // for a new proxy and does not keep it.
        return retrofit.create(service);
    }


    /**
     * The returned Observer is raw-typed. onNext passes the emitted HttpResult to onLoadSuccess,
     * and onError passes failures to onLoadFail, including non-2xx replies that the RxJava2
     * adapter raises as errors. Each call happens only when the listener is non-null.
     */
    private <T> Observer handleObservable(final OnFileProgressListener<T> listener) {
        return new Observer<T>() {


            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(T t) {
                if (listener != null) {
                    listener.onLoadSuccess(t);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    listener.onLoadFail(e);
                }
            }

            @Override
            public void onComplete() {

            }
        };
    }


    /**
     * 网络请求接口
     */
    interface UpLoadFileApi {

        @Multipart
        @POST
        Observable<HttpResult> uploadFile(@Url String url, @Part MultipartBody.Part file);


        /**
         * @param empno 员工编号
         */
        @Multipart
        @POST
        Observable<HttpResult> updateFileWithData(@Url String url, @Part("empno") RequestBody empno, @Part MultipartBody.Part file);


        /**
         * Each named RequestBody becomes a form part under the name in its annotation, in
         * parameter order, followed by the file part.
         */
        @Multipart
        @POST
        Observable<HttpResult> updateFileWithData(@Url String url,
                                                  @Part("fileName") RequestBody fileName,
                                                  @Part("toUserName") RequestBody toUserName,
                                                  @Part("fromUserName") RequestBody fromUserName,
                                                  @Part("isGroupChat") RequestBody isGroupChat,
                                                  @Part("whichClient") RequestBody whichClient,
                                                  @Part("imageWidth") RequestBody imageWidth,
                                                  @Part("imageHeight") RequestBody imageHeight,
                                                  @Part("comment") RequestBody comment,
                                                  @Part MultipartBody.Part file);


        /**
         * 上传Crash文件
         */
        @Multipart
        @POST
        Observable<HttpResult> uploadCrash(@Url String url, @Part("empno") RequestBody empno, @Part MultipartBody.Part file);

    }


    /**
     * Retrofit resolves the relative path fileTransfer/logCollect against the base URL, then the
     * interceptor moves it onto customerDomain. The employee number goes in a text/plain part
     * named empno, and the file goes in a part named file, using the file's own name as its
     * filename.
     */
    private void uploadCrashData(String empno, File file, final OnFileProgressListener<HttpResult> listener) {
        UploadFileRequestBody fileRequestBody = new UploadFileRequestBody(file, listener);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), fileRequestBody);
        RequestBody empNoBody = RequestBody.create(empno, MediaType.parse("text/plain"));
        create(UpLoadFileApi.class)
                .uploadCrash("fileTransfer/logCollect", empNoBody, part)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(handleObservable(listener));
    }


    /**
     * Same form as the crash upload, but with a URL from the caller and the three-argument
     * updateFileWithData.
     */
    private void upLoadFileAndData(String url, String empNo, File file, final OnFileProgressListener<HttpResult> listener) {
        UploadFileRequestBody fileRequestBody = new UploadFileRequestBody(file, listener);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), fileRequestBody);
        RequestBody empNoBody = RequestBody.create(empNo, MediaType.parse("text/plain"));
        create(UpLoadFileApi.class)
                .updateFileWithData(url, empNoBody, part)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(handleObservable(listener));
    }


    /**
     * 上传文件及其附带的消息字段
     */
    public void upLoadFileAndDatas(String url, String fileName, String toUserName,
                                   String fromUserName, String isGroupChat, String whichClient, String imageWidth,
                                   String imageHeight, String comment, File file,
                                   final OnFileProgressListener<HttpResult> listener) {
        // The same listener goes both into the request body and into the result observer.
        UploadFileRequestBody fileRequestBody = new UploadFileRequestBody(file, listener);
        // Here the file part is named multipartFile; the other upload methods name it file.
        MultipartBody.Part part = MultipartBody.Part.createFormData("multipartFile", file.getName(), fileRequestBody);
        // Every message field becomes its own text/plain part, so numeric values such as
        // imageWidth are sent as text.
        RequestBody fileName_ = RequestBody.create(fileName, MediaType.parse("text/plain"));
        RequestBody toUserName_ = RequestBody.create(toUserName, MediaType.parse("text/plain"));
        RequestBody fromUserName_ = RequestBody.create(fromUserName, MediaType.parse("text/plain"));
        RequestBody isGroupChat_ = RequestBody.create(isGroupChat, MediaType.parse("text/plain"));
        RequestBody whichClient_ = RequestBody.create(whichClient, MediaType.parse("text/plain"));
        RequestBody imageWidth_ = RequestBody.create(imageWidth, MediaType.parse("text/plain"));
        RequestBody imageHeight_ = RequestBody.create(imageHeight, MediaType.parse("text/plain"));
        RequestBody comment_ = RequestBody.create(comment, MediaType.parse("text/plain"));
        create(UpLoadFileApi.class)
                .updateFileWithData(url, fileName_, toUserName_, fromUserName_, isGroupChat_, whichClient_,
                        imageWidth_, imageHeight_, comment_, part)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(handleObservable(listener));
    }


    /**
     * baseUrl and url are joined exactly as given, with no separator added: a baseUrl ending in a
     * slash plus upload/img gives that baseUrl followed by upload/img. An absolute result replaces
     * Retrofit's base URL, and the interceptor still rewrites its host part.
     */
    private void upLoadFile(String baseUrl, String url, File file, final OnFileProgressListener<HttpResult> listener) {
        UploadFileRequestBody fileRequestBody = new UploadFileRequestBody(file, listener);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), fileRequestBody);
        create(UpLoadFileApi.class)
                .uploadFile(baseUrl + url, part)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(handleObservable(listener));
    }

}
