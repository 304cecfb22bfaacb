/*
 * Builds one shared OkHttpClient whose interceptor moves every request onto the portal domain,
 * attaches stored credentials and records values from responses. On the first request, while the
 * stored innerNet value is still UNKNOWN, the interceptor sends a probe to
 * Constants.TestInnerOuterUrl and stores OUTER_NET on a 200 reply or INNER_NET otherwise; later
 * requests skip the probe. The token, Authorization and KEY_TOKEN_UPDATE_TIME values live in
 * SPUtils preferences, so any code reading those keys sees what this interceptor saves.
 * RetrofitClient in the same package builds on the client through the okHttpClient field.
 */
package com.zentaria.http.uploadFile;

import android.util.Log;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.config.Constants;
import com.zentaria.baselib.utils.GlobalesAppUtil;
import com.zentaria.http.BaseHttpManager;
import com.zentaria.http.ZentariaHttpClient;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Document Describing:okHttp管理类
 */
public class FileOkHttpManager extends BaseHttpManager {
    /**
     * Package-visible so RetrofitClient can use it; it is set once, in the constructor.
     */
    OkHttpClient okHttpClient;
    //设置超时时间
    private static final int DEFAULT_TIMEOUT = 20;
    private static FileOkHttpManager mFileOkHttpManager;

    /**
     * The first call touches the holder, whose class initialisation runs the constructor once;
     * later calls return the cached reference.
     */
    public static FileOkHttpManager getInstance() {
        if (mFileOkHttpManager == null) {
            mFileOkHttpManager = FileOkHttpManagerHolder.mInstance;
        }
        return mFileOkHttpManager;
    }

    private static class FileOkHttpManagerHolder {
        private static FileOkHttpManager mInstance = new FileOkHttpManager();
    }

