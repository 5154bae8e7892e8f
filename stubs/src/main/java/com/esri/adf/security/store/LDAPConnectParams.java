// Stand-in for the web ADF security library (not served): connection parameters of the LDAP user/role store.
// Role type 0: roles are entries under their own base DN; 1: roles are an attribute of the user entry.
package com.esri.adf.security.store;

import com.esri.adf.security.exception.ArcGISSecurityException;

public class LDAPConnectParams extends ConnectParams {
    public String getURLForUser() { return get("URLForUser"); }
    public void setURLForUser(String v) { set("URLForUser", v); }
    public String getURLForRole() { return get("URLForRole"); }
    public void setURLForRole(String v) { set("URLForRole", v); }
    public String getBaseDnForUser() { return get("BaseDnForUser"); }
    public void setBaseDnForUser(String v) { set("BaseDnForUser", v); }
    public String getBaseDnForRole() { return get("BaseDnForRole"); }
    public void setBaseDnForRole(String v) { set("BaseDnForRole", v); }
    public String getUserIdAttribute() { return get("UserIdAttribute"); }
    public void setUserIdAttribute(String v) { set("UserIdAttribute", v); }
    public String getUserAttrbInRoleEntry() { return get("UserAttribInRoleEntry"); }
    public void setUserAttrbInRoleEntry(String v) { set("UserAttribInRoleEntry", v); }
    public String getRoleAttribInUserEntry() { return get("RoleAttribInUserEntry"); }
    public void setRoleAttribInUserEntry(String v) { set("RoleAttribInUserEntry", v); }
    public int getRoleType() { String t = get("RoleType"); return t == null ? 0 : Integer.parseInt(t); }
    public void setRoleType(int v) { set("RoleType", v); }
    public boolean isUserInLdap() { return flag("UserInLdap"); }
    public void setUserInLdap(boolean v) { set("UserInLdap", v); }
    public boolean isRoleInLdap() { return flag("RoleInLdap"); }
    public void setRoleInLdap(boolean v) { set("RoleInLdap", v); }

    /** ldap://host:port/baseDn of the user (role) entries. */
    public String getPreparedURLForUser() throws ArcGISSecurityException { return prepare(getBaseDnForUser()); }
    public String getPreparedURLForRole() throws ArcGISSecurityException { return prepare(getBaseDnForRole()); }

    private String prepare(String dn) throws ArcGISSecurityException {
        require("HostName");
        return "ldap://" + getHostName() + ":" + getPortNumber() + "/" + (dn == null ? "" : dn);
    }

    public void verifyParameters() throws ArcGISSecurityException {
        if (isUserInLdap()) require("URLForUser");
        if (isRoleInLdap() && getRoleType() == 0) require("URLForRole");
    }
}
