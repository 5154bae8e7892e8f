// Stand-in for the portal platform (com.esri.arcgis.portal), used by the portal beans (026): the site's system properties (a JSON object).
package com.esri.arcgis.portal.admin.core.system;

public class SystemProperties extends org.json.JSONObject {
    public SystemProperties(org.json.JSONObject o) {
        super(o.toString());
    }
}
