/*
 * Validation-specific subtype of WebGISException; each constructor hands its arguments straight to
 * the matching superclass constructor.
 */
package com.esri.arcgis.webgis;

/**
 * This excpetion is throw when argument validations fails
 */
public class WebGISValidationException extends WebGISException {
  private static final long serialVersionUID = 1L;

  public WebGISValidationException() {}

  public WebGISValidationException(String msg) { super(msg); }

  public WebGISValidationException(String msg, Throwable t) { super(msg, t); }

  public WebGISValidationException(Throwable t) { super(t); }

  /**
   * suppression and stacktrace reach Throwable as its enableSuppression and writableStackTrace
   * flags.
   */
  public WebGISValidationException(String msg, Throwable t, boolean suppression, boolean stacktrace) {
    super(msg, t, suppression, stacktrace);
  }

}
