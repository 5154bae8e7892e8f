// Stand-in for the web ADF security library (not served): a user of a user store.
package com.esri.adf.security.store;

import java.io.Serializable;

public class ArcGISSecurityUser implements Serializable {
    private String name;
    private String password;

    public ArcGISSecurityUser() {
    }

    public ArcGISSecurityUser(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
