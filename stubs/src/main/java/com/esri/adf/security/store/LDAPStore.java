// Stand-in for the web ADF security library (not served): user/role store in an LDAP directory.
// testConnection binds to the user (and role) URL over JNDI with the given account.
package com.esri.adf.security.store;

import com.esri.adf.security.exception.ArcGISSecurityException;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import java.util.Hashtable;
import java.util.Map;

public class LDAPStore {
    private DirContext context;

    protected LDAPConnectParams newParams() {
        return new LDAPConnectParams();
    }

    public boolean testConnection(Map<String, String> parameters) throws ArcGISSecurityException {
        LDAPConnectParams p = newParams();
        p.setParameters(parameters);
        p.verifyParameters();
        String url = p.getURLForUser() != null ? p.getURLForUser() : p.getURLForRole();
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        if (p.getUserName() != null) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, p.getUserName());
            env.put(Context.SECURITY_CREDENTIALS, p.getUserPwd() == null ? "" : p.getUserPwd());
        }
        try {
            close();
            context = new InitialDirContext(env);
            return true;
        } catch (NamingException e) {
            throw new ArcGISSecurityException("Cannot connect to " + url, e);
        }
    }

    public void close() {
        try {
            if (context != null) context.close();
        } catch (NamingException ignored) {
        }
        context = null;
    }
}
