/*
 * Base presenter that takes the shared application context from GlobalesAppUtil when built and
 * returns the log file path from LogRecordUtils.
 */
package com.zentaria.caa.ipebg.eprotal.mvp;

import android.content.Context;

import com.zentaria.baselib.LogRecordUtils;
import com.zentaria.baselib.utils.GlobalesAppUtil;
import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;

public class ZentariaPresenter<V extends ZentariaView> extends MvpBasePresenter<V> {

    public Context context;

    public ZentariaPresenter() {
        this.context = GlobalesAppUtil.appContext;
    }

    public String getLogRecord() {
        return LogRecordUtils.getInstance().getLogPath();
    }
}
