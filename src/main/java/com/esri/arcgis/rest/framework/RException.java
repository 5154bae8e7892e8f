package com.esri.arcgis.rest.framework;

/**
 * Unchecked base exception of the REST framework.
 */
public class RException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public RException(String message) {
    super(message);
  }

  public RException(String message, Throwable cause) {
    super(message, cause);
  }
}
