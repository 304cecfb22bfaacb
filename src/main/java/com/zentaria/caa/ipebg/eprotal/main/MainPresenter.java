/*
 * Turns a verification bundle into an open web screen. The JSON in the bundle's data string
 * supplies the url, title and display options. These are copied as strings back into the same
 * bundle, and the bundle is then used to start ZentariaWebViewActivity.
 */
package com.zentaria.caa.ipebg.eprotal.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentaria.baselib.CLogUtil;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaPresenter;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页的Presenter
 */

public class MainPresenter extends ZentariaPresenter<MainView> {
    public String tag = "MainPresenter";


    /***打开其他web*/
    public void openWebFromData(Context context,Bundle mbundle) {
        //打开web
        Intent intent = new Intent(context, ZentariaWebViewActivity.class);

        // A null bundle is replaced by an empty one, so data reads as an empty string.
        if (null == mbundle) {
            mbundle = new Bundle();
        }
        String data = mbundle.getString("data", "");
        JSONObject dataObject = null;

        try {
            // An empty or malformed data string throws JSONException, which prints the stack trace
            // and returns without starting anything.
            dataObject = new JSONObject(data);

            // Each missing key is stored as an empty string. For data {"url":"a"}, url is a and
            // every other key is empty.
            mbundle.putString("url", dataObject.has("url")?dataObject.getString("url"):"");
            CLogUtil.log(tag, "getOtherWeb:url=" + mbundle.get("url"));
            mbundle.putString("title", dataObject.has("title")?dataObject.getString("title"):"");
            mbundle.putString("close", dataObject.has("close")?dataObject.getString("close"):"");
            mbundle.putString("addWater", dataObject.has("addWater")?dataObject.getString("addWater"):"");
            mbundle.putString("verifyFlag", dataObject.has("verifyFlag")?dataObject.getString("verifyFlag"):"");      //密码验证标志
            mbundle.putString("pullRefresh", dataObject.has("pullRefresh")?dataObject.getString("pullRefresh"):"");//是否下拉刷新
            mbundle.putString("loadMore", dataObject.has("loadMore")?dataObject.getString("loadMore"):"");//是否向上拉加载更多
            mbundle.putString("refreshMsg",dataObject.has("refreshMsg")?dataObject.getString("refreshMsg"):"");


        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        intent.putExtras(mbundle);
        // The same bundle serves as the intent extras and as the start options.
        context.startActivity(intent, mbundle);

    }


}
