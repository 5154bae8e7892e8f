// Stand-in for the platform REST constants (com.esri.arcgis.discovery.RestConstants, platform code not in this repository).
package com.esri.arcgis.discovery;



public class RestConstants {
    public enum HTTPMethod {
        GET, POST, HEAD, PUT, DELETE, OPTIONS;
        /** True when the given method name is this method, ignoring case. */
        public boolean equals(String method) { return name().equalsIgnoreCase(method); }
    }
}
