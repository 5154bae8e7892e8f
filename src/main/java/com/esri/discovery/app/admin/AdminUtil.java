/*
 * Shared helpers for admin pages. Views built here carry the common admin header JSP, and one
 * method builds an HTML notice that links to the site directory admin URL.
 */
package com.esri.discovery.app.admin;

import com.esri.discovery.app.util.DiscoveryUrlUtil;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

public final class AdminUtil {
    
    public static final String ADMIN_HEADER_JSP = RView.appFilePath("/common/adminHeader.jsp");
    public static final String ADMIN_ACCESS_EXCEPTION = "REST Administrative tasks are now available through the ";
    
    public static RView newAdminView(final String contentJsp, final String title) {
        return RView.newInstance(contentJsp, title).setHeaderJsp(ADMIN_HEADER_JSP);
    }
    
    public static RView newAdminViewWithDefaultJsonUrl(final String contentJsp, final String title) {
        return RView.newInstanceWithDefaultJsonUrl(contentJsp, title).setHeaderJsp(ADMIN_HEADER_JSP);
    }
    
    /**
     * Returns markup rather than plain text, and the link opens in a new browser window or tab.
     */
    public static String getDiscoveryRestAdminLink(final RRequest rreq) {
        return ADMIN_ACCESS_EXCEPTION + "<a href=\"" + DiscoveryUrlUtil.getDiscoveryRestAdminURL(rreq) 
            + "\" target=\"_blank\"" + ">ArcGIS Server Site Directory</a>";
    }

    /**
     * The class holds static helpers only, and the private constructor blocks instances.
     */
    private AdminUtil() {
        
    }
}
