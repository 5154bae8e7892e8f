/*
 * Records a resource-access audit entry for an incoming servlet request. It builds an audit
 * message from the request, version, username and user agent, turns it into a log entry string
 * through the server audit implementation, and writes that string to the admin logger at AUDIT
 * level.
 */
package com.esri.arcgis.rest.handler.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.logs.audit.AuditMessage;
import com.esri.arcgis.discovery.admin.logs.audit.ServerAuditImpl;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import jakarta.servlet.http.HttpServletRequest;

public class AuditUtil {

    /**
     * Built once when the class loads, from the default log, etc and stats directories.
     */
    private static final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());

    /**
     * Each call records the same fixed outcome, "Success" with status 200. The username is passed
     * in two argument positions.
     */
    public static void logServiceAccessEvent(HttpServletRequest request, String version, String username, String userAgent) {
        // Generate audit message and log it
        AuditMessage auditMessage = AuditMessage.newMessage(request, version, username, "i",
                null, "resourceAccess", null, username,
                "", "", "Success", 200, userAgent, "");
        String auditLogEntry = new ServerAuditImpl().execute(auditMessage);
        // The formatted entry is passed as the only message argument for the RESOURCE_ACCESS code.
        logger.log(Level.AUDIT, AgsadminLogCode.RESOURCE_ACCESS, new String[]{auditLogEntry});
    }
}
