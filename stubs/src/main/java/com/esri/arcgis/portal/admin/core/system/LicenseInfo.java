// Stand-in for the portal platform (com.esri.arcgis.portal), used by the portal beans (026): the user counts of the portal's licence.
package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONObject;

public class LicenseInfo {
    private final JSONObject o;

    public LicenseInfo(JSONObject o) {
        this.o = o == null ? new JSONObject() : o;
    }

    public int getCurrentRegisteredUsers() {
        return o.optInt("currentRegisteredUsers");
    }

    public int getMaxRegisteredUsers() {
        return o.optInt("maxRegisteredUsers");
    }
}
