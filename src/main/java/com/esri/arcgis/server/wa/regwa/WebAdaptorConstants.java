/*
 * Gathers the string and integer constants shared by the web adaptor code: configuration keys and
 * element names, HTTP header names, admin, portal and notebook API paths, help page paths, and
 * default ports for each supported component. Because they sit in an interface, every field is
 * implicitly public static final and can be read as WebAdaptorConstants.NAME or inherited by
 * implementing the interface. Several values are built by concatenating other constants at compile
 * time, so editing a base path also changes every constant derived from it.
 */
package com.esri.arcgis.server.wa.regwa;

/**
 * Constants for web adaptor
 */
public interface WebAdaptorConstants {
    public static final String ARCGIS_WEB_ADAPTOR_CONFIG_FILE_PATH = "webAadaptorFilePath";
    public static final String ARCGIS_WEB_ADAPTOR_CONFIG_FILE = "webadaptor.config";
    public static final String ARCGIS_WEB_ADAPTOR_INTERNAL_PROP_FILE = "waconfig_internal.properties";
    public static final String URL_QUERYSTRING_PREFIX_CONST = "?";
    public static final String DEFAULT_CONTEXT_PATH = "/arcgis";
    public static final String REMOTE_USER = "REMOTE_USER";
    public static final String WA_ID = "webAdaptorID";
    public static final String PORTAL_REQUEST_WA_ID = "portalWebAdaptorID";
    public static final String WEBADAPTOR = "webAdaptor";
    public static final String WA_SERVER_PORT = "port";
    public static final String EXPECT_HEADER = "Expect";
    public static final String HOST = "host";
    /**
     * Standard forwarding header names; header lookups through the servlet API ignore case, so
     * their capitalization does not matter there.
     */
    public static final String X_FOR_URL_BASE_HEADER = "X-Forwarded-Url-Base";
    public static final String X_FOR_REQUEST_CONTEXT_HEADER = "X-Forwarded-Request-Context";
    public static final String X_FOR = "X-Forwarded-For";
    public static final String HTTP_TRANSFER_ENCODING_CHUNKED = "chunked";
    public static final String HTTP_HEADER_LOCATION = "Location";
    public static final String HTTP_WEB_METHOD_POST = "POST";
    public static final String HTTP_WEB_METHOD_PUT = "PUT";

    /**
     * Default ArcGIS Server ports; 6080 is repeated as a literal in ARCGIS_ADMIN_URL and
     * ARCGIS_ADMIN_GET_MATCHINES_URL below, so changing DEFAULT_HTTP_PORT does not change those
     * two strings.
     */
    public static final int DEFAULT_HTTP_PORT = 6080;
    public static final int DEFAULT_HTTPS_PORT = 6443;
    public static final String DEFAULT_PROTOCOL = "HTTP";
    /**
     * These two interval settings are only key names; the units of the values stored under them
     * are set wherever they are read.
     */
    public static final String SERVER_CACHE_UPDATE_INTERVAL = "RefreshServerListInterval";
    public static final String SERVER_RECONNECT_INTERVAL = "ReconnectServerOnFailureInterval";
    public static final String GISSERVER_ELEMENT = "GISServer";
    public static final String SERVER_NODES_PROP = "Nodes";
    public static final String SERVER_NODE_PROP = "Node";
    public static final String SERVER_HTTP_PORT_PROP = "HttpPort";
    public static final String SERVER_HTTPS_PORT_PROP = "HttpsPort";
    public static final String SERVER_PROTOCOL_PROP = "Protocol";
    public static final String ADMIN_USER_PROP = "UserName";
    public static final String ADMIN_PASSWORD_PROP = "Password";
    public static final String SITE_URL_PROP = "SiteURL";
    public static final String MACHINE_NAME = "MachineName";
    public static final String SHARED_KEY_PROP = "SharedKey";
    public static final String VERSION_PROP = "Version";
    public static final String ID = "Id";
    public static final String ENABLE_ADMIN_ACCESS_PROP = "EnableAdminAccess";
    public static final String CURRENT_LOCALE = "CurrentLocale";
    public static final String UPDATE_TIME_STAMP_PROP = "UpdateTimeStamp";
    public static final String UPDATED_SERVER_LIST = "UpdatedServerList";
    public static final String UPDATE_COMMAND_PROP = "update";

