package com.esri.arcgis.rest.framework.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes a channel or stream quietly; submitted to an executor.
 */
public class Closer implements Runnable {

  private final Closeable closeable;

  public Closer(Closeable closeable) {
    this.closeable = closeable;
  }

  public void run() {
    try {
      if (closeable != null)
        closeable.close();
    } catch (IOException ignore) {
    }
  }
}
