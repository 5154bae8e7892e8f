/*
 * Immutable holder pairing a payload stream with its file name, content type and byte length, all
 * fixed at construction and read back through getters.
 */
package com.esri.arcgis.rest.server.services;

import java.io.InputStream;

/**
 * A service's thumbnail or metadata payload: stream, file name, content type and length.
 */
public class ServiceInfoData {

  private final InputStream inputStream;
  private final String name;
  private final String contentType;
  private final long length;

  /**
   * No argument is checked: nulls, and a length that disagrees with the stream, are stored exactly
   * as given.
   */
  public ServiceInfoData(InputStream inputStream, String name, String contentType, long length) {
    this.inputStream = inputStream;
    this.name = name;
    this.contentType = contentType;
    this.length = length;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public String getName() {
    return name;
  }

  public String getContentType() {
    return contentType;
  }

  public long getLength() {
    return length;
  }
}
