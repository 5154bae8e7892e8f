/*
 * Describes one server of a WebGIS, built during discovery with the Builder or read back from
 * stored JSON together with its portal's JSON. A federated server keeps a reference to its Portal,
 * and when it has no account of its own it borrows the portal's admin user and password; it always
 * takes the portal's token expiration. The server function string sets the product name used in
 * messages and folder names, and decides whether only full backups are possible. As in Portal,
 * updateAdminUrl and updateBackupLocation assign the new value to a fresh copy.
 */
package com.esri.arcgis.webgis.component;

import com.esri.arcgis.webgis.ComponentType;
import com.esri.arcgis.webgis.WebGISComponent;
import com.esri.arcgis.webgis.WebGISConstants;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONObject;

/**
 * A server of the WebGIS, federated with the portal or standing alone.
 */
public class Server extends BaseComponent {

    /** Server functions that have no incremental backup: only full backups are taken. */
    public static final Collection<String> FULL_BACKUP_SERVER_FUNCTIONS = Collections.unmodifiableList(Arrays.asList(
            WebGISConstants.VIDEO_SERVER, WebGISConstants.NOTEBOOK_SERVER, WebGISConstants.DATA_PIPELINES_SERVER,
            WebGISConstants.MISSION_SERVER, WebGISConstants.VELOCITY_SERVER));

    private Portal portal;
    private String id;
    private String serverFunction = "";
    private boolean hosted;

    /**
     * As in Portal.Builder, each setter changes the one Server created here, and build returns
     * that same object.
     */
    public static class Builder {
        private final Server server = new Server();

        public Builder(String adminUrl, String publicUrl, Portal portal) {
            server.adminUrl = adminUrl;
            server.publicUrl = publicUrl;
            server.portal = portal;
        }

        public Builder adminUser(String adminUser) {
            server.adminUser = adminUser;
            return this;
        }

        public Builder password(String password) {
            server.password = password;
            return this;
        }

        public Builder id(String id) {
            server.id = id;
            return this;
        }

        public Builder serverFunction(String serverFunction) {
            // Null becomes "", so getProductName and onlySupportFullBackup can call methods on the
            // field without a null check.
            server.serverFunction = serverFunction == null ? "" : serverFunction;
            return this;
        }

        public Builder hosted(boolean hosted) {
            server.hosted = hosted;
            return this;
        }

        public Server build() {
            return server;
        }
    }

    private Server() {
    }

    public static String getJSONName() {
        return ComponentType.SERVER.getJSONName();
    }

    /**
     * A server from its config JSON; a federated server gets its portal (and the portal's admin
     * account) from the portal JSON, which is empty for a stand-alone server.
     */
    public static Server fromJSONString(String jsonText, String portalJsonText) {
        JSONObject json = new JSONObject(jsonText);
        Server server = new Server();
        server.readBaseJSON(json);
        // When the server-specific key is absent, this falls back to the public URL that
        // readBaseJSON already set.
        server.publicUrl = json.optString(WebGISConstants.PUBLIC_SERVER_URL_NAME, server.publicUrl);
        server.id = json.optString(WebGISConstants.SERVER_ID, null);
        server.serverFunction = json.optString(WebGISConstants.SERVER_FUNCTION);
        server.hosted = json.optBoolean(WebGISConstants.IS_HOSTED_SERVER);
        server.adminUser = json.optString(WebGISConstants.SERVER_USENAME, null);
        server.password = json.optString(WebGISConstants.SERVER_PASSWORD, null);
        if (portalJsonText != null && !portalJsonText.isEmpty()) {
            server.portal = Portal.fromJSONString(portalJsonText);
            // Both user and password are taken from the portal only when the server JSON has no
            // user of its own; a server with its own user keeps its own password even if that is
            // missing.
            if (server.adminUser == null) {
                server.adminUser = server.portal.getAdminUser();
                server.password = server.portal.getPassword();
            }
            // Whenever a portal JSON is given, the portal's expiration replaces the server's;
            // without one, the server keeps what readBaseJSON gave it.
            server.expiration = server.portal.expiration;
        }
        return server;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = baseJSON();
        json.put(WebGISConstants.PUBLIC_SERVER_URL_NAME, publicUrl);
        // putOpt leaves the id key out of the JSON when id is null.
        json.putOpt(WebGISConstants.SERVER_ID, id);
        json.put(WebGISConstants.SERVER_FUNCTION, serverFunction);
        json.put(WebGISConstants.IS_HOSTED_SERVER, hosted);
        return json;
    }

    /** Servers of the functions in FULL_BACKUP_SERVER_FUNCTIONS back up in full only. */
    public boolean onlySupportFullBackup() {
        // serverFunction may hold several functions separated by commas. Each piece is trimmed and
        // one match is enough, so "X, Y" returns true when Y is in FULL_BACKUP_SERVER_FUNCTIONS.
        for (String function : serverFunction.split(",")) {
            if (FULL_BACKUP_SERVER_FUNCTIONS.contains(function.trim())) {
                return true;
            }
        }
        return false;
    }

    public Portal getPortal() {
        return portal;
    }

    public String getId() {
        return id;
    }

    public String getServerFunction() {
        return serverFunction;
    }

    public boolean isHosted() {
        return hosted;
    }

    @Override
    public ComponentType getComponentType() {
        return ComponentType.SERVER;
    }

    @Override
    public String getProductName() {
        // An empty function gives "Server"; otherwise the function string itself names the
        // product, which the controller also uses to build part folder names.
        return serverFunction.isEmpty() ? "Server" : serverFunction;
    }

    @Override
    public boolean isCloudBasedBackupSupported() {
        return false;
    }

    @Override
    public WebGISComponent updateAdminUrl(String adminUrl) {
        Server copy = copyServer();
        copy.adminUrl = adminUrl;
        return copy;
    }

    @Override
    public WebGISComponent updateBackupLocation(String backupLocation) {
        Server copy = copyServer();
        copy.backupLocation = backupLocation;
        return copy;
    }

    /**
     * The copy refers to the same Portal object as this server.
     */
    private Server copyServer() {
        Server copy = copyTo(new Server());
        copy.portal = portal;
        copy.id = id;
        copy.serverFunction = serverFunction;
        copy.hosted = hosted;
        return copy;
    }
}
