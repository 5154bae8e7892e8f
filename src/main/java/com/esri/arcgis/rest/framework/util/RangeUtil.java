package com.esri.arcgis.rest.framework.util;

import com.esri.arcgis.discovery.admin.dataspace.blobstore.utils.ObjectStoreUtils;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * HTTP byte-range responses (206) for server directory files and object-store objects. One range
 * of the forms "bytes=a-b", "bytes=a-" and "bytes=-n" is served; a range outside the content is
 * answered with 416.
 */
public final class RangeUtil {

  private RangeUtil() {
  }

  public static void writeRangeResponse(RRequest rreq, String range, File file, String path) throws IOException {
    if (!file.isFile())
      throw new HttpException(404, "File not found: " + path);
    // The range is parsed before setStatus(206), so a rejected header leaves the status unchanged.
    long[] r = parseRange(rreq, range, file.length());
    rreq.getResponse().setStatus(206);
    // The length is inclusive: bytes=0-99 sends 100 bytes from offset 0.
    rreq.writeFileFragment(file, r[0], r[1] - r[0] + 1, headers(r, file.length(), RUtil.guessContentTypeFromName(file.getName())));
  }

  public static void writeRangeResponse(RRequest rreq, String range, String bucketName, String objectName)
      throws IOException {
    long size;
    try {
      // Any failure while reading the object properties becomes a 404, not only a missing object.
      size = ObjectStoreUtils.getObjectProperties(bucketName, objectName).getObjectSize();
    } catch (Exception e) {
      throw new HttpException(404, "Object not found: " + objectName, e);
    }
    long[] r = parseRange(rreq, range, size);
    rreq.getResponse().setStatus(206);
    rreq.setResponseHeaders(headers(r, size, RUtil.guessContentTypeFromName(objectName)));
    try (InputStream in = ObjectStoreUtils.getObjectAsInputStream(bucketName, objectName)) {
      long skipped = 0;
      // skip may move fewer bytes than asked, so it is repeated. A non-positive result stops
      // skipping, and copying starts wherever the stream then is.
      while (skipped < r[0]) {
        long n = in.skip(r[0] - skipped);
        if (n <= 0)
          break;
        skipped += n;
      }
      OutputStream out = rreq.getResponse().getOutputStream();
      byte[] buffer = new byte[8192];
      long left = r[1] - r[0] + 1;
      int read;
      // Each read is capped by the bytes still owed. For bytes=0-9999, the first read asks for
      // 8192 bytes and the second for 1808. End of stream also stops the copy.
      while (left > 0 && (read = in.read(buffer, 0, (int)Math.min(buffer.length, left))) > 0) {
        out.write(buffer, 0, read);
        left -= read;
      }
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new HttpException(500, "Unable to read object " + objectName, e);
    }
  }

  private static Map<String, Object> headers(long[] r, long size, String contentType) {
    return RUtil.toMap("Content-Type", contentType, "Accept-Ranges", "bytes",
        "Content-Range", "bytes " + r[0] + "-" + r[1] + "/" + size, "Content-Length", r[1] - r[0] + 1);
  }

  /** @return {first, last} byte positions, inclusive */
  static long[] parseRange(RRequest rreq, String range, long size) {
    String spec = range.trim();
    if (!spec.toLowerCase().startsWith("bytes=") || spec.indexOf(',') >= 0)
      throw unsatisfiable(rreq, size);
    spec = spec.substring(6).trim();
    int dash = spec.indexOf('-');
    if (dash < 0)
      throw unsatisfiable(rreq, size);
    long first, last;
    try {
      String a = spec.substring(0, dash).trim();
      String b = spec.substring(dash + 1).trim();
      if (a.isEmpty()) {
        long suffix = Long.parseLong(b);
        // Suffix form: bytes=-500 on 1000 bytes gives 500..999, and a suffix larger than the size
        // starts at 0.
        first = Math.max(0, size - suffix);
        last = size - 1;
      } else {
        first = Long.parseLong(a);
        // An open or too-large end is clamped to the last byte: bytes=900-5000 on 1000 bytes gives
        // 900..999.
        last = b.isEmpty() ? size - 1 : Math.min(Long.parseLong(b), size - 1);
      }
    } catch (NumberFormatException e) {
      throw unsatisfiable(rreq, size);
    }
    // This catches a start at or past the end (bytes=1000- on 1000 bytes), a reversed range, and
    // bytes=-0, which gives first=size. On empty content last is -1, so every range is rejected.
    if (first < 0 || first > last || first >= size)
      throw unsatisfiable(rreq, size);
    return new long[] { first, last };
  }

  /**
   * The exception is returned, not thrown, so callers write "throw unsatisfiable(...)" and the
   * compiler sees that the branch ends.
   */
  private static HttpException unsatisfiable(RRequest rreq, long size) {
    HttpException he = new HttpException(416, "Requested range not satisfiable");
    he.setHeaders(RUtil.toMap("Content-Range", "bytes */" + size));
    return he;
  }
}
