// Stand-in for the platform admin log codes (com.esri.arcgis.discovery.admin.AgsadminLogCode, platform code not in this repository).
package com.esri.arcgis.discovery.admin;



import com.esri.arcgis.discovery.logging.LogCode;

public enum AgsadminLogCode implements LogCode {
    FAILED_TO_GET_MATCHING_INTERCEPTORS(7700, "Failed to get the interceptors matching ''{0}''."),
    FAILED_TO_LOAD_INTERCEPTORS_IN_FILE(7701, "Failed to load the interceptors in ''{0}''."),
    FEATURE_SERVER_ADD(7702, "Feature service definition added."),
    FEATURE_SERVER_DELETE(7703, "Feature service definition deleted."),
    FEATURE_SERVER_UPDATE(7704, "Feature service definition updated."),
    NOT_FEDERATED_SERVER(7705, "The server is not federated with a portal."),
    RESOURCE_ACCESS(7706, "Resource accessed.");
    private final int code; private final String text;
    AgsadminLogCode(int code, String text) { this.code = code; this.text = text; }
    public int value() { return code; }
    public String message() { return text; }
    public String username() { return ""; }
    public LogCode params(Object... params) { return new LogCode.DebugLogCode(text).params(params); }
}
