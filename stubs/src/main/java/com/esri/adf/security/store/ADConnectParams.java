// Stand-in for the web ADF security library (not served): connection parameters of the Active Directory store
// (an LDAP directory; same parameters, AD flags).
package com.esri.adf.security.store;

public class ADConnectParams extends LDAPConnectParams {
    public boolean isUserInAd() { return flag("UserInAd"); }
    public void setUserInAd(boolean v) { set("UserInAd", v); setUserInLdap(v); }
    public boolean isRoleInAd() { return flag("RoleInAd"); }
    public void setRoleInAd(boolean v) { set("RoleInAd", v); setRoleInLdap(v); }
}
