/*
 * Base for screens that sets the layout, registers the activity with ActivityManager, and then
 * runs initContent, initData and initListeners in that order. It also hands back presses to
 * ActivityManager, hides the loading dialog on resume and cancels toasts on destroy.
 */
package com.zentaria.caa.ipebg.eprotal.activity.base;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.zentaria.baselib.utils.ToastUtils;
import com.zentaria.caa.ipebg.eprotal.dialog.loadding.CustomDialog;

public abstract class BaseActivity extends Activity {

  public CustomDialog loadingDialog;

  public abstract int getLayoutId();
  /**
   * 初始化视图
   */
  public abstract void initContent();

  /**
   * 初始化数据
   */
  public abstract void initData();
  /**
   * 初始化监听事件
   */
  public abstract void initListeners();

  /**
   * 隐藏正在加载loading
   */
  public void hideLoadingDialog() {
    try {
      if (loadingDialog != null) {
        loadingDialog.hide();
      }
    }catch (Exception e){}
  }

  @Override
  public Resources getResources() {
    Resources resources = super.getResources();
    // Resets the resources' configuration, font scale included, to defaults on every call, so the
    // user's display settings don't change how text is sized.
    Configuration config = new Configuration();
    config.setToDefaults();
    resources.updateConfiguration(config, resources.getDisplayMetrics());
    return resources;
  }

  @Override
  public void onBackPressed() {
    ActivityManager.getInstance().handleBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A layout id of 0 or less skips setContentView and leaves the subclass to build its own
    // content.
    if (getLayoutId() > 0)
      setContentView(getLayoutId());
    ActivityManager.getInstance().addActivity(this);
    initContent();
    initData();
    initListeners();
  }

  @Override
  public void onDestroy() {
    ToastUtils.cancelToast();
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    hideLoadingDialog();
  }
}