    public static final String ARCGIS_ADMIN_API_PATH = "/arcgis/admin";
    /**
     * Built from ARCGIS_ADMIN_API_PATH, so the value is "/arcgis/admin/system/properties".
     */
    public static final String ARCGIS_SYSTEM_PROPERTIES = ARCGIS_ADMIN_API_PATH + "/system/properties";
    public static final String ARCGIS_REST_HEALTHCHECK_PATH = "/arcgis/rest/info/healthcheck";


    /**
     * The paths in this group carry no "/arcgis/admin" prefix; for example, ARCGIS_ADMIN_API_PATH
     * + ARCGIS_ADMIN_API_REGISTER_WEBADAPTOR_URL gives
     * "/arcgis/admin/system/webadaptors/register".
     */
    public static final String ARCGIS_ADMIN_API_GET_MACHINES = "/machines";
    public static final String ARCGIS_ADMIN_API_WEBADAPTORS_URL = "/system/webadaptors/";
    public static final String ARCGIS_ADMIN_API_REGISTER_WEBADAPTOR_URL = ARCGIS_ADMIN_API_WEBADAPTORS_URL + "register";
    /**
     * The {0} placeholder follows java.text.MessageFormat syntax; MessageFormat.format with the
     * argument "abc" yields "/system/webadaptors/abc/unregister".
     */
    public static final String ARCGIS_ADMIN_API_UN_REGISTER_WEBADAPTOR_URL = ARCGIS_ADMIN_API_WEBADAPTORS_URL + "{0}/unregister";
    public static final String ARCGIS_ADMIN_API_GENERATE_TOKEN = "/generateToken";
    public static final String ARCGIS_ADMIN_API_GET_PUBLICKEY = "/publicKey";
    /**
     * Begins with "?", so it can only be appended to a URL that has no query string yet.
     */
    public static final String ARCGIS_ADMIN_JSON_REQUEST = "?f=json";

    /**
     * "<host>" is literal text in the string and is not filled in by anything in this interface.
     */
    public static final String ARCGIS_ADMIN_URL = "http://<host>:6080" + "/arcgis/admin";

    public static final String ARCGIS_ADMIN_GET_MATCHINES_URL = "http://<host>:6080" +
            ARCGIS_ADMIN_API_PATH +
            ARCGIS_ADMIN_API_GET_MACHINES +
            ARCGIS_ADMIN_JSON_REQUEST;