    private FileOkHttpManager() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        builder.readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        builder.writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        // Added before the rewriting interceptor, so it is the outer one: it logs the request
        // before the URL and headers change, and it logs the response that the rewriting
        // interceptor returns.
        builder.addInterceptor(getHttpLoggingInterceptor());
        //失败重连
        builder.retryOnConnectionFailure(true);
        //添加拦截器.
        builder.addInterceptor(interceptor);
        // The interceptor field is already set when it is added above, because instance field
        // initialisers run before the constructor body even though the field is declared further
        // down.
        okHttpClient = builder.build();
    }


    private HttpLoggingInterceptor getHttpLoggingInterceptor() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Without the flag the logger keeps OkHttp's default level, which logs nothing.
        if (Constants.isShowNetLog) {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        }
        return httpLoggingInterceptor;
    }


    private Interceptor interceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originRequest = chain.request();
            String url = originRequest.url().toString();
            String customerDomain = System.getProperty("zentaria.portal.url", "https://portal.example/eportal-app/");
            // The network type is stored as an enum ordinal and reads as UNKNOWN until the first
            // probe saves a value.
            int type = SPUtils.with(GlobalesAppUtil.INSTANCE).get("innerNet", ZentariaHttpClient.NetWorkType.UNKNOWN.ordinal());
            //内外网切换
            if (type == ZentariaHttpClient.NetWorkType.UNKNOWN.ordinal()) {
                //第一次判断
                Response response = null;
                try {
                    // The probe is a bare GET without the token or Authorization headers; if it
                    // throws, response stays null and the probe counts as failed.
                    response = chain.proceed(new Request.Builder().url(Constants.TestInnerOuterUrl).build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // No reply, or any status other than 200, selects INNER_NET below; the probe
                // response is closed in both branches before the real request proceeds.
                if (response != null && response.code() == 200) {
                    SPUtils.with(GlobalesAppUtil.INSTANCE).save("innerNet", ZentariaHttpClient.NetWorkType.OUTER_NET.ordinal());
                    response.close();
                    // A URL already under customerDomain is kept as it is; otherwise the domain is
                    // put in front of the URL's path and query.
                    if (!url.contains(customerDomain)) {
                        url = customerDomain + url.substring(url.indexOf('/', url.indexOf("//") + 2) + 1);
                    }
                } else {
                    if (response != null) {
                        response.close();
                    }
                    SPUtils.with(GlobalesAppUtil.INSTANCE).save("innerNet", ZentariaHttpClient.NetWorkType.INNER_NET.ordinal());
                    if (!url.contains(customerDomain)) {
                        url = customerDomain + url.substring(url.indexOf('/', url.indexOf("//") + 2) + 1);
                    }
                }
            } else if (type == ZentariaHttpClient.NetWorkType.INNER_NET.ordinal()) {
                //内网
                if (!url.contains(customerDomain)) {
                    // Both stored network types rewrite onto the same customerDomain; the stored
                    // value only decides whether a probe runs first.
                    url = customerDomain + url.substring(url.indexOf('/', url.indexOf("//") + 2) + 1);
                }
            } else {
                //外网
                if (!url.contains(customerDomain)) {
                    url = customerDomain + url.substring(url.indexOf('/', url.indexOf("//") + 2) + 1);
                }
            }

            // The builder starts from the original request, so its method, body and existing
            // headers carry over, and only the URL is replaced when the request is built.
            Request.Builder builder = originRequest.newBuilder();

            //添加token
            String token = SPUtils.with(AppUtils.getAppContext()).get("TOKEN", "");
            // Empty stored values are skipped, so no blank header is sent.
            if (token != null && !token.equals("")) {
                builder.addHeader("token", token);
            }

            //添加Authorization
            String authorization = SPUtils.with(AppUtils.getAppContext()).get("Authorization", "");
            if (authorization != null && !authorization.equals("")) {
                builder.addHeader("Authorization", authorization);
            }

            // Exceptions from this call reach the caller, unlike those from the probe.
            Response response = chain.proceed(builder.url(url).build());

            //拿响应里的Authorization，存在就新存储
            String authorizationResponse = response.headers().get("Authorization");
            // A non-empty Authorization header in any response replaces the stored one, so the
            // next request sends the newest value.
            if (authorizationResponse != null && !authorizationResponse.equals("")) {
                SPUtils.with(AppUtils.getAppContext()).save("Authorization", authorizationResponse);
            }

            //解析
            ResponseBody responseBody = response.body();
            BufferedSource source = responseBody.source();
            // Asking for Long.MAX_VALUE bytes buffers the whole body in memory. Reading from a
            // clone of the buffer leaves the original bytes in place, so the converter can still
            // read the returned body.
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.buffer();
            Charset charset = Charset.forName("UTF-8");
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                // A charset named in Content-Type is used; otherwise the body is read as UTF-8.
                charset = contentType.charset(charset);
            }
            String bodyString = buffer.clone().readString(charset);
            Log.d("retrofit", "body---------->" + bodyString);

            JSONObject jsonObject = null;
            try {
                // A body that is not a JSON object only prints the error; jsonObject stays null
                // and the timestamp step is skipped.
                jsonObject = new JSONObject(bodyString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //请求成功，存储时间
            if (jsonObject != null) {
                try {
                    if (jsonObject.has("state")) {
                        //接口请求成功
                        if (jsonObject.getString("state").equals("SUCCESS")) {
                            //取出存的时间戳，如果为空，直接存入系统时间，否则增长五分钟
                            String keyTokenUpdataTime = SPUtils.with(AppUtils.getAppContext()).get("KEY_TOKEN_UPDATE_TIME", "");
                            // Example: with nothing stored, the current time in milliseconds is
                            // saved; with 1000 stored, 301000 is saved, because each SUCCESS
                            // response adds 300000 ms to the stored value instead of reading the
                            // clock again.
                            if (StringUtils.isEmpty(keyTokenUpdataTime)) {
                                SPUtils.with(AppUtils.getAppContext()).save("KEY_TOKEN_UPDATE_TIME", System.currentTimeMillis() + "");
                            } else {
                                Long updateTime = Long.parseLong(keyTokenUpdataTime) + 1000 * 60 * 5;
                                SPUtils.with(AppUtils.getAppContext()).save("KEY_TOKEN_UPDATE_TIME", updateTime + "");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return response;
        }
    };
}
