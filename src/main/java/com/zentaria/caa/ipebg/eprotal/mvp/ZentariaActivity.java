/*
 * Base activity for MVP screens. It inflates the layout a subclass names and can stamp a
 * watermark. It then builds a toolbar from overridable hooks and calls the subclass's initView and
 * initData, in that order. Subclasses steer the toolbar by overriding getToolbarTitle,
 * getLeftIconRes and getRightIconRes, and they receive taps through onLeftClick and onRightClick.
 * One loading dialog is kept in a field shared by showLoading, hideLoading and
 * createLoadingDialog. A local broadcast receiver lives from onCreate to onDestroy and turns a
 * relogin broadcast into a dialog; confirming it wipes stored user data and opens the login web
 * page.
 */
package com.zentaria.caa.ipebg.eprotal.mvp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentaria.baselib.AppUtils;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.permission.ZentariaAlertDialog;
import com.zentaria.baselib.permission.OnZentariaDialogClick;
import com.zentaria.baselib.utils.TimeUtil;
import com.zentaria.baselib.utils.ToastUtils;
import com.zentaria.baselib.utils.Watermark;
import com.zentaria.caa.ipebg.eprotal.MyApplication;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.activity.splash.SplashActivity;
import com.zentaria.caa.ipebg.eprotal.dialog.loadding.CustomDialog;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.hannesdorfmann.mosby.mvp.MvpActivity;
import com.hannesdorfmann.mosby.mvp.MvpPresenter;
import com.hannesdorfmann.mosby.mvp.MvpView;

/**
 * V and P are the Mosby view and presenter types; the class itself also acts as a ZentariaView, so
 * presenters can call its loading and error methods.
 */
public abstract class ZentariaActivity<V extends MvpView, P extends MvpPresenter<V>> extends MvpActivity<V, P> implements ZentariaView {

    public View toolbar;
    /**
     * Points at this activity itself and is set in the constructor, so it is usable before
     * onCreate runs.
     */
    public Context context;
    public ImageView toolbarRightImage;
    public CustomDialog loadingDialog;
    public TextView toolbarTitle;
    /**
     * Built in the constructor, registered in onCreate and unregistered in onDestroy, so it only
     * delivers while the activity exists.
     */
    public BroadcastReceiver messageReceiver;
    /**
     * The content frame found after setContentView, so it is null until onCreate has run.
     */
    public View rootView;