    /**
     * Page and image paths start with "/" and hold no context path.
     */
    public static final String ARCGIS_WEB_ADAPTOR_CONFIG_PAGE = "/ServerWebAdaptor.jsp";
    public static final String WEB_ADAPTOR_CONFIG_PAGE = "/WebAdaptor.jsp";
    public static final String ARCGIS_PORTAL_WEB_ADAPTOR_CONFIG_PAGE = "/PortalWebAdaptor.jsp";
    public static final String ARCGIS_HEADER_IMAGE = "/header.jpeg";
    /**
     * Help links are a page path plus a hash fragment with no host; each LINUX variant differs
     * from its counterpart only in the fragment.
     */
    public static final String ARCGIS_PORTAL_CONFIG_HELP_LINK = "/index.html" +
            "#/Configuring_the_ArcGIS_Web_Adaptor/01n800000010000000/";
    public static final String ARCGIS_PORTAL_LINUX_CONFIG_HELP_LINK = "/index.html" +
            "#/Configuring_the_ArcGIS_Web_Adaptor/01qn0000001m000000/";
    public static final String ARCGIS_PORTAL_SSL_CONFIG_HELP_LINK = "/index.html" +
            "#/Enabling_SSL_on_your_web_server/01n80000001p000000/";
    public static final String ARCGIS_PORTAL_SSL_LINUX_CONFIG_HELP_LINK = "/index.html" +
            "#/Enabling_SSL_on_your_web_server/01qn0000001p000000/";
    public static final String ARCGIS_PORTAL_INSTALL_HELP_LINK = "/index.html" +
            "#/Installing_the_ArcGIS_Web_Adaptor/01n800000017000000/";
    public static final String ARCGIS_PORTAL_LINUX_INSTALL_HELP_LINK = "/index.html" +
            "#/Installing_the_ArcGIS_Web_Adaptor/01qn0000001n000000/";
    public static final String ARCGIS_PORTAL_CONFIGURE_WEBCONTEXTURL_HELP_LINK = "/help/arcgis_portal_help/" +
            "#/Using_a_reverse_proxy_server_with_Portal_for_ArcGIS/017s0000008z000000/";
    public static final String ARCGIS_PORTAL_MULTIPLE_WAERROR_LINUX_HELP_LINK = "/index.html" +
            "#/Unregistering_the_ArcGIS_Web_Adaptor_with_Portal_for_ArcGIS/01qn0000001q000000/";
    public static final String ARCGIS_SERVER_CONFIG_HELP_LINK = "/index.html" +
            "#/Configuring_the_ArcGIS_Web_Adaptor/01n80000000r000000/";
    public static final String ARCGIS_SERVER_LINUX_CONFIG_HELP_LINK = "/index.html" +
            "#/Configuring_the_ArcGIS_Web_Adaptor/01qn0000000q000000/";


    /**
     * The value is in milliseconds: 300000 / 1000 = 300 seconds.
     */
    public static final int PORTAL_TOMCAT_RESTART_TIMEOUT = 300000; //5 minutes wait
    /**
     * Portal defaults, kept apart from the server defaults 6080 and 6443.
     */
    public static final int DEFAULT_PORTAL_HTTP_PORT = 7080;
    public static final int DEFAULT_PORTAL_HTTPS_PORT = 7443;
    public static final String PORTAL_ELEMENT = "Portal";
    /**
     * These element names equal SERVER_HTTP_PORT_PROP, SERVER_HTTPS_PORT_PROP, SHARED_KEY_PROP and
     * UPDATE_TIME_STAMP_PROP string for string, so the name alone cannot tell a portal entry from
     * a server entry.
     */
    public static final String PORTAL_HTTP_PORT_ELEMENT = "HttpPort";
    public static final String PORTAL_HTTPS_PORT_ELEMENT = "HttpsPort";
    public static final String PORTAL_SHARED_KEY_ELEMENT = "SharedKey";
    public static final String PORTAL_WA_ID_ELEMENT = "Name";
    public static final String PORTAL_URL_ELEMENT = "URL";
    public static final String PORTAL_UPDATED_TIME_ELEMENT = "UpdateTimeStamp";
    /**
     * Unlike the element names above, these keys carry a "Portal" prefix and do not clash with the
     * server keys.
     */
    public static final String PORTAL_HTTP_PORT = "PortalHttpPort";
    public static final String PORTAL_HTTPS_PORT = "PortalHttpsPort";
    public static final String PORTAL_SHARED_KEY = "PortalSharedKey";
    public static final String PORTAL_WA_ID = "PortalWaId";
    public static final String PORTAL_URL = "PortalUrl";
    public static final String PORTAL_CACHE_UPDATE_INTERVAL = "PortalRefreshServerListInterval";
    public static final String PORTAL_RECONNECT_INTERVAL = "PortalReconnectServerOnFailureInterval";
    public static final String PORTAL_ENABLE_ADMIN_ACCESS = "PortalEnableAdminAccess";
    /**
     * The value has no "Portal" prefix even though the constant's name does.
     */
    public static final String PORTAL_ENABLE_DEFAULT_PORT_VALIDATION = "EnableDefaultPortValidation";
    public static final String PORTAL_UPDATED_TIME = "PortalUpdateTimeStamp";
    /**
     * PORTAL_NODES and PORTAL_NODES_PROP hold the same string "PortalNodes".
     */
    public static final String PORTAL_NODES = "PortalNodes";

