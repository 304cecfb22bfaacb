/*
 * Streams a file into the request in chunks of up to 2048 bytes, flushing after each chunk and
 * reporting the bytes written so far against the file length. The file is opened again on every
 * writeTo call, so a retried request sends it from the start and progress restarts at zero.
 */
package com.zentaria.http.uploadFile;

import com.zentaria.http.interfaces.OnFileProgressListener;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A file request body that reports the bytes written so far to the listener.
 */
public class UploadFileRequestBody extends RequestBody {
    /**
     * The upper bound per read; a 5000-byte file goes out as 2048, 2048 and 904 bytes.
     */
    private static final int SEGMENT_SIZE = 2048;
    private final File file;
    private final OnFileProgressListener listener;

    public UploadFileRequestBody(File file, OnFileProgressListener listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("multipart/form-data");
    }

    @Override
    public long contentLength() {
        // The length is read at call time and is 0 for a missing file.
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = contentLength();
        long written = 0;
        // try-with-resources closes the file even when writing fails.
        try (Source source = Okio.source(file)) {
            long read;
            while ((read = source.read(sink.getBuffer(), SEGMENT_SIZE)) != -1) {
                written += read;
                // Each chunk is flushed onward before its progress is reported, so the count
                // follows bytes passed to the network rather than bytes sitting in the buffer.
                sink.flush();
                if (listener != null) {
                    listener.onProgress(written, total);
                }
            }
        }
    }
}
