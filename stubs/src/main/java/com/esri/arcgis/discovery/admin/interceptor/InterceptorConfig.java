// Stand-in for an interceptor registration (config.json of an interceptor folder) (com.esri.arcgis.discovery.admin.interceptor.InterceptorConfig, platform code not in this repository).
package com.esri.arcgis.discovery.admin.interceptor;



import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptor;
import java.util.ArrayList;
import java.util.List;

public class InterceptorConfig {
    private String name, className; private boolean enabled; private int priority; private List<String> urlPatterns = new ArrayList<>();
    private IServerServicesInterceptor interceptor;
    /** {"name","class","enabled","priority","urlPatterns":[...]} */
    public static InterceptorConfig fromJSON(com.esri.arcgis.discovery.json.JSONObject j) {
        InterceptorConfig c = new InterceptorConfig();
        c.name = j.optString("name"); c.className = j.optString("class"); c.enabled = j.optBoolean("enabled", true); c.priority = j.optInt("priority", 0);
        org.json.JSONArray a = j.optJSONArray("urlPatterns");
        for (int i = 0; a != null && i < a.length(); i++) c.urlPatterns.add(a.getString(i));
        return c;
    }
    public String getInterceptorName() { return name; }
    public String getInterceptorClass() { return className; }
    public boolean isEnabled() { return enabled; }
    public int getPriority() { return priority; }
    public List<String> getUrlPatterns() { return urlPatterns; }
    public IServerServicesInterceptor getEnterpriseInterceptor() { return interceptor; }
    public void setEnterpriseInterceptor(IServerServicesInterceptor i) { interceptor = i; }
}
