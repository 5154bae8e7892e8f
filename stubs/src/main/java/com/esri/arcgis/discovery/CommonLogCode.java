// Stand-in for the platform common log codes (com.esri.arcgis.discovery.CommonLogCode, platform code not in this repository).
package com.esri.arcgis.discovery;



import com.esri.arcgis.discovery.logging.LogCode;

public enum CommonLogCode implements LogCode {
    URL_INVALID(9003, "Invalid URL"), INTERNAL_SERVER_ERROR(9000, "Internal server error");
    private final int code; private final String text;
    CommonLogCode(int code, String text) { this.code = code; this.text = text; }
    public int value() { return code; }
    public String message() { return text; }
    public String username() { return ""; }
    public LogCode params(Object... params) { return new LogCode.DebugLogCode(text).params(params); }
}
