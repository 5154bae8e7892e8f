// Stand-in for the portal platform (com.esri.arcgis.portal), used by the portal beans (026): the licence manager's info.
package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONObject;

public class LicenseManagerInfo {
    private final JSONObject o;

    public LicenseManagerInfo(JSONObject o) {
        this.o = o;
    }

    public JSONObject toJSON() {
        return o;
    }
}
