// Stand-in for the portal platform (com.esri.arcgis.portal), used by the portal beans (026): the site's system settings, read from the site JSON.
package com.esri.arcgis.portal.admin.core.system;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemManager {
    private final JSONObject site;

    public SystemManager(JSONObject site) {
        this.site = site;
    }

    public SystemProperties getSystemProperties() {
        JSONObject p = site.optJSONObject("systemProperties");
        return p == null ? null : new SystemProperties(p);
    }

    public WebAdaptor[] getAllWebAdaptors() {
        JSONArray a = site.optJSONArray("webAdaptors");
        WebAdaptor[] list = new WebAdaptor[a == null ? 0 : a.length()];
        for (int i = 0; i < list.length; i++)
            list[i] = new WebAdaptor(a.getJSONObject(i));
        return list;
    }

    public LicenseInfo getLicenseInfo() {
        return new LicenseInfo(site.optJSONObject("licenseInfo"));
    }

    public LicenseManagerInfo getLicenseManagerInfo() {
        JSONObject o = site.optJSONObject("licenseManagerInfo");
        return o == null ? null : new LicenseManagerInfo(o);
    }

    public EntitlementsInfo getEntitlements(String owner) {
        JSONArray a = site.optJSONArray("entitlements");
        List<Object> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            list.add(new com.esri.arcgis.discovery.json.JSONObject(a.getJSONObject(i).toString()));
        return new EntitlementsInfo(list);
    }

    public void putEntitlements(String owner, List entitlements) {
        JSONArray a = new JSONArray();
        for (Object o : entitlements)
            a.put(new JSONObject(o.toString()));
        site.put("entitlements", a);
    }
}
