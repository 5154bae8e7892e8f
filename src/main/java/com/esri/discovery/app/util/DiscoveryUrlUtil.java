package com.esri.discovery.app.util;

import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

public class DiscoveryUrlUtil {
    
    public static String admin(RRequest rreq) {
        return (RUtil.baseUrl(rreq) + "/" +
                "admin");
    }
    
    public static String cache(RRequest rreq) {
        return (admin(rreq) + "/" +
                "cache");
    }
    
    /**
     * Gets login URL from a request object.
     * 
     * @param rreq the request object
     * @param applySSL if true it returns the https endpoint
     * @return the login URL 
     */
    public static String login(RRequest rreq, boolean applySSL) {
        String loginURL = (RUtil.absoluteBaseUrl(rreq) + RUtil.baseUrl(rreq) + "/" + 
                    "login");
        if (!applySSL) return loginURL;
               
        if (TomcatUtil.getHttpsPortNumber() > 0 && !loginURL.toLowerCase().startsWith("https") && loginURL.contains("6080")) {
            loginURL = loginURL.replaceFirst("(?i)http", "https").replaceFirst("6080", String.valueOf(TomcatUtil.getHttpsPortNumber()));
        }
        return loginURL;
    }
    
    public static String logout(RRequest rreq) {
        return (RUtil.baseUrl(rreq) + "/" + 
                "logout");
    }
    
    public static String adminLogin(RRequest rreq) {
        return (admin(rreq) + "/" +
                "login");
    }
    
    public static String adminLogout(RRequest rreq) {
        return (admin(rreq) + "/" + 
                "logout");
    }
    
    public static String healthCheck(RRequest rreq) {
        return (RUtil.baseUrl(rreq) + "/" +
            "info" + "/" + 
            "healthcheck");
    }
    
    /**
     * Gets the token service endpoint
     * @param rreq the {@link com.esri.rf.RRequest RRequest} object
     * @return the token service endpoint url
     */
    public static String getTokenServiceUrl(RRequest rreq) {
        String tokenServiceURL = (RUtil.absoluteBaseUrl(rreq) 
                + ClientUrlUtil.baseContextUrl(rreq) + "/" 
                + "tokens" + "/");
        
        if (TomcatUtil.getHttpsPortNumber() > 0 && !tokenServiceURL.toLowerCase().startsWith("https") && tokenServiceURL.contains("6080")) {
            tokenServiceURL = tokenServiceURL.replaceFirst("(?i)http", "https").replaceFirst("6080", String.valueOf(TomcatUtil.getHttpsPortNumber()));
        }
        return tokenServiceURL;
    }
    
    /**
     * Gets the discovery admin endpoint hosted by the discovery service.
     * @param rreq the {@link com.esri.rf.RRequest RRequest} object
     * @return the discovery admin endpoint
     */
    public static String getDiscoveryAdminURL(RRequest rreq) {
        return (RUtil.absoluteBaseUrl(rreq) 
                + ClientUrlUtil.baseContextUrl(rreq) + "/" 
                + "admin" + "/");
    }
    
    
    /**
     * Gets the rest admin endpoint of the ArcGIS Server instance hosting the discovery service.
     * Its format would be: http://<hosted server>/<context path>/admin/system/handlers/rest/
     * @param rreq the {@link com.esri.rf.RRequest RRequest} object
     * @return the ArcGIS Server rest admin endpoint
     */
    public static String getDiscoveryRestAdminURL(RRequest rreq) {
        return (getDiscoveryAdminURL(rreq) 
                + "system/handlers/rest" + "/");
    }
    
    /**
     * A utility method that validates the token service URL of the portal. It checks if the
     * server host of the token service URL points to the discovery service (or at least the
     * DNS domain name matches).
     * 
     * @param rreq the request object
     * @param tokenUrl the portal token service URL
     * 
     * @return the valid portal token service URL OR null if the latter does not match the server hosting the
     * discovery service. Null is also returned if the DNS of tokenUrl does not match with discovery service host.
     */
    public static String getValidPortalTokenServiceUrl(RRequest rreq, String tokenUrl) {
        String requestURL = RUtil.absoluteBaseUrl(rreq);
        
        //extract host names
        //the token URL is accepted if its hostname matches exactly or is within the same DNS domain
        String requestHostName = RUtil.getHostNameFromURL(requestURL, false);
        String tokenURLHostName = RUtil.getHostNameFromURL(tokenUrl, false);
        //first check if request hostname matches exactly (or the same DNS domain)
        if (!RUtil.isEqualStrings(requestHostName, tokenURLHostName, true) && !isSameDomain(requestHostName, tokenURLHostName)) {
            //now check with the serverName hostname on the request
            requestHostName = rreq.getRequest().getServerName();
            if (!RUtil.isEqualStrings(requestHostName, tokenURLHostName, true) && !isSameDomain(requestHostName, tokenURLHostName)) {
                //now check the hostname extracted from absolute request url from string tokens
                requestHostName = RUtil.getHostNameFromURLString(requestURL);
                tokenURLHostName = RUtil.getHostNameFromURLString(tokenUrl);
                if (!RUtil.isEqualStrings(requestHostName, tokenURLHostName, true) && !isSameDomain(requestHostName, tokenURLHostName)) {
                    return null;
                } else return tokenUrl;
            } else return tokenUrl;
        } else return tokenUrl;
    }
    
    //utility method to check if two hostnames are part of the same DNS domain
    //e.g. maps.domain.example and domain.example === true
    public static boolean isSameDomain(String host1, String host2) {
        if (RUtil.isEmptyString(host1) || RUtil.isEmptyString(host2)) {
            return false;
        }
        if (host1.equalsIgnoreCase(host2)) {
            return true;
        }
        //local names checking
        String[] host1Stk = host1.split("\\.");
        if (host1Stk != null && host1Stk.length == 1 && host2.toLowerCase().startsWith(host1Stk[0].toLowerCase() + ".")) {
            return true;
        }
        //FQDN checking
        //examine the last 2 labels of each host name
        String[] host2Stk = host2.split("\\.");
        if (host1Stk != null && host2Stk != null && host1Stk.length < 2 || host2Stk.length < 2) {
            return false;
        }
        //IP addresses have no domain: only the exact match above takes them
        if (InetAddresses.isInetAddress(host1) || InetAddresses.isInetAddress(host2)) {
            return false;
        }
        //under a public suffix (e.g. domain.co.uk) compare the domains registered below it
        if (isUnderPublicSuffix(host1) && isUnderPublicSuffix(host2)) {
            return InternetDomainName.from(host1).topPrivateDomain().equals(InternetDomainName.from(host2).topPrivateDomain());
        }
        //compare the last two labels
        if (RUtil.isEqualStrings(host1Stk[host1Stk.length-2] + "." + host1Stk[host1Stk.length-1],
                host2Stk[host2Stk.length-2] + "." + host2Stk[host2Stk.length-1], true)) {
            return true;
        }
        //else not the same domains.
        return false;
    }
    
    private static boolean isUnderPublicSuffix(String host) {
        return InternetDomainName.isValid(host) && InternetDomainName.from(host).isUnderPublicSuffix();
    }
    
}
