/*
 * Declares the management operations for security settings. The web service handler and the REST
 * handler each get configure, update and export calls. The token service gets configure and
 * export, mobile settings get export only, and testConnection checks a URL using a username,
 * password and domain.
 */
package com.esri.arcgis.manager.security.mbeans;

import com.esri.arcgis.manager.security.MobileConfig;
import com.esri.arcgis.manager.security.RestServiceConfig;
import com.esri.arcgis.manager.security.SecurityConfigException;
import com.esri.arcgis.manager.security.TokenServiceConfig;
import com.esri.arcgis.manager.security.WSHConfig;

public interface ApplicationConfigurationMBean {
    void configureWSHandler(WSHConfig wsHConfig) throws SecurityConfigException;

    String exportWShandler(WSHConfig wsHConfig) throws SecurityConfigException;

    void configureTokenService(TokenServiceConfig tokenServConfig) throws SecurityConfigException;

    String exportTokenService(TokenServiceConfig tokenServConfig) throws SecurityConfigException;

    String exportMobileService(MobileConfig mobileConfig) throws SecurityConfigException;

    boolean testConnection(String url, String username, String password, String domain) throws SecurityConfigException;

    void configureRestHandler(RestServiceConfig restServConfig) throws SecurityConfigException;

    String exportRestHandler(RestServiceConfig restServConfig) throws SecurityConfigException;

    void updateWSHandler(WSHConfig wsHConfig) throws SecurityConfigException;

    void updateRestHandler(RestServiceConfig restServConfig) throws SecurityConfigException;

    /**
     * Unlike every other method here, this one declares java.lang.SecurityException, an unchecked
     * type, so callers are not required to catch anything.
     */
    void disableSecurity() throws SecurityException;
}
