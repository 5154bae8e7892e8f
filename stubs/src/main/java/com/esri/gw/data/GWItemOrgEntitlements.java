// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): data bean.
package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

public class GWItemOrgEntitlements {
    private JSONObject json;

    public static GWItemOrgEntitlements fromJson(JSONObject json) {
        GWItemOrgEntitlements e = new GWItemOrgEntitlements();
        e.json = json;
        return e;
    }
}
