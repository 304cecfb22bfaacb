package com.zentaria.caa.ipebg.eprotal.mine.qr;

import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaView;

/**
 * 二维码扫描View接口
 */
public interface QrView extends ZentariaView {

    /**
     * 打开H5网页
     *
     * @param url 网址
     */
    void openWebPage(String url);

    /**
     * 二维码无效
     */
    void onInvalidQrCode();

    /**
     * 扫描成功
     * @param result 数据
     */
    void onScanSuccess(String result);

}
