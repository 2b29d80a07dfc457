package com.beldario.appid1443.helper;

/**
 * Receives the running total of bytes written so far, not a per-call delta.
 */
public abstract interface CustomMultipartEntity$ProgressListener
{
  public abstract void transferred(long num);
}
