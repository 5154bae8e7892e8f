// Stand-in for the registered interceptors of the site (site.json "interceptors": file names) (com.esri.arcgis.discovery.admin.interceptor.ServerInterceptorManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.interceptor;



public class ServerInterceptorManager {
    public static ServerInterceptorManager getInstance() { return new ServerInterceptorManager(); }
    public String[] getAllInterceptorFilenames() {
        org.json.JSONArray a = com.esri.arcgis.discovery.admin.SiteManager.getInstance().getConfigStore().getSite().optJSONArray("interceptors");
        String[] out = new String[a == null ? 0 : a.length()];
        for (int i = 0; i < out.length; i++) out[i] = a.getString(i);
        return out;
    }
}
