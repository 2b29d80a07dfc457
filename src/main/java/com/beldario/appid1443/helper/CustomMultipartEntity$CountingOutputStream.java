package com.beldario.appid1443.helper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts bytes forwarded to the wrapped stream and reports the running total after each write.
 */
public class CustomMultipartEntity$CountingOutputStream
  extends FilterOutputStream
{
  private final CustomMultipartEntity$ProgressListener listener;
  private long transferred;

  public CustomMultipartEntity$CountingOutputStream(OutputStream stream, CustomMultipartEntity$ProgressListener progressListener)
  {
    super(stream);
    this.listener = progressListener;
    this.transferred = 0L;
  }

  /**
   * Listener must be non-null; it is called once per single-byte write.
   */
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
    // Adds only the written slice length, e.g. offset 10 and length 50 adds 50.
    this.transferred = (length + this.transferred);
    this.listener.transferred(this.transferred);
  }
}
