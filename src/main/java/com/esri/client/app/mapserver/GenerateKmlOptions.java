package com.esri.client.app.mapserver;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contains options for the generateKML end point.
 * 
 */
public class GenerateKmlOptions {
  private String name = "Generate KML";
  /**
   * LinkedHashMap keeps insertion order, so the query string lists options in the order they were
   * added.
   */
  private Map<String, String> options = new LinkedHashMap<String, String>();
  private String viewRefresh = "onRequest";

  /**
   * @return the document name
   */
  public String getDocumentName() {
    return name;
  }

  /**
   * @return a map of generateKML options
   */
  public Map<String, String> getKMLOptions() {
    return options;
  }

  /**
   * @return the view refresh mode
   */
  public String getViewRefresh() {
    return viewRefresh;
  }
  
  /**
   * @return a query string representation for the options
   */
  public String getQueryString() {
    if (options != null && !options.isEmpty()) {
      final StringBuilder sb = new StringBuilder();
    
      for (String p : options.keySet()) {
        try {
          // Values are URL encoded as UTF-8 but keys are appended as given. Example: {a=1, b=x y}
          // gives "a=1&b=x+y".
          sb.append(p + "=" + URLEncoder.encode(options.get(p), "UTF-8") + "&");
        } catch (Exception ignore) {}
      }
    
      // Drops the trailing & left by the loop.
      return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
    }
    else {
      // A null or empty option map gives an empty query string.
      return "";
    }
  }

  /**
   * @param name the document name
   */
  public GenerateKmlOptions setName(final String name) {
    this.name = name;
    return this;
  }

  /**
   * @param options a map of generateKML options
   */
  public GenerateKmlOptions setOptions(final Map<String, String> options) {
    // The given map is stored as is, not copied.
    this.options = options;
    return this;
  }

  /**
   * @param viewRefresh the view refresh mode
   */
  public GenerateKmlOptions setViewRefresh(final String viewRefresh) {
    this.viewRefresh = viewRefresh;
    return this;
  }
}
