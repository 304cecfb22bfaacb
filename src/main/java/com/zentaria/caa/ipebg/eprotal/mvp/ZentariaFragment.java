/*
 * Base fragment for MVP screens. It inflates the layout a subclass names and sets up the toolbar
 * and subclass views when its view is created. It calls initData only after the host activity is
 * created, so initData always runs after initView. The loading dialog and error toast work as in
 * the activity base, but the dialog is built on the host activity.
 */
package com.zentaria.caa.ipebg.eprotal.mvp;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.utils.ToastUtils;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.dialog.loadding.CustomDialog;
import com.hannesdorfmann.mosby.mvp.MvpFragment;

public abstract class ZentariaFragment<V extends ZentariaView, P extends ZentariaPresenter<V>> extends MvpFragment<V, P> implements ZentariaView {
    public CustomDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(this.getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupToolbar runs before initView, on the same inflated view.
        this.setupToolbar(view);
        this.initView(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData runs here, after onViewCreated, so views set up in initView already exist.
        this.initData();
    }

    public abstract void initView(View contentView);

    public abstract int getLayoutId();

    public abstract void initData();

    public final int getToolbarBackgroundRes() {
        return -1;
    }

    public String getToolbarTitle() {
        return null;
    }

    /**
     * Final. The title is set, and both click areas are wired, only when getToolbarTitle is
     * non-empty and the layout has a title view.
     */
    public final void setupToolbar(View view) {
        View toolbar = view.findViewById(R.id.toolbar);
        TextView toolbarTitle = view.findViewById(R.id.toolbarTitle);
        View toolbarLeftView = view.findViewById(R.id.toolbarLeftView);
        View toolbarRightView = view.findViewById(R.id.toolbarRightView);
        // getToolbarBackgroundRes is final and returns -1, so this condition is never met.
        if (this.getToolbarBackgroundRes() > -1 && toolbar != null) {
            toolbar.setBackground(this.getResources().getDrawable(this.getToolbarBackgroundRes()));
        }

        String toolbarTitleText = this.getToolbarTitle();
        if (!TextUtils.isEmpty(toolbarTitleText) && toolbarTitle != null) {
            toolbarTitle.setText(toolbarTitleText);
            toolbarLeftView.setOnClickListener(v -> onLeftClick());
            toolbarRightView.setOnClickListener(v -> onRightClick());
        }
    }

    public final void onRightClick() {
    }

    public final void onLeftClick() {
    }

    @Override
    public void showLoading() {
        this.createLoadingDialog().show();
    }

    @Override
    public void hideLoading() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    /**
     * The context is cast to Activity, so the fragment must be attached to an activity host when
     * this runs.
     */
    public final CustomDialog createLoadingDialog() {
        if (this.loadingDialog != null) {
            // A dialog still held is cancelled first, so only one loading dialog is kept.
            this.loadingDialog.cancel();
            this.loadingDialog = null;
        }
        this.loadingDialog = CustomDialog.create((Activity) this.getContext());
        this.loadingDialog.setCancelable(false);
        return this.loadingDialog;
    }

    @Override
    public void onError(String errorMsg) {
        // Null or empty messages produce no toast.
        if (StringUtils.isNotEmpty(errorMsg)) {
            ToastUtils.show(this.getContext(), errorMsg, 5);
        }
    }
}
