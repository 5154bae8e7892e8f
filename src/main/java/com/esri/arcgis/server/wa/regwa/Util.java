package com.esri.arcgis.server.wa.regwa;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Utility class
 */
public class Util {
    private final static Logger LOGGER = Logger
            .getLogger(Util.class.getName());
    /**
     * Represents how we want to trust the certificates.
     * Lazily filled with the trust-all managers on the first https request.
     */
    private static TrustManager[] trustedCertificate = null;

    /**
     * Check if the given string is null or empty
     *
     * @param value String value
     * @return true if the value is null or contains only whitespace
     */
    public static boolean isEmpty(String value) {
        return (value == null || value.trim().length() <= 0);
    }

    /**
     * Get the port from the URL
     *
     * @param url URL
     * @return port number
     */
    public static int getPort(String url) {
        int port = -1;
        try {
            URL uRl = new URL(url);
            String protocol = uRl.getProtocol();
            port = uRl.getPort();

            if ((protocol != null)
                    && (protocol.equalsIgnoreCase("https"))
                    && (port == -1)) {
                port = 443;
            } else if (port == -1) {
                port = 80;
            }
        } catch (Exception e) {
            //An unparsable URL yields -1
        }
        return port;
    }

    /**
     * Get the protocol from the URL(http/https)
     *
     * @param url url
     * @return protocol
     */
    public static String getProtocol(String url) {
        String protocol = null;
        try {
            URL uRl = new URL(url);
            return uRl.getProtocol();
        } catch (Exception e) {
            //We can ignore as we are returning the null anyway
        }
        return protocol;
    }

