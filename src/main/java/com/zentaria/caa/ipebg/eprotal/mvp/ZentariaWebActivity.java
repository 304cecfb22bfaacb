/*
 * Base activity for web-backed MVP screens. It follows the same lifecycle as the standard base:
 * layout, optional watermark, hook-driven toolbar, initView, initData, then a relogin receiver.
 * Here showWatermark is abstract, so every subclass must decide on the watermark. onDestroy also
 * stops location updates from FoxLocationUtils before it unregisters the receiver. On relogin it
 * shows the dialog on every screen, with no splash-screen exception, and on confirmation clears
 * the stored session through SPUtils.clearSession in one call before opening the login web page.
 * The toolbar does not swallow its own clicks here.
 */
package com.zentaria.caa.ipebg.eprotal.mvp;

import android.app.Activity;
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
import com.zentaria.baselib.utils.FoxLocationUtils;
import com.zentaria.baselib.utils.TimeUtil;
import com.zentaria.baselib.utils.ToastUtils;
import com.zentaria.baselib.utils.Watermark;
import com.zentaria.caa.ipebg.eprotal.MyApplication;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.dialog.loadding.CustomDialog;
import com.zentaria.caa.ipebg.eprotal.web.ZentariaWebViewActivity;
import com.hannesdorfmann.mosby.mvp.MvpActivity;
import com.hannesdorfmann.mosby.mvp.MvpPresenter;
import com.hannesdorfmann.mosby.mvp.MvpView;

/**
 * Same generic shape as the standard base activity; it also implements ZentariaView for its
 * presenter.
 */
public abstract class ZentariaWebActivity<V extends MvpView, P extends MvpPresenter<V>> extends MvpActivity<V, P> implements ZentariaView {

    public View toolbar;
    public Context context;
    public ImageView toolbarRightImage;
    public CustomDialog loadingDialog;
    public TextView toolbarTitle;
    /**
     * Built in the constructor and registered from onCreate to onDestroy.
     */
    public BroadcastReceiver messageReceiver;
    public View rootView;


    public ZentariaWebActivity() {
        this.context = this;
        this.messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Broadcasts without an action are ignored.
                if (TextUtils.isEmpty(action)) {
                    return;
                }
                // Only the relogin action leads to the logout dialog, using the "msg" extra as its
                // text.
                if (MyApplication.ACTION_RELOGIN.equals(action)) {
                    String msg = intent.getStringExtra("msg");
                    ZentariaWebActivity.showMessage(ZentariaWebActivity.this, msg);
                }
            }
        };
    }

    //接收消息进行处理
    public static void showMessage(ZentariaWebActivity activity, String msg) {
        activity.showLogoutDialog(msg);
    }

    @Override
    public void showLoading() {
        // Replaces any existing loading dialog through createLoadingDialog.
        createLoadingDialog().show();
    }

    @Override
    public void hideLoading() {
        // Safe to call repeatedly; the field is cleared so the next showLoading builds a fresh
        // dialog.
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    public CustomDialog createLoadingDialog() {
        // Cancels a dialog still held, keeping at most one per activity.
        if (this.loadingDialog != null) {
            this.loadingDialog.cancel();
            this.loadingDialog = null;
        }
        this.loadingDialog = CustomDialog.create(this);
        // Back key cannot close it; hideLoading must be called.
        this.loadingDialog.setCancelable(false);
        return this.loadingDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout first, because initToolbar and initView look up views in it.
        setContentView(getLayoutId());
        this.rootView = findViewById(android.R.id.content);
        // Watermark text is the stored empNo, three spaces, then the current time.
        if (this.showWatermark()) {
            String empNo = SPUtils.getInstance().getString("empNo", "");
            Watermark watermark = Watermark.getInstance();
            StringBuilder builder = new StringBuilder();
            String washMarkText = builder.append(empNo).append("   ").append(TimeUtil.getCurrentTime()).toString();
            watermark.show(this, washMarkText);
        }
        // Toolbar fields are filled before initView runs.
        initToolbar();

        initView();
        initData();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MyApplication.ACTION_RELOGIN);
        // The receiver is registered only after the subclass has initialised.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.messageReceiver, filter);
    }

    /**
     * Abstract here, so each web screen must state whether to draw the watermark.
     */
    public abstract boolean showWatermark();

    /**
     * Returns this activity, so subclass code can call getActivity as a fragment would.
     */
    public Activity getActivity() {
        return this;
    }

    public abstract int getLayoutId();

    public abstract void initView();


    public abstract void initData();


    public void onDestroy() {
        super.onDestroy();
        // Location updates are stopped before the receiver is removed.
        FoxLocationUtils.stopLocation();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.messageReceiver);
    }

    public void onError(String errorMsg) {
        // Toast with the raw message; it is not checked for emptiness.
        ToastUtils.show(this, errorMsg, 5);
    }

    public final void initToolbar() {
        this.toolbar = findViewById(R.id.toolbar);
        this.toolbarTitle = findViewById(R.id.toolbarTitle);
        TextView toolbarLeftTextView = findViewById(R.id.toolbarLeft);
        this.toolbarRightImage = findViewById(R.id.toolbarRight);
        TextView unReadTextView = findViewById(R.id.unReadTextView);
        Integer titleVisibility = this.getTitleVisibility();

        TextView rightTextView = findViewById(R.id.toolbarRightTextView);
        // -1 hides the left text view; other values show it.
        if (getLeftIconRes() == -1) {
            if (toolbarLeftTextView != null)
                toolbarLeftTextView.setVisibility(View.GONE);
        } else {
            if (toolbarLeftTextView != null)
                toolbarLeftTextView.setVisibility(View.VISIBLE);
        }
        // Same right-side codes as the standard base: above -1 is an image id, -2 to -8 are preset
        // text buttons, others leave the layout as is.
        if (getRightIconRes() > -1) {
            this.toolbarRightImage.setImageResource(getRightIconRes());
        } else if (getRightIconRes() == -2) {
            this.toolbarRightImage.setVisibility(View.GONE);
            rightTextView.setVisibility(View.VISIBLE);
            rightTextView.setText("确定");
        } else if (getRightIconRes() == -3) {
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
            this.toolbarRightImage.setBackgroundResource(R.mipmap.retry_conn);
            rightTextView.setVisibility(View.VISIBLE);
        }
        // Both click areas are wired only if a title view exists.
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

    }

    public void onLeftClick() {

    }

    public void onRightClick() {

    }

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
     * GONE when the title is empty, VISIBLE otherwise.
     */
    public Integer getTitleVisibility() {
        return (StringUtils.isEmpty(this.getToolbarTitle())) ? View.GONE : View.VISIBLE;
    }

    //接收到报文时，提示重新登录
    public final void showLogoutDialog(String msg) {

        // 返回登录页面
        new ZentariaAlertDialog().show(ZentariaWebActivity.this, "提示", msg, new OnZentariaDialogClick() {
            @Override
            public void onClick(boolean flag, String... values) {
                // Only confirmation clears the session and reopens login.
                if (flag) {
                    // Clears the session in one call instead of removing keys one at a time.
                    SPUtils.clearSession();
                    Intent intent = new Intent(getApplicationContext(), ZentariaWebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", getString(R.string.login));
                    // Login URL is the current server URL plus the login page path.
                    bundle.putString("url", AppUtils.getCurrentServerUrl() + "appPage/login/login.html");
                    intent.putExtras(bundle);
                    // NEW_TASK plus CLEAR_TOP finishes activities above an existing
                    // ZentariaWebViewActivity in the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

    }
}
