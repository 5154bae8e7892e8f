// Stand-in for the context of an admin operation (request properties such as token and referer) (com.esri.arcgis.discovery.admin.AdminOperationContext, platform code not in this repository).
package com.esri.arcgis.discovery.admin;



import java.util.LinkedHashMap;
import java.util.Map;

public class AdminOperationContext {
    private final Map<String, String> props = new LinkedHashMap<>();
    public void setRequestProperty(String k, String v) { props.put(k, v); }
    public String getRequestProperty(String k) { return props.get(k); }
}
