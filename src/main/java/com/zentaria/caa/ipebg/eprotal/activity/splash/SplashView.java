/*
 * Contract through which SplashPresenter hands SplashActivity the welcome image URLs it loaded.
 */
package com.zentaria.caa.ipebg.eprotal.activity.splash;

import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaView;

import java.util.List;

public interface SplashView extends ZentariaView {

  /**
   * 返回欢迎图片路径
   */
  void showWelcomeImages(List result);
}
