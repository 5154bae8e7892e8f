package com.esri.arcgis.rest.server.util;

/**
 * Base64 decoding of image data returned by services.
 */
public final class Base64 {

  private Base64() {
  }

  public static byte[] decode(String data) {
    return data == null ? new byte[0] : java.util.Base64.getMimeDecoder().decode(data);
  }
}