    public ZentariaActivity() {
        this.context = this;
        this.messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Intents without an action are dropped before any comparison.
                if (TextUtils.isEmpty(action)) {
                    return;
                }
                // Only the relogin action is handled; its optional "msg" extra becomes the dialog
                // text.
                if (MyApplication.ACTION_RELOGIN.equals(action)) {
                    String msg = intent.getStringExtra("msg");
                    ZentariaActivity.showMessage(ZentariaActivity.this, msg);
                }
            }
        };
    }

    //接收消息进行处理
    public static void showMessage(ZentariaActivity zentariaActivity, String msg) {
        // Only forwards to showLogoutDialog on the given activity.
        zentariaActivity.showLogoutDialog(msg);
    }

    @Override
    public void showLoading() {
        // Each call goes through createLoadingDialog, so a second showLoading replaces the first
        // dialog instead of stacking another.
        createLoadingDialog().show();
    }

    @Override
    public void hideLoading() {
        // The null check makes extra hideLoading calls harmless, and clearing the field lets the
        // next showLoading build a new dialog.
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    public CustomDialog createLoadingDialog() {
        // Any dialog still held is cancelled first, so at most one loading dialog belongs to this
        // activity at a time.
        if (this.loadingDialog != null) {
            this.loadingDialog.cancel();
            this.loadingDialog = null;
        }
        this.loadingDialog = CustomDialog.create(this);
        // Not cancelable, so the back key cannot close it; only hideLoading or another
        // createLoadingDialog call removes it.
        this.loadingDialog.setCancelable(false);
        return this.loadingDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initToolbar and initView, because both look up views in this layout.
        setContentView(getLayoutId());
        this.rootView = findViewById(android.R.id.content);
        // The watermark text is the stored empNo, three spaces, then the current time from
        // TimeUtil.
        if (this.showWatermark()) {
            String empNo = SPUtils.getInstance().getString("empNo", "");
            Watermark watermark = Watermark.getInstance();
            StringBuilder builder = new StringBuilder();
            String washMarkText = builder.append(empNo).append("   ").append(TimeUtil.getCurrentTime()).toString();
            watermark.show(this, washMarkText);
        }


        // The toolbar is set up before initView, so subclasses can use the toolbar fields inside
        // initView.
        initToolbar();
        initView();
        initData();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MyApplication.ACTION_RELOGIN);
        // Registered after initData, so a relogin broadcast can only reach this screen once its
        // setup is done.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.messageReceiver, filter);
    }

    /**
     * Off by default; subclasses override it to return true to get the watermark.
     */
    public boolean showWatermark() { return false; }

    public abstract int getLayoutId();

    public abstract void initView();


    public abstract void initData();

    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.messageReceiver);
    }

    public void onError(String errorMsg) {
        // Shows the message as a toast without checking it for emptiness, unlike the fragment
        // version.
        ToastUtils.show(this, errorMsg, 5);
    }

    /**
     * Final, so subclasses shape the toolbar only through the getter hooks and the click
     * callbacks.
     */
    public final void initToolbar() {
        this.toolbar = findViewById(R.id.toolbar);
        this.toolbarTitle = findViewById(R.id.toolbarTitle);
        TextView toolbarLeftTextView = findViewById(R.id.toolbarLeft);
        this.toolbarRightImage = findViewById(R.id.toolbarRight);
        TextView unReadTextView = findViewById(R.id.unReadTextView);
        Integer titleVisibility = this.getTitleVisibility();

        TextView rightTextView = findViewById(R.id.toolbarRightTextView);
        // -1, the default, hides the left text view; any other value shows it. A missing view is
        // skipped.
        if (getLeftIconRes() == -1) {
            if (toolbarLeftTextView != null)
                toolbarLeftTextView.setVisibility(View.GONE);
        } else {
            if (toolbarLeftTextView != null)
                toolbarLeftTextView.setVisibility(View.VISIBLE);
        }

        // A value above -1 is used as an image resource id. Codes -2 to -8 select preset text
        // buttons. The default -1 and values below -8 leave the right side as the layout has it.
        if (getRightIconRes() > -1) {
            this.toolbarRightImage.setImageResource(getRightIconRes());
        } else if (getRightIconRes() == -2) {
            this.toolbarRightImage.setVisibility(View.GONE);
            rightTextView.setVisibility(View.VISIBLE);
            rightTextView.setText("确定");
        } else if (getRightIconRes() == -3) {
            // Codes -3 and -7 keep the image visible, use it as the button background behind white
            // text, and differ only in the label.
            this.toolbarRightImage.setVisibility(View.VISIBLE);
            this.toolbarRightImage.setBackgroundResource(R.drawable.login_btn_selector);
            rightTextView.setVisibility(View.VISIBLE);
            rightTextView.setTextColor(getResources().getColor(R.color.white));
            rightTextView.setText("完成");
        } else if (getRightIconRes() == -4) {
            this.toolbarRightImage.setVisibility(View.GONE);
            rightTextView.setVisibility(View.VISIBLE);
            rightTextView.setText("提交");
        } else if (getRightIconRes() == -5) {
            this.toolbarRightImage.setVisibility(View.GONE);
            rightTextView.setVisibility(View.VISIBLE);
            rightTextView.setText("添加");
        } else if (getRightIconRes() == -6) {
            this.toolbarRightImage.setVisibility(View.GONE);
            rightTextView.setVisibility(View.VISIBLE);
            rightTextView.setText("預定會議");
        } else if (getRightIconRes() == -7) {
            this.toolbarRightImage.setVisibility(View.VISIBLE);
            this.toolbarRightImage.setBackgroundResource(R.drawable.login_btn_selector);
            rightTextView.setVisibility(View.VISIBLE);
            rightTextView.setTextColor(getResources().getColor(R.color.white));
            rightTextView.setText(getString(R.string.use));
        } else if (getRightIconRes() == -8) {
            this.toolbarRightImage.setVisibility(View.VISIBLE);
            // Code -8 shows the retry image as a background and shows the text view with whatever
            // text the layout gives it.
            this.toolbarRightImage.setBackgroundResource(R.mipmap.retry_conn);
            rightTextView.setVisibility(View.VISIBLE);
        }
        // Both click areas are wired only when the layout has a title view; titleVisibility was
        // computed earlier from getToolbarTitle.
        if (this.toolbarTitle != null) {
            this.toolbarTitle.setText(getToolbarTitle());
            this.toolbarTitle.setVisibility(titleVisibility);
            findViewById(R.id.toolbarLeftView).setOnClickListener(view -> {
                onLeftClick();
            });
            findViewById(R.id.toolbarRightView).setOnClickListener(view -> {
                onRightClick();
            });
        }
        // 拦截标题栏点击，避免穿透到下层视图
        if (this.toolbar != null)
            this.toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

    }

    /**
     * Empty by default; subclasses override it to react to taps on the left toolbar area.
     */
    public void onLeftClick() {

    }

    public void onRightClick() {

    }

    /**
     * A null or empty title makes getTitleVisibility return GONE.
     */
    public String getToolbarTitle() {
        return null;
    }

    public int getLeftIconRes() {
        return -1;
    }

    public int getRightIconRes() {
        return -1;
    }

    /**
     * Returns GONE for an empty title and VISIBLE otherwise; initToolbar applies the result to the
     * title view.
     */
    public Integer getTitleVisibility() {
        return (StringUtils.isEmpty(this.getToolbarTitle())) ? View.GONE : View.VISIBLE;
    }

    //接收到报文时，提示重新登录
    public final void showLogoutDialog(String msg) {
        // On the splash screen the relogin broadcast is ignored and no dialog appears.
        if (this instanceof SplashActivity) {
            //闪屏页不处理
            return;
        }

        // 返回登录页面
        new ZentariaAlertDialog().show(ZentariaActivity.this, "提示", msg, new OnZentariaDialogClick() {
            @Override
            public void onClick(boolean flag, String... values) {
                // Only a positive choice clears the session and goes to login; a negative one just
                // closes the dialog.
                if (flag) {

                    SPUtils.getInstance().remove("JID");
                    SPUtils.getInstance().remove("KEY_USERACCOUNT_INFO");
                    SPUtils.getInstance().remove("USER_INFO");
                    SPUtils.getInstance().remove("KEY_USER_NAME");

                    //清除头像
                    SPUtils.getInstance().remove("KEY_HEADICON");
                    SPUtils.getInstance().remove("selectimg");
                    SPUtils.getInstance().remove("TID");
                    // empNo is read before it is removed because the head-image key is built from
                    // it, for example "E1" gives "KEY_HEADIMG_PICNEW_E1".
                    String empNo = SPUtils.getInstance().getString("empNo", "");
                    SPUtils.getInstance().remove("KEY_HEADIMG_PICNEW_" + empNo);

                    SPUtils.getInstance().remove("empNo");
                    SPUtils.getInstance().remove("empNo");

                    Intent intent = new Intent(getApplicationContext(), ZentariaWebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", getString(R.string.login));
                    // The login page URL is the current server URL followed by the login page
                    // path.
                    bundle.putString("url", AppUtils.getCurrentServerUrl() + "appPage/login/login.html");
                    intent.putExtras(bundle);
                    // NEW_TASK plus CLEAR_TOP opens the login page. If a ZentariaWebViewActivity is
                    // already in the task, the activities above it are finished.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

    }
}
