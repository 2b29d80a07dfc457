/*
 * Makes a multipart HTTP entity report upload progress. writeTo wraps the destination stream in a
 * CountingOutputStream, which forwards every write unchanged and then tells the ProgressListener
 * the running byte total. The three constructors mirror the parent's and differ only in mode,
 * boundary and charset.
 */
package com.beldario.appid1443.helper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultipartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public CustomMultipartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    public CustomMultipartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public CustomMultipartEntity(HttpMultipartMode mode, final String boundary, final Charset charset,
                                 ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // A fresh counter is made for each writeTo call, so writing the entity again reports from
        // zero.
        super.writeTo(new CountingOutputStream(outputStream, this.listener));
    }

    public interface ProgressListener
    {
        /**
         * Receives the cumulative number of bytes written so far, not the size of the latest
         * chunk, and runs on the writing thread.
         */
        public abstract void transferred(long num);
    }

    public static class CountingOutputStream
        extends FilterOutputStream
    {
        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(OutputStream stream, ProgressListener progressListener)
        {
            super(stream);
            this.listener = progressListener;
            this.transferred = 0L;
        }

        public void write(int oneByte)
            throws IOException
        {
            this.out.write(oneByte);
            this.transferred = (1L + this.transferred);
            this.listener.transferred(this.transferred);
        }

        public void write(byte[] buffer, int offset, int length)
            throws IOException
        {
            this.out.write(buffer, offset, length);
            // The listener is called after every chunk. For example, chunks of 4096 and 1000 bytes
            // report 4096 and then 5096.
            this.transferred = (length + this.transferred);
            this.listener.transferred(this.transferred);
        }
    }
}
