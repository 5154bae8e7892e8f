// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): the licence manager contract.
package com.esri.gw;

import com.esri.gw.data.GWUser;
import com.esri.gw.util.json.JSONObject;

public interface GWLicenseManager {
    boolean isLicenseValid();

    boolean canCreateNewAccount(GWUser user);

    boolean canAccountLogin(GWUser user);

    JSONObject getLicenseManagerInfo();

    byte[] getPublicKeyForEntitlementsSignatureVerification();
}
