/*
 * Hosts the home, app, life and me fragments in a pager and routes broadcasts, activity results
 * and permission results to them. Web pages send local broadcasts that store their extras in
 * verifyBundle and start one of three checks: password, face, or face with password as a fallback.
 * When a check passes, verifyBundle goes to the presenter, which opens a web page. Request codes
 * link the steps: 301 and 303 start the camera activity and come back through onActivityResult,
 * 305 is for phone calls, and 10 comes back from the login page. Login state is kept in SPUtils
 * under TID and KEY_LOGIN_STATE. Results this activity does not handle itself are passed on to the
 * fragments.
 */
package com.zentaria.caa.ipebg.eprotal.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.permission.CheckPermission;
import com.zentaria.baselib.permission.PermissionUtils;
import com.zentaria.baselib.utils.FoxLocationUtils;
import com.zentaria.baselib.utils.ToastUtils;
import com.zentaria.baselib.utils.json.JsonUtils;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.app.fragment.AppFragment;
import com.zentaria.caa.ipebg.eprotal.life.fragment.LifeFragment;
import com.zentaria.caa.ipebg.eprotal.listener.HomeEventListener;
import com.zentaria.caa.ipebg.eprotal.listener.OnUpdateListener;
import com.zentaria.caa.ipebg.eprotal.main.fragment.HomeFragmentNew;
import com.zentaria.caa.ipebg.eprotal.mine.fragment.MeFragment;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaActivity;
import com.zentaria.caa.ipebg.eprotal.silentFace.MainCarmeraActivity;
import com.zentaria.caa.ipebg.eprotal.view.NoScrollViewPager;
import com.zentaria.caa.ipebg.eprotal.view.pop.PopPasswordWin;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.zentaria.http.bean.LoginUserInfo;
import com.zentaria.http.bean.UserAccountBean;
import com.king.wechat.qrcode.WeChatQRCodeDetector;
import com.umeng.message.PushAgent;
import com.yinglan.alphatabs.AlphaTabView;
import com.yinglan.alphatabs.AlphaTabsIndicator;

import java.util.ArrayList;
import java.util.List;

import org.opencv.OpenCV;

/**
 * 首页，tab布局，装载了四个fragment页面
 */
public class MainActivity extends ZentariaActivity<MainView, MainPresenter> implements MainView, HomeEventListener {
    public String tag = "MainActivity";
    //页面
    public HomeFragmentNew homeFragment;
    public AppFragment appFragment;
    public LifeFragment lifeFragment;
    public MeFragment meFragment;
    //调用手机权限
    public PermissionUtils permissionUtils;
    /**
     * Number used by callPhone. The call broadcast sets it before the permission check, so it is
     * still there if the call is placed later from the permission result.
     */
    public String phone;
    /**
     * Created in initView. The password broadcast shows it, and so does a failed face check under
     * code 303.
     */
    public PopPasswordWin pwdWindow;
    /**
     * Extras from the latest verification broadcast. A passing check hands them to
     * openWebFromData, so a newer broadcast replaces a request that is still pending.
     */
    public Bundle verifyBundle;

    /**
     * Parsed from USER_INFO each time a password is submitted. Only whether it is null is checked.
     */
    public LoginUserInfo loginUserInfo;


    /**
     * Parsed from KEY_USERACCOUNT_INFO when a password is submitted. It supplies the TID and
     * password that the entry is compared with.
     */
    public UserAccountBean userAccountInfo;

