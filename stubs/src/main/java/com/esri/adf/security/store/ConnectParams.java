// Stand-in for the web ADF security library (not served): common part of the store connection parameters.
// The parameters travel as a map of named properties (what the security properties file holds).
package com.esri.adf.security.store;

import com.esri.adf.security.exception.ArcGISSecurityException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class ConnectParams implements Serializable {
    protected final Map<String, String> values = new HashMap<String, String>();

    protected String get(String key) {
        return values.get(key);
    }

    protected void set(String key, Object value) {
        if (value == null) values.remove(key);
        else values.put(key, String.valueOf(value));
    }

    protected boolean flag(String key) {
        return Boolean.parseBoolean(values.get(key));
    }

    public String getHostName() { return get("HostName"); }
    public void setHostName(String v) { set("HostName", v); }
    public int getPortNumber() { String p = get("PortNumber"); return p == null ? 0 : Integer.parseInt(p); }
    public void setPortNumber(int v) { set("PortNumber", v); }
    public String getUserName() { return get("UserName"); }
    public void setUserName(String v) { set("UserName", v); }
    public String getUserPwd() { return get("UserPassword"); }
    public void setUserPwd(String v) { set("UserPassword", v); }
    public boolean isUserPwdEncrypted() { return flag("UserPasswordEncrypted"); }
    public void setUserPwdEncrypted(boolean v) { set("UserPasswordEncrypted", v); }

    public Map<String, String> getParameters() {
        return new HashMap<String, String>(values);
    }

    public void setParameters(Map<String, String> map) throws ArcGISSecurityException {
        if (map == null) throw new ArcGISSecurityException("No parameters");
        values.clear();
        values.putAll(map);
    }

    /** Throws when a parameter the store needs is missing. */
    public abstract void verifyParameters() throws ArcGISSecurityException;

    protected void require(String key) throws ArcGISSecurityException {
        String v = values.get(key);
        if (v == null || v.length() == 0) throw new ArcGISSecurityException("Missing parameter " + key);
    }
}
