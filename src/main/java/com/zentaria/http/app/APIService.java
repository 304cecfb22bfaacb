/*
 * Declares the Retrofit endpoint contract that the two clients in this package turn into calls.
 * Each method maps to a path relative to the client's base URL and returns an RxJava Observable
 * that emits the decoded reply once. Form methods send their @Field values as a URL-encoded body,
 * GET methods append @Query values, and the log upload sends a file plus text parts as multipart.
 * Most replies are wrapped in HttpResult, with the payload type given as its type argument.
 */
package com.zentaria.http.app;

import com.zentaria.http.bean.AiBean;
import com.zentaria.http.bean.AppRecordBean;
import com.zentaria.http.bean.DownloaUrlBean;
import com.zentaria.http.bean.HttpResult;
import com.zentaria.http.bean.IndexFunctionBean;
import com.zentaria.http.bean.LoginUserInfo;
import com.zentaria.http.bean.UploadPicBean;
import com.zentaria.http.bean.VersionBean;
import com.zentaria.http.bean.WelcomeBean;

import io.reactivex.Observable;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface APIService {
    @GET("api/welcomeInfo/loadWelcome.action")
    Observable<HttpResult<ArrayList<WelcomeBean>>> loadWelcome();

    @FormUrlEncoded
    @POST("api/AppVersion/getCurVersion.action")
    Observable<HttpResult<VersionBean>> getVersion(@Field("deviceType") String type);

    @FormUrlEncoded
    @POST("api/userInfo/saveUserPic")
    Observable<HttpResult<UploadPicBean>> uploadUserPic(@Field("TID") String tid, @Field("image") String base64);

    /**
     * The list becomes the JSON request body through the Gson converter that both clients
     * register.
     */
    @POST("api/application/getApply.action")
    Observable<HttpResult<String>> getApplications(@Body ArrayList<AppRecordBean> requestList);

    /**
     * The reply type is Object, so Gson decodes it into generic maps and lists rather than into a
     * bean.
     */
    @Multipart
    @POST("fileTransfer/logCollect")
    Observable<Object> uploadLog(@Part MultipartBody.Part file, @Part("empno") RequestBody number, @Part("deviceCode") RequestBody numberDevice, @Part("deviceType") RequestBody type);

    @GET("api/download/getDownloadHtmlurl.action")
    Observable<HttpResult<DownloaUrlBean>> getDownloadUrl();

    @FormUrlEncoded
    @POST("api/cal/downLoadHetong.action")
    Observable<HttpResult> downloadContract(@Field("fileId") String fileId);

    @FormUrlEncoded
    @POST("api/userInfo/logout")
    Observable<HttpResult> logout(@Field("TID") String tid, @Field("deviceToken") String deviceToken);

    @GET("api/cal/empPic")
    Observable<HttpResult> getEmpPic(@Query("empno") String empno);

    @FormUrlEncoded
    @POST("api/index/getIndexFunList.action")
    Observable<HttpResult<ArrayList<IndexFunctionBean>>> getIndexFunctions(@Field("TID") String tid, @Field("type") String type);

    //智能客服详情
    @GET("api/function/queryAPPDetail.action?code=alicechat")
    Observable<HttpResult<AiBean>> getAiDetail(@Query("TID") String tid);

    /**
     * This path has no api prefix because it is called through DownloadRetrofitClient. That
     * client's base URL is cut from a full download address ending in this same path.
     */
    @FormUrlEncoded
    @POST("downLoadMobileFile")
    Observable<HttpResult> downloadFile(@Field("fileId") String token);

    @FormUrlEncoded
    @POST("api/login/autoLogin")
    Observable<HttpResult> autoLogin(@Field("JID") String jid);

    /**
     * Like uploadLog, this returns an untyped Object that the caller has to inspect itself.
     */
    @GET("api/function/functionList.action")
    Observable<Object> getFunctionList(@Query("TID") String tid);

    @FormUrlEncoded
    @POST("api/userInfo/loadUserInfo.action")
    Observable<HttpResult<LoginUserInfo>> getUserInfo(@Field("TID") String tid);

}
