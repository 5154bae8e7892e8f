package com.esri.client.ags;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.UserRoles;

/**
 * An AGSInput conveys data for an AGSDriver to communicate with and perform operations to an ArcGIS server.
 *
 * This class implements Builder pattern to build an immutable object of type AGSInput. Use the static inner Builder
 * class to construct an instance of AGSInput.
 *
 */
public class AGSInput {

    /**
     * This property indicates if the AGSInput should call ArcGIS server to compute the ETag value for data conveyed by
     * the AGSInput. Default value is 'TRUE'.
     *
     * The value is sent to the server as the "computeETag" request property.
     */
    private boolean computeEtag = true;

    /**
     * The Etag value to pass to ArcGIS Server to compute on. Sent as the "ETag" request property when set.
     */
    private String etag = null;

    /**
     * This property indicates whether the results for a response from ArcGIS server by a ClientExtension should be
     * aggregated. Result from one or several REST calls needs to be aggregated because a particular ClientExtension
     * might need to make multiple REST calls to ArcGIS Server to fulfill a single request to the ClientExtension.
     *
     * Default value is TRUE. When FALSE, "Aggregate" is sent as false in the request properties.
     */
    private boolean aggregateRequest = true;

    /**
     * This property indicates to the ArcGISServer what output format to send the data to convey the results.
     *
     * Default value is "json".
     */
    private String outputFormat = "json";

    /**
     * The context information for the current request. An example value might be http://localhost:6080/arcgis or
     * http://localhost:6080/arcgis/rest/services.
     */
    private String requestContextUrl;

    /**
     * Original request url that comes from front-end
     */
    private String originalRequestUrl;

    /**
     * Roles of the user performing the request.
     */
    private UserRoles userRoles;

    /**
     * Request id for tracking purposes.
     */
    private String requestId;

    /**
     * Each Builder wraps exactly one AGSInput, so build() hands out that same object; a second
     * build() call throws IllegalStateException.
     */
    public static final class Builder {

        private final AGSInput instance;
        private boolean built = false;

        public Builder() {
            this.instance = new AGSInput();
        }

        public Builder setEtag(String etag) {
            this.checkBuilt();
            instance.etag = etag;
            return this;
        }

        public Builder setComputeEtag(boolean computeEtag) {
            this.checkBuilt();
            instance.computeEtag = computeEtag;
            return this;
        }

        public Builder setOuputFormat(String outputFormat) {
            this.checkBuilt();
            instance.outputFormat = outputFormat;
            return this;
        }

        public Builder setAggregateRequest(boolean aggregateRequest) {
            this.checkBuilt();
            instance.aggregateRequest = aggregateRequest;
            return this;
        }

        public Builder setRequestContextUrl(String requestContextUrl) {
            this.checkBuilt();
            instance.requestContextUrl = requestContextUrl;
            return this;
        }

        public Builder setOrginalRequestUrl(String originalRequestUrl) {
            this.checkBuilt();
            instance.originalRequestUrl = originalRequestUrl;
            return this;
        }

        public Builder setUserRoles(UserRoles userRoles) {
            this.checkBuilt();
            instance.userRoles = userRoles;
            return this;
        }

        /**
         * The first call marks the builder as built; any later build() on the same builder fails
         * in checkBuilt.
         */
        public AGSInput build() {
            this.checkBuilt();
            built = true;
            return instance;
        }

        private void checkBuilt() {
            if (built) {
                throw new IllegalStateException("Cannot modify object after it has already been built.");
            }
        }
    }

    private AGSInput() {

    }

    public boolean isComputeEtag() {
        return computeEtag;
    }

    public String getEtag() {
        return etag;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public boolean isAggregatedRequest() {
        return aggregateRequest;
    }

    public String getRequestContextUrl() {
        return requestContextUrl;
    }

    public String getOrginalRequestUrl() {
        return originalRequestUrl;
    }

    public UserRoles getUserRoles() {
        return userRoles;
    }

    /**
     * "computeETag" is always written. "ETag" is written only when an etag was set, and
     * "Aggregate" only when aggregation is off, so with the defaults the result is {"computeETag":
     * true}.
     */
    public JSONObject toRequestProperties() {
        final JSONObject properties = new JSONObject();
        properties.put("computeETag", computeEtag);

        if (etag != null) {
            properties.put("ETag", etag);
        }

        // Only a false value is written. When aggregation is on, the key is left out entirely.
        if (!aggregateRequest) {
            properties.put("Aggregate", false);
        }

        return properties;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * The request id and original url can still be changed after build(), unlike the builder-set
     * fields.
     */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setOriginalRequestUrl(String originalRequestUrl) {
        this.originalRequestUrl = originalRequestUrl;
    }
}
