// Stand-in for a REST request to a GIS engine service object (com.esri.arcgis.discovery.RestRequest, platform code not in this repository).
package com.esri.arcgis.discovery;



import java.util.LinkedHashMap;
import java.util.Map;

public class RestRequest implements java.io.Serializable {
    private final RequestTarget target;
    private String extension, requestID, capabilities, resource, operation, input, outputFormat, requestProperties;
    private final Map<String, String> env = new LinkedHashMap<>();
    private SecurityCredential credential;
    public RestRequest(RequestTarget target) { this.target = target; }
    public RequestTarget getTarget() { return target; }
    public void setExtension(String e) { extension = e; }
    public String getExtension() { return extension; }
    public void setEnvProperty(String k, String v) { env.put(k, v); }
    public Map<String, String> getEnvProperties() { return env; }
    public void setSecurityCredential(SecurityCredential c) { credential = c; }
    public SecurityCredential getSecurityCredential() { return credential; }
    public void setRequestID(String id) { requestID = id; }
    public String getRequestID() { return requestID; }
    public void setRestRequest(String capabilities, String resource, String operation, String input, String outputFormat, String requestProperties) {
        this.capabilities = capabilities; this.resource = resource; this.operation = operation; this.input = input; this.outputFormat = outputFormat; this.requestProperties = requestProperties;
    }
    public String getCapabilities() { return capabilities; }
    public String getResource() { return resource; }
    public String getOperation() { return operation; }
    public String getInput() { return input; }
    public String getOutputFormat() { return outputFormat; }
    public String getRequestProperties() { return requestProperties; }
}
