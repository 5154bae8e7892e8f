/*
 * Static helpers for administrative REST pages: the two view factories wrap RView's factory
 * methods and attach the shared admin header JSP, and the link builder writes an HTML notice that
 * points to the admin URL of the site directory.
 */
package com.esri.arcgis.rest.handler.root.admin;

import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.DiscoveryUrlUtil;

public final class AdminUtil
{
    public static final String ADMIN_HEADER_JSP = RView.appFilePath("/common/adminHeader.jsp");
    /**
     * Lead-in text for the notice; getDiscoveryRestAdminLink appends an anchor to it.
     */
    public static final String ADMIN_ACCESS_EXCEPTION = "REST Administrative tasks are now available through the ";

    public static RView newAdminView(String contentJsp, String title) {
        return RView.newInstance(contentJsp, title).setHeaderJsp(ADMIN_HEADER_JSP);
    }

    public static RView newAdminViewWithDefaultJsonUrl(String contentJsp, String title) {
        return RView.newInstanceWithDefaultJsonUrl(contentJsp, title).setHeaderJsp(ADMIN_HEADER_JSP);
    }
    
    public static String getDiscoveryRestAdminLink(RRequest rreq) {
        // The admin URL is derived from the request and opens in a new browser tab.
        return ADMIN_ACCESS_EXCEPTION + "<a href=\"" + DiscoveryUrlUtil.getDiscoveryRestAdminURL(rreq)
                + "\" target=\"_blank\">ArcGIS Server Site Directory</a>";
    }
    
    /**
     * The private constructor blocks instantiation of this static-only class.
     */
    private AdminUtil() {}
    

}
