/*
 * Reads the settings for passing a portal's web tier from one JSON text in fromJSONString and
 * exposes them through getters; there are no setters, so an instance does not change after
 * parsing.
 */
package com.esri.arcgis.webgis;

import org.json.JSONObject;

/**
 * How to pass a web tier in front of the portal (its scheme, account or client certificate).
 */
public class WebAuthConfiguration {
    private String schemeType;
    private String username;
    private String password;
    private String domain;
    private String certificateFilePath;
    private String certPassword;

    /** Reads the WebAuth* keys of the JSON. */
    public static WebAuthConfiguration fromJSONString(String jsonText) {
        // Text that is not a JSON object makes this throw JSONException.
        JSONObject json = new JSONObject(jsonText);
        WebAuthConfiguration config = new WebAuthConfiguration();
        // The null default makes an absent key give null rather than "", so callers can test the
        // getters for null.
        config.schemeType = json.optString(WebGISConstants.WebAuthSchemeType, null);
        config.username = json.optString(WebGISConstants.WebAuthUsername, null);
        config.password = json.optString(WebGISConstants.WebAuthPassword, null);
        config.domain = json.optString(WebGISConstants.WebAuthDomain, null);
        config.certificateFilePath = json.optString(WebGISConstants.WebAuthCertificateFilePath, null);
        config.certPassword = json.optString(WebGISConstants.WebAuthCertPassword, null);
        return config;
    }

    public String getSchemeType() {
        return schemeType;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public String getCertificateFilePath() {
        return certificateFilePath;
    }

    public String getCertPassword() {
        return certPassword;
    }
}
