/*
 * Describes one incoming REST request: ETag handling, output format, aggregation, URLs, user
 * roles, content type, method, body stream and headers. The nested Builder writes straight into a
 * single AGSInput and locks it when build() is called. After that, any further builder setter
 * throws IllegalStateException. Three setters on the built object stay open: request ID, original
 * URL and context URL. toRequestProperties turns the ETag, aggregation and conditional-GET
 * settings into a JSON object of request properties.
 */
package com.esri.arcgis.rest.server.ags;

import com.esri.arcgis.discovery.RestConstants;
import com.esri.arcgis.rest.server.UserRoles;

import jakarta.servlet.ServletInputStream;

import org.json.JSONObject;

public class AGSInput {

    /**
     * Defaults apply unless the builder overrides them: ETag computation on, aggregation on,
     * output format "json".
     */
    private boolean computeEtag = true;
    private String etag = null;
    private boolean aggregateRequest = true;
    private String outputFormat = "json";
    private String requestContextUrl;
    private String originalRequestUrl;
    private UserRoles userRoles;
    private String requestId;
    private String envProperties;
    private String requestContentType;
    private String requestMethod;
    private ServletInputStream requestInputStream;
    private boolean isUnderAdminHierarchy = false;
    /**
     * Stays null until getRequestHeaders is first called; toRequestProperties reads it only when
     * it is non-null.
     */
    private JSONObject requestHeaders;

    /**
     * Every setter writes into the same instance that build() returns, so the builder can produce
     * only one object.
     */
    public static final class Builder {

        private final AGSInput instance;
        /**
         * Set by build(), and checked by every setter and by build() itself, so a second build()
         * call also throws.
         */
        private boolean built = false;

        public Builder() {
            this.instance = new AGSInput();
        }

        public Builder setEtag(String etag) {
            checkBuilt();
            this.instance.etag = etag;
            return this;
        }

        public Builder setComputeEtag(boolean computeEtag) {
            checkBuilt();
            this.instance.computeEtag = computeEtag;
            return this;
        }

        public Builder setOuputFormat(String outputFormat) {
            checkBuilt();
            this.instance.outputFormat = outputFormat;
            return this;
        }

        public Builder setAggregateRequest(boolean aggregateRequest) {
            checkBuilt();
            this.instance.aggregateRequest = aggregateRequest;
            return this;
        }

        public Builder setRequestContextUrl(String requestContextUrl) {
            checkBuilt();
            this.instance.requestContextUrl = requestContextUrl;
            return this;
        }

        public Builder setOrginalRequestUrl(String originalRequestUrl) {
            checkBuilt();
            this.instance.originalRequestUrl = originalRequestUrl;
            return this;
        }

        public Builder setUserRoles(UserRoles userRoles) {
            checkBuilt();
            this.instance.userRoles = userRoles;
            return this;
        }

        public Builder setEnvProperties(String envProperties) {
            checkBuilt();
            this.instance.envProperties = envProperties;
            return this;
        }

        public Builder setRequestContentType(String contentType) {
            checkBuilt();
            this.instance.requestContentType = contentType;
            return this;
        }

        public Builder setRequestMethod(String requestMethod) {
            checkBuilt();
            this.instance.requestMethod = requestMethod;
            return this;
        }

        public Builder setRequestInputStream(ServletInputStream inputStream) {
            checkBuilt();
            this.instance.requestInputStream = inputStream;
            return this;
        }

        public Builder setUnderAdminHierarchy(boolean isUnderAdminHierarchy) {
            checkBuilt();
            this.instance.isUnderAdminHierarchy = isUnderAdminHierarchy;
            return this;
        }

        public AGSInput build() {
            checkBuilt();
            built = true;
            return this.instance;
        }

        private void checkBuilt() {
            if (built) {
                throw new IllegalStateException("Cannot modify object after it has already been built.");
            }
        }
    }

    /**
     * Private, so instances can only be made through Builder.
     */
    private AGSInput() {

    }

    public boolean isComputeEtag() {
        return this.computeEtag;
    }

    public String getEtag() {
        return this.etag;
    }

    public String getOutputFormat() {
        return this.outputFormat;
    }

    public boolean isAggregatedRequest() {
        return this.aggregateRequest;
    }

    public String getRequestContextUrl() {
        return this.requestContextUrl;
    }

    public String getOrginalRequestUrl() {
        return this.originalRequestUrl;
    }

    public UserRoles getUserRoles() {
        return this.userRoles;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public String getEnvProperties() {
        return this.envProperties;
    }

    public String getRequestContentType() {
        return this.requestContentType;
    }

    public String getRequestMethod() {
        return this.requestMethod;
    }

    public ServletInputStream getRequestInputStream() {
        return this.requestInputStream;
    }

    /**
     * Creates and keeps an empty object on first call and returns the same mutable object each
     * time, so callers add headers by writing into it.
     */
    public JSONObject getRequestHeaders() {
        if (this.requestHeaders == null) {
            this.requestHeaders = new JSONObject();
        }
        return this.requestHeaders;
    }

    public boolean isUnderAdminHierarchy() {
        return this.isUnderAdminHierarchy;
    }

    public JSONObject toRequestProperties() {
        JSONObject properties = new JSONObject();

        // computeETag is always written, but "ETag" only when non-null and "Aggregate" only when
        // false, so a missing "Aggregate" means aggregation is on.
        properties.put("computeETag", computeEtag);
        if (etag != null) {
            properties.put("ETag", etag);
        }
        if (!aggregateRequest) {
            properties.put("Aggregate", false);
        }

        // The header is forwarded only for GET with headers present; for example, a GET carrying
        // If-Modified-Since copies that value, while a POST with the same header adds nothing.
        if ((requestHeaders != null) && RestConstants.HTTPMethod.GET.equals(requestMethod)) {
            String ifModifiedSince = "If-Modified-Since";
            if (requestHeaders.has(ifModifiedSince)) {
                properties.put(ifModifiedSince, requestHeaders.optString(ifModifiedSince));
            }
        }

        return properties;
    }

    /**
     * Unlike the builder setters, these work after build().
     */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setOriginalRequestUrl(String originalRequestUrl) {
        this.originalRequestUrl = originalRequestUrl;
    }

    public void updateRequestContextUrl(String requestContextUrl) {
        this.requestContextUrl = requestContextUrl;
    }
}
