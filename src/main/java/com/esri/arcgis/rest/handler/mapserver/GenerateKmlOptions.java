/*
 * Holds the document name, view-refresh mode and key/value options of a KML request, with chained
 * setters. getQueryString turns the options into a query string.
 */
package com.esri.arcgis.rest.handler.mapserver;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class holds information about generating a KML request and the response view options
 */
public class GenerateKmlOptions 
{
    private String name = "Generate KML";
    /**
     * LinkedHashMap keeps insertion order, so getQueryString emits the options in the order they
     * were added.
     */
    private Map<String,String> options = new LinkedHashMap<String, String>();
    private String viewRefresh = "onRequest";
    
    public GenerateKmlOptions(){}

    public String getDocumentName() {
        return name;
    }

    public Map<String, String> getKMLOptions() {
        return options;
    }

    public String getViewRefresh() {
        return viewRefresh;
    }
    
    /**
     * Only values are URL-encoded, as UTF-8, and keys are appended as is. For example, {a:"x y",
     * b:"1"} yields "a=x+y&b=1".
     */
    public String getQueryString() {
        if (options == null || options.isEmpty())
            return "";
        StringBuilder sb = new StringBuilder();
        for (String p : options.keySet()) {
            try {
                sb.append(p+"="+URLEncoder.encode(options.get(p), "UTF-8")+"&");
            }
            catch(Exception e) { }
        }
        // The trailing "&" is removed, and an empty builder gives an empty string.
        return sb.length() == 0 ? "" : sb.substring(0, sb.length()-1);
    }
    
    public GenerateKmlOptions setName(String name) {
        this.name = name;
        return this;
    }
    /**
     * The map is stored as given, not copied, and may be null, in which case getQueryString
     * returns an empty string.
     */
    public GenerateKmlOptions setOptions(Map<String,String> options) {
        this.options = options;
        return this;
    }
    public GenerateKmlOptions setViewRefresh(String viewRefresh) {
        this.viewRefresh = viewRefresh;
        return this;
    }
}
