package com.beldario.appid1443.helper;

import java.io.OutputStream;
import java.nio.charset.Charset;

import org.a.b.a.a.d_2;
import org.a.b.a.a.g;

/**
 * Multipart entity that reports cumulative bytes written while the body is sent.
 */
public class CustomMultipartEntity extends g {

    private final CustomMultipartEntity$ProgressListener listener;

    public CustomMultipartEntity(final CustomMultipartEntity$ProgressListener listener) {
        super();
        this.listener = listener;
    }

    public CustomMultipartEntity(final d_2 mode, final CustomMultipartEntity$ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public CustomMultipartEntity(d_2 mode, final String boundary, final Charset charset,
                                 CustomMultipartEntity$ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    /**
     * Wraps the target stream so every byte passing through is counted and reported to the
     * listener.
     */
    @Override
    public void writeTo(OutputStream outputStream) {
        super.writeTo(new CustomMultipartEntity$CountingOutputStream(outputStream, this.listener));
    }
}