    public AlphaTabView tabView;
    public AlphaTabView tabViewPeople;
    public NoScrollViewPager viewPager;
    public List<Fragment> fragments;
    public AlphaTabsIndicator tabsIndicator;
    //更新监听器
    public OnUpdateListener updateListener = new OnUpdateListener() {};
    public final int updateRequestCode = 12234;
    /**
     * Tab index last chosen through the indicator, recorded by switchPage.
     */
    public int pageIndex;
    @Override
    public MainPresenter createPresenter() {
        return new MainPresenter();
    }
    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public void initData() {
        permissionUtils = PermissionUtils.getInstance();

        //注册广播用于验证、拨打电话和获取token
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOAD_FAIL_ACTION");        //webview加载失败广播事件
        filter.addAction("BRODCAST_ACTION_VERIFY_PWD_MAIN");        //接收广播密码验证广播事件
        filter.addAction("BRODCAST_ACTION_VERIFY_FACE_AND_PWD_MAIN");        //接收人脸和密码验证广播事件
        filter.addAction("BRODCAST_ACTION_VERIFY_FACE_MAIN");        //接收广播人脸验证广播事件
        filter.addAction("BRODCAST_ACTION_CALLPHONE_MAIN");        //电话申请广播事件
        filter.addAction("BRODCAST_ACTION_TOKENINFO_MAIN");        //获取用户token广播事件
        // Paired with unregisterReceiver in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        //获取并保存设备推送信息
        PushAgent.getInstance(this).onAppStart();
        String deviceToken = PushAgent.getInstance(this).getRegistrationId();
        CLogUtil.log(tag, "youmengToken=" + deviceToken);
        // The push registration id is logged and saved under push_token.
        SPUtils.getInstance(this).putString("push_token", deviceToken);

        //初始化opencv
        OpenCV.initAsync(this);

        //初始化扫二维码 先加载资源库
        WeChatQRCodeDetector.init(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initView() {
        //设置主页点击跳转
        tabsIndicator =  findViewById(R.id.alphaIndicator);
        tabView = findViewById(R.id.alphaTabView);
        tabViewPeople = findViewById(R.id.alphaTabViewPeople);
        viewPager = findViewById(R.id.mainViewPager);

        homeFragment = HomeFragmentNew.newInstance();
        appFragment = AppFragment.newInstance();
        lifeFragment = LifeFragment.newInstance();
        meFragment = MeFragment.newInstance();
        fragments = new ArrayList<>();
        fragments.clear();
        // The add order sets the tab positions (0 home, 1 app, 2 life, 3 me), and switchPage
        // depends on them.
        fragments.add(homeFragment);
        fragments.add(appFragment);
        fragments.add(lifeFragment);
        fragments.add(meFragment);

        // 给viewpager设置适配器
        viewPager.setAdapter(new TabViewPageAdapter(getSupportFragmentManager(), fragments));
        // With four pages, a limit of 4 keeps every page attached. The fragments therefore survive
        // tab switches, and the direct calls this activity makes on them reach live instances.
        viewPager.setOffscreenPageLimit(4);
        tabsIndicator.setViewPager(viewPager);
        // Every tab change goes through switchPage, which refreshes the chosen page or checks
        // login for it.
        tabsIndicator.setOnTabChangedListner(tabIndex -> switchPage(tabIndex));//界面切换

        pwdWindow = new PopPasswordWin(MainActivity.this);
        pwdWindow.setOnSureClickListener(new PopPasswordWin.OnSureClickListener() {

            @Override
            public void onSure(String password) {

                // An empty entry stops here with a toast, and no stored data is read.
                if (StringUtils.isEmpty(password)) {
                    ToastUtils.show(MainActivity.this, getString(R.string.no_pwd), 10);

                } else {
                    SPUtils spUtils = SPUtils.getInstance();
                    String userInfoJson = spUtils.getString("USER_INFO", "");

                    if (StringUtils.isNotEmpty(userInfoJson)) {
                        // Parsed only when the stored JSON is not empty. Otherwise the field keeps
                        // its earlier value, which is null the first time.
                        loginUserInfo = JsonUtils.fromJson(userInfoJson, LoginUserInfo.class);
                    }

                    String userAccount = SPUtils.getInstance().getString("KEY_USERACCOUNT_INFO", "");

                    if (StringUtils.isNotEmpty(userAccount)) {
                        userAccountInfo = JsonUtils.fromJson(userAccount, UserAccountBean.class);
                    }

                    // Both records must exist. If either is missing, the user is treated as not
                    // logged in.
                    if (loginUserInfo != null & userAccountInfo != null) {

                        // A missing TID reads as an empty string. For example, a stored TID of A1
                        // and an account TID of B2 reject even a matching password.
                        String TID = SPUtils.getInstance().getString("TID", "");             //登陆用户ID号

                        // Null account values become empty strings, so the equals checks below
                        // cannot throw.
                        String accTID = userAccountInfo.getTID() != null ? userAccountInfo.getTID() : "";   //帐号用户ID号
                        String accPassword = userAccountInfo.getPassword() != null ? userAccountInfo.getPassword() : "";   //帐号密码

                        //登陆用户与帐号一致且密码正确才通过验证
                        if (!TID.equals(accTID) || !accPassword.equals(password)) {
                            //密码验证不通过
                            ToastUtils.show(MainActivity.this, getString(R.string.incorrect_pwd), 0);
                        } else {
                            //密码验证通过
                            getPresenter().openWebFromData(MainActivity.this, verifyBundle);
                            // Reached only on the success path, after the pending page has been
                            // opened.
                            pwdWindow.reset();
                        }
                    } else {
                        //未登录
                        ToastUtils.show(MainActivity.this, getString(R.string.no_login_tip), 0);
                    }


                }
            }
        });

    }

    /**
     * Index 0 does nothing here. Indexes 1 and 2 call the fragment's onResume directly. Index 3
     * opens the login web page when no TID is stored, and otherwise resumes the me fragment.
     */
    private void switchPage(int tabIndex) {
        pageIndex = tabIndex;
        CLogUtil.log(tag, "加载数据pageIndex=" + pageIndex);
        if (tabIndex == 1) {
            appFragment.onResume();
        } else if (tabIndex == 2) {
            lifeFragment.onResume();
        } else if (tabIndex == 3) {
            //查看是否有登录，没有登录就跳转到登录界面，登录后就返回到首页
            String tid = SPUtils.getInstance().getString("TID", "");
            if (StringUtils.isEmpty(tid)) {

                Intent intent = new Intent(MainActivity.this, ZentariaWebViewActivity.class);
                Bundle newBundle = new Bundle();
                newBundle.putString("title", getString(R.string.login));
                newBundle.putString("url", AppUtils.getWebBaseUrl() + "appPage/login/login.html");
                intent.putExtras(newBundle);
                // The result comes back with code 10, which selects tab 0 and runs onLoggedIn.
                startActivityForResult(intent, 10);// activity有回调接收

            } else {
                meFragment.onResume();
            }


        }

    }

    /**
     * 登录成功后改变界面数据状态
     */

    public void onLoggedIn() {
        // Called after the login page returns. The home page reloads at once, while the app and me
        // fragments get loadDataFlag set to false.
        SPUtils.getInstance().putString("KEY_LOGIN_STATE", "Y");
        this.homeFragment.reloadHomePage();//本地webview页面数据刷新
        appFragment.loadDataFlag = false;//远程webview重新加载页面
        meFragment.loadDataFlag = false;//远程webview重新加载页面
    }


    /**
     * 回调查看是否登陆成功
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Becomes Y only when a face score passes, so any other outcome counts as a failure.
        String caller = "N";
        CLogUtil.log(tag, "requestCode=" + requestCode + ",resultCode=" + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            // Code 304 with refreshMsg Y refreshes the home fragment and returns. Any other 304
            // result does nothing and is not passed on.
            if (requestCode == 304) {

                if (data != null && data.hasExtra("refreshMsg")) {
                    String refreshMsg = data.getStringExtra("refreshMsg");
                    if (StringUtils.isNotEmpty(refreshMsg) && refreshMsg.equals("Y")) {
                        if (homeFragment != null) {
                            homeFragment.onRefreshRequested();
                            return;
                        }
                    }
                }

            } else if (requestCode == 10) {

                // Login was started from tab 3, so the view returns to the home tab before
                // refreshing.
                tabsIndicator.setTabCurrenItem(0);

                onLoggedIn();//模块刷新

            } else if (requestCode == 301) {
                // Score from the camera activity. A value of 0.65 or more passes: 0.70 opens the
                // pending page, while 0.60 shows face_no_pass.
                double compare = data.getExtras().getDouble("compare");
                CLogUtil.log(tag, "compareScore=" + compare);
                if (compare >= 0.65f) {
                    caller = "Y";
                }
                if (caller.equals("Y")) {
                    //人脸验证通过
                    getPresenter().openWebFromData(MainActivity.this, verifyBundle);
                } else {
                    //人脸验证不通过，显示失败消息
                    ToastUtils.show(MainActivity.this, getText(R.string.face_no_pass), 10);
                }
            }  else if (requestCode == 303) {
                /**人脸为匹配则进行密码认证*/
                double compare = data.getExtras().getDouble("compare");
                // Uses the same threshold as 301. A failed score here shows the password popup
                // instead of a toast, and verifyBundle stays pending for that popup.
                if (compare >= 0.65f) {
                    caller = "Y";
                }
                if (caller.equals("Y")) {
                    //人脸验证通过
                    getPresenter().openWebFromData(MainActivity.this, verifyBundle);
                } else {
                    //人脸验证不通过，弹出输入密码框
                    pwdWindow.show(rootView);
                }
            } else {
                //摄像头回调
                homeFragment.onActivityResult(requestCode, resultCode, data);
                // Home, life and me get every successful result that was not handled above.
                lifeFragment.onActivityResult(requestCode, resultCode, data);
                meFragment.onActivityResult(requestCode, resultCode, data);
            }


        } else {
            //摄像头回调
            homeFragment.onActivityResult(requestCode, resultCode, data);
            // Results other than OK are only passed on, so a cancelled login or camera screen
            // never opens a verification page.
            lifeFragment.onActivityResult(requestCode, resultCode, data);

            meFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Location updates stop along with the receiver when the activity is destroyed.
        FoxLocationUtils.stopLocation();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

    }


