// Stand-in for the portal platform (com.esri.arcgis.portal), used by the portal beans (026): the stored entitlements.
package com.esri.arcgis.portal.admin.core.system;

import java.util.List;

public class EntitlementsInfo {
    private final List entitlements;

    public EntitlementsInfo(List entitlements) {
        this.entitlements = entitlements;
    }

    public List getEntitlements() {
        return entitlements;
    }
}
