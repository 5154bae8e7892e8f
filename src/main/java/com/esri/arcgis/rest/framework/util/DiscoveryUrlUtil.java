package com.esri.arcgis.rest.framework.util;

import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.handler.root.security.SecurityContext;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.service.DiscoverySecurity;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class DiscoveryUrlUtil {

    public static String admin(RRequest rreq) {
        return RUtil.baseUrl(rreq) + "/admin";
    }

    public static String cache(RRequest rreq) {
        return admin(rreq) + "/cache";
    }

    public static String services(RRequest rreq) {
        return admin(rreq) + "/services";
    }

    /**
     * Returns the URL for the ArcGIS Discovery login page.
     * Returns the ArcGIS Portal login page when the Discovery authentication mode is ARCGIS_PORTAL_TOKEN
     *
     * @param rreq
     * @param applySSL
     * @return uRL for ArcGIS Discovery login page
     */
    public static String login(RRequest rreq, boolean applySSL) {
        DiscoverySecurity securityContext = SecurityContext.getSecurityContext();
        String loginURL = null;

        boolean isFederatedServer = securityContext.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN;
        if (isFederatedServer) {
            String redirect = (String) rreq.get("redirect");
            String returnUrl = RUtil.isEmptyString(redirect) ? RUtil.absoluteBaseUrl(rreq) +  RUtil.baseUrl(rreq) + "/services" : redirect;
            loginURL = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq)
            + "/login/?returnUrl="
            + URLEncoder.encode(returnUrl, StandardCharsets.UTF_8)
            + "&app=rest";
        } else {
            loginURL = RUtil.absoluteBaseUrl(rreq) + RUtil.baseUrl(rreq) + "/login";
        }

        if (!applySSL) {
            return loginURL;
        }

        if (TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false)) > 0) {
            if (!loginURL.toLowerCase().startsWith("https") && loginURL.contains("6080")) {
                loginURL = loginURL.replaceFirst("(?i)http", "https").replaceFirst("6080", String.valueOf(TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false))));
            }
        }

        return loginURL;
    }

    /**
     * Returns the URL for ArcGIS Discovery logout page.
     * Returns the ArcGIS Portal logout page when the Discovery authentication model is ARCGIS_PORTAL_TOKEN
     *
     * @param rreq
     * @return URL for the Discovery or Portal logout page
     */
    public static String logout(RRequest rreq) {
        DiscoverySecurity securityContext = SecurityContext.getSecurityContext();
        String logoutURL = null;

        boolean isFederatedServer = securityContext.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN;
        if (isFederatedServer) {
            logoutURL = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq)
            + "/login/?cmd=logout"
            + "&returnUrl=" + RUtil.absoluteBaseUrl(rreq) +  RUtil.baseUrl(rreq) + "/services"
            + "&app=rest";
        } else {
            logoutURL = RUtil.baseUrl(rreq) + "/logout";
        }

        return logoutURL;
    }

    /*
     * URL to handle admin logins.
     */
    public static String adminLogin(RRequest rreq) {
        return admin(rreq) + "/login";
    }

    public static String adminLogout(RRequest rreq) {
        return admin(rreq) + "/logout";
    }

    public static String healthCheck(RRequest rreq) {
        return RUtil.baseUrl(rreq) + "/info/healthcheck";
    }

    public static String getTokenServiceUrl(RRequest rreq){
        String tokenServiceURL = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq)+"/tokens/";
        if (TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false)) > 0) {
            if (!tokenServiceURL.toLowerCase().startsWith("https") && tokenServiceURL.contains("6080")) {
                tokenServiceURL = tokenServiceURL.replaceFirst("(?i)http", "https").replaceFirst("6080", String.valueOf(TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false))));
            }
        }
        return tokenServiceURL;
    }

    public static String getDiscoveryAdminURL(RRequest rreq){
        return RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq) + "/admin/";
    }

    public static String getDiscoveryRestAdminURL(RRequest rreq){
        return getDiscoveryAdminURL(rreq) + "system/handlers/rest/";
    }



    public static String getValidPortalTokenServiceUrl(RRequest rreq, String tokenUrl) {

        String requestURL = RUtil.absoluteBaseUrl(rreq);
        String requestHostName = RUtil.getHostNameFromURL(requestURL, false); //avoid to build URL
        String tokenURLHostName = RUtil.getHostNameFromURL(tokenUrl, false); //avoid to build URL


        if (RUtil.isEqualStrings(requestHostName, tokenURLHostName, true) || isSameDomain(requestHostName, tokenURLHostName)) {
            return tokenUrl;
        }

        // if requestURL hostname does not match with tokenURL hostname, then use rreq servername string from request.
        // Check again if it is a valid portal url
        requestHostName = rreq.getRequest().getServerName();
        if (RUtil.isEqualStrings(requestHostName, tokenURLHostName, true) || isSameDomain(requestHostName, tokenURLHostName)) {
            return tokenUrl;
        }

        // if request.getServerName() hostname does not match with tokenURL hostname, then use RUtil.getHostNameFromURLString.
        // Check again if it is a valid portal url
        requestHostName = RUtil.getHostNameFromURLString(requestURL);
        tokenURLHostName = RUtil.getHostNameFromURLString(tokenUrl);
        if (RUtil.isEqualStrings(requestHostName, tokenURLHostName, true)  || isSameDomain(requestHostName, tokenURLHostName)) {
            return tokenUrl;
        }


        return null;
    }

    public static boolean isSameDomain(String host1, String host2) {
        if (RUtil.isEmptyString(host1) || RUtil.isEmptyString(host2)) {
            return false;
        }

        if (host1.equalsIgnoreCase(host2)) return true;


        //host1: abc
        // host2: abc.aaa.com
        String[] host1Stk = host1.split("\\.");
        if (host1Stk != null && host1Stk.length == 1 && host2.toLowerCase().startsWith(host1Stk[0].toLowerCase() + ".")) return true;

        //host1: aaa.abc.com
        // host2: bbb.abc.com
        String[] host2Stk = host2.split("\\.");

        if (host1Stk != null && host2Stk != null && host1Stk.length >= 2 && host2Stk.length >= 2) {
            // IP addresses have no domain: only the exact match above takes them
            if (InetAddresses.isInetAddress(host1) || InetAddresses.isInetAddress(host2)) return false;
            // under a public suffix (e.g. abc.co.uk) the domain is the one registered below it
            if (isUnderPublicSuffix(host1) && isUnderPublicSuffix(host2)) return InternetDomainName.from(host1).topPrivateDomain().equals(InternetDomainName.from(host2).topPrivateDomain());

            if (RUtil.isEqualStrings(host1Stk[host1Stk.length-2] + "." + host1Stk[host1Stk.length-1], host2Stk[host2Stk.length-2]+ "." +host2Stk[host2Stk.length-1], true)) return true;
        }

        return false;
    }

    private static boolean isUnderPublicSuffix(String host) {
        return InternetDomainName.isValid(host) && InternetDomainName.from(host).isUnderPublicSuffix();
    }
}
