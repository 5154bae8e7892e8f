package com.esri.arcgis.rest.service;

/**
 * Unchecked failure of the connector or of the app's start.
 */
public class DiscoveryException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public DiscoveryException(String message) {
    super(message);
  }

  public DiscoveryException(String message, Throwable cause) {
    super(message, cause);
  }
}
