/*
 * Presenter for the web screen that opens nested web pages and fetches documents, then shows them
 * in the MuPDF DocumentActivity viewer. startWebView turns a JSON "data" extra into flat string
 * extras for ZentariaWebViewActivity. downloadPdf and downloadPdfFromUrl follow one flow. Each
 * confines the target name to the eprotal folder on external storage with isInFolder and opens a
 * copy already on disk. Otherwise it shows loading, requests the file, writes the base64 body to
 * disk and opens it. Every file handed to the viewer is deleted a second later through the shared
 * handler, and every view call is made only while a view is attached.
 */
package com.zentaria.caa.ipebg.eprotal.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.artifex.mupdf.viewer.DocumentActivity;
import com.zentaria.baselib.CLogUtil;
import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.utils.FileZip;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.app.fragment.APPresenter;
import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaPresenter;
import com.zentaria.http.ZentariaHttpClient;
import com.zentaria.http.bean.HttpResult;
import com.zentaria.http.interfaces.OnAppResultListener;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPresenter extends ZentariaPresenter<IWebView> {

    public String tag = WebPresenter.class.getSimpleName();

    /**
     * Copies each of the eight page settings (url, title, close, addWater, verifyFlag,
     * pullRefresh, loadMore, refreshMsg) from the JSON in the "data" extra into its own string
     * extra, using "" for any missing key. It then starts ZentariaWebViewActivity with that
     * bundle. A null bundle is replaced by an empty one, which has no "data" and so returns at
     * once.
     */
    public void startWebView(Context context, Bundle extras) {
        Intent intent = new Intent(context, ZentariaWebViewActivity.class);
        if (extras == null) {
            extras = new Bundle();
        }
        String jsonString = extras.getString("data");
        if (jsonString == null) {
            return; // no page was asked for
        }
        // Malformed JSON is only printed, and the activity still starts with the original extras
        // alone.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            extras.putString("url", jsonObject.has("url") ? jsonObject.getString("url") : "");
            CLogUtil.log(tag, "getOtherWeb:url=" + extras.get("url"));
            extras.putString("title", jsonObject.has("title") ? jsonObject.getString("title") : "");
            extras.putString("close", jsonObject.has("close") ? jsonObject.getString("close") : "");
            extras.putString("addWater", jsonObject.has("addWater") ? jsonObject.getString("addWater") : "");
            extras.putString("verifyFlag", jsonObject.has("verifyFlag") ? jsonObject.getString("verifyFlag") : "");
            extras.putString("pullRefresh", jsonObject.has("pullRefresh") ? jsonObject.getString("pullRefresh") : "");
            extras.putString("loadMore", jsonObject.has("loadMore") ? jsonObject.getString("loadMore") : "");
            extras.putString("refreshMsg", jsonObject.has("refreshMsg") ? jsonObject.getString("refreshMsg") : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtras(extras);
        context.startActivity(intent, extras);
    }

    /**
     * Shows the PDF for fileId, fetching it through the app client's getDownloadFile when no copy
     * is on disk. The response data is a base64 zip. For empNo "E1" and fileId "42" it is saved as
     * E1_42.zip in the eprotal folder, and 42.pdf is unzipped from it. The zip is deleted at once,
     * and 42.pdf a second after the viewer starts. Failures reach the view as down_fail, or as a
     * fixed unzip message when saving or extracting throws.
     */
    public void downloadPdf(Context context, String fileId) {
        CLogUtil.log(tag, "getDownloadFile-fileId=" + fileId);
        final String fileName = fileId + ".pdf";
        // The local copy is looked up as <fileId>.pdf. A fileId with path steps such as "../x"
        // resolves outside eprotal, so isInFolder fails and the view gets down_fail before any
        // request is made.
        final File pdfFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/eprotal/", fileName);
        if (!isInFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/eprotal/"), pdfFile)) {
            if (isViewAttached() & getView() != null) {
                getView().onError(context.getString(R.string.down_fail));
            }
            return;
        }
        // A copy already on disk is opened directly and no request is made; it is still removed a
        // second later, so a later call downloads again.
        if (pdfFile.exists()) {
            Intent intent = new Intent(context, DocumentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
            context.startActivity(intent);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //延迟一秒删除文件
                    pdfFile.delete();
                }
            }, 1000);
            return;
        } else {
            if (pdfFile.exists()) {
                pdfFile.delete();
            }
        }

        // Loading is shown only on the network path, and both callbacks hide it before doing
        // anything else.
        if (getView() != null & isViewAttached()) {
            getView().showLoading();
        }

        ZentariaHttpClient.getInstance().getAppRetrofitClient().getDownloadFile(fileId, new OnAppResultListener<HttpResult>() {
            @Override
            public void onSuccess(HttpResult httpResponse) {
                CLogUtil.log(tag, "onSuccess: " + new Gson().toJson(httpResponse));
                if (isViewAttached() & getView() != null) {
                    getView().hideLoading();
                }
                // Any non-null data is accepted, and its toString() is taken as the base64 text.
                if (httpResponse != null && httpResponse.getData() != null) {
                    String base64String = httpResponse.getData().toString();
                    try {
                        // The zip name is prefixed with the stored empNo, which is empty when
                        // unset and gives "_42.zip". Both the zip name and the pdf name must pass
                        // the folder check before anything is written or any directory is created.
                        String fileName = SPUtils.getInstance(context).getString("empNo", "") + "_" + fileId + ".zip";
                        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/eprotal/");
                        String fileName_pdf = fileId + ".pdf";
                        if (!isInFolder(file, new File(file, fileName)) || !isInFolder(file, new File(file, fileName_pdf))) {
                            throw new IOException("invalid file name");
                        }
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        FileZip.saveBase64File(base64String, file.getAbsolutePath(), fileName);
                        File pdfFile = new File(file.getAbsoluteFile(), fileName_pdf);
                        // Extraction writes into the same folder and asks for fileName_pdf, so the
                        // pdfFile path built just above is the one the viewer is given.
                        FileZip.unzip(file.getAbsolutePath() + File.separator + fileName, file.getAbsolutePath(), fileName_pdf);
                        Intent intent = new Intent(context, DocumentActivity.class);
                        File pdf = new File(pdfFile.getAbsolutePath());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(pdf), "application/pdf");
                        context.startActivity(intent);
                        // The zip is removed right after the viewer is started, while the
                        // extracted pdf waits for the delayed delete on the handler.
                        new File(file.getAbsolutePath() + File.separator + fileName).delete();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //延迟一秒删除文件
                                pdf.delete();
                            }
                        }, 1000);
                    } catch (IOException e) {
                        // The IOException branch covers the name check above; any other exception
                        // from saving, unzipping or starting the viewer gets the same message.
                        e.printStackTrace();
                        if (isViewAttached() & getView() != null) {
                            getView().onError("文件解压异常");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (isViewAttached() & getView() != null) {
                            getView().onError("文件解压异常");
                        }
                    }
                } else {
                    if (isViewAttached() & getView() != null) {
                        getView().onError(context.getString(R.string.down_fail));
                    }
                }
            }

            // A transport failure hides loading and reports down_fail; the throwable itself is not
            // shown.
            @Override
            public void onError(Throwable e) {
                if (isViewAttached() & getView() != null) {
                    getView().hideLoading();
                    getView().onError(context.getString(R.string.down_fail));
                }

            }
        });
    }

    /**
     * Variant of downloadPdf that asks a client built for url (getDownloadFileNew) and writes the
     * decoded body directly as <fileId>.<fileEndType>, with no zip step. It also checks the
     * response state: a non-null response whose state is not "success" reports the server's msg
     * and stops.
     */
    public void downloadPdfFromUrl(Context context, String url, String fileId, String fileEndType, WebView mWebView) {
        CLogUtil.log(tag, "getDownloadFileNew-fileId=" + fileId + ",fileUrl=" + url);
        final String fileName = fileId + ".pdf";
        // Before any request, the .pdf name is checked and looked up on disk exactly as in
        // downloadPdf.
        final File pdfFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/eprotal/", fileName);
        if (!isInFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/eprotal/"), pdfFile)) {
            if (isViewAttached() & getView() != null) {
                getView().onError(context.getString(R.string.down_fail));
            }
            return;
        }
        if (pdfFile.exists()) {
            Intent intent = new Intent(context, DocumentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
            context.startActivity(intent);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //延迟一秒删除文件
                    pdfFile.delete();
                }
            }, 1000);
            return;
        } else {
            if (pdfFile.exists()) {
                pdfFile.delete();
            }
        }

        if (getView() != null & isViewAttached()) {
            getView().showLoading();
        }

        ZentariaHttpClient.getInstance().getDownloadRetrofitClient(url).getDownloadFileNew(fileId, new OnAppResultListener<HttpResult>() {
            @Override
            public void onSuccess(HttpResult httpResponse) {
                CLogUtil.log(tag, "onSuccess: " + new Gson().toJson(httpResponse));
                if (isViewAttached() & getView() != null) {
                    getView().hideLoading();
                }
                // TextUtils.equals treats a null state as unequal to "success", so a response with
                // no state also ends here with its msg.
                if (httpResponse != null && !TextUtils.equals(httpResponse.getState(), "success")) {
                    if (isViewAttached() & getView() != null) {
                        getView().onError(httpResponse.getMsg());
                    }
                    return;
                }
                if (httpResponse != null && httpResponse.getData() != null) {
                    String base64String = httpResponse.getData().toString();
                    try {
                        String fileName = SPUtils.getInstance(context).getString("empNo", "") + "_" + fileId + ".zip";
                        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/eprotal/");
                        // Example: fileId "42" with fileEndType "pdf" gives "42.pdf". Only this
                        // one name is checked against the folder, since no zip is written on this
                        // path.
                        String fileNamenew = fileId + "." + fileEndType;
                        if (!isInFolder(file, new File(file, fileNamenew))) {
                            throw new IOException("invalid file name");
                        }
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        // The base64 text is decoded straight into the final file, and the viewer
                        // is started on that file. The file is then deleted a second later, as in
                        // downloadPdf.
                        FileZip.saveBase64File(base64String, file.getAbsolutePath(), fileNamenew);
                        File pdfFile = new File(file.getAbsoluteFile(), fileNamenew);
                        Intent intent = new Intent(context, DocumentActivity.class);
                        File pdf = new File(pdfFile.getAbsolutePath());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(pdf), "application/pdf");
                        context.startActivity(intent);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //延迟一秒删除文件
                                pdf.delete();
                            }
                        }, 1000);
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (isViewAttached() & getView() != null) {
                            getView().onError("文件解压异常");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (isViewAttached() & getView() != null) {
                            getView().onError("文件解压异常");
                        }
                    }
                } else {
                    if (isViewAttached() & getView() != null) {
                        getView().onError(context.getString(R.string.down_fail));
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                if (isViewAttached() & getView() != null) {
                    getView().hideLoading();
                    getView().onError(context.getString(R.string.down_fail));
                }

            }
        });
    }

    /**
     * Built with the no-argument constructor, so its delayed deletes run on the looper of the
     * thread that created this presenter; all three delete posts go through it.
     */
    public final Handler handler = new Handler();

    /** The app page's quick-tap log upload, which the title here does too. */
    public final APPresenter logUpload = new APPresenter();

    /**
     * Every tap goes to the same APPresenter instance, held in the final field above.
     */
    public void handleTitleClick() {
        logUpload.checkAndUpload();
    }

    /**
     * Returns true only when target's canonical path lies under folder. The separator appended to
     * the base stops a sibling such as eprotal2/42.pdf from matching eprotal. Canonical paths also
     * resolve "..": with folder /sd/eprotal, "../42.pdf" becomes /sd/42.pdf and fails. If either
     * path cannot be resolved, the result is false.
     */
    private static boolean isInFolder(File folder, File target) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
