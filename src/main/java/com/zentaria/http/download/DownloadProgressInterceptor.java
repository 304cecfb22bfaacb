/*
 * As an OkHttp interceptor, it rebuilds each response from the rest of the chain around a
 * ProgressResponseBody. That body forwards content type and length to the original and counts
 * bytes as the caller reads them. Progress therefore follows consumption, not arrival, so a body
 * that nobody reads reports nothing. The listener runs on whichever thread reads the body, once
 * per read chunk.
 */
package com.zentaria.http.download;

import com.zentaria.http.interfaces.OnFileProgressListener;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps each response body so that reading it reports the bytes read so far to the listener.
 */
public class DownloadProgressInterceptor implements Interceptor {
    private final OnFileProgressListener listener;

    public DownloadProgressInterceptor(OnFileProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The request proceeds first, so the body being wrapped is the network reply.
        Response response = chain.proceed(chain.request());
        // Only the body is replaced; newBuilder carries over the status, headers and request.
        return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
    }

    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody body;
        private final OnFileProgressListener listener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody body, OnFileProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The buffered source is created once and cached, so repeated source() calls share one
            // stream and one counter instead of losing bytes already buffered.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(new ForwardingSource(body.source()) {
                    // A running total per body: reads of 8192 and then 4096 bytes report 8192 and
                    // then 12288.
                    long totalRead = 0;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long read = super.read(sink, byteCount);
                        // A return of -1 marks the end of the stream and is not added, so when the
                        // length is known the last report equals it.
                        if (read != -1) {
                            totalRead += read;
                            if (listener != null) {
                                // contentLength is -1 when the server gives no length, and then
                                // only the current count means anything.
                                listener.onProgress(totalRead, contentLength());
                            }
                        }
                        return read;
                    }
                });
            }
            return bufferedSource;
        }
    }
}
