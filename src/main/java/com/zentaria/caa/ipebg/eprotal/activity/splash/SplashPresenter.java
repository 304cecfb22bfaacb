/*
 * Fetches welcome image URLs through the app's Retrofit client and passes them to the attached
 * SplashView. The view is called whichever way the request ends, possibly with an empty list.
 */
package com.zentaria.caa.ipebg.eprotal.activity.splash;

import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaPresenter;
import com.zentaria.http.ZentariaHttpClient;
import com.zentaria.http.bean.HttpResult;
import com.zentaria.http.bean.WelcomeBean;
import com.zentaria.http.interfaces.OnAppResultListener;

import java.util.ArrayList;

/**
 * 启动页面P层
 */
public class SplashPresenter extends ZentariaPresenter<SplashView> {

  /**
   * 获取启动页面的欢迎图片
   */
  public void loadWelcomeImages(){
    // Final so that both callbacks can fill or pass the same list; it stays empty unless the state
    // is "SUCCESS" and data is present.
    final ArrayList imageUrls = new ArrayList();
    ZentariaHttpClient.getInstance().getAppRetrofitClient().getWelcomeImages(
        new OnAppResultListener<HttpResult<ArrayList<WelcomeBean>>>(){

      @Override
      public void onSuccess(HttpResult<ArrayList<WelcomeBean>> result) {
        if(result.getState().equals("SUCCESS")){
          if (result.getData()!=null&&result.getData().size()>0){
            for(WelcomeBean bean : result.getData()){
              imageUrls.add(bean.getImage());
            }
          }
        }
        // Skips the callback when the view has been detached.
        if(isViewAttached()&&getView()!=null){
          getView().showWelcomeImages(imageUrls);
        }
      }

      @Override
      public void onError(Throwable e) {
        if(isViewAttached()&&getView()!=null){
          getView().showWelcomeImages(imageUrls);
        }
      }
    });
  }
}
