package com.esri.arcgis.rest.handler.statistics;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Log code of the bandwidth usage tracker: a code and a plain message (METER and DEBUG entries).
 */
public class BandWidthUsageLogCode implements LogCode {

  /** Code of METER entries, which carry no code of their own. */
  private static final int METER_LOG_CODE = 0;

  private final int code;
  private final String message;
  private Object[] params;

  public BandWidthUsageLogCode(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public BandWidthUsageLogCode(String message) {
    this(METER_LOG_CODE, message);
  }

  public int value() {
    return code;
  }

  public String message() {
    return message;
  }

  public String username() {
    return "";
  }

  public LogCode params(Object... params) {
    this.params = params;
    return this;
  }

  @Override
  public String toString() {
    return message;
  }
}
