/*
 * Shows the about screen with the app version, a row that opens QrDownActivity and a row that
 * checks for an update through SettingsPresenter. The SettingsView methods implemented here handle
 * the outcomes: showNewVersion and onLatestVersion open non-cancelable dialogs, and confirming an
 * update passes the download address to presenter.downloadApk. Download progress goes through
 * showDownloadDialog, updateDownloadProgress and hideDownloadDialog, which all share the
 * progressDialog field.
 */
package com.zentaria.caa.ipebg.eprotal.mine.about;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaria.baselib.StringUtils;
import com.zentaria.baselib.utils.CommonUtil;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.listener.OnUpdateListener;
import com.zentaria.caa.ipebg.eprotal.mine.settings.SettingsPresenter;
import com.zentaria.caa.ipebg.eprotal.mine.settings.SettingsView;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaActivity;
import com.zentaria.http.bean.VersionBean;

/**
 * The activity is its own SettingsView, so the presenter made in createPresenter reports back to
 * these methods.
 */
public class AboutMeActivity extends ZentariaActivity<SettingsView, SettingsPresenter> implements SettingsView {

  public final int requestCode = 12234;
  public ProgressDialog progressDialog;
  public ImageView picView;

  @Override
  public int getLayoutId() {
    return R.layout.activity_adbout_me;
  }

  @Override
  public int getLeftIconRes() {
    return R.mipmap.icon_back;
  }

  @Override
  public String getToolbarTitle() {
    return getString(R.string.about);
  }

  @Override
  public void initView() {
    ((TextView) findViewById(R.id.fragment_bout_version)).setText(CommonUtil.getVersionName(this));

    picView = findViewById(R.id.fragment_bout_pic);

    findViewById(R.id.scan_qrcode_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(AboutMeActivity.this, QrDownActivity.class);
        startActivity(intent);
      }
    });

    // The method reference sends taps on the update row to onUpdateClick, which only starts the
    // version check.
    findViewById(R.id.updateLayout).setOnClickListener(this::onUpdateClick);
  }

  @Override
  public void initData() {
  }

  public boolean needLogin() {
    return false;
  }

  @Override
  public void onLeftClick() {
    finish();
  }


  @Override
  public SettingsPresenter createPresenter() {
    return new SettingsPresenter();
  }

  @Override
  public void showDownloadDialog() {
    // Dismissing first means a second call does not leave an older dialog on screen with no field
    // still pointing at it.
    hideDownloadDialog();
    progressDialog = new ProgressDialog(this);
    // With cancel off, the back key cannot close the dialog, so it stays until hideDownloadDialog
    // runs.
    progressDialog.setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setTitle(getString(R.string.downloading));
    progressDialog.setMessage(getString(R.string.waiting));
    // The bar starts empty, and its maximum is set only when updateDownloadProgress first runs.
    progressDialog.setProgress(0);
    progressDialog.show();
  }


  @Override
  public void updateDownloadProgress(int progress, int max) {
    // Applies max and progress. This dereferences progressDialog, so
    // it must run between showDownloadDialog and hideDownloadDialog.
    progressDialog.setMax(max);
    progressDialog.setProgress(progress);
  }


  @Override
  public void hideDownloadDialog() {
    // The null check lets this run when no dialog exists, as it does at the start of
    // showDownloadDialog, and nulling the field marks the dialog as gone.
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  private void onUpdateClick(View view) {
    presenter.checkVersion();
  }

  public static void onNoUpdateConfirm(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  /**
   * This differs from onUpdateConfirm only in which dialog calls it; the AlertDialog button closes
   * its dialog itself.
   */
  private void onForceUpdateConfirm(String url, DialogInterface dialog, int which) {
    presenter.downloadApk(url);
  }

  private void onUpdateConfirm(String url, DialogInterface dialog, int which) {
    presenter.downloadApk(url);
  }

  public static void onUpdateCancel(DialogInterface dialog, int which) {
    dialog.dismiss();
  }


  @Override
  public void showNewVersion(VersionBean versionBean) {
    // url is captured by the button lambdas below and is read only when a button is pressed.
    String url = versionBean.getDownloadAddress();
    String content = versionBean.getContent();
    String forceUpdate = versionBean.getForceUpdate();
    // The match is exact and case-sensitive, and isNotEmpty keeps a null value away from equals.
    // For example "Y" selects the forced dialog, while "y", "N", "" or null select the optional
    // one.
    if (StringUtils.isNotEmpty(forceUpdate) && forceUpdate.equals("Y")) {
      // The forced dialog has one button and no cancel path, and it shows the generic update
      // string instead of the release content.
      new AlertDialog.Builder(this)
              .setMessage(getString(R.string.download_update))
              .setCancelable(false)
              .setNeutralButton(getString(R.string.confirm),
                      (dialog, which) -> onForceUpdateConfirm(url, dialog, which))
              .show();
    } else {
      // The optional dialog shows the server's content text and lets the user decline with Cancel.
      new AlertDialog.Builder(this)
              .setTitle(getString(R.string.download_update))
              .setMessage(content)
              .setCancelable(false)
              .setPositiveButton(getString(R.string.confirm),
                      (dialog, which) -> onUpdateConfirm(url, dialog, which))
              .setNegativeButton(getString(R.string.cancel),
                      (dialog, which) -> onUpdateCancel(dialog, which))
              .show();
    }
  }


  @Override
  public void onLatestVersion() {
    // Reports that no update exists; its single button only dismisses the dialog.
    new AlertDialog.Builder(this)
            .setMessage(getString(R.string.download_update_no))
            .setCancelable(false)
            .setNeutralButton(getString(R.string.confirm),
                    (dialog, which) -> onNoUpdateConfirm(dialog, which))
            .show();
  }


  public OnUpdateListener updateListener = new OnUpdateListener() {
  };
}
