// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): data bean.
package com.esri.gw.data;

public class GWUser {
    private final String username, fullName, email;
    private final GWUserRole role;

    public GWUser(String username, String fullName, String email, GWUserRole role) {
        this.username = username;
        this.fullName = fullName;
        this.email = email;
        this.role = role;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public GWUserRole getRole() {
        return role;
    }
}
