// Stand-in for the portal platform (com.esri.arcgis.portal), used by the portal beans (026): a registered web adaptor.
package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONObject;

public class WebAdaptor {
    private final JSONObject o;

    public WebAdaptor(JSONObject o) {
        this.o = o;
    }

    public String getURL() {
        return o.getString("url");
    }

    public int getHttpPort() {
        return o.optInt("httpPort", 80);
    }

    public int getHttpsPort() {
        return o.optInt("httpsPort", 443);
    }
}
