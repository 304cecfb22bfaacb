/*
 * Builds the OkHttpClient that both Retrofit clients in this package share, and checks every reply
 * for session state. Each request passes the logging interceptor and then authInterceptor.
 * authInterceptor adds the stored JID and Authorization headers and reads a copy of the reply
 * body. When that body has a JSON state field, it updates the stored token time or broadcasts a
 * login error. The instance comes from a holder class, and fields initialize in declaration order,
 * so authInterceptor already exists when okHttpClient adds it.
 */
package com.zentaria.http.app;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.http.BaseHttpManager;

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

public class AppHttpManager  extends BaseHttpManager {
    public static AppHttpManager instance;

    private AppHttpManager() {
        super();
    }

    /**
     * Returns the holder's instance, which is created when the holder class is first loaded; the
     * static field only caches it for later calls.
     */
    public static AppHttpManager getInstance() {
        if (instance == null) {
            instance = AppHttpManagerHolder.getInstance();
        }
        return instance;
    }

    public static class AppHttpManagerHolder {
        public static AppHttpManager instance = new AppHttpManager();

        public static AppHttpManager getInstance() {
            return instance;
        }
    }

    /**
     * Stored values are read on every request, so a JID or token saved after login applies to the
     * next call without rebuilding the client.
     */
    public Interceptor authInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String url = request.url().toString();
            Request.Builder requestBuilder = request.newBuilder();
            String jid = SPUtils.getInstance(AppUtils.getContext()).getString("JID", "");
            // An empty stored value, which is also the default when the key is missing, means the
            // header is not sent at all.
            if (jid != null && !jid.equals("")) {
                requestBuilder.addHeader("JID",jid);
            }
            String tokenString = SPUtils.getInstance(AppUtils.getContext()).getString("Authorization", "");
            if (tokenString != null && !tokenString.equals("")){
                requestBuilder.addHeader("Authorization",tokenString);
            }
            request = requestBuilder.url(url).build();
            Response response = chain.proceed(request);
            ResponseBody body = response.body();
            BufferedSource source = body.source();
            // Buffers the whole reply in memory. Reading from a clone of the buffer leaves the
            // original bytes in place for Retrofit's converter downstream.
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.buffer();
            Charset UTF8 = Charset.forName("UTF-8");
            //get charset
            Charset charset = UTF8;
            MediaType contentType = body.contentType();
            if (contentType != null) {
                // A charset named in Content-Type takes precedence; otherwise UTF-8 is used.
                charset = contentType.charset(UTF8);
            }
            String bodyString = buffer.clone().readString(charset);
            Log.d("retrofit","body---------->" + bodyString);
            JSONObject jsonObject = null;
            // A body that is not a JSON object only prints a stack trace. jsonObject then stays
            // null, the state check below is skipped, and the reply still passes through
            // unchanged.
            try {
                jsonObject = new JSONObject(bodyString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if(jsonObject != null && jsonObject.has("state")) {
                    String state = jsonObject.getString("state");
                    if(state.equals("SUCCESS")) {
                        String lastDate = SPUtils.getInstance(AppUtils.getContext()).getString("KEY_TOKEN_UPDATE_TIME", "");
                        // The first success stores the current time; later successes store the
                        // current time plus 5 minutes. For example, at 1,000,000 ms the stored
                        // value becomes "1300000".
                        if(StringUtils.isEmpty(lastDate)) {
                            SPUtils.getInstance(AppUtils.getContext()).putString("KEY_TOKEN_UPDATE_TIME" ,"" + System.currentTimeMillis());
                        } else {
                            //已有记录时，设为当前时间后5分钟
                            Long expireTime = System.currentTimeMillis() + 5 * 60 * 1000L;
                            SPUtils.getInstance(AppUtils.getContext()).putString("KEY_TOKEN_UPDATE_TIME" ,"" + expireTime);
                        }
                    } else if (state.equals("TOKEN_UNVALID")) {
                        // On TOKEN_UNVALID the stored time is reset to "0". A local broadcast then
                        // carries the server's msg, or a default text when msg is absent, to any
                        // receiver registered for that action.
                        SPUtils.getInstance(AppUtils.getContext()).putString("KEY_TOKEN_UPDATE_TIME", "0");
                        String msg = "登录异常";
                        if (jsonObject.has("msg"))
                            msg = jsonObject.getString("msg");
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AppUtils.getContext());
                        Intent intent = new Intent("ACCOUNT_LOGIN_DEVICE_ERROR_NOTICE");
                        intent.putExtra("msg", msg);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The response is returned whatever its state, so callers still receive the reply even
            // after a broadcast.
            return response;
        }
    };

    public static HttpLoggingInterceptor createLoggingInterceptor() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BODY logs the headers and full bodies of both requests and replies.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);// NONE/BODY/HEADERS/BASIC
        return interceptor;
    }

    /**
     * Applies a 10-second limit to connecting, reading and writing. Logging runs before
     * authInterceptor. The socket factory, trust manager and hostname verifier are taken from
     * MySSLSocketClient.
     */
    public OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS) //设置连接超时时间
            .readTimeout(10, TimeUnit.SECONDS) //设置读取超时时间
            .writeTimeout(10, TimeUnit.SECONDS) //设置写入超时时间
            .addInterceptor(createLoggingInterceptor())
            .addInterceptor(authInterceptor)
            .sslSocketFactory(MySSLSocketClient.getSSLSocketFactory(), MySSLSocketClient.getTrustManager())
            .hostnameVerifier(MySSLSocketClient.getHostnameVerifier())
            .build();

}