    public static final String PORTAL_ADMIN_API_PATH = "/arcgis/portaladmin";
    public static final String PORTAL_ADMIN_API_GET_MACHINES = "/machines";
    public static final String PORTAL_ADMIN_JSON_REQUEST = "?f=json";
    public static final String PORTAL_SHARING_API_PATH = "/arcgis/sharing";
    /**
     * Unlike the server admin subpaths, these portal paths already include the "/arcgis" prefix.
     */
    public static final String PORTAL_HEALTHCHECK_PATH = "/arcgis/portaladmin/machines/healthCheck";
    public static final String PORTAL_WEBCONTEXT_URL_PATH = "/arcgis/portaladmin/system/properties";

    /**
     * PORTAL_NODE_PROP equals SERVER_NODE_PROP ("Node").
     */
    public static final String PORTAL_NODES_PROP = "PortalNodes";
    public static final String PORTAL_NODE_PROP = "Node";
    public static final String PORTAL_WEBCONTEXT_URL = "WebContextURL";

    /**
     * 11443 is also the HTTPS default for the geoevent and workflow manager servers below, so the
     * three constants share one value.
     */
    public static final int DEFAULT_NOTEBOOK_SERVER_HTTP_PORT = 11080;
    public static final int DEFAULT_NOTEBOOK_SERVER_HTTPS_PORT = 11443;
    public static final String NOTEBOOK_CONTAINERS_API_CONTAINERS_URL = "/system/containers";
    public static final String NOTEBOOKS_CONTEXT_ROOT = "/arcgis/notebooks/";
    public static final String API_KERNEL_PATH = "/api/kernels/";
    public static final String CHANNELS = "/channels";
    public static final String WS_PROTOCOL = "ws://";
    public static final String WSS_PROTOCOL = "wss://";
    public static final String URL_SEPARATOR = ":";
    /**
     * Same value as URL_QUERYSTRING_PREFIX_CONST.
     */
    public static final String QUERY_PARAM_SEPARATOR = "?";
    public static final String COOKIE = "cookie";

    public static final String IS_NOTEBOOK_SERVER_CONFIGURED = "isNotebookServerConfigured";

    /**
     * Component Constants
     */
    public static final String SERVER = "server";
    /**
     * Each component name equals the value of a WASupportedComp constant, so
     * WASupportedComp.get(MISSION_SERVER) returns MISSIONSERVER and
     * WASupportedComp.contains(PORTAL) is true; a change here without the same change there breaks
     * that match.
     */
    public static final String MISSION_SERVER = "missionserver";
    public static final String NOTEBOOK_SERVER = "notebookserver";
    public static final String WORKFLOW_MANAGER_SERVER = "workflowmanagerserver";
    public static final String GEOEVENT_SERVER = "geoeventserver";
    public static final String PORTAL = "portal";
    public static final String COMPONENT = "Component";

    /**
     * Only an HTTPS default is given for the mission server; no HTTP port constant exists for it.
     */
    public static final int DEFAULT_MISSION_SERVER_HTTPS_PORT = 20443;

    /**
     * Same value as DEFAULT_NOTEBOOK_SERVER_HTTPS_PORT.
     */
    public static final int DEFAULT_GEOEVENT_SERVER_HTTPS_PORT = 11443;

    /**
     * Also 11443, equal to both the notebook and geoevent HTTPS defaults.
     */
    public static final int DEFAULT_WORKFLOW_MANAGER_SERVER_HTTPS_PORT = 11443;
}
