// Stand-in for the web ADF security library (not served): user/role store in Active Directory (an LDAP server).
package com.esri.adf.security.store;

public class ADStore extends LDAPStore {
    protected LDAPConnectParams newParams() {
        return new ADConnectParams();
    }
}
