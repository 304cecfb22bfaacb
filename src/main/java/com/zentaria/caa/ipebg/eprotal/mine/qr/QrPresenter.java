/*
 * Sorts a scanned QR string into one of three outcomes for the attached QrView: invalid, returned
 * raw to the caller, or opened as a web page. Other content is AES-decrypted when needed and
 * checked for a JSON type field.
 */
package com.zentaria.caa.ipebg.eprotal.mine.qr;

import android.text.TextUtils;

import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.utils.AESOperatorUtil;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaPresenter;

import org.json.JSONObject;

/**
 * 二维码扫描处理器
 */
public class QrPresenter extends ZentariaPresenter<QrView> {

    /**
     * 处理二维码扫描结果
     *
     * @param result 二维码内容
     */
    public void handleScanResult(String result, String extraKey) {
        CLogUtil.log("QrPresenter", "content=" + result + ",key=" + extraKey);
        if (TextUtils.isEmpty(result)) {
            if (isViewAttached() && null != getView()) {
                getView().onInvalidQrCode();
            }
            return;
        }
        // With the codeScanAssets key, the raw text goes back unchanged and skips the URL and JSON
        // checks.
        if ("codeScanAssets".equals(extraKey)) {
            if (null != getView() && isViewAttached()) {
                getView().onScanSuccess(result);
            }
            return;
        }
        String decryptData = result;
        // Any text beginning with http, https included, is treated as a web address.
        if (result.startsWith("http")) { //http://开头
            openUrl(decryptData);
        } else {
            // Text that already holds type is taken as plain JSON; anything else is first
            // decrypted with the shared key and IV.
            if (!result.contains("type")) {
                decryptData = AESOperatorUtil.getInstance().decryptWithKey(result,
                        AESOperatorUtil.getInstance().key,
                        AESOperatorUtil.getInstance().iv);
            }
            try {
                //只读取type字段，结果不做处理
                JSONObject jsonObject = new JSONObject(decryptData);
                // Parsing and reading type act as the validity test: a parse failure or a missing
                // type field reports the code as invalid.
                jsonObject.getString("type");
            } catch (Exception e) {
                e.printStackTrace();
                if (isViewAttached() && null != getView()) {
                    getView().onInvalidQrCode();
                }
            }
        }
    }

    /**
     * 打开H5网页
     *
     * @param url 网址
     */
    public final void openUrl(String url) {
        if (null != getView() && isViewAttached()) {
            getView().openWebPage(url);
        }
    }
}
