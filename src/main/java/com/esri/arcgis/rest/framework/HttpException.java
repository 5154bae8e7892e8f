/*
 * Exception carrying an HTTP status code, an optional sub-code and optional response headers.
 * Every constructor chains to the four-argument one, which uses 500 as the status and -1 as the
 * sub-code when they are not given; headers stay null until setHeaders is called.
 */
package com.esri.arcgis.rest.framework;

import java.util.Map;

public final class HttpException
  extends RException
{
  private static final long serialVersionUID = 1L;
  private final int errorCode;
  private Map<String, Object> headers;
  private final int errorSubCode;
  
  public HttpException(String message)
  {
    this(500, message, null);
  }
  
  public HttpException(int errorCode, String message)
  {
    this(errorCode, message, null);
  }
  
  public HttpException(int errorCode, int errorSubCode, String message)
  {
    this(errorCode, errorSubCode, message, null);
  }
  
  public HttpException(String message, Throwable cause)
  {
    this(500, message, cause);
  }
  
  public HttpException(int errorCode, String message, Throwable cause)
  {
    this(errorCode, -1, message, cause);
  }
  
  public HttpException(int errorCode, int errorSubCode, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
    this.errorSubCode = errorSubCode;
  }
  
  public int getErrorCode() {
    return this.errorCode;
  }
  
  @Override
  public String toString()
  {
    // The text is the status followed by the message, so a 404 with the message Not Found reads
    // 404: Not Found.
    return this.errorCode + ": " + getMessage();
  }
  
  public int getErrorSubCode() {
    return this.errorSubCode;
  }
  
  public Map<String, Object> getHeaders() {
    return this.headers;
  }
  
  public void setHeaders(Map<String, Object> headers) {
    this.headers = headers;
  }
}
