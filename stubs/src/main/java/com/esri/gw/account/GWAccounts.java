// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): the accounts bean.
package com.esri.gw.account;

public class GWAccounts {
    private String portalHostname;

    public void setPortalHostname(String portalHostname) {
        this.portalHostname = portalHostname;
    }

    public String getPortalHostname() {
        return portalHostname;
    }
}
