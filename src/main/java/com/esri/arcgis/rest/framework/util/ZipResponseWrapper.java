/*
 * The first call to getOutputStream, getWriter or close opens a ZipOutputStream over the wrapped
 * response's stream and starts the single named entry. Both the stream view and the UTF-8 writer
 * built on it feed that one entry. The caller must call close() after the writing is done.
 * flushBuffer only flushes the writer and never completes the archive.
 */
package com.esri.arcgis.rest.framework.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper that puts what a JSP writes into one entry (e.g. doc.kml) of a zip (KMZ)
 * written to the wrapped response. close() finishes the zip.
 */
public class ZipResponseWrapper extends HttpServletResponseWrapper {

  private final String entryName;
  /**
   * Stays null until first use, and is created together with its one entry.
   */
  private ZipOutputStream zip;
  private ServletOutputStream stream;
  private PrintWriter writer;

  public ZipResponseWrapper(HttpServletResponse response, String entryName) {
    super(response);
    this.entryName = entryName;
  }

  private ZipOutputStream zip() throws IOException {
    if (zip == null) {
      // Writes go to the wrapped response's own stream, so anything set on the wrapped response
      // before this point applies to the archive.
      zip = new ZipOutputStream(getResponse().getOutputStream());
      zip.putNextEntry(new ZipEntry(entryName));
    }
    return zip;
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    if (stream == null) {
      final ZipOutputStream out = zip();
      // Both write overloads forward directly to the zip. isReady is always true, and async
      // writing through a WriteListener is refused.
      stream = new ServletOutputStream() {
        @Override
        public void write(int b) throws IOException {
          out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
          out.write(b, off, len);
        }

        @Override
        public boolean isReady() {
          return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
          throw new UnsupportedOperationException();
        }
      };
    }
    return stream;
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    if (writer == null)
      writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), StandardCharsets.UTF_8));
    return writer;
  }

  // The content type and length of the KMZ are set on the wrapped response by the caller.
  @Override
  public void setContentType(String type) {
  }

  @Override
  public void setContentLength(int len) {
  }

  @Override
  public void flushBuffer() throws IOException {
    // This does not flush the zip or the wrapped response, so the archive stays open for more
    // output.
    if (writer != null)
      writer.flush();
  }

  public void close() throws IOException {
    if (writer != null)
      writer.flush();
    // This creates the zip if nothing was written yet, so an archive holding one empty entry is
    // still produced.
    zip();
    zip.closeEntry();
    // finish completes the archive without closing the wrapped stream, and the flush then pushes
    // the bytes out.
    zip.finish();
    getResponse().getOutputStream().flush();
  }
}
