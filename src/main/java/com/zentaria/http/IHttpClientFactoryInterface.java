/*
 * Declares one accessor for each kind of HTTP client (app, string, outer, file upload and file
 * download), so callers get a client without building one.
 */
package com.zentaria.http;

import com.zentaria.http.app.AppRetrofitClient;
import com.zentaria.http.download.DownloadUtil;
import com.zentaria.http.outer.OuterRetrofit;
import com.zentaria.http.stringclient.StringRetrofitClient;
import com.zentaria.http.uploadFile.RetrofitClient;

public interface IHttpClientFactoryInterface {
    AppRetrofitClient loadAppClient();
    StringRetrofitClient loadStringClient();
    OuterRetrofit loadOuterClient();
    RetrofitClient loadFileUploadClient();
    DownloadUtil loadFileDownloadClient();
}
