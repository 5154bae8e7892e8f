// Stand-in for the maker's commons web framework (com.esri.commons.web), not in the repo: the user
// the security filter hands to the application's security handler.
package com.esri.commons.web.data.security;

import java.io.Serializable;

public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userName;
    private final String password;
    private String encryptedToken;
    private String roleNames;

    public User(String userName) {
        this(userName, null);
    }

    public User(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getEncryptedToken() {
        return encryptedToken;
    }

    public void setEncryptedToken(String encryptedToken) {
        this.encryptedToken = encryptedToken;
    }

    /** Comma-separated role names, or null. */
    public String getRoleNames() {
        return roleNames;
    }

    public void setRoleNames(String roleNames) {
        this.roleNames = roleNames;
    }
}
