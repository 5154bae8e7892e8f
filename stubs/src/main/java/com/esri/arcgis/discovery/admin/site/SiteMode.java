// Stand-in for the site mode (site.json "siteMode": EDITABLE or READ_ONLY) (com.esri.arcgis.discovery.admin.site.SiteMode, platform code not in this repository).
package com.esri.arcgis.discovery.admin.site;



public class SiteMode {
    private final String mode;
    public SiteMode(String mode) { this.mode = mode; }
    public boolean isAllowEditingViaServices() { return !"READ_ONLY".equalsIgnoreCase(mode); }
}
