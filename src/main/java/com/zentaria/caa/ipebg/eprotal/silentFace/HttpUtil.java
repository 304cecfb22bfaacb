/*
 * Sends a Base64 face image to the server and reads back a similarity score. compareFace builds
 * the URL and body from values stored in SPUtils (server base, TID, JID, employee number, optional
 * device id), serializes them with Gson, and posts them through postJson. It then reads
 * data.similarity from the JSON reply. A single shared instance comes from a nested holder class.
 * Every failure path in compareFace returns 0.0, so a failed request and a zero score look the
 * same to callers.
 */
package com.zentaria.caa.ipebg.eprotal.silentFace;

import android.util.Log;

import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpUtil {
    /**
     * The holder's INSTANCE is created when the class is first initialized, i.e. on the first
     * getInstance call.
     */
    public static class HttpUtilTypeClass {
        public static final HttpUtil INSTANCE = new HttpUtil();

        public static HttpUtil getInstance() {
            return INSTANCE;
        }
    }

    public static HttpUtil getInstance() {
        return HttpUtilTypeClass.getInstance();
    }


    /**
     * @param strBase64 图片的base64编码
     * @return 相似度
     * @desc 提交人脸识别，返回相似度
     */
    public Double compareFace(String strBase64) {
        // The stored base is used as a prefix with no separator added, so it must end in "/" for
        // the path to join correctly.
        String baseUrl = SPUtils.getInstance().getString("KEY_CURRENT_YM", "") + "api/cal/faceCompare.action";
        final String tid = SPUtils.getInstance().getString("TID", "");
        final String jid = SPUtils.getInstance().getString("JID", "");
        String url = baseUrl + "?TID=" + tid + "&JID=" + jid;
        try {
            Map<String, Object> parameMap = new HashMap<String, Object>();
            final String empNo = SPUtils.getInstance().getString("empNo", "");
            final String deviceId = SPUtils.getInstance().getString("KEY_FACE_LOGIN_DEVICEID", "");
            parameMap.put("empNo", empNo);
            parameMap.put("dataStr", strBase64);
            // type and deviceId are sent only when a face-login device id is stored; otherwise the
            // body carries just empNo and dataStr.
            if (StringUtils.isNotEmpty(deviceId)) {
                parameMap.put("type", "login");
                parameMap.put("deviceId", deviceId);
            }
            Gson gson = new Gson();
            String json = gson.toJson(parameMap);
            String result = postJson(url, json);
            // Null from postJson means an exception was thrown there; non-200 replies still arrive
            // as text and are parsed below.
            if (null == result) {
                return 0.0;
            }
            Log.d("HttpUtilTypeClass", "postFace:result=" + result);
            // The expected reply is {"success":true,"data":{"similarity":...}}. getAsString also
            // accepts a numeric similarity. A missing success, a false success or a missing
            // similarity all fall through to 0.0, and a malformed body lands in the catch.
            JsonObject object = gson.fromJson(result, JsonObject.class);
            Log.d("HttpUtilTypeClass", "000" + object.toString());
            if (object != null && object.has("success")) {
                Log.d("HttpUtilTypeClass", "1111");
                Boolean success = object.get("success").getAsBoolean();
                if (success) {
                    Log.d("HttpUtilTypeClass", "2222");
                    JsonObject data = object.get("data").getAsJsonObject();
                    if (null != data && data.has("similarity")) {
                        Log.d("HttpUtilTypeClass", "3333");
                        return Double.parseDouble(data.get("similarity").getAsString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0.0;
    }

    /**
     * @param jsonString 要传递的json数据
     * @param url        url
     * @return json格式的result
     */
    public String postJson(String url, String jsonString) {
        String result = "";
        try {
            URL requestUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
            // Both timeouts are 2 seconds, so a slow server makes the call fail and return null
            // instead of waiting.
            conn.setRequestMethod("POST");    //设置请求方式

            conn.setReadTimeout(2000);        //设置读取超时时间
            conn.setConnectTimeout(2000);    //设置连接超时时间

            conn.setDoInput(true);            //设置是否输入
            conn.setDoOutput(true);            //设置是否输出
            conn.setUseCaches(false);        //设置是否使用缓存

            conn.setRequestProperty("Connection", "keep-Alive"); //设置Connection保持活跃
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

            OutputStream os = conn.getOutputStream();
            byte[] data = jsonString.getBytes(StandardCharsets.UTF_8);
            os.write(data);
            os.flush();

            InputStream is;
            Log.d("HttpUtilTypeClass", "conn.getResponseCode()" + conn.getResponseCode());
            // Only 200 reads the normal stream; any other status reads the error stream, so the
            // server's error body is returned the same way a success body is.
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }

            int len;
            byte[] arr = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((len = is.read(arr)) != -1) {
                baos.write(arr, 0, len);
            }
            // ByteArrayOutputStream.toString decodes with the platform default charset, which is
            // UTF-8 on Android.
            result = baos.toString();
            baos.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HttpUtilTypeClass", "Exception" + e.getMessage());
            // Null, not "", marks failure; compareFace relies on this to tell failure apart from
            // an empty reply.
            result = null;
        }
        return result;
    }
}
