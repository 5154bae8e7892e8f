package com.esri.arcgis.webgis.component.service.impl;

import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.ResponseStatus;
import com.esri.arcgis.webgis.WebGISComponent;
import com.esri.arcgis.webgis.WebGISConstants;
import com.esri.arcgis.webgis.WebGISRequestType;
import com.esri.arcgis.webgis.component.service.ComponentDRService;
import com.esri.arcgis.webgis.util.WebGISUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared part of the component DR services: the component's settings, request headers and the
 * handling of an admin API error reply.
 */
public abstract class WebGISComponentDRService implements ComponentDRService {
    private final WebGISComponent component;

    protected WebGISComponentDRService(WebGISComponent component) {
        this.component = component;
    }

    protected WebGISComponent getComponent() {
        return component;
    }

    protected String getAdminUrl() {
        return component.getAdminUrl();
    }

    protected String getPublicUrl() {
        return component.getPublicUrl();
    }

    protected String getProductName() {
        return component.getProductName();
    }

    protected String getBackupLocation() {
        return component.getBackupLocation();
    }

    protected BackupRestoreMode getBackupRestoreMode() {
        return component.getBackupRestoreMode();
    }

    /** Headers with the run's request id. */
    protected Map<String, String> createHeadersWithRequestId() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(WebGISConstants.X_ESRI_REQUEST_ID, WebGISConstants.RANDOM_REQUEST_ID);
        return headers;
    }

    /** Headers with the run's request id and the token. */
    protected Map<String, String> getTokenHeaders(String token) {
        Map<String, String> headers = createHeadersWithRequestId();
        headers.put(WebGISConstants.X_ESRI_AUTHORIZATION_REQUEST_HEADER, "Bearer " + token);
        return headers;
    }

    /**
     * A reply that is not a success marks the result failed, with the reply's messages (or its
     * error message) and the elapsed time.
     */
    protected JSONObject handleError(JSONObject response, JSONObject result, long startTime) {
        if (response == null || result == null) {
            return result;
        }
        String status = response.optString(WebGISConstants.WEBGIS_STATUS);
        if (!ResponseStatus.success.getName().equalsIgnoreCase(status)) {
            result.put(WebGISConstants.WEBGIS_STATUS, ResponseStatus.failure.getName());
            StringBuilder messages = new StringBuilder();
            JSONArray list = response.optJSONArray(WebGISConstants.WEBGIS_MESSAGES);
            for (int i = 0; list != null && i < list.length(); i++) {
                messages.append(messages.length() > 0 ? " " : "").append(list.optString(i));
            }
            JSONObject error = response.optJSONObject("error");
            if (messages.length() == 0 && error != null) {
                messages.append(error.optString("message"));
            }
            result.put(WebGISConstants.WEBGIS_MESSAGES, messages.toString());
            result.put(WebGISConstants.WEBGIS_ELAPSED_TIME, WebGISUtil.getExecutionTime(startTime, null, null));
        }
        return result;
    }

    /**
     * As above; an expired token (error code 498) during an import adds how long the run took,
     * so the user can raise the token expiration.
     */
    protected JSONObject handleError(JSONObject response, JSONObject result, long startTime, WebGISRequestType type) {
        result = handleError(response, result, startTime);
        JSONObject error = response == null ? null : response.optJSONObject("error");
        if (type == WebGISRequestType.IMPORT && error != null && error.optInt("code") == 498) {
            long minutes = (System.currentTimeMillis() - startTime) / 60000L;
            result.put(WebGISConstants.WEBGIS_MESSAGES, result.optString(WebGISConstants.WEBGIS_MESSAGES) + " "
                    + Messages.IMPORT_SITE_TOKEN_EXPIRED.getMessage(Long.valueOf(minutes)));
        }
        return result;
    }
}