    /**
     * Trust all issues CA.
     *
     * @return trust managers that accept every certificate
     */
    private static TrustManager[] getSSLTrustManagers() {
        return new TrustManager[]{new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkClientTrusted(
                    X509Certificate[] certs, String authType) {
            }

            @Override
            public void checkServerTrusted(
                    X509Certificate[] certs, String authType) {
            }
        }
        };
    }

    /**
     * Send Web Adaptor configuration request to Machine
     *
     * @param urlString URL
     * @param postString payload (not sent with the GET request)
     * @return Response
     * @throws Exception
     */
    public static String sendGetRequest(String urlString, String postString)
            throws Exception {
        String UTF8Encoding = "UTF-8";
        String theResponse = null;
        try {

            URL url = new URL(urlString);
            // For Https
            if ("https".equalsIgnoreCase(url.getProtocol())) {
                if (trustedCertificate == null)
                    trustedCertificate = getSSLTrustManagers();
                try {
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, trustedCertificate,
                            new java.security.SecureRandom());
                    HttpsURLConnection
                            .setDefaultSSLSocketFactory(sc
                                    .getSocketFactory());
                } catch (Exception e) {
                    // We can ignore this as failed https connection will fail.
                    LOGGER.log(Level.WARNING,
                            "Trust can't be set on Https Connections "
                                    + e.getMessage());
                }
                HttpsURLConnection
                        .setDefaultHostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession sslSession) {
                                return true;
                            }
                        });

            }

            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);

            // Indicate that we want to write to and read from the URL
            // connection.
            conn.setDoInput(true);
            conn.setDoOutput(true);

            int statusCode = conn.getResponseCode();
            if (statusCode != 200) {
                if (statusCode == 999) {
                    throw new Exception(
                            "The web adaptor configuration URL has to be accessed from the machine hosting the web adaptor.");
                } else {
                    String statusMsg = "{"
                            + statusCode
                            + ((conn.getResponseMessage() != null) ? (" - " + conn
                            .getResponseMessage()) : "") + "}";
                    throw new Exception(
                            "Unable to register web adaptor. : " + statusMsg);
                }
            } else {
                theResponse = readFullStringFromInputStream(
                        conn.getInputStream(), UTF8Encoding);
            }
            return theResponse;
        } catch (Exception e) {
            throw new Exception(
                    "Unable to register web adaptor." + e.getMessage());
        }
    }

    /**
     * Check if the given URL is active
     *
     * @param urlStr URL string
     * @return true if the URL answers with 200 or 302
     */
    public static boolean isURLAlive(String urlStr) {
        if (urlStr == null) {
            return false;
        }
        try {
            URL url = new URL(urlStr);
            // For Https
            if ("https".equalsIgnoreCase(url.getProtocol())) {
                if (trustedCertificate == null)
                    trustedCertificate = getSSLTrustManagers();
                try {
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, trustedCertificate,
                            new java.security.SecureRandom());
                    HttpsURLConnection
                            .setDefaultSSLSocketFactory(sc
                                    .getSocketFactory());
                } catch (Exception e) {
                    // We can ignore this as failed https connection will fail.
                    LOGGER.log(Level.WARNING,
                            "Trust can't be set on Https Connections "
                                    + e.getMessage());
                }
                HttpsURLConnection
                        .setDefaultHostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession sslSession) {
                                return true;
                            }
                        });
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url
                        .openConnection();
                httpsURLConnection.setRequestMethod("GET");
                httpsURLConnection.setInstanceFollowRedirects(false);
                int responseCode = httpsURLConnection.getResponseCode();
                httpsURLConnection.disconnect();
                if ((responseCode == 200) || (responseCode == 302)) {
                    return true;
                }
                return false;
            } else {
                HttpURLConnection httpURLConnection = (HttpURLConnection) url
                        .openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setInstanceFollowRedirects(false);
                int responseCode = httpURLConnection.getResponseCode();
                httpURLConnection.disconnect();
                if ((responseCode == 200) || (responseCode == 302)) {
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Post request
     *
     * @param urlString URL
     * @param postString payload
     * @return Response
     * @throws Exception
     */
    public static String sendPostRequest(String urlString, String postString)
            throws Exception {
        String UTF8Encoding = "UTF-8";
        String theResponse = null;
        try {

            URL url = new URL(urlString);
            // For Https
            if ("https".equalsIgnoreCase(url.getProtocol())) {
                if (trustedCertificate == null)
                    trustedCertificate = getSSLTrustManagers();
                try {
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, trustedCertificate,
                            new java.security.SecureRandom());
                    HttpsURLConnection
                            .setDefaultSSLSocketFactory(sc
                                    .getSocketFactory());
                } catch (Exception e) {
                    // We can ignore this as failed https connection will fail.
                    LOGGER.log(Level.WARNING,
                            "Trust can't be set on Https Connections "
                                    + e.getMessage());
                }
                HttpsURLConnection
                        .setDefaultHostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession sslSession) {
                                return true;
                            }
                        });

            }

            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setUseCaches(false);

            // Indicate that we want to write to and read from the URL
            // connection.
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Send payload and length.
            DataOutputStream dos = new DataOutputStream(
                    new BufferedOutputStream(conn.getOutputStream()));
            byte[] postBuf = new byte[1];
            int postLength = 0;
            if (!isEmpty(postString)) {
                postBuf = postString.getBytes(UTF8Encoding);
                postLength = postBuf.length;
            }

            dos.write(postBuf, 0, postLength);
            dos.flush();
            dos.close();
            int statusCode = conn.getResponseCode();
            if (statusCode == 200) {
                theResponse = readFullStringFromInputStream(
                        conn.getInputStream(), UTF8Encoding);
            } else if (statusCode == 999) {
                throw new Exception(
                        "The web adaptor configuration URL has to be accessed from the machine hosting the web adaptor.");
            } else if (statusCode == 400) {
                theResponse = readFullStringFromInputStream(
                        conn.getErrorStream(), UTF8Encoding);
                if (theResponse.contains("cannot be configured with")) {//This error is ignored and returned as the response
                    return theResponse;
				}
                throw new Exception(theResponse);
            } else {
                String statusMsg = "{"
                        + statusCode
                        + ((conn.getResponseMessage() != null) ? (" - " + conn
                        .getResponseMessage()) : "") + "}";
                throw new Exception("Unable to register web adaptor. : " + statusMsg);
            }
            return theResponse;
        } catch (Exception e) {
            throw new Exception("Unable to register web adaptor." + e.getMessage());
        }
    }

    /*Returns the AppName part of the WAURL*/
    public static String getAppURL(String waUrl) {
        String appUrl = "";
        try {
            URL url = new URL(waUrl);
            String path = url.getPath();
            path = path.substring(0, path.indexOf("/webadaptor"));
            String host = url.getHost();
            String port = ((url.getPort() != 443) && (url.getPort() != 80) && (url.getPort() != -1)) ? ":" + url.getPort() : "";
            appUrl = url.getProtocol() + "://" + host + port + path;
        } catch (Exception localException) {
        }
        return appUrl;
    }

    /*Generic function that reads the input stream*/
    private static String readFullStringFromInputStream(
            InputStream inputStream, String encoding) {
        try {

            InputStreamReader isr;
            if (encoding == null) {
                isr = new InputStreamReader(inputStream);
            } else {
                isr = new InputStreamReader(inputStream, encoding);
            }
            StringBuffer sb = new StringBuffer("");
            BufferedReader br = new BufferedReader(isr);
            String str = br.readLine();

            while (str != null) {
                sb.append(str);
                str = br.readLine();
            }

            return sb.toString();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    public static InputStream getFileResourceAsStream(Class clazz, String resource) {
        InputStream inStream = null;
        if ((clazz != null) && (clazz.getClassLoader() != null)) {
            inStream = clazz.getClassLoader().getResourceAsStream(resource);
        } else {
            inStream = ClassLoader.getSystemClassLoader().getResourceAsStream(resource);
        }
        if ((inStream == null) && (Thread.currentThread().getContextClassLoader() != null)) {
            inStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
        }
        if ((inStream == null) && (clazz != null)) {
            inStream = clazz.getResourceAsStream(resource);
        }
        return inStream;
    }

    /**
     * Check if the base URL is valid or not
     *
     * @param urlString base url
     * @return status of the check (Valid:true/false)
     */
    public static boolean isValidURL(String urlString) {
        try {
            URL url = new URL(urlString);
            url.toURI();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }


    /**
     * Construct the url based on the component type and machine name passed in
     *
     * @param componentType Component type that the url is to be generated for
     * @param machineName   Machine name that the components are already configured on
     * @return component url based on the component type and the machine name provided
     */
    public static String constructUrl(String componentType, String machineName) {

        switch (componentType) {
            case WebAdaptorConstants.SERVER:
                return "https://" + machineName + ":" + WebAdaptorConstants.DEFAULT_HTTPS_PORT;
            case WebAdaptorConstants.NOTEBOOK_SERVER:
                return "https://" + machineName + ":" + WebAdaptorConstants.DEFAULT_NOTEBOOK_SERVER_HTTPS_PORT;
            case WebAdaptorConstants.MISSION_SERVER:
                return "https://" + machineName + ":" + WebAdaptorConstants.DEFAULT_MISSION_SERVER_HTTPS_PORT;
            case WebAdaptorConstants.GEOEVENT_SERVER:
                return "https://" + machineName + ":" + WebAdaptorConstants.DEFAULT_GEOEVENT_SERVER_HTTPS_PORT;
            case WebAdaptorConstants.WORKFLOW_MANAGER_SERVER:
                return "https://" + machineName + ":" + WebAdaptorConstants.DEFAULT_WORKFLOW_MANAGER_SERVER_HTTPS_PORT;
            case WebAdaptorConstants.PORTAL:
                return "https://" + machineName + ":" + WebAdaptorConstants.DEFAULT_PORTAL_HTTPS_PORT;
        }

        return null;
    }

    /**
     * Get the mode we want to register the component to, based on the web adaptor configured
     *
     * @param modeType Registration mode that the components are configured for
     * @return string for the mode to be registered
     */
    public static String getModeToRegister(String modeType) {
        switch (modeType) {
            case "server":
                return WebAdaptorConstants.SERVER;
            case "notebook":
                return WebAdaptorConstants.NOTEBOOK_SERVER;
            case "mission":
                return WebAdaptorConstants.MISSION_SERVER;
            case "geoevent":
                return WebAdaptorConstants.GEOEVENT_SERVER;
            case "workflow":
                return WebAdaptorConstants.WORKFLOW_MANAGER_SERVER;
            case "portal":
                return WebAdaptorConstants.PORTAL;
        }
        return null;
    }

    /**
     * Get Name of the supported components
     *
     * @param modeType Mode for which the name is being returned
     * @return display name of the component, or null if unknown
     */
    public static String getComponentName(String modeType) {
        switch (modeType) {
            case WebAdaptorConstants.SERVER:
                return "ArcGIS Server";
            case WebAdaptorConstants.NOTEBOOK_SERVER:
                return "Notebook Server";
            case WebAdaptorConstants.MISSION_SERVER:
                return "Mission Server";
            case WebAdaptorConstants.GEOEVENT_SERVER:
                return "GeoEvent Server";
            case WebAdaptorConstants.WORKFLOW_MANAGER_SERVER:
                return "Workflow Manager Server";
        }
        return null;
    }

}