    /**
     * 拨打电话
     */
    public final void callPhone() {
        Intent intent = new Intent();
        // ACTION_CALL dials without asking the user and needs the phone permission, so the callers
        // check that permission first.
        intent.setAction(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phone));
        startActivity(intent);
    }


    /**
     * Handles the result for code 305: it dials when permission is granted and shows the
     * call-permission tip otherwise.
     */
    private void callPhoneOrCheck(boolean granted) {
        if (granted) {
            callPhone();
        } else {
            CheckPermission.showCallPermissionTip(MainActivity.this);
        }
    }


    //接收webview加载失败、验证、拨打电话及token广播
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast with no action is ignored.
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if ("LOAD_FAIL_ACTION".equals(action)) {
                //webview加载失败接受到广播后，执行webview加载失败逻辑
                //获取webview加载失败页面的WebViewId，并传递到首页
                int webviewId = intent.getIntExtra("webviewId", -1);
                homeFragment.onPageLoadFailed(webviewId);
            } else if (action.equals("BRODCAST_ACTION_VERIFY_PWD_MAIN")) {
                //接收广播-密码验证广播事件
                //调用密码验证框
                verifyBundle = intent.getExtras();
                pwdWindow.show(rootView);
            } else if (action.equals("BRODCAST_ACTION_VERIFY_FACE_MAIN")) {
                //接收广播-人脸验证广播事件
                //调用人脸验证
                CLogUtil.log(tag, "人脸识别");
                verifyBundle = intent.getExtras();
                // Collects the camera and storage permissions that are still denied. If none are
                // denied, the camera starts at once with 301. Otherwise the permission request
                // uses 301 too, so onRequestPermissionsResult can continue the same flow.
                String[] permissions = permissionUtils.getDeniedPermissions(MainActivity.this, permissionUtils.cameraPermissions, permissionUtils.storagePermissions);
                if (permissions == null || permissions.length == 0) {
                    Intent intent_new = new Intent(MainActivity.this, MainCarmeraActivity.class);
                    startActivityForResult(intent_new, 301);
                } else {
                    permissionUtils.requestPermissions(MainActivity.this, permissions, 301);
                }
            } else if (action.equals("BRODCAST_ACTION_VERIFY_FACE_AND_PWD_MAIN")) {
                //接收广播-人脸和密码验证广播事件
                //调用人脸验证，如果人脸也未通过再重新输入密码
                verifyBundle = intent.getExtras();
                // Same as the face-only branch but with 303, which falls back to the password
                // popup on a failed score.
                String[] permissions = permissionUtils.getDeniedPermissions(MainActivity.this, permissionUtils.cameraPermissions, permissionUtils.storagePermissions);
                if (permissions == null || permissions.length == 0) {
                    Intent intent_new = new Intent(MainActivity.this, MainCarmeraActivity.class);
                    startActivityForResult(intent_new, 303);
                } else {
                    permissionUtils.requestPermissions(MainActivity.this, permissions, 303);
                }
            }
            /**拨打电话事件*/
            else if ("BRODCAST_ACTION_CALLPHONE_MAIN".equals(action)) {
                phone = intent.getStringExtra("phone");
                // Only phone permissions are checked. The number was stored just above, so a later
                // grant can still dial it.
                String[] permissions = permissionUtils.getDeniedPermissions(MainActivity.this, new String[][]{permissionUtils.phonePermissions});
                if (permissions == null || permissions.length == 0) {
                    callPhone();
                } else {
                    permissionUtils.requestPermissions(MainActivity.this, permissions, 305);

                }
            }
            /**接收token*/
            else if ("BRODCAST_ACTION_TOKENINFO_MAIN".equals(action)) {
                System.out.println("BRODCAST_ACTION_TOKENINFO_MAIN");
                String WEBVIEWID = intent.getStringExtra("WEBVIEWID");
                String JID = intent.getStringExtra("JID");
                // Nothing happens when WEBVIEWID is empty.
                if (StringUtils.isNotEmpty(WEBVIEWID)) {
                    // The id arrives as a string. 10000 goes to home, 9000 goes to life, and any
                    // other id goes to me together with the id. A value that is not numeric makes
                    // parseInt throw NumberFormatException.
                    int viewId = Integer.parseInt(WEBVIEWID);
                    if (viewId == 10000) {
                        homeFragment.loadToken(JID);
                    } else if (viewId == 9000) {
                        lifeFragment.loadToken(JID);
                    } else {
                        meFragment.loadTokenToWebView(JID, WEBVIEWID);
                    }

                }
            }

        }
    };


    @Override
    public void onPause() {
        super.onPause();
    }

    //供网页调用，显示传入的token
    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    public void getToken(String token) {
        // Shows the token passed in from page script as a short toast.
        Toast.makeText(this, token, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 301, 303 and 305 belong to this activity and go on to the handlers below. Any
        // other code is passed to all four fragments, and the method returns.
        switch (requestCode) {
            case 301:
            case 303:
            case 305:
                break;
            default:
                homeFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                appFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                lifeFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                meFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
        // The three calls run in turn, each naming the code it handles. When 301 or 303 is
        // granted, the camera restarts with the same code, so its score returns to
        // onActivityResult.
        permissionUtils.handleRequestResult(requestCode, grantResults, 301, new PermissionUtils.permissionCallBack() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    Intent intent_new = new Intent(MainActivity.this, MainCarmeraActivity.class);
                    startActivityForResult(intent_new, 301);
                } else {
                    CheckPermission.showCameraPermissionTip(MainActivity.this);
                }
            }
        });

        permissionUtils.handleRequestResult(requestCode, grantResults, 303, new PermissionUtils.permissionCallBack() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    Intent intent_new = new Intent(MainActivity.this, MainCarmeraActivity.class);
                    startActivityForResult(intent_new, 303);
                } else {
                    CheckPermission.showCameraPermissionTip(MainActivity.this);
                }
            }
        });

        // The result for 305 is handled by callPhoneOrCheck.
        permissionUtils.handleRequestResult(requestCode, grantResults, 305, granted -> callPhoneOrCheck(granted));

    }


    /**
     * 退出直接跳到首页
     **/
    @Override
    public void onLogout() {
        // Opposite of onLoggedIn: shows the home tab, records login state N, and lets the home
        // fragment react.
        tabsIndicator.setTabCurrenItem(0);
        SPUtils.getInstance().putString("KEY_LOGIN_STATE", "N");
        homeFragment.onLogout();
    }
}
