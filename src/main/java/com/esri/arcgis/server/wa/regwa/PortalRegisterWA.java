/*
 * Registers a portal with a web adaptor by posting the portal URL and administrator credentials to
 * the adaptor and reading its HTML reply. The constructor adjusts the adaptor URL, validate checks
 * both URLs before any request, and register sends the form and reports the outcome.
 * RegisterWA.main calls validate and calls register only if validate returns true. An error label
 * in the reply prints a message and ends the process with status 1, while exceptions from the
 * request are rethrown with their message mapped by parseErrorMessage.
 */
package com.esri.arcgis.server.wa.regwa;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class PortalRegisterWA {
    /**
     * Address the form is posted to. After construction it may end in "/webadaptor/portal".
     */
    private String waUrl = "";
    private String portalUrl = "";
    private String username = "";
    private String password = "";
    /**
     * Sent as the reindex form value exactly as given, without URL encoding. main passes the raw
     * -r text, which is null when the option is absent.
     */
    private String reindex = "";


    public PortalRegisterWA(String waUrl, String portalUrl, String username, String password, String reindex)
    {
        this.waUrl = waUrl;
        if (waUrl.endsWith("/webadaptor"))
        {
            this.waUrl = this.waUrl + "/portal";
        }
        this.portalUrl = portalUrl;
        this.username = username;
        this.password = password;
        this.reindex = reindex;
    }

    public boolean validate() {
        if(!waUrl.contains(".")) {
            System.out.println("Portal configuration requires fully qualified domain name in the WebAdaptor URL.");
            return false;
        }
        try {
            URL url= new URL(waUrl);
            if (url.getProtocol().toLowerCase().equals("http")) {
                System.out.println("Portal configuration requires https enabled on the Web Server. Please use https URL of the WebAdaptor.");
                return false;
            }
        } catch (MalformedURLException ex){
            // An unparsable adaptor URL fails without printing a reason.
            return false;
        }

        if(!portalUrl.contains(".")) {
            System.out.println("Portal configuration requires fully qualified domain name in the Portal URL.");
            return false;
        }
        return true;
    }

    /**
     * Returns the trimmed text between the first errorLabel paragraph and the first "</p>" after
     * it. Two known keys become readable messages and any other text is returned as
     * is. Null or empty input, or no label after position 0, yields "".
     */
    public static String parseErrorMessage(String response) {
        String errorStr = "";
        if(Util.isEmpty(response)) {
            return errorStr;
        }
        int errorIndex = response.indexOf("<p class=\"errorLabel\">");
        if (errorIndex > 0) {
            //Get the message
            try {
                int endErrorIndex = response.indexOf("</p>", errorIndex);
                if ((endErrorIndex > 0) && (endErrorIndex > 0)) {
                    // The text starts just past the label tag. For "...<p class=\"errorLabel\">
                    // portalversionmismatch </p>" the trimmed text matches the second key in any
                    // case and is replaced by the version message.
                    errorStr = response.substring((errorIndex + "<p class=\"errorLabel\">".length()), endErrorIndex);
                    errorStr = errorStr.trim();
                    if ((errorStr != null) && (errorStr.length() > 0) && (errorStr.equalsIgnoreCase("WebContextURLNotConfigured"))) {
                        errorStr = "A Web Adaptor has already been configured with Portal for ArcGIS. For configuring multiple Web Adaptors with Portal, please configure WebContextURL in the Portal Admin.";
                    } else if ((errorStr != null) && (errorStr.length() > 0) && (errorStr.equalsIgnoreCase("portalversionmismatch"))) {
                        errorStr = "Unable to configure the Portal with the Web Adaptor. Please make sure that the Portal and WebAdaptor are of the same version.";
                    }
                }
            } catch (Exception ex) {
                errorStr = "Unable to register the Portal with the Web Adaptor. Please make sure that that the Portal is running and that the account specified has administrative privileges.";
            }
        }
        return errorStr;
    }

    /**
     * Any error label in the response ends the process with status 1. A success response only
     * prints, with or without the warning. Exceptions from the request are rethrown with their
     * message passed through parseErrorMessage and the original exception as the cause; a message
     * without an error label is kept as is.
     */
    public void register() throws Exception {
        try {
            // Every parameter, the first included, starts with "&". The portal URL, user name and
            // password are URL-encoded as UTF-8, so a password "a&b" is sent as "a%26b" and cannot
            // split the body.
            StringBuffer sb= new StringBuffer();
            sb.append("&PortalURL=" + URLEncoder.encode(portalUrl, "UTF-8"));
            sb.append("&UserName=" + URLEncoder.encode(username, "UTF-8"));
            sb.append("&Password=" + URLEncoder.encode(password, "UTF-8"));
            sb.append("&RequestType=cmdline");
            sb.append("&reindex=" + reindex);

            String response = Util.sendPostRequest(waUrl, sb.toString());
            int errorIndex = response.indexOf("<p class=\"errorLabel\">");
            if (errorIndex > 0) {
                //Get the message
                    try {
                        int endErrorIndex = response.indexOf("</p>", errorIndex);
                        if ((endErrorIndex > 0) && (endErrorIndex > 0)) {
                            String errorStr = response.substring((errorIndex + "<p class=\"errorLabel\">".length()), endErrorIndex);
                            errorStr = errorStr.trim();
                            if ((errorStr != null) && (errorStr.length() > 0) && (errorStr.equalsIgnoreCase("WebContextURLNotConfigured"))) {
                                System.out.println("A Web Adaptor has already been configured with Portal for ArcGIS. For configuring multiple Web Adaptors with Portal, please configure WebContextURL in the Portal Admin.");
                                System.exit(1);
                            } else if((errorStr != null) && (errorStr.length() > 0) && (errorStr.equalsIgnoreCase("portalversionmismatch"))) {
                                System.out.println("Unable to configure the Portal with the Web Adaptor. Please make sure that the Portal and WebAdaptor are of the same version.");
                                System.exit(1);
                            } else if((errorStr != null) && (errorStr.length() > 0)) {
                              System.out.println(errorStr);
                              System.exit(1);
                            }
                        }
                    } catch (Exception ex) {
                        //Ignore
                    }


                    // Reached only when a label was found but nothing specific was printed: no
                    // "</p>" after it, empty label text, or an exception while extracting it.
                    System.out.println("Unable to register the Portal with the Web Adaptor. Please make sure that that the Portal is running and that the account specified has administrative privileges.");
                    System.exit(1);

            } else {
                //Check for the warning message key
                int warningIndex = response.indexOf("id=\"showPortalWarningMsg\" value=\"true\"");
                if(warningIndex > 0) {
                    System.out.println("Warning : This Web Adaptor has already been configured. Please configure separate Web Adaptors for Server and Portal.");
                }

                System.out.println("Successfully Registered.");
            }
        } catch (Exception ex) {
            // A message that contains an error label is reduced to its text. Any other message
            // gives "" from parseErrorMessage and is rethrown unchanged, with the original
            // exception as cause.
            String msg = parseErrorMessage(ex.getMessage());
            throw new Exception(Util.isEmpty(msg) ? ex.getMessage() : msg, ex);
        }
    }
}
