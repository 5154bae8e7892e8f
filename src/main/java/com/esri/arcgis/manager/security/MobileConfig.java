/*
 * Adds three string properties (admin roles, content roles and a content location) to the
 * inherited ServiceConfig settings. Each is stored and returned exactly as given, with no checks;
 * construction runs the ServiceConfig constructor.
 */
package com.esri.arcgis.manager.security;

public class MobileConfig extends ServiceConfig
{
	private static final long serialVersionUID = 1L;
    protected String adminRoles;
    protected String contentRoles;
    protected String contentLoc;

    public String getAdminRoles()
    {
        return adminRoles;
    }

    public void setAdminRoles(String adminRoles)
    {
        this.adminRoles = adminRoles;
    }

    public String getContentRoles()
    {
        return contentRoles;
    }

    public void setContentRoles(String contentRoles)
    {
        this.contentRoles = contentRoles;
    }

    public String getContentLoc()
    {
        return contentLoc;
    }

    public void setContentLoc(String contentLoc)
    {
        this.contentLoc = contentLoc;
    }
}
