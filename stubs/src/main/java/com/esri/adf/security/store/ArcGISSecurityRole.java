// Stand-in for the web ADF security library (not served): a role of a role store.
package com.esri.adf.security.store;

import java.io.Serializable;

public class ArcGISSecurityRole implements Serializable {
    private String name;

    public ArcGISSecurityRole() {
    }

    public ArcGISSecurityRole(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
