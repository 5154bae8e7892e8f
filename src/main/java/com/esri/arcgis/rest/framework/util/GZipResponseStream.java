/*
 * Gzips each byte written to the response before it reaches the wrapped stream, and adds the gzip
 * trailer only when close() runs. The stream works only in blocking mode: it reports itself always
 * ready and does not accept a write listener.
 */
package com.esri.arcgis.rest.framework.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

/**
 * Servlet output stream that gzips what is written to it; close() finishes the gzip data.
 */
public final class GZipResponseStream extends ServletOutputStream {

  private final GZIPOutputStream gzip;
  private boolean closed = false;

  public GZipResponseStream(OutputStream out, int bufferSize) throws IOException {
    gzip = new GZIPOutputStream(out, bufferSize > 0 ? bufferSize : 8192);
  }

  @Override
  public void write(int b) throws IOException {
    gzip.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    gzip.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    gzip.flush();
  }

  @Override
  public void close() throws IOException {
    // The flag makes a second close() do nothing, so the gzip trailer is written only once when
    // both a filter and the container close the stream.
    if (!closed) {
      closed = true;
      gzip.close();
    }
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public void setWriteListener(WriteListener writeListener) {
    throw new UnsupportedOperationException();
  }
}
