package com.beldario.appid1443.helper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart entity that reports cumulative bytes written while the body is sent.
 */
public class CustomMultipartEntity extends MultipartEntity {

    private final CustomMultipartEntity$ProgressListener listener;

    public CustomMultipartEntity(final CustomMultipartEntity$ProgressListener listener) {
        super();
        this.listener = listener;
    }

    public CustomMultipartEntity(final HttpMultipartMode mode, final CustomMultipartEntity$ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public CustomMultipartEntity(HttpMultipartMode mode, final String boundary, final Charset charset,
                                 CustomMultipartEntity$ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    /**
     * Wraps the target stream so every byte passing through is counted and reported to the
     * listener.
     */
    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        super.writeTo(new CustomMultipartEntity$CountingOutputStream(outputStream, this.listener));
    }
}
